/*
 * Holds the app-wide settings shared through static fields: server endpoints, database name,
 * version and schema, GPS and QR parameters, and limits. DBHelper reads the table name, the CREATE
 * statement and the location settings from here. Several fields are public and non-final, so any
 * class can change them at runtime, for example to hold the latest GPS fix or the last scanned QR
 * code.
 */
package ixvilor.movil.simrocatrol;

import android.location.LocationManager;

public final class Constants {
	private Constants(){
		
	}
	
	/**
	 * Each server endpoint is built from HOST, so changing HOST moves all of them together,
	 * SYS_URL included.
	 */
	public static final String 
	SYS_APP_NAME="SIMROCA CONTROL",
	SYS_CONTROLLER_NAME="simrocatrol",
	HOST = "server.example",
	SYS_URL = "http://" +  
	          HOST + "/android.php/simrocatrol/guardaRegistro";
	
	/**
	 * SYS_PARAM_NUMBER sets the length of the SYS_FIELDS, SYS_VALUES and SYS_TYPES arrays below,
	 * and numeroDeCatalogos sets the length of DB_CATALOGOS here and in DBHelper.
	 */
	public static final int 
	SYS_PARAM_NUMBER = 22,
	SYS_PARAM_DEFAULT_NUMBER= 10,
	numeroDeCatalogos = 5;
	
	public static int numeroDeRegistros = 60;
	
	public static boolean registrosObligados=true;
	
	public final static String
	SYS_URL_UF = "http://" +  
    HOST + "/android.php/simrocatrol/uploadFile",
	SYS_URL_UPDTABLE = "http://" +  
    HOST + "/android.php/simrocatrol/updateTable",
    SYS_URL_UPDTABLEUBIC = "http://" +  
    HOST + "/android.php/simrocatrol/updateTableUbic";
	
	public final static String 
    SQLITE_DB_NAME = "db_"+SYS_APP_NAME;
	
	public final static int  
	SQLITE_DB_VERSION = 2;
	
	public final static String 
	
	table1="control",
	campo_fecha = "fecha";
	
	public static final String[]
	    SYS_FIELDS=new String[SYS_PARAM_NUMBER], 
	    SYS_VALUES=new String[SYS_PARAM_NUMBER],
	    SYS_TYPES=new String[SYS_PARAM_NUMBER],
	    DB_CATALOGOS=new String[numeroDeCatalogos];
	
	/**
	 * This statement defines the record table that DBHelper creates in onCreate and onUpgrade; the
	 * column names must match the names in the NameValuePair lists that DBHelper.insertar and
	 * modificar receive.
	 */
	public static final String 
	    CreateQry="CREATE TABLE IF NOT EXISTS "+table1+"(id integer primary key autoincrement," +		
				"imei text," +
				"fecha text," +
				"fechaHora text," +
				"longitud real," +
				"latitud real," +
				"accuracy real," +
				"distancia_qr real," +
				"updated text," +
				"status int," +
			
				"campo_id int,"+
				"fecha_aplicacion text," + 	
				"control_id int,"+
				"producto_id\tint, "+
				"variedad_id\tint, "+
				"fenologia_id\tint, "+			
				"arco\tint, "+		
				"thue_name\ttext, "+		
				"superficie real," +		
				"cantidad real," +

				"dosis real," +
				"medida_id int)";
	
	public final static String 
	GPSProv = LocationManager.GPS_PROVIDER;
	public static final Float
		MIN_ACCURACY = 20F;
	
	/**
	 * DBHelper.getNearlyPoints divides distLat and distLon, given in metres, by 111000 to turn
	 * them into degrees; 200 m gives about 0.0018 degrees. The last-fix values start at -9999.
	 */
	public static double
		distLat = 200d, distLon = 200d,
		lastLatitud = -9999d, 
		lastLongitud = -9999d, lastAccuracy = -9999d;
	
	public static float 
	QR_Lat = 0f, 
	QR_Lon = 0f,
	QR_Superf = 0f;
	
	public static int 
	QR_CampoId = 0;
	
	// Field positions inside the scanned QR code
	public static final int 
	qrIDPosition = 0,
	qrLonPosition = 3,
	qrLatPosition = 2,
	qrNamePosition = 4,
	qrSuperficiePosition = 5;
	
	public static String
	QR_Name = "";
	public static int
	numeroDeLineas = 20;
	
	/**
	 * The interval is in milliseconds: 10 * 1000 = 10000.
	 */
	public static long
	mTimeInterval = 10 * 1000; //10 segundos
	
	public final static double
	maxSuperficie = 800d,
	minSuperficie = 0.0001d;
	
	public static boolean 
		isDebuggable=false,
		cat_ubicaciones=true;
	
	public static String 
	cat_ubicaciones_name="campos";
}
