/*
 * Manages the app's SQLite database: one record table (Constants.table1) plus small catalog tables
 * that hold id/name pairs. The open helper creates the tables on first use and fills the catalogs
 * with fixed rows; a version change drops them and rebuilds them the same way. The other methods
 * insert, update and delete records, run ad hoc queries, and look up catalog names and ids.
 * Methods that return a Cursor leave the database open and return null when SQLite throws, so
 * callers must check for null and close the cursor. Errors are printed and then reported as -1,
 * false, "-1" or null, never thrown.
 */
package ixvilor.movil.simrocatrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Shared loop counter, reused by the constructor, onCreate and onUpgrade.
	 */
	int i=0;
	/**
	 * Static, so every instance shares this array and each constructor call writes it again with
	 * the same five names. fillTable tells the catalogs apart by these indexes, so the order here
	 * matters.
	 */
	static String[] DB_CATALOGOS = new String[Constants.numeroDeCatalogos];
	/**
	 * fldId names the column that getIDFechaCampo uses as the field id.
	 */
	String qry = "", fldId = "campo_id";
	Context context;
	
	public DBHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, nombre, factory, version);
		this.context = context;
		i=0;
		DB_CATALOGOS[i]="catMedidas";		
		i++;
		DB_CATALOGOS[i]="catControl";
		i++;
		DB_CATALOGOS[i]="catProductos";
		i++;
		DB_CATALOGOS[i]="catVariedades";
		i++;
		DB_CATALOGOS[i]="catFenologias";
		i++;	
	}

	/**
	 * Tables must exist before fillTable inserts into them, so every CREATE runs first. The
	 * locations table is created only when Constants.cat_ubicaciones is true, and it gets no rows
	 * here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		qry=Constants.CreateQry ;
		db.execSQL(qry);
		i=0;
		while(i<DB_CATALOGOS.length){
			qry="CREATE TABLE IF NOT EXISTS "+DB_CATALOGOS[i]+"  (";
			qry+="id integer primary key,";
			qry+="name text)";			
			db.execSQL(qry);
			i++;
		}
		 
		if(Constants.cat_ubicaciones){
			qry="CREATE TABLE IF NOT EXISTS "+Constants.cat_ubicaciones_name+" (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, superf REAL);";			
			db.execSQL(qry);
		}
		
		fillTable(db,"catMedidas");
		fillTable(db,"catControl");
		fillTable(db,"catProductos"); 
		fillTable(db,"catVariedades"); 
		fillTable(db,"catFenologias"); 
	}

	/**
	 * Any version change drops every table and rebuilds it from nothing, so all stored records and
	 * location rows are lost; the catalogs are then filled again with their fixed rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnte, int versionNue) {
		db.execSQL("drop table if exists "+Constants.table1+";");
		i=0;
		while(i<DB_CATALOGOS.length){
			qry="DROP TABLE IF EXISTS "+DB_CATALOGOS[i]+";";
			db.execSQL(qry);
			i++;
		}
		qry=Constants.CreateQry;
		db.execSQL(qry);
		i=0;
		while(i<DB_CATALOGOS.length){
			qry="CREATE TABLE IF NOT EXISTS "+DB_CATALOGOS[i]+"  (";
			qry+="id integer primary key,";
			qry+="name text)";			
			db.execSQL(qry); 		    
			i++;
		}
		
		if(Constants.cat_ubicaciones){				
			qry="DROP TABLE IF EXISTS "+Constants.cat_ubicaciones_name+";";
			db.execSQL(qry);
			qry="CREATE TABLE IF NOT EXISTS "+Constants.cat_ubicaciones_name+" (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, superf REAL);";			
			db.execSQL(qry);
		}

		fillTable(db,"catMedidas");
		fillTable(db,"catControl");		
		fillTable(db,"catProductos");
		fillTable(db,"catVariedades"); 
		fillTable(db,"catFenologias"); 
	}

	
	/**
	 * Each pair becomes one column value, name as column and value as text. The result is the new
	 * row id from SQLiteDatabase.insert, or -1 if the insert or any step before it fails.
	 */
	public long insertar(List<NameValuePair> p) {
		long id = -1;		
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			ContentValues rec = new ContentValues();
			for(int i=0; i<p.size();i++){
				rec.put(p.get(i).getName().toString(), p.get(i).getValue().toString());
			}
			id = bd.insert(Constants.table1, null, rec);
			bd.close();
		} catch (Exception e) {
			e.printStackTrace();
			id = -1;
		}
		return id;
	}
	
	/**
	 * Inserts only when fc.validaFecha accepts the new record's fecha compared with the latest
	 * fecha already stored (getDateLimit("max")). A rejected date returns -1 with nothing written.
	 */
	public long insertar(List<NameValuePair> p, boolean comparaFecha) {
		long id = -1;		
		try {
			FuncionesGenerales fc = new FuncionesGenerales(context);
			SQLiteDatabase bd = this.getWritableDatabase();
			ContentValues rec = new ContentValues();
			for(int i=0; i<p.size();i++){
				rec.put(p.get(i).getName().toString(), p.get(i).getValue().toString());
			}
			String  	
			fnew = rec.getAsString(Constants.campo_fecha),
			fold = getDateLimit("max");
			
			
			if(fc.validaFecha(fold, fnew)) {
				id = bd.insert(Constants.table1, null, rec);
				bd.close();
			}else{
				id = -1;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			id = -1;
		}
		return id;
	}
	
	/**
	 * The id is joined straight into the WHERE clause; only the columns named in p are changed.
	 */
	public boolean modificar(int id, List<NameValuePair> p) {
		boolean ok = false;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();									
			
			ContentValues rec = new ContentValues();
			for(int i=0; i<p.size();i++){
				rec.put(p.get(i).getName().toString(), p.get(i).getValue().toString());
			}
			// Succeeds only when exactly one row changed.
			int r = bd.update(Constants.table1, rec, " id=" + id, null);
			bd.close();
			ok =  r == 1;
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Sets status to 2 on every row of the record table; it returns true as soon as the statement
	 * runs, however many rows it changed.
	 */
	public boolean regresarTodos(){
		boolean r = false;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("UPDATE "+Constants.table1+" SET status = 2 ");
			r = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Matches the table name against DB_CATALOGOS without regard to case and runs that catalog's
	 * fixed INSERT. The ids are primary keys, so running this on a table that is already filled
	 * throws SQLiteException, and the method returns false.
	 */
	public boolean fillTable(SQLiteDatabase db, String table){
		String insQry = "";
		try{
			
			if(table.toUpperCase().compareTo(DB_CATALOGOS[0].toUpperCase()) == 0){
				insQry = "INSERT INTO catMedidas (id, name) VALUES (1, 'Litros'),(2, 'Kilogramos'),(3, 'Mililitros');";
			}
			if(table.toUpperCase().compareTo(DB_CATALOGOS[1].toUpperCase()) == 0){
				insQry = "INSERT INTO catControl (id, name) VALUES (1, 'Control Químico'),(2, 'Control Biológico');";
			}
			if(table.toUpperCase().compareTo(DB_CATALOGOS[2].toUpperCase()) == 0){
				insQry = "INSERT INTO catProductos (id, name) VALUES (1, 'Oxicloruro de cobre'),(2, 'Óxido cuproso'),(3, 'Cyproconazole'),(4, 'FLUTRIAFOL 500'),(5, 'CIPROCONAZOL ');";
			}	
			if(table.toUpperCase().compareTo(DB_CATALOGOS[4].toUpperCase()) == 0){
				insQry = "INSERT INTO catFenologias (id, name) VALUES (1, 'Desarrollo'),(2, 'Floracion'),(3, 'Formacion de Fruto'),(4, 'Madurez Fisiologica'),(5, 'Inicio de Cosecha'),(6, 'Floracion Principal'),(7, 'Fruto Acuoso'),(8, 'Hojas Nuevas de 15.1% A 30%'),(9, 'Hojas Nuevas Mayor al 30%'),(10, 'Fruto Consistente'),(11, 'Fin de Cosecha'),(12, 'Floracion Loca'),(13, 'Hojas Nuevas 0%'),(14, 'Hojas Nuevas de 0.1% A 15%');";
			}
			if(table.toUpperCase().compareTo(DB_CATALOGOS[3].toUpperCase()) == 0){
				insQry = "INSERT INTO catVariedades (id, name) VALUES (1, 'Blue Mountain'),(2, 'Borubón'),(3, 'Catimor'),(4, 'Catuai'),(5, 'Caturra'),(6, 'Colombia'),(7, 'Costa Rica'),(8, 'Garnica'),(9, 'Geisha'),(10, 'Iberia'),(11, 'Maracatu'),(12, 'Maragogipe'),(13, 'Mundo Novo'),(14, 'Oro Azteca'),(15, 'Pacamara'),(16, 'Pluma Hidalgo'),(17, 'Robusta'),(18, 'San Ramon'),(19, 'Sanchimor'),(20, 'Typica');";
			}			
			db.execSQL(insQry); 
			return true;
		}catch(SQLiteException e){
			e.printStackTrace();
			return false;
		}			
	}
	
	/**
	 * Returns true only when exactly one row with that id was deleted; an id with no row gives
	 * false.
	 */
	public boolean eliminar(int id) {
		boolean ok = true;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			int r = bd.delete(Constants.table1, " id=" + id, null);
			bd.close();

			ok = r == 1;
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	/**
	 * "order by 2" sorts by the second selected column, name.
	 */
	public Cursor selectFromTabla(String t){
		String qry = "";
		Cursor crs = null;
		try{
			qry = "SELECT id, name from "+t+" order by 2";
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(qry, null);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * Needs the table to have a cultivo_id column; the value is bound as a parameter.
	 */
	public Cursor selectFromTabla(String t,  	String cultivo_id){
		String qry = "";
		Cursor crs = null;
		try{
			qry = "SELECT id, name from "+t+" WHERE cultivo_id = ? order by 2";
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(qry, new String[]{String.valueOf(cultivo_id)});
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	public Cursor selectRecordFromClave(String clave1){
		String t = Constants.table1;
		String qry = "";
		Cursor crs = null;
		try{
			qry = "SELECT * FROM "+t+" WHERE clave = ?";
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(qry, new String[]{String.valueOf(clave1)});
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	public Cursor selectRecordFromID(String clave1){
		String t = Constants.table1;
		String qry = "";
		Cursor crs = null;
		try{
			qry = "SELECT * FROM "+t+" WHERE id = ?";
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(qry, new String[]{String.valueOf(clave1)});
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	public Cursor selectRecordFromID(String t, String clave1){
		String qry = "";
		Cursor crs = null;
		try{
			qry = "SELECT * FROM "+t+" WHERE id = ?";
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(qry, new String[]{String.valueOf(clave1)});
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * The status number is joined into the SQL text, not bound as a parameter.
	 */
	public Cursor selectClavesPorStatus(int status){
		String t = Constants.table1;
		String qry = "";
		Cursor crs = null;
		try{
			qry = "SELECT * FROM "+t+" WHERE status = "+status+"";
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(qry, null);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	public Cursor getIDFechaCampo(String Fecha, String IDCampo){
		String t = Constants.table1;
		String qry = "";
		Cursor crs = null;
		try{
			qry = "SELECT id from "+t+" WHERE fecha = ? AND "+fldId+" = ?";
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(qry, new String[]{String.valueOf(Fecha), String.valueOf(IDCampo)});
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * ORDER BY 1 DESC LIMIT 1 returns only the highest matching id, that is, the record inserted
	 * last for that date, field and status.
	 */
	public Cursor getIDFechaCampo(String Fecha, String IDCampo, String Status){
		String t = Constants.table1;
		String qry = "";
		Cursor crs = null;
		try{
			qry = "SELECT id from "+t+" WHERE fecha = ? AND "+fldId+" = ? AND status = ? ORDER BY 1 DESC LIMIT 1 ";
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(qry, new String[]{String.valueOf(Fecha), String.valueOf(IDCampo), String.valueOf(Status)});
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * LIMIT 1 makes the loop run at most once. The result is "" when no row has that name and "-1"
	 * when SQLite throws, so callers have to tell those two apart.
	 */
	public String getIDPorValor(String Tabla, String Valor){
		
		String qry = "";
		Cursor crs = null;
		String ret = "";
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			qry = "SELECT id from "+Tabla+" WHERE name = ? LIMIT 1 ";			
			crs = bd.rawQuery(qry, new String[]{String.valueOf(Valor)});
			if (crs.moveToFirst()) {
    			do {
    				ret = crs.getString(0);
				 }while (crs.moveToNext());
   			}
			crs.close();
		}catch(SQLiteException e){
			e.printStackTrace();
			ret = "-1"; 
		}
		return ret;
	}
	
	/**
	 * Same contract as getIDPorValor, in the other direction: the name for an id, "" when no row
	 * matches, "-1" on error.
	 */
	public String getValorPorID(String Tabla, String ID){
		
		String qry = "";
		Cursor crs = null;
		String ret = "";
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			qry = "SELECT name from "+Tabla+" WHERE id = ? LIMIT 1 ";			
			crs = bd.rawQuery(qry, new String[]{String.valueOf(ID)});
			if (crs.moveToFirst()) {
    			do {
    				ret = crs.getString(0);
				 }while (crs.moveToNext());
   			}
			crs.close();
		}catch(SQLiteException e){
			e.printStackTrace();
			ret = "-1"; 
		}
		return ret;
	}
	
	/**
	 * Splits the text on every ';' and runs each piece as its own statement, so a semicolon inside
	 * a quoted value would also split. Statements before a failing one stay applied, and the
	 * method then returns false.
	 */
	public boolean execute(String qry){
				
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			String[] qrys=qry.split(";");
			for (int i=0;i<qrys.length;i++)
				bd.execSQL(qrys[i]);			
		}catch(SQLiteException e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public Cursor selectFromTable(String t){
		String qry = "";
		Cursor crs = null;
		try{
			qry = "SELECT id, name from "+t+" order by 2";
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(qry, null);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	/**
	 * With status true only rows with status = 1 are counted. The count is in column 0 of the
	 * cursor's single row.
	 */
	public Cursor getCountFromTable(String t, boolean status){
		String qry = "";
		Cursor crs = null;
		String filter = "";
		if(status)
			filter = " AND status = 1 ";
		try{
			qry = "SELECT COUNT(1) FROM "+t+" WHERE 1 = 1 "+filter;
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery(qry, null);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	
	/**
	 * Selects locations inside a box around the point, not a circle: x is compared with the
	 * longitude and y with the latitude. Example: with distLat 200 m, the half-width is 200/111000
	 * ≈ 0.0018 degrees, so a point at latitude 19.5 matches y from about 19.4982 to 19.5018. The
	 * same degree size is used for longitude.
	 */
	public Cursor getNearlyPoints(Double Lat, Double Lon){
		Double 
			grado = 111000d, 
            distLat = Constants.distLat/grado, 
            distLon = Constants.distLon/grado;
		String 
			table_ubic = Constants.cat_ubicaciones_name;
		String 
			qry = "";
		Cursor crs = null;
		
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
            qry = "SELECT id, name, x, y FROM "+table_ubic+" WHERE x BETWEEN (" +
            	"" + Lon + " - "+distLon+" ) AND ("+Lon+" + "+distLon+" ) "+
            	" AND y BETWEEN ("+Lat+" - "+distLat+" ) AND ("+Lat+" + "+distLat+" ) ";           
            crs = bd.rawQuery(qry, null);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	
	/**
	 * filtro is appended after "WHERE 1 = 1", so it must be empty or begin with AND. A null or
	 * empty campos selects every column.
	 */
	public Cursor SelectFromTabla(String tabla, String campos, String filtro){
        String qry = "";
    	Cursor c=null;    	
    	qry = "SELECT "+ (campos == null || campos.compareTo("") == 0 ? "*" : campos) +" FROM "+tabla+" WHERE 1 = 1 "+filtro;
    	
    	try{
    		SQLiteDatabase bd = this.getWritableDatabase();
            c = bd.rawQuery(qry, null);
    	}catch(SQLiteException e){
    		e.printStackTrace();            	
    	}
		return c;
    }
	
	
	public Cursor getColumns(){
        String qry = "";
    	Cursor c=null;    	
    	qry = " PRAGMA table_info('"+Constants.table1+"')";
    	
    	try{
    		SQLiteDatabase bd = this.getWritableDatabase();
            c = bd.rawQuery(qry, null);
    	}catch(SQLiteException e){
    		e.printStackTrace();            	
    	}
		return c;
    }
	
	public Cursor getCursorFromQuery(String qry){
        Cursor c=null;
    	try{
    		SQLiteDatabase bd = this.getWritableDatabase();
            c = bd.rawQuery(qry, null);
    	}catch(SQLiteException e){
    		e.printStackTrace();            	
    	}
		return c;
    }
	
	/**
	 * Accents are removed from the table name before the query, so a name written with accents
	 * reaches the table spelled in plain ASCII; the name column comes back under the alias Nombre.
	 */
	public Cursor getCursorCatalogo(String tbl){
		String qry="SELECT id, name as Nombre FROM "+removeracentos(tbl);
		Cursor c=null;
    	try{
    		SQLiteDatabase bd = this.getWritableDatabase();
            c = bd.rawQuery(qry, null);
    	}catch(SQLiteException e){
    		e.printStackTrace();            	
    	}
    	return c;    	
	}

	/**
	 * maxmin is placed straight into the SQL as the aggregate function, so it must be "max" or
	 * "min". With an empty table the aggregate's single row holds NULL, and today's date as
	 * yyyy-MM-dd is returned instead. The result is null if SQLite throws.
	 */
	public String getDateLimit(String maxmin){
		String qry="SELECT "+maxmin+"(fecha) as Fecha FROM control";
		String s=null;
		
    	try{
    		SQLiteDatabase bd = this.getWritableDatabase();
            Cursor c = bd.rawQuery(qry, null);
            if (c.moveToFirst()) {
                 	 if (c.getString(0) == null){
                 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                 		s = sdf.format(new Date());
                 	 }else{
                 		s = c.getString(0);
                 	 }   
            }else{
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        		s = sdf.format(new Date());
            }
            c.close();
    	}catch(SQLiteException e){
    		e.printStackTrace();
    	}
		return s;
	}
	
	/**
	 * Both strings have the same length, so the character at each position in original is replaced
	 * by the character at the same position in ascii. For example, "Fenologías" becomes
	 * "Fenologias"; characters not in the list pass through unchanged.
	 */
	public static String removeracentos(String input){
        // Cadena de caracteres original a sustituir.
        String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
        // Cadena de caracteres ASCII que reemplazarán los originales.
        String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
        String output = input;
        for (int i=0; i<original.length(); i++) {
            // Reemplazamos los caracteres especiales.
            output = output.replace(original.charAt(i), ascii.charAt(i));
        }
        return output;
    }
}
