/*
 * Drives a field capture screen: a target location is loaded from a scanned QR code or from a
 * location id, GPS fixes are tracked, and a form is enabled once a fix, enough accuracy and a
 * target are all present. Every value lives in the shared Constants.SYS_VALUES array, at the index
 * where its name appears in Constants.SYS_FIELDS, so the two arrays must stay aligned. Saving
 * validates the form into that array and inserts it into SQLite through DBHelper. When online, it
 * also posts the values and marks the local row status "1" on a confirmed reply. The flags hasGPS,
 * hasGPSLock, hasAccuracy and qrRead gate both the form and validation.
 */
package ixvilor.movil.simrocatrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class registro extends Activity {
	/**
	 * Set in onCreate to "qr" or "list" from the "method" extra; stays null when the activity
	 * starts without extras.
	 */
	String 		 	init_method;	
	DBHelper     	dbH; 
	Context      	cntxt;
	TextView 	 	txtVal1, txtVal2, txtVal3, txtVal4, txtVal5, txtVal6, txtDistancia;
	TextView 	 	lblInfoTop, lblInfoBottom; 
	EditText	 	edit;
	Button	     	btnGlobal ;
	String  _htmlval;
	WebView wbv;
	/**
	 * setDefaults replaces format and format2 with versions that use '.' as decimal separator, so
	 * coordinates never show a locale comma. format3 keeps locale symbols and groups distances,
	 * e.g. 1234.567 m prints as "1,234.57" in an English locale.
	 */
	DecimalFormat format  = new DecimalFormat("#.#####");
	DecimalFormat format2 = new DecimalFormat("#.##");
	DecimalFormat format3 = new DecimalFormat("#,###,###.##");
	/**
	 * True only after a target was loaded by getQRParams or setDefaultsSel and setTopInfo
	 * succeeded. Cleared by setDefaults and by every onActivityResult.
	 */
	public boolean qrRead    = false;
	/**
	 * Provider enabled, according to setDefaults and the listener callbacks. hasGPSLock becomes
	 * true only when a fix has arrived since the last setDefaults.
	 */
	public boolean hasGPS    = false; 
	public boolean hasGPSLock= false;
	/**
	 * Holds the last fix's accuracy in metres, as Location.getAccuracy reports it. checkAccuracy
	 * compares it with Constants.MIN_ACCURACY.
	 */
	float accuracy = 10000; //Se define el maximo valor de accuracy inicial para no iniciar con cero
	String QR_Name = "";
	String QR_Campo = "";
	float  QR_Lat  = 0;
	float  QR_Lon  = 0;
	float  QR_Superf = 0;
	int    QR_Zona   = 0;
	String QR_ZonaName = "";
	boolean hasAccuracy = false;
	int   plaga_id;
	/**
	 * Names looked up in Constants.SYS_FIELDS to find the matching slot in Constants.SYS_VALUES;
	 * renaming one here breaks every read and write of that slot.
	 */
	String nomLatitud	= "latitud";
	String nomLongitud 	= "longitud";
	String nomAccuracy 	= "accuracy";
	String nomDistancia = "distancia_qr";	
	String nomIdentif 	= "campo_id";	
	long   ID_REGISTRO 	=  -1;	
	LocationManager mlocManager;
	/**
	 * Built once with the activity so the same instance can be registered in setDefaults and
	 * removed in onDestroy.
	 */
	LocationListener mlocListener = new MyLocationListener();
	Spinner cbo;
	ToggleButton sw;
	FuncionesGenerales func;
	RelativeLayout RL;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Allowing everything on the main thread lets insertaLocal and the menu refreshes call
			// the network directly from UI handlers.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);		
			super.onCreate(savedInstanceState);	
			cntxt = this;
			func = new FuncionesGenerales(cntxt); 	
			setContentView(R.layout.activity_registro);	
			if (Constants.isDebuggable)
				func.alert("Modo depuracion");				
			// finish only schedules closing, so the setup below still runs for this instance.
			if (func.getIMEI() == null) {
				finish();
			}
			// Must run before setDefaultsSel, which reads from the dbH this call creates. A
			// missing "method" extra throws inside the comparison below and ends in the catch.
			setDefaults();
			Bundle extras = getIntent().getExtras();		
			if(extras !=null) {
				String method = extras.getString("method");
				if (method.compareTo("qr") == 0) {
					init_method = "qr";
					setDefaultsQR(extras.getString("qr"));
				}
				else if (method.compareTo("list") == 0) {
					init_method = "list";
					setDefaultsSel(extras.getInt("id_ubic"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (Constants.isDebuggable)
				func.alert(e.getMessage());			
		}		
	}

	@Override
	protected void onDestroy() {
		// Stops GPS callbacks so the listener no longer writes to this activity's views or to the
		// shared values after it is gone.
		mlocManager.removeUpdates(mlocListener);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.registro, menu);
		return true;
	}	
	
	
	/**
	 * Blanks the coordinate and accuracy labels; called when the GPS provider is turned off.
	 */
	public void noGPS(){
		TextView txtLat = (TextView) findViewById(R.id.txtLat);
		TextView txtLon = (TextView) findViewById(R.id.txtLon);
		TextView txtAcc = (TextView) findViewById(R.id.txtAcc);
		txtLat.setText("");
		txtLon.setText("");
		txtAcc.setText("");
	}
	
	/**
	 * Snapshots the coordinates just saved into Constants.last*, so compareLastValues can refuse a
	 * second save from the same fix. A value that fails to parse, such as "", is logged and leaves
	 * the rest of the snapshot unchanged.
	 */
	private void setLastValues(){
		try {
			Constants.lastLatitud	= Double.valueOf(Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]);
			Constants.lastLongitud	= Double.valueOf(Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]);
			Constants.lastAccuracy	= Double.valueOf(Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when any of latitude, longitude or accuracy differs as text from the snapshot.
	 * The stored strings come from String.valueOf(double) in onLocationChanged, so a value such as
	 * 19.43 reads back as "19.43" and matches unless a new fix arrived.
	 */
	private boolean compareLastValues(){
		return  (Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].compareTo(String.valueOf(Constants.lastLatitud)) != 0 ||
				 Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].compareTo(String.valueOf(Constants.lastLongitud)) != 0 ||
				 Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].compareTo(String.valueOf(Constants.lastAccuracy)) != 0);		
	}
	
	/**
	 * Only the exact strings "" and "0" count as missing; a fix must have written all three slots
	 * before a save is allowed.
	 */
	private boolean hasAllGPSValues(){
		return  (Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].compareTo("") != 0  &&
				 Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].compareTo("0") != 0  &&
				 Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].compareTo("") != 0 &&
				 Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].compareTo("0") != 0 &&
				 Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].compareTo("") != 0 &&
				 Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].compareTo("0") != 0);
	}
	
	/**
	 * Runs only with a live fix. Bearing from the GPS point to the target is turned into direction
	 * text by func.getOrien. The label gets the grouped distance, e.g. "1,234.57 m. | Dir: …", and
	 * distancia_qr gets the raw metres. txtVal3 is reassigned to the view passed in.
	 */
	private void getDistance(View v){		
		if (hasGPS && hasGPSLock){				
			Location loc_qr  =  new Location("QR");
			loc_qr.setLongitude(Constants.QR_Lon);
			loc_qr.setLatitude(Constants.QR_Lat);
			Location   loc_gps =  new Location("GPS");
			loc_gps.setLongitude(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]));
			loc_gps.setLatitude(Double.valueOf(Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]));
			txtVal3  = (TextView)v;
			float bear = loc_gps.bearingTo(loc_qr);
			String orien = func.getOrien(bear);
			txtVal3.setText(format3.format(loc_gps.distanceTo(loc_qr)) + " m. | Dir: "+orien) ;
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomDistancia)] = String.valueOf(loc_gps.distanceTo(loc_qr));
		}
	}	
	
	/**
	 * Good accuracy enables the form, then disables it again at once when no target is loaded, so
	 * both conditions are needed. Poor accuracy replaces the message only when the top label is
	 * empty or shows the ready text, so other waiting messages stay visible.
	 */
	private void checkAccuracy() {
		if (accuracy <= Constants.MIN_ACCURACY) {
			hasAccuracy = true;
			habilitar(true);
			if (!qrRead) {
				func.setMsg(getString(R.string.msg_esperando_lectura_QR),lblInfoTop,lblInfoBottom);
				habilitar(false);
			}
			else
				func.setMsg(getString(R.string.msg_listo),lblInfoTop,lblInfoBottom);
		} else {
			hasAccuracy = false;
			habilitar(false);
			if (lblInfoTop.getText().toString().equals("") || lblInfoTop.getText().toString().equals(getString(R.string.msg_listo)))
				func.setMsg(getString(R.string.msg_precision),lblInfoTop,lblInfoBottom);
		}	
	}
	
	/**
	 * Asks an installed scanner for a code through the SCAN action; the reply comes back to
	 * onActivityResult with request code 1.
	 */
	public void fnLeerQR(View view) {	
        Intent viewIntent = new  Intent("com.google.zxing.client.android.SCAN");
        try {
                startActivityForResult(viewIntent, 1);
        }
        catch (Exception e) {
        	func.alert(getString(R.string.msg_error_no_lector));
                String url = "market://search?q=barcode%20scanner%20zxing%20team";
                Intent viewIntent1 = new Intent("android.intent.action.VIEW", Uri.parse(url));
                startActivity(viewIntent1);
        }     		
	}	

	/**
	 * Save button handler: validation copies the form into SYS_VALUES, which insertaLocal then
	 * reads. Nothing is saved if any check fails.
	 */
	public void fnGuardar( View  v ) {
		if (validateAndSetValues(true))
			guardarLocalYEnLinea();
	}
	
	/**
	 * Request codes 2 and 3 reach onActivityResult, which acts only on code 1; returning here
	 * still clears qrRead.
	 */
	private void subirDatos() {
        Intent          viewIntent  =  new  Intent(getApplicationContext(), SubirDatos.class);   
        startActivityForResult(viewIntent,  2);		
	}
	
	private void revision() {
        Intent          viewIntent  =  new  Intent(getApplicationContext(), mostrar.class);   
        startActivityForResult(viewIntent,  3);
	}

	public void guardarLocalYEnLinea() {		
		try {	
			insertaLocal();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Stamps the dates and status "2", then builds name/value pairs from index 1 on, so the field
	 * at index 0 is left out of both the insert and the upload. A positive SQLite id means the
	 * local save worked. Online, the same pairs plus id_bd_cel are posted. Only a reply with
	 * success 1 and msg "Insertado" changes the row to status "1". Any other reply, or no
	 * connection, closes the screen with the row left at "2".
	 */
	public void insertaLocal(){
		try {
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")]     = DateFormat.format("yyyy-MM-dd", new Date()).toString();
			Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")]  = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
			Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("status")]   = "2";
			for (int i=1; i<Constants.SYS_FIELDS.length ; i++)
				params.add(new BasicNameValuePair(Constants.SYS_FIELDS[i],Constants.SYS_VALUES[i]));
			long lastID = dbH.insertar(params,true); //guardamos en SQLITE
			if (lastID > 0) {
				func.alert(getString(R.string.msg_insertado_local));
				func.setMsg(getString(R.string.msg_insertado_local),lblInfoTop,lblInfoBottom);
				// Taken right after the local insert, so even a failed upload blocks an identical
				// resave.
				setLastValues();
				if (func.isOnline()) {    
					// Added after the insert so the local row id goes to the server without
					// becoming a column of the SQLite row.
					params.add(new BasicNameValuePair("id_bd_cel", String.valueOf(lastID)));
					JSONObject res =null;
					try {
						if (func.isOnline())
							res = func.getJSONFromUrl("http://app-server.example/android.php/simrocatrol/guardaRegistro" ,params); 
						if (res != null && res.has("success") && !res.isNull("success") && res.getInt("success") == 1 && 
							res.has("msg"    ) && !res.isNull("success") && res.getString("msg").compareTo("Insertado") == 0) {
							dbH = new DBHelper (getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
							List<NameValuePair> params2=new ArrayList<NameValuePair>();
							params2.add(new BasicNameValuePair("status", "1" ));
							// A failed status update keeps the screen open and the row at "2".
							// Only the fully confirmed path resets and closes.
							if (dbH.modificar((int)lastID, params2)){	
								func.alert(getString(R.string.msg_insertado_linea));	
								func.setMsg(getString(R.string.msg_insertado_linea),lblInfoTop,lblInfoBottom);
								setDefaults();	
								finish();
							} else {	
								func.alert(getString(R.string.msg_error_act_status));	
								func.setMsg(getString(R.string.msg_error_act_status),lblInfoTop,lblInfoBottom);								
							}
						} else { //No continuamos con el guardado
							func.setMsg(getString(R.string.msg_error_no_linea),lblInfoTop,lblInfoBottom);		
							setDefaults();	
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					func.setMsg(getString(R.string.msg_insertado_local),lblInfoTop,lblInfoBottom);	
					setDefaults();				
					finish();
				}
			} else {
				func.alert(getString(R.string.msg_error_insertar));
				func.setMsg(getString(R.string.msg_error_insertar),lblInfoTop,lblInfoBottom);					
			}
		}
		catch (Exception e){
			e.printStackTrace();
			if (Constants.isDebuggable)	
				func.alert(e.getMessage());			
		}
	}	

	@Override
	protected  void  onActivityResult(int  requestCode,  int  resultCode,  Intent  data)  {
		// Labels are looked up again before any message is written from a returning result.
		lblInfoTop    = (TextView)findViewById(R.id.lblInfoTop);
		lblInfoBottom = (TextView)findViewById(R.id.lblInfoBottom);		
		super.onActivityResult(requestCode,  resultCode,  data);       
		// Cleared for every returning request, so coming back from upload or review also drops the
		// loaded target.
		qrRead    = false; //Por defecto y hasta despues de pasar la prueba supersior 
		switch (requestCode) {	
		case 1:			         
			 if (resultCode == RESULT_OK){
				 // Resetting first clears the form and hasGPSLock, so the distance appears only
				 // after the next fix. A null SCAN_RESULT becomes the text "null", which fails the
				 // id check in getQRParams.
				 setDefaults();
				 String  barCodeContent  =  ""+data.getStringExtra("SCAN_RESULT");         			
				 qrRead = getQRParams(barCodeContent);					 
			 }
			 break;		
		default: break;
		}       
	}	
	
	/**
	 * Splits the scanned text on '&' and reads each part at the position set in Constants. The id
	 * part must be numeric and non-empty. The target coordinates and area go into Constants.QR_*,
	 * and the record is reset to id "-1". Too few parts or a non-numeric coordinate or area
	 * throws, and the catch returns false.
	 */
	private boolean getQRParams(String barCodeContent) {
		lblInfoTop    = (TextView)findViewById(R.id.lblInfoTop);
		lblInfoBottom = (TextView)findViewById(R.id.lblInfoBottom);			
		try {
			String[] partes = barCodeContent.split("&");
			if (partes.length > 0 && func.isNumeric(partes[Constants.qrIDPosition]) && partes[Constants.qrIDPosition].compareTo("") != 0) {
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)]     = partes[Constants.qrIDPosition];						
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new Date()).toString();
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]    = "-1";
				Constants.QR_Lat			= Float.valueOf(partes[Constants.qrLatPosition]);
				Constants.QR_Lon			= Float.valueOf(partes[Constants.qrLonPosition]);
				Constants.QR_Name			= partes[Constants.qrNamePosition];   
				Constants.QR_Superf			= Float.valueOf(partes[Constants.qrSuperficiePosition]);
				// setTopInfo fails only on an exception; zero coordinates just raise an alert and
				// still count as read.
				if (setTopInfo()) {
					qrRead = true;
					return true;
				}
				else {
					qrRead = false;  
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();	
			return false;
		}
		return false;
	}

	/**
	 * Checks run in a fixed order: GPS on, fix present, all three coordinates stored, target
	 * loaded, fix changed since the last save, accuracy good. Only then are form fields read. Each
	 * field check alerts with its own message, focuses the field and returns false on the first
	 * failure. Spinner values are stored as catalog ids through dbH.getIDPorValor.
	 */
	private boolean validateAndSetValues(boolean registro){

		try {
			if (!hasGPS){
				func.alert(getString(R.string.msg_habilitar_GPS));
				return false;
			} else if (!hasGPSLock){
				func.alert(getString(R.string.msg_esperando_posicion));	
				return false;
			} else if (!hasAllGPSValues()){
				func.alert(getString(R.string.msg_esperando_posicion));
				return false;
			} else if (!qrRead){
				func.alert(getString(R.string.msg_error_no_QR));
				return false;
			} else if (!compareLastValues()){
				func.alert(getString(R.string.msg_esperando_cambios));	
				return false;				
			} else if (!hasAccuracy) {
				func.alert(getString(R.string.msg_precision));	
				return false;					
			} else {
				// thue_name is built as the lblTHUE2 text plus the selected state, then "-", a
				// 3-digit municipality and a 4-digit consecutive. Example: state "X", municipality
				// 7 and consecutive 42 give prefix + "X-007-0042".
				String indx  = "thue_name";
				String thue_name =  getString(R.string.lblTHUE2);
				String msg = getString(R.string.msg_valida_6);  
				EditText txtBox;
				Spinner cbo = (Spinner) findViewById(R.id.cboEstado);
				String str  = cbo.getSelectedItem().toString();  
				if (!func.isNotEmpty(str, msg)) {
					cbo.requestFocus(); return false;
				}
				thue_name += str;
				msg = getString(R.string.msg_valida_7);  
				txtBox = (EditText) findViewById(R.id.txtMunicipio);
				str = txtBox.getText().toString();
				if (!func.isNotEmpty(str, msg)){
					txtBox.requestFocus(); return false;
				}
				if (!func.isNumeric(str)) {
					func.alert(msg); txtBox.requestFocus();return false;
				}
				if (!func.validaRango(Float.valueOf( str), msg,0,999)) {
					txtBox.requestFocus();return false;
				}
				// Zero-padding to three digits matches the 0–999 range, e.g. 7 → "007", 45 →
				// "045", 450 → "450".
				if (Float.valueOf(str)<10)
					str = "00"+Integer.valueOf(str).toString();
				else if (Float.valueOf(str)<100)
					str = "0"+Integer.valueOf(str).toString();
				else str = Integer.valueOf(str).toString();
				thue_name += "-"+str;
				msg = getString(R.string.msg_valida_8);  
				txtBox = (EditText) findViewById(R.id.txtConsecutivo);
				str = txtBox.getText().toString();
				if (!func.isNotEmpty(str, msg)){
					txtBox.requestFocus(); return false;
				}
				if (!func.isNumeric(str)) {
					func.alert(msg); txtBox.requestFocus();return false;
				}
				if (!func.validaRango(Float.valueOf( str), msg,0,9999)) {
					txtBox.requestFocus();return false;
				}
				// Padding to four digits matches the 0–9999 range, e.g. 42 → "0042".
				if (Float.valueOf(str)<10)
					str = "000"+Integer.valueOf(str).toString();
				else if (Float.valueOf(str)<100)
					str = "00"+Integer.valueOf(str).toString();
				else if (Float.valueOf(str)<1000)
					str = "0"+Integer.valueOf(str).toString();
				else str = Integer.valueOf(str).toString();
				thue_name += "-"+str;				
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = thue_name;
				msg = getString(R.string.msg_valida_12);  
				indx = "arco";
				txtBox = (EditText) findViewById(R.id.txtArco);
				str = txtBox.getText().toString();
				if (!func.isNotEmpty(str, msg)){
					txtBox.requestFocus(); return false;
				}
				if (!func.isNumeric(str)) {
					func.alert(msg); txtBox.requestFocus();return false;
				}
				if (!func.validaRango(Float.valueOf( str), msg,0,99)) {
					txtBox.requestFocus();return false;
				}
				// The padded text is parsed back by Integer.valueOf before storing, so 7 is saved
				// as "7", not "07".
				if (Float.valueOf(str)<10) str = "0"+Integer.valueOf(str).toString();
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = Integer.valueOf(str).toString();
				msg = getString(R.string.msg_valida_11);  
				indx = "variedad_id";
				cbo = (Spinner) findViewById(R.id.cboVariedad);
				str  = cbo.getSelectedItem().toString();  
				if (!func.isNotEmpty(str, msg)) {
					cbo.requestFocus(); return false;
				} else 				
					Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = dbH.getIDPorValor("catVariedades",cbo.getSelectedItem().toString());
				msg = getString(R.string.msg_valida_10);  
				indx = "fenologia_id";
				cbo = (Spinner) findViewById(R.id.cboFenologias);
				str  = cbo.getSelectedItem().toString();  
				if (!func.isNotEmpty(str, msg)) {
					cbo.requestFocus(); return false;
				} else 				
					Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = dbH.getIDPorValor("catFenologias",cbo.getSelectedItem().toString());				
				msg = getString(R.string.msg_valida_9);  
				indx = "fecha_aplicacion";				
		        // The date is checked only by func.validaFecha and stored exactly as typed.
		        TextView tv = (TextView) findViewById(R.id.txtFechaAplicacion);
				str  = tv.getText().toString();  
				if (!func.isNotEmpty(str, msg)){
					func.alert(msg); tv.requestFocus(); return false;
				}
				if (!func.validaFecha(str)) {
					tv.requestFocus(); return false;
				}
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = str; 	
				msg = getString(R.string.msg_valida_1);  
				indx = "control_id";
				cbo = (Spinner) findViewById(R.id.cboTipoControl);
				str  = cbo.getSelectedItem().toString();  
				if (!func.isNotEmpty(str, msg)) {
					cbo.requestFocus(); return false;
				} else 				
					Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = dbH.getIDPorValor("catControl",cbo.getSelectedItem().toString());
				msg = getString(R.string.msg_valida_2);  
				indx = "producto_id";
				cbo = (Spinner) findViewById(R.id.cboProducto);
				str  = cbo.getSelectedItem().toString();  
				if (!func.isNotEmpty(str, msg)) {
					cbo.requestFocus(); return false;
				} else 				
					Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = dbH.getIDPorValor("catProductos",cbo.getSelectedItem().toString());				
				msg = getString(R.string.msg_valida_3);  
				indx = "cantidad";				
				txtBox = (EditText) findViewById(R.id.txtCantidad);
				str = txtBox.getText().toString();
				if (!func.isNotEmpty(str, msg)){
					txtBox.requestFocus(); return false;
				}
				if (!func.isNumeric(str)) {
					func.alert(msg); txtBox.requestFocus();return false;
				}
				if (!func.validaRango(Float.valueOf( str), msg,0,10000)) {
					txtBox.requestFocus();return false;
				}
				// Stored through Float.toString, so an input of "5" is saved as "5.0".
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = Float.valueOf(str).toString();		
				msg = getString(R.string.msg_valida_4);  
				indx = "medida_id";
				cbo = (Spinner) findViewById(R.id.cboMedida);
				str  = cbo.getSelectedItem().toString();  
				if (!func.isNotEmpty(str, msg)) {
					cbo.requestFocus(); return false;
				} else 				
					Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = dbH.getIDPorValor("catMedidas",cbo.getSelectedItem().toString());				
				msg = getString(R.string.msg_valida_5);  
				indx = "superficie";				
				txtBox = (EditText) findViewById(R.id.txtSuperficie);
				str = txtBox.getText().toString();
				if (!func.isNotEmpty(str, msg)){
					txtBox.requestFocus(); return false;
				}
				if (!func.isNumeric(str)) {
					func.alert(msg); txtBox.requestFocus();return false;
				}
				if (!func.validaRango(Float.valueOf( str), msg,0,100)) {
					txtBox.requestFocus();return false;
				}
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = Float.valueOf(str).toString();				
				return true;
			}
		} catch (Exception e){
			func.alert(getString(R.string.msg_error_insertar));
			e.printStackTrace();
			return false;
		}
	}	
		
	/**
	 * Resets the two numeric fields to "0", as setDefaults does.
	 */
	private void clearTextBox() {
		((EditText)findViewById(R.id.txtCantidad)).setText("0");
		((EditText)findViewById(R.id.txtSuperficie)).setText("0");
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	try {
    		switch (item.getItemId()) {
    			case R.id.optSubir:
    				subirDatos();
    				return true;
    			case R.id.optRevisar:
    				revision();
    				return true;
    			case R.id.optActualizar:
    				try {
    					String t  =  "catVariedades";
    					Spinner cboAux = (Spinner)findViewById(R.id.cboVariedad);
    					func.updateTable(t);
    					func.fillComboFromTable(dbH, t, cboAux);
    					t  =  "catFenologias";
    					Spinner cboAux1 = (Spinner)findViewById(R.id.cboFenologias);
    					func.updateTable(t);
    					func.fillComboFromTable(dbH, t, cboAux1);
    					t  =  "catMedidas";
    					Spinner cboAux2 = (Spinner)findViewById(R.id.cboMedida);
    					func.updateTable(t);
    					func.fillComboFromTable(dbH, t, cboAux2);
    					t  =  "catControl";
    					Spinner cboAux3 = (Spinner)findViewById(R.id.cboTipoControl);
    					func.updateTable(t);
    					func.fillComboFromTable(dbH, t, cboAux3);
    					t  =  "catProductos";
    					Spinner cboAux4 = (Spinner)findViewById(R.id.cboProducto);
    					func.updateTable(t);
    					func.fillComboFromTable(dbH, t, cboAux4);
    					return true;
    				} catch (Exception e){
    					e.printStackTrace();
    					return false;
    				}
    			case R.id.optActualizarUbicaciones:
    				try {
    					String t  =  Constants.cat_ubicaciones_name ;
    					func.updateTable(t , true);
    					TextView tvi = (TextView)findViewById(R.id.lblUbicInfo);
    					Cursor c =dbH.getCountFromTable(Constants.cat_ubicaciones_name,true);
    					int cuenta = 0;
    					if (c.moveToFirst())
    						cuenta = c.getInt(0);    					
    					c.close();
    					tvi.setText(getString(R.string.lblUbicInfo, cuenta));
    					return true;
    				} catch (Exception e){
    					e.printStackTrace();
    					break;
    				}
    			case R.id.optAbout:
    					func.showAbout(cntxt);
    					break;
    			case R.id.optSalir:
    					finish();    
    					// Ends the whole process after finishing, not just this screen.
    					android.os.Process.killProcess(android.os.Process.myPid());
    				return true;
    			default:
    				return super.onOptionsItemSelected(item);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return super.onOptionsItemSelected(item);
    }	
    
	/**
	 * Switches every form input and the save button together. If a view lookup throws, the views
	 * already handled keep their new state and the error is logged.
	 */
	public void habilitar(boolean ac) {
		try {
			View v;
			
			v = findViewById(R.id.cboEstado); 
			v.setClickable(ac); 
			v.setEnabled(ac);  
			
			v = findViewById(R.id.txtMunicipio);
			v.setClickable(ac);  
			v.setEnabled(ac);  
			
			v = findViewById(R.id.txtConsecutivo); 
			v.setClickable(ac);  
			v.setEnabled(ac);  

			v = findViewById(R.id.cboFenologias); 
			v.setClickable(ac);  
			v.setEnabled(ac);  
		
			v = findViewById(R.id.cboVariedad); 
			v.setClickable(ac);  
			v.setEnabled(ac);  
			
			v = findViewById(R.id.txtFechaAplicacion);
			v.setClickable(ac);  
			v.setEnabled(ac);  
		
			v = findViewById(R.id.txtArco); 
			v.setClickable(ac);  
			v.setEnabled(ac);  
		
			v = findViewById(R.id.cboTipoControl); 
			v.setClickable(ac);  
			v.setEnabled(ac);  
		
			v = findViewById(R.id.cboProducto); 
			v.setClickable(ac);  
			v.setEnabled(ac);  
		
			v = findViewById(R.id.txtCantidad); 
			v.setClickable(ac);  
			v.setEnabled(ac);  
		
			v = findViewById(R.id.cboMedida); 
			v.setClickable(ac);  
			v.setEnabled(ac);  	
		
			v = findViewById(R.id.txtSuperficie); 
			v.setClickable(ac);  
			v.setEnabled(ac);  
		
			v = findViewById(R.id.btnGlobal); 
			v.setClickable(ac);  
			v.setEnabled(ac);  			
		} catch (Exception e){
			e.printStackTrace();			
		}
	}
	
	/**
	 * Called from onCreate, after each accepted scan and before closing after a save. It recreates
	 * the helpers, requests GPS updates for every fix (zero time and distance) and reads whether
	 * the provider is on. It reloads the spinners, resets the numeric fields and clears hasGPSLock
	 * and qrRead. Any failure disables the form.
	 */
	private void setDefaults() {
		try {
			cntxt = this;
			func = new FuncionesGenerales(cntxt); 	
			dbH = new DBHelper (getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener); //0,0
			hasGPS = mlocManager.isProviderEnabled (LocationManager.GPS_PROVIDER);				
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols( Locale.getDefault( ) );
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');
			format = new DecimalFormat("#.####",otherSymbols);		
			format2 = new DecimalFormat("#.##",otherSymbols);		
			func.setDefaults();
			lblInfoTop    = (TextView)findViewById(R.id.lblInfoTop); 
	    	lblInfoBottom = (TextView)findViewById(R.id.lblInfoBottom); 
			hasAccuracy = false; 
			// Runs before qrRead is cleared below, so it sees the previous scan state. Its message
			// is replaced by the waiting-for-QR text at the end.
			checkAccuracy();	//Da formato inicial a la etiqueta de informacion
			btnGlobal = (Button) findViewById(R.id.btnGlobal);
			((TextView)findViewById(R.id.txtVal1)).setText("---");
			((TextView)findViewById(R.id.txtVal2)).setText("---");
			((TextView)findViewById(R.id.txtVal3)).setText("---");
			((TextView)findViewById(R.id.txtVal4)).setText("---");
			txtDistancia =  (TextView)findViewById(R.id.txtVal4);
			// The device id and a new-record id of "-1" go into the shared values; insertaLocal
			// sends them with the rest.
			Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("imei")] = func.getIMEI();
			Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1";
			cbo = (Spinner) findViewById(R.id.cboFenologias);
			func.fillComboFromTable(dbH,"catFenologias",cbo);
			cbo = (Spinner) findViewById(R.id.cboVariedad);
			func.fillComboFromTable(dbH,"catVariedades",cbo);
			cbo = (Spinner) findViewById(R.id.cboTipoControl);
			func.fillComboFromTable(dbH,"catControl",cbo);
			cbo = (Spinner) findViewById(R.id.cboProducto);
			func.fillComboFromTable(dbH,"catProductos",cbo);
			cbo = (Spinner) findViewById(R.id.cboMedida);
			func.fillComboFromTable(dbH,"catMedidas",cbo);
		    // States come from a string array resource rather than a SQLite catalog.
		    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this,R.array.estados_array, android.R.layout.simple_spinner_item);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    cbo = (Spinner) findViewById(R.id.cboEstado);
		    cbo.setAdapter(adapter);
		    EditText et; 
		    et = (EditText)findViewById(R.id.txtCantidad);
		    et.setText("0");
		    et.clearFocus();
		    et = (EditText)findViewById(R.id.txtSuperficie);
		    et.setText("0");
		    et.clearFocus();    
        	hasGPSLock= false;
        	qrRead    = false;
        	if (!qrRead)
        		func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} catch (Exception e){
			e.printStackTrace();
			habilitar(false);
		}
	}
	
	/**
	 * Only alerts on a bad code; the form stays disabled because qrRead remains false.
	 */
	private void setDefaultsQR(String qr) {
		if (!getQRParams(qr)) {
			func.alert(getString(R.string.msg_error_QR));
		}		
	}
	/**
	 * Loads the target from the locations table by id, using column "y" as latitude and "x" as
	 * longitude. The area is copied into the area field. The cursor is closed on both the found
	 * and not-found paths before continuing. A missing id alerts and leaves qrRead false.
	 */
	private boolean setDefaultsSel(int ubic_id) {
		Cursor c  = dbH.selectRecordFromID(Constants.cat_ubicaciones_name,String.valueOf(ubic_id));
		try {
			if (c.moveToFirst()) {					
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)]= String.valueOf(ubic_id);
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new Date()).toString();
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]    = "-1";
				Constants.QR_Lat			= c.getFloat(c.getColumnIndex("y"));
				Constants.QR_Lon			= c.getFloat(c.getColumnIndex("x"));
				Constants.QR_Name			= c.getString(c.getColumnIndex("name"));   
				Constants.QR_Superf			= c.getFloat(c.getColumnIndex("superf"));
				c.close();
				EditText et;
				et = (EditText)findViewById(R.id.txtSuperficie);
				et.setText(String.valueOf(Constants.QR_Superf));						        
				if (setTopInfo()) {
					qrRead = true;
					return true;
				}
				else {
					qrRead = false;  
					return false;
				}  
			} else {
				c.close();
				func.alert(getString(R.string.msg_error_ubicacion));
				qrRead = false;  
				return false;        		
			} 
		} catch (Exception  e) {
			e.printStackTrace();
			qrRead = false;  
			habilitar(false);
			return false;
		}    		
	}	
	
	/**
	 * Shows the target's name, area and coordinates as "( lon, lat )", and copies the area into
	 * the editable area field. With a live fix it computes the distance and enables the form only
	 * if accuracy is good; without one, it disables the form and says why. Returns false only on
	 * an exception.
	 */
	private boolean setTopInfo(){ 
		try {
			// Zero coordinates are reported but do not stop loading, so distances are then
			// measured to 0,0.
			if (Constants.QR_Lat == 0 || Constants.QR_Lon == 0) {
				func.alert("Latitud y/o Longitud erronea en QR");    		 
			}   				
			txtVal1 = (TextView)findViewById(R.id.txtVal1);	
			txtVal2 = (TextView)findViewById(R.id.txtVal2);	
			txtVal3 = (TextView)findViewById(R.id.txtVal3); 
			txtVal4 = (TextView)findViewById(R.id.txtVal4);	
			txtVal1.setText(Constants.QR_Name) ;
			txtVal2.setText(String.valueOf(Constants.QR_Superf)) ;
			txtVal3.setText( "( "+format.format(Constants.QR_Lon)+", "+format.format(Constants.QR_Lat)+" )" ) ;
			EditText txtsup; 
			txtsup = (EditText)findViewById(R.id.txtSuperficie);
			txtsup.setText(String.valueOf(Constants.QR_Superf)); 
			txtDistancia =  txtVal4;
			if (hasGPS && hasGPSLock) {   							
				getDistance(txtDistancia);
				if (!hasAccuracy) {
					habilitar(false);
					func.setMsg(getString(R.string.msg_precision),lblInfoTop,lblInfoBottom);
				} else {
					habilitar(true);
					func.setMsg(getString(R.string.msg_listo),lblInfoTop,lblInfoBottom);									
				}
			} else {
				habilitar(false);
				if (!hasGPS) 
					func.setMsg(getString(R.string.msg_habilitar_GPS),lblInfoTop,lblInfoBottom);
				else
					func.setMsg(getString(R.string.msg_esperando_posicion),lblInfoTop,lblInfoBottom);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}	
	
	
	/**
	 * Receives GPS callbacks on the activity's fields and views. Each fix feeds the accuracy
	 * check, the stored coordinates and the target distance.
	 */
	public class MyLocationListener implements LocationListener {    	
		@Override
		public void onLocationChanged(Location loc)	{
			try {
				hasGPS     = true;
				hasGPSLock = true;
				TextView txtLat = (TextView) findViewById(R.id.txtLat);
				TextView txtLon = (TextView) findViewById(R.id.txtLon);
				TextView txtPrec= (TextView) findViewById(R.id.txtAcc);
				txtLat.setText(format.format(loc.getLatitude()));
				txtLon.setText(format.format(loc.getLongitude()));
				txtPrec.setText(format.format(loc.getAccuracy()));
				// accuracy is updated before checkAccuracy so the check uses this fix. The
				// coordinates are stored after it, with full String.valueOf(double) text, which
				// compareLastValues relies on.
				accuracy  =  loc.getAccuracy();
				checkAccuracy();
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)] = String.valueOf(loc.getLatitude());
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)] = String.valueOf(loc.getLongitude());
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)] = String.valueOf(loc.getAccuracy());
				// Distance is refreshed on every fix only while a target is loaded.
				if (qrRead)
					getDistance(txtDistancia);
			} catch (Exception e){
				e.printStackTrace();
			}

		}	
		@Override
		public void onProviderDisabled(String provider)	{
			// Turning the provider off clears every GPS flag, restores the worst-case accuracy,
			// disables the form and blanks the coordinate labels.
			func.alert(getString(R.string.msg_habilitar_GPS));				
			func.setMsg(getString(R.string.msg_habilitar_GPS),lblInfoTop,lblInfoBottom);
			hasGPS     = false;
			hasGPSLock = false;
			accuracy   = 10000; //Se define el maximo valor de accuracy inicial para no iniciar con cero
			hasAccuracy = false;
        	habilitar(false);
			noGPS();
		}		
		@Override
		public void onProviderEnabled(String provider) {
			// Clearing hasAccuracy first keeps the form disabled after re-enabling until the next
			// fix, whose checkAccuracy call re-enables it.
			hasAccuracy = false;
			hasGPS = true;						
			func.alert(getString(R.string.msg_GPS_activado));
			if (qrRead) {
				if (hasAccuracy) {
					func.setMsg("",lblInfoTop,lblInfoBottom);
					habilitar(true);
				} else {
					func.setMsg(getString(R.string.edo_esperando_precision),lblInfoTop,lblInfoBottom);
					habilitar(false);
				}
			} else {
				func.setMsg(getString(R.string.msg_esperando_lectura_QR),lblInfoTop,lblInfoBottom);
				habilitar(false);
			}
		}		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}	

}
