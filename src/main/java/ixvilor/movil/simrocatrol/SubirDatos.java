/*
 * An activity that shows how many control records wait for upload. On the send button it posts
 * each one through FuncionesGenerales.getJSONFromUrl on the UI thread, then shows the success and
 * failure counts in the label.
 */
package ixvilor.movil.simrocatrol;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sends the stored records still at status 2 to the server, as registro.insertaLocal does, and
 * sets each one the server took to status 1.
 */
public class SubirDatos extends Activity {
	DBHelper dbH;
	FuncionesGenerales func;
	TextView lblSubir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Permitting everything in the thread policy lets fnEnviar's network calls run on the main
		// thread without a NetworkOnMainThreadException.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subir_datos);
		func = new FuncionesGenerales(this);
		dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		lblSubir = (TextView) findViewById(R.id.lblSubir);
		Cursor c = dbH.selectClavesPorStatus(2);
		lblSubir.setText(getString(R.string.msg_pendientes, c.getCount()));
		c.close();
	}

	public void fnEnviar(View v) {
		if (!func.isOnline()) {
			lblSubir.setText(R.string.msg_sin_conexion);
			return;
		}
		// params2 is built once and reused for every row; all it changes is status, to 1.
		int enviados = 0, fallidos = 0;
		List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		params2.add(new BasicNameValuePair("status", "1"));
		Cursor c = dbH.selectClavesPorStatus(2);
		while (c.moveToNext()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			int id = c.getInt(c.getColumnIndex("id"));
			// Every column except the local id is sent under its own name; the id goes separately
			// as id_bd_cel.
			for (int i = 0; i < c.getColumnCount(); i++)
				if (!c.getColumnName(i).equals("id"))
					params.add(new BasicNameValuePair(c.getColumnName(i), c.getString(i)));
			params.add(new BasicNameValuePair("id_bd_cel", String.valueOf(id)));
			JSONObject res = func.getJSONFromUrl(Constants.SYS_URL, params);
			// A row counts as sent only if the server answers success 1 with msg "Insertado" and
			// the local update changes the row; otherwise it stays at status 2 for the next tap.
			if (res != null && res.optInt("success") == 1 && res.optString("msg").equals("Insertado") && dbH.modificar(id, params2))
				enviados++;
			else
				fallidos++;
		}
		c.close();
		lblSubir.setText(getString(R.string.msg_subidos, enviados, fallidos));
	}
}
