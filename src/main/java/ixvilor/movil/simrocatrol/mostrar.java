/*
 * An activity that builds one text block for a single TextView from every control row, four lines
 * and a blank line per record. Product, control and measure ids become names through
 * DBHelper.getValorPorID, and the status becomes a sent or pending label.
 */
package ixvilor.movil.simrocatrol;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Lists the stored control records, newest first, with the catalog ids shown as names.
 */
public class mostrar extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mostrar);
		DBHelper dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		Cursor c = dbH.getCursorFromQuery("SELECT * FROM " + Constants.table1 + " ORDER BY id DESC");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(texto(c, "fecha")).append("  ").append(texto(c, "thue_name"))
			  .append(" (campo ").append(texto(c, "campo_id")).append(")\n")
			  .append(dbH.getValorPorID("catProductos", texto(c, "producto_id"))).append(", ")
			  .append(dbH.getValorPorID("catControl", texto(c, "control_id"))).append('\n')
			  .append(texto(c, "cantidad")).append(' ')
			  .append(dbH.getValorPorID("catMedidas", texto(c, "medida_id")))
			  .append(", ").append(texto(c, "superficie")).append(" ha\n")
			  .append(getString(texto(c, "status").equals("1") ? R.string.msg_enviado : R.string.msg_pendiente))
			  .append("\n\n");
		}
		c.close();
		((TextView) findViewById(R.id.txtRegistros)).setText(sb.length() > 0 ? sb.toString() : getString(R.string.msg_sin_registros));
	}

	private String texto(Cursor c, String columna) {
		// String.valueOf turns a NULL column into the text "null", so the status equals check
		// cannot throw.
		return String.valueOf(c.getString(c.getColumnIndex(columna)));
	}
}
