/*
 * Bundles the helpers the screens call through one instance bound to a Context: toasts, the device
 * id, network checks, form-encoded POSTs read back as JSON, field validators that toast their own
 * message, catalog spinners and the control table's column defaults. updateTable chains several of
 * them: it checks connectivity, posts the table name and device id through getJSONFromUrl, and
 * hands the answer's SQL batch to DBHelper. Every validator returns false only after showing its
 * message, so a caller just stops on false.
 */
package ixvilor.movil.simrocatrol;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: messages, device and network state, the server requests,
 * field validation and the catalog combos.
 */
public class FuncionesGenerales {
	/**
	 * Used for system services, strings and toasts; showAbout takes its own context for the dialog
	 * instead.
	 */
	Context context;
	
	public FuncionesGenerales(Context context) {
		this.context = context;
	}
	
	public void alert(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	public String getIMEI() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Returns null when the lookup throws, for example without the phone-state permission,
			// so callers must handle null.
			return tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void setMsg(String msg, TextView top, TextView bottom) {
		top.setText(msg);
		bottom.setText(msg);
	}
	
	/**
	 * bear comes from Location.bearingTo, -180 to 180 degrees east of north; each direction
	 * covers 45 degrees centred on it.
	 */
	public String getOrien(float bear) {
		String[] orien = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
		// Adding 360 keeps the quotient positive, so % 8 never gives a negative index, and
		// rounding puts each sector edge 22.5 degrees from its direction. Example: 22 gives 382/45
		// = 8.49, which rounds to 8, sector 0, "N"; 23 gives 8.51, which rounds to 9, sector 1,
		// "NE"; -180 gives 4, "S".
		int sector = Math.round((bear + 360) / 45) % 8;
		return orien[sector];
	}
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// ni is null when no network is active, which counts as offline.
		return ni != null && ni.isConnected();
	}
	
	/**
	 * POSTs the pairs form-encoded and returns the answer as JSON, or null when the request or
	 * the parse fails.
	 */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair p : params) {
				// The separator goes only between pairs, so the body never starts or ends with
				// '&'.
				if (body.length() > 0)
					body.append('&');
				// Names and values are both percent-encoded, so a space becomes '+' and an '&' or
				// '=' inside a value cannot split a pair.
				body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			// getInputStream throws for error statuses such as 404 or 500; that lands in the catch
			// and gives null.
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			StringBuilder res = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null)
				res.append(line).append('\n');
			in.close();
			con.disconnect();
			// A body that is not a JSON object throws here and also yields null.
			return new JSONObject(res.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public boolean isNumeric(String str) {
		try {
			// Accepts anything Double.parseDouble does, including "1e3", "NaN" and surrounding
			// spaces; empty or null input throws and gives false.
			Double.parseDouble(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean isNotEmpty(String str, String msg) {
		// Whitespace-only text counts as empty because of trim.
		if (str == null || str.trim().length() == 0) {
			alert(msg);
			return false;
		}
		return true;
	}
	
	public boolean validaRango(Float val, String msg, int min, int max) {
		// Both bounds are inclusive: with 0 and 999, 999 passes and 999.5 fails. val is unboxed,
		// so it must not be null.
		if (val < min || val > max) {
			alert(msg);
			return false;
		}
		return true;
	}
	
	public boolean validaFecha(String fecha) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing rejects days past the end of the month, such as 2026-02-29, instead
		// of rolling them into March.
		sdf.setLenient(false);
		try {
			// The pattern demands zero-padded parts, which the parser alone would not: "2026-1-5"
			// skips parsing and falls through to the alert.
			if (fecha.matches("\\d{4}-\\d{2}-\\d{2}")) {
				sdf.parse(fecha);
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Reached after a failed pattern and after a failed parse alike, so every rejection shows
		// the same message.
		alert(context.getString(R.string.msg_valida_9));
		return false;
	}
	
	/**
	 * yyyy-MM-dd text sorts as the dates do: true when fnew is not before fold.
	 */
	public boolean validaFecha(String fold, String fnew) {
		// Example: "2027-01-01" against "2026-12-15" first differs at '7' versus '6', which gives
		// true; equal dates also pass.
		return fnew.compareTo(fold) >= 0;
	}
	
	public void updateTable(String tabla) {
		updateTable(tabla, false);
	}
	
	/**
	 * Replaces the table with the server's rows: the answer's "qry" is a ';' batch for
	 * DBHelper.execute. ubic selects the locations service.
	 */
	public void updateTable(String tabla, boolean ubic) {
		// The check comes first so that an offline tap shows a clear message instead of a silent
		// failed request.
		if (!isOnline()) {
			alert(context.getString(R.string.msg_sin_conexion));
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tabla", tabla));
		params.add(new BasicNameValuePair("imei", getIMEI()));
		JSONObject res = getJSONFromUrl(ubic ? Constants.SYS_URL_UPDTABLEUBIC : Constants.SYS_URL_UPDTABLE, params);
		DBHelper dbH = new DBHelper(context, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		// The && chain runs execute only after success equals 1. optInt gives 0 for a missing key,
		// so a malformed answer never touches the database and shows the failure message.
		if (res != null && res.optInt("success") == 1 && dbH.execute(res.optString("qry")))
			alert(context.getString(R.string.msg_tabla_actualizada, tabla));
		else
			alert(context.getString(R.string.msg_tabla_no_actualizada, tabla));
	}
	
	public void fillComboFromTable(DBHelper dbH, String tabla, Spinner cbo) {
		List<String> nombres = new ArrayList<String>();
		Cursor c = dbH.selectFromTable(tabla);
		// Column 1 of each row becomes the label, so selectFromTable's second column must hold the
		// name; the spinner keeps the cursor's row order, and no rows leave it empty.
		while (c.moveToNext())
			nombres.add(c.getString(1));
		c.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, nombres);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbo.setAdapter(adapter);
	}
	
	public void showAbout(Context ctx) {
		String version = "";
		try {
			// If the package lookup fails, the version stays "" and the dialog still shows.
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(ctx)
			.setTitle(Constants.SYS_APP_NAME)
			.setMessage(ctx.getString(R.string.msg_version, version))
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
	
	/**
	 * Fills SYS_FIELDS and SYS_TYPES with the control table's columns, in order, and starts every
	 * value: "" for text columns, "0" for numbers.
	 */
	public void setDefaults() {
		DBHelper dbH = new DBHelper(context, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		Cursor c = dbH.getColumns();
		int i = 0;
		// i indexes all three shared arrays, so each must be at least as long as the control
		// table's column count or this line throws.
		while (c.moveToNext()) {
			Constants.SYS_FIELDS[i] = c.getString(c.getColumnIndex("name"));
			Constants.SYS_TYPES[i] = c.getString(c.getColumnIndex("type"));
			// Every type other than text, such as real or integer, starts at "0".
			Constants.SYS_VALUES[i] = Constants.SYS_TYPES[i].equalsIgnoreCase("text") ? "" : "0";
			i++;
		}
		c.close();
	}
}
