/*
 * Exercises DBHelper on its real schema under Robolectric, each test starting from a database
 * built by onCreate with the default catalogs. It covers date-checked inserts, single-row updates
 * and deletes, ';' batches, catalog lookups, plot counts and the nearby search, and the version
 * upgrade.
 */
package ixvilor.movil.simrocatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);

	/**
	 * Sets only the three columns the date, plot and status checks need.
	 */
	static List<NameValuePair> registro(String fecha, String campo, String status) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("fecha", fecha));
		p.add(new BasicNameValuePair("campo_id", campo));
		p.add(new BasicNameValuePair("status", status));
		return p;
	}

	static int entero(Cursor c) {
		// Reads the first column of the first row; callers pass count or id queries.
		c.moveToFirst();
		return c.getInt(0);
	}

	@Test
	public void insertarConFechaRechazaSoloUnaAnteriorALaUltima() {
		// With no records the upper limit is today's date as yyyy-MM-dd.
		assertEquals(DateFormat.format("yyyy-MM-dd", new Date()).toString(), db.getDateLimit("max"));
		assertTrue(db.insertar(registro("2026-12-15", "7", "2"), true) > 0);
		// With the check on, a date before the latest stored one returns -1 and stores nothing;
		// the same date for another plot and a later date are both accepted.
		assertEquals(-1, db.insertar(registro("2026-12-14", "7", "2"), true));
		assertTrue(db.insertar(registro("2026-12-15", "8", "2"), true) > 0);
		assertTrue(db.insertar(registro("2026-12-16", "7", "2"), true) > 0);
		// The one-argument insert skips the check, so an earlier date goes in and becomes the
		// lower limit.
		assertTrue(db.insertar(registro("2026-01-01", "7", "2")) > 0);
		assertEquals("2026-01-01", db.getDateLimit("min"));
	}

	@Test
	public void modificarYEliminarSoloConUnaFila() {
		int id = (int) db.insertar(registro("2026-12-15", "7", "2"));
		assertTrue(db.modificar(id, registro("2026-12-15", "7", "1")));
		// modificar is true only when a row changed; an id with no row gives false.
		assertFalse(db.modificar(id + 1, registro("2026-12-15", "7", "1")));
		assertEquals(1, db.selectClavesPorStatus(1).getCount());
		// regresarTodos puts every record back at status 2.
		assertTrue(db.regresarTodos());
		assertEquals(1, db.selectClavesPorStatus(2).getCount());
		assertTrue(db.eliminar(id));
		// A second delete of the same id finds nothing and returns false.
		assertFalse(db.eliminar(id));
	}

	@Test
	public void getIDFechaCampoBuscaPorFechaYCampo() {
		db.insertar(registro("2026-12-15", "7", "2"));
		long id = db.insertar(registro("2026-12-15", "8", "1"));
		assertEquals(id, entero(db.getIDFechaCampo("2026-12-15", "8")));
		// The three-argument form also filters by status, so the same row is not found under
		// status 2.
		assertEquals(id, entero(db.getIDFechaCampo("2026-12-15", "8", "1")));
		assertEquals(0, db.getIDFechaCampo("2026-12-15", "8", "2").getCount());
	}

	@Test
	public void loteCatalogosYBusquedas() {
		assertTrue(db.execute("DELETE FROM catMedidas;INSERT INTO catMedidas (id, name) VALUES (9, 'Galones')"));
		assertEquals(1, db.selectFromTable("catMedidas").getCount());
		// A batch returns false when any statement fails, yet the statements before the failure
		// stay applied: Cubetas is still found.
		assertFalse(db.execute("INSERT INTO catMedidas (id, name) VALUES (10, 'Cubetas');INSERT INTO noExiste VALUES (1)"));
		assertEquals("Cubetas", db.getValorPorID("catMedidas", "10"));
		assertEquals("9", db.getIDPorValor("catMedidas", "Galones"));
		// A missing value gives "", while a failing query, here on a missing table, gives "-1".
		assertEquals("", db.getIDPorValor("catMedidas", "Litros"));
		assertEquals("-1", db.getIDPorValor("noExiste", "Litros"));
		assertEquals("", db.getValorPorID("catControl", "99"));
		Cursor c = db.getCursorCatalogo("catFenologías");
		assertEquals(14, c.getCount());
		assertTrue(c.getColumnIndex("Nombre") >= 0);
	}

	@Test
	public void camposCuentaYCercanos() {
		db.execute("INSERT INTO campos (id, name, status, y, x, superf) VALUES (7, 'Mirador', 1, 19.1234, -96.5678, 2.5), (8, 'Lejano', 2, 19.2, -96.5678, 1)");
		assertEquals(2, entero(db.getCountFromTable("campos", false)));
		// With the flag set only status 1 plots count, so Lejano at status 2 is left out.
		assertEquals(1, entero(db.getCountFromTable("campos", true)));
		Cursor c = db.getNearlyPoints(19.1240, -96.5670);
		// The query point is about 0.0006 degrees of latitude and 0.0008 of longitude from plot 7,
		// which is found; 19.13 lies about 0.0066 degrees north of it and finds nothing.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(7, c.getInt(0));
		assertEquals(0, db.getNearlyPoints(19.13, -96.5678).getCount());
	}

	@Test
	public void actualizarVersionBorraRegistrosYRellenaCatalogos() {
		db.insertar(registro("2026-12-15", "7", "2"));
		db.execute("DELETE FROM catVariedades");
		db.onUpgrade(db.getWritableDatabase(), 1, 2);
		assertEquals(0, entero(db.getCountFromTable("control", false)));
		// The upgrade empties control and restores the 20 default varieties the test had deleted.
		assertEquals(20, entero(db.getCountFromTable("catVariedades", false)));
	}
}
