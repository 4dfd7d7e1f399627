/*
 * Checks the FuncionesGenerales date, range, empty and number validators, including the toast each
 * failure raises. It also checks the compass sector edges of getOrien, and setDefaults against the
 * control table's columns.
 */
package ixvilor.movil.simrocatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FuncionesGeneralesTest {
	FuncionesGenerales f = new FuncionesGenerales(RuntimeEnvironment.getApplication());

	@Test
	public void fechasEstrictasYEnOrden() {
		// 2024 is a leap year, so February 29 parses; in 2026 the strict parser rejects it and the
		// date message is toasted.
		assertTrue(f.validaFecha("2024-02-29"));
		assertFalse(f.validaFecha("2026-02-29"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_valida_9), ShadowToast.getTextOfLatestToast());
		// Both of these fail the zero-padded pattern before any parsing.
		assertFalse(f.validaFecha("2026-1-5"));
		assertFalse(f.validaFecha("15/12/2026"));
		assertTrue(f.validaFecha("2026-12-15", "2026-12-15"));
		assertTrue(f.validaFecha("2026-12-15", "2027-01-01"));
		assertFalse(f.validaFecha("2026-12-15", "2026-12-14"));
	}

	@Test
	public void rangosVaciosYNumeros() {
		assertTrue(f.validaRango(0f, "m", 0, 999));
		assertTrue(f.validaRango(999f, "m", 0, 999));
		// Bounds are inclusive, so 0 and 999 pass while 999.5, just above, fails.
		assertFalse(f.validaRango(999.5f, "fuera", 0, 999));
		assertEquals("fuera", ShadowToast.getTextOfLatestToast());
		assertFalse(f.validaRango(-1f, "m", 0, 999));
		assertFalse(f.isNotEmpty("", "vacio"));
		assertEquals("vacio", ShadowToast.getTextOfLatestToast());
		assertTrue(f.isNotEmpty("5", "m"));
		assertTrue(f.isNumeric("12.5"));
		assertFalse(f.isNumeric("12a"));
		assertFalse(f.isNumeric(""));
	}

	@Test
	public void orientacionPorSectoresDe45Grados() {
		String[] esperadas = {"S", "SO", "O", "NO", "N", "NE", "E", "SE", "S"};
		for (int i = 0; i <= 8; i++)
			assertEquals(esperadas[i], f.getOrien(-180 + 45 * i));
		assertEquals("N", f.getOrien(22f));
		// The N/NE edge sits at 22.5 degrees: 22 rounds to sector 0 and 23 to sector 1.
		assertEquals("NE", f.getOrien(23f));
		assertEquals("N", f.getOrien(-22f));
	}

	@Test
	public void setDefaultsTomaLasColumnasDeLaTablaDeControl() {
		f.setDefaults();
		assertEquals("id", Constants.SYS_FIELDS[0]);
		assertEquals("imei", Constants.SYS_FIELDS[1]);
		// The last filled slot, SYS_PARAM_NUMBER - 1, holds medida_id, and column 5 is typed real.
		assertEquals("medida_id", Constants.SYS_FIELDS[Constants.SYS_PARAM_NUMBER - 1]);
		assertTrue(Constants.SYS_TYPES[5].equalsIgnoreCase("real"));
		// Every slot gets a starting value of "" or "0", so none is left null.
		for (String v : Constants.SYS_VALUES)
			assertNotNull(v);
	}
}
