/*
 * Each test builds registro under Robolectric with a fixed device id and a simulated GPS. It fills
 * fields through the views, taps buttons and menu items, and then checks labels, toasts and the
 * local control table. Where the Servidor process runs, it also checks that process's
 * registros.txt log. The server reads a per-test copy of stubs/datos.txt, and tests that need more
 * server data append a line before starting it.
 */
package ixvilor.movil.simrocatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The record screen's jobs, run as the start runs them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest {
	/**
	 * After a read, the screen shows this code's name, surface and coordinates; its latitude and
	 * longitude serve as the plot position for the distance checks.
	 */
	static final String QR = "7&0&19.1234&-96.5678&Finca El Mirador&2.5";
	Application app;
	Process servidor;
	Path datos;
	ShadowLocationManager gps;

	@Before
	public void dispositivo() throws Exception {
		app = RuntimeEnvironment.getApplication();
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Location and phone-state permissions are granted before any screen is built, since the
		// device id and GPS are read at start.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Puts the static last-fix values back to -9999 before each test, so a fix from an earlier
		// test cannot carry over.
		Constants.lastLatitud = Constants.lastLongitud = Constants.lastAccuracy = -9999d;
		// A copy in a fresh temporary folder lets servidorCon append lines, and registros.txt be
		// written beside it, without touching stubs/datos.txt.
		datos = Files.createTempDirectory("stub").resolve("datos.txt");
		Files.copy(Paths.get("stubs/datos.txt"), datos);
	}

	@After
	public void detener() {
		// Only tests that started the server have a process to destroy.
		if (servidor != null)
			servidor.destroy();
	}

	registro abrir(String method, String qr, int idUbic) {
		Intent intent = new Intent(app, registro.class);
		if (method != null)
			intent.putExtra("method", method).putExtra("qr", qr).putExtra("id_ubic", idUbic);
		// setup drives create, start and resume, so the views and listeners exist when the test
		// acts.
		return Robolectric.buildActivity(registro.class, intent).setup().get();
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void escribir(Activity a, int id, String valor) {
		((EditText) a.findViewById(id)).setText(valor);
	}

	static int cuenta(Activity a, int id) {
		return ((Spinner) a.findViewById(id)).getAdapter().getCount();
	}

	void posicion(double lat, double lon, float precision) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(precision);
		// Current wall and elapsed times make the fix look fresh.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(l);
		// Idling the main looper delivers the fix to the screen's listener before the test reads
		// the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A plot read by QR, a good fix 1.1 km south of it and every field filled. */
	registro listoParaGuardar(String fecha) {
		registro act = abrir("qr", QR, 0);
		// An accuracy of 5 m is enough to enable saving; the GPS test shows that 50 m is not.
		posicion(19.1134, -96.5678, 5f);
		escribir(act, R.id.txtMunicipio, "5");
		escribir(act, R.id.txtConsecutivo, "42");
		escribir(act, R.id.txtArco, "3");
		escribir(act, R.id.txtFechaAplicacion, fecha);
		escribir(act, R.id.txtCantidad, "2.5");
		escribir(act, R.id.txtSuperficie, "1.5");
		return act;
	}

	DBHelper db() {
		return new DBHelper(app, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
	}

	Cursor registros() {
		// Reads only the columns the tests check: status, the built thue_name and arco.
		Cursor c = db().getCursorFromQuery("SELECT status, thue_name, arco FROM control");
		// Leaves the cursor on the first row so callers can read it directly; with no rows only
		// getCount is meaningful.
		c.moveToFirst();
		return c;
	}

	/** Starts the stand-in with one more data line than stubs/datos.txt has. */
	void servidorCon(String linea) throws Exception {
		Files.writeString(datos, linea, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		servidor = Servidor.iniciar(datos);
	}

	String registrosDelServidor() throws Exception {
		Path p = datos.resolveSibling("registros.txt");
		// A missing file is read as nothing posted.
		return Files.exists(p) ? Files.readString(p) : "";
	}

	@Test
	public void abreConCatalogosYEstadosYSinQRDesactivado() {
		registro act = abrir(null, null, 0);
		// These counts are those of the default catalogs created with the database.
		assertEquals(14, cuenta(act, R.id.cboFenologias));
		assertEquals(20, cuenta(act, R.id.cboVariedad));
		assertEquals(2, cuenta(act, R.id.cboTipoControl));
		assertEquals(5, cuenta(act, R.id.cboProducto));
		assertEquals(3, cuenta(act, R.id.cboMedida));
		assertEquals(act.getResources().getStringArray(R.array.estados_array).length, cuenta(act, R.id.cboEstado));
		// "---" stays in the plot fields until a QR code or a list entry fills them.
		assertEquals("---", texto(act, R.id.txtVal1));
		assertEquals("---", texto(act, R.id.txtVal4));
		assertEquals(act.getString(R.string.msg_esperando_lectura_QR), texto(act, R.id.lblInfoTop));
		// Saving stays disabled with no plot and no fix.
		assertFalse(act.findViewById(R.id.btnGlobal).isEnabled());
		assertFalse(act.isFinishing());
	}

	@Test
	public void sinIMEISeCierra() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		// A null device id makes the screen finish during creation.
		assertTrue(abrir(null, null, 0).isFinishing());
	}

	@Test
	public void inicioPorQRMuestraElCampoYRechazaUnCodigoMalo() {
		registro act = abrir("qr", QR, 0);
		assertEquals("Finca El Mirador", texto(act, R.id.txtVal1));
		assertEquals("2.5", texto(act, R.id.txtVal2));
		// Longitude is shown before latitude.
		assertEquals("( -96.5678, 19.1234 )", texto(act, R.id.txtVal3));
		// A second screen opened with a malformed code raises msg_error_QR.
		abrir("qr", "no es un campo", 0);
		assertEquals(act.getString(R.string.msg_error_QR), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inicioDesdeLaListaLeeLaTablaDeCampos() {
		db()
				.execute("INSERT INTO campos (id, name, status, y, x, superf) VALUES (8, 'La Esperanza', 1, 19.2001, -96.6102, 4)");
		// id_ubic selects the row in campos; superficie comes from its superf column and is shown
		// as a double, "4.0".
		registro act = abrir("list", null, 8);
		assertEquals("La Esperanza", texto(act, R.id.txtVal1));
		assertEquals("4.0", texto(act, R.id.txtSuperficie));
		// An id with no row in campos raises msg_error_ubicacion.
		abrir("list", null, 99);
		assertEquals(act.getString(R.string.msg_error_ubicacion), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leerQRPideElEscanerYUsaSuResultado() {
		ActivityController<registro> pantalla = Robolectric.buildActivity(registro.class, new Intent(app, registro.class)).setup();
		registro act = pantalla.get();
		act.fnLeerQR(null);
		// fnLeerQR starts the scanner for a result; the test answers it with SCAN_RESULT holding
		// the code.
		Intent pedido = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", pedido.getAction());
		shadowOf(act).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", QR));
		assertEquals("Finca El Mirador", texto(act, R.id.txtVal1));
		assertTrue(act.qrRead);
		// After a read the screen listens for GPS updates, and destroy removes its listener.
		assertEquals(1, gps.getLocationUpdateListeners().size());
		pantalla.destroy();
		assertEquals(0, gps.getLocationUpdateListeners().size());
	}

	@Test
	public void sinEscanerAvisaYBuscaUnoEnLaTienda() {
		Intent tienda = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=barcode%20scanner%20zxing%20team"));
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "tienda";
		ri.activityInfo.name = "Tienda";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(tienda, ri);
		// checkActivities makes startActivity fail for any intent with no registered handler, so
		// the scanner request fails while the store search registered above succeeds.
		shadowOf(app).checkActivities(true);
		registro act = abrir(null, null, 0);
		act.fnLeerQR(null);
		assertEquals(act.getString(R.string.msg_error_no_lector), ShadowToast.getTextOfLatestToast());
		assertEquals(tienda.getData(), shadowOf(act).getNextStartedActivity().getData());
	}

	@Test
	public void gpsMuestraPosicionPrecisionDistanciaYDireccion() {
		registro act = abrir("qr", QR, 0);
		posicion(19.1134, -96.5678, 5f);
		assertEquals("19.1134", texto(act, R.id.txtLat));
		assertEquals("-96.5678", texto(act, R.id.txtLon));
		assertEquals("5", texto(act, R.id.txtAcc));
		assertEquals(act.getString(R.string.msg_listo), texto(act, R.id.lblInfoTop));
		assertTrue(act.findViewById(R.id.btnGlobal).isEnabled());
		// The fix lies 0.01 degrees south of the plot, so the distance is about 1,10x m with a
		// grouping comma and the direction is N.
		assertTrue(texto(act, R.id.txtVal4), texto(act, R.id.txtVal4).matches("1,10\\d(\\.\\d+)? m\\. \\| Dir: N"));
		// The same spot at 50 m accuracy blocks saving with msg_precision.
		posicion(19.1134, -96.5678, 50f);
		assertEquals(act.getString(R.string.msg_precision), texto(act, R.id.lblInfoTop));
		assertFalse(act.findViewById(R.id.btnGlobal).isEnabled());
		// Turning the provider off clears the coordinates and asks for GPS; turning it back on
		// toasts and goes back to waiting for accuracy.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.msg_habilitar_GPS), texto(act, R.id.lblInfoTop));
		assertEquals("", texto(act, R.id.txtLat));
		assertFalse(act.findViewById(R.id.btnGlobal).isEnabled());
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.msg_GPS_activado), ShadowToast.getTextOfLatestToast());
		assertEquals(act.getString(R.string.edo_esperando_precision), texto(act, R.id.lblInfoTop));
	}

	@Test
	public void guardarValidaYEnviaAlServidor() throws Exception {
		servidor = Servidor.iniciar(datos);
		registro act = listoParaGuardar("2026-12-01");
		// 1000 is outside the municipio range and raises msg_valida_7 before anything is saved.
		escribir(act, R.id.txtMunicipio, "1000");
		act.findViewById(R.id.btnGlobal).performClick();
		assertEquals(act.getString(R.string.msg_valida_7), ShadowToast.getTextOfLatestToast());
		escribir(act, R.id.txtMunicipio, "5");
		// February 30 fails validaFecha, so the table is still empty after two rejected taps.
		escribir(act, R.id.txtFechaAplicacion, "2026-02-30");
		act.findViewById(R.id.btnGlobal).performClick();
		assertEquals(act.getString(R.string.msg_valida_9), ShadowToast.getTextOfLatestToast());
		assertEquals(0, registros().getCount());
		escribir(act, R.id.txtFechaAplicacion, "2026-12-01");
		act.findViewById(R.id.btnGlobal).performClick();
		Cursor c = registros();
		assertEquals(1, c.getCount());
		// Status 1 shows that the server accepted the record during the save.
		assertEquals(1, c.getInt(0));
		// The name pads municipio to three digits and consecutivo to four.
		assertEquals("THUE-Chiapas-005-0042", c.getString(1));
		assertEquals(3, c.getInt(2));
		// The server logged the posted form, which shows that the built name was sent.
		assertTrue(registrosDelServidor().contains("thue_name=THUE-Chiapas-005-0042"));
		assertTrue(act.isFinishing());
	}

	@Test
	public void guardarRechazaUnaFechaAnteriorALaUltimaGuardada() {
		registro act = listoParaGuardar("2026-12-01");
		// A stored row dated 2999-01-01 makes the form's date earlier than the last one, so the
		// insert is refused and only the injected row remains.
		db().execute("INSERT INTO control (fecha, status) VALUES ('2999-01-01', 2)");
		act.findViewById(R.id.btnGlobal).performClick();
		assertEquals(act.getString(R.string.msg_error_insertar), ShadowToast.getTextOfLatestToast());
		assertEquals(1, registros().getCount());
	}

	@Test
	public void sinServidorQuedaPendienteYSubirLoEnviaDespues() throws Exception {
		// Port 0 picks a free port, and closing the socket leaves the proxy pointing at a port
		// with no listener.
		try (ServerSocket cerrado = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(cerrado.getLocalPort()));
		}
		registro act = listoParaGuardar("2026-12-01");
		act.findViewById(R.id.btnGlobal).performClick();
		// The record is kept at status 2 and the screen still closes.
		assertEquals(2, registros().getInt(0));
		assertTrue(act.isFinishing());
		shadowOf(act).clickMenuItem(R.id.optSubir);
		SubirDatos subir = Robolectric.buildActivity(SubirDatos.class, shadowOf(act).getNextStartedActivity()).setup().get();
		assertEquals(subir.getString(R.string.msg_pendientes, 1), texto(subir, R.id.lblSubir));
		subir.findViewById(R.id.btnEnviar).performClick();
		// While nothing answers, SubirDatos counts the record as failed and leaves it pending.
		assertEquals(subir.getString(R.string.msg_subidos, 0, 1), texto(subir, R.id.lblSubir));
		// Once the server is running, the same tap sends the record, sets status 1 and posts the
		// local id as id_bd_cel.
		servidor = Servidor.iniciar(datos);
		subir.findViewById(R.id.btnEnviar).performClick();
		assertEquals(subir.getString(R.string.msg_subidos, 1, 0), texto(subir, R.id.lblSubir));
		assertEquals(1, registros().getInt(0));
		assertTrue(registrosDelServidor().contains("id_bd_cel=1"));
	}

	@Test
	public void revisarMuestraLosRegistrosConNombres() {
		registro act = abrir(null, null, 0);
		shadowOf(act).clickMenuItem(R.id.optRevisar);
		Intent revisar = shadowOf(act).getNextStartedActivity();
		// The same intent builds mostrar twice: first over an empty table, then after a sent row
		// is inserted.
		assertEquals(act.getString(R.string.msg_sin_registros), texto(Robolectric.buildActivity(mostrar.class, revisar).setup().get(), R.id.txtRegistros));
		db().execute(
				"INSERT INTO control (fecha, thue_name, campo_id, producto_id, control_id, cantidad, medida_id, superficie, status) "
				+ "VALUES ('2026-12-15', 'THUE-Oaxaca-001-0002', 7, 2, 1, 3.5, 1, 1.5, 1)");
		String lista = texto(Robolectric.buildActivity(mostrar.class, revisar).setup().get(), R.id.txtRegistros);
		// Product 2, control 1 and measure 1 show as their default catalog names, and status 1
		// shows as sent.
		for (String s : new String[] {"2026-12-15", "THUE-Oaxaca-001-0002", "campo 7", "Óxido cuproso", "Control Químico", "3.5 Litros", "1.5 ha", "Enviado"})
			assertTrue(lista, lista.contains(s));
	}

	@Test
	public void actualizarRecargaLosCatalogosDelServidor() throws Exception {
		// The added '|'-separated line gives the server a seventh product.
		servidorCon("catProductos|7|Caldo bordelés\n");
		registro act = abrir(null, null, 0);
		shadowOf(act).clickMenuItem(R.id.optActualizar);
		Spinner productos = (Spinner) act.findViewById(R.id.cboProducto);
		// The menu reloads the catalogs from the server: the products combo gets seven entries
		// with the added one first, and the varieties drop to the server's nine.
		assertEquals(7, productos.getAdapter().getCount());
		assertEquals("Caldo bordelés", productos.getAdapter().getItem(0));
		assertEquals(9, cuenta(act, R.id.cboVariedad));
		// A table name the server does not know ends in msg_tabla_no_actualizada.
		new FuncionesGenerales(act).updateTable("catInexistente");
		assertEquals(act.getString(R.string.msg_tabla_no_actualizada, "catInexistente"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void actualizarUbicacionesCuentaLosCamposActivos() throws Exception {
		servidorCon("campos|11|Nuevo|1|19.3|-96.4|1\n");
		registro act = abrir(null, null, 0);
		shadowOf(act).clickMenuItem(R.id.optActualizarUbicaciones);
		// The label counts active plots after the update, and the 4 includes the added plot.
		assertEquals(act.getString(R.string.lblUbicInfo, 4), texto(act, R.id.lblUbicInfo));
	}

	@Test
	public void acercaDeMuestraNombreYVersion() {
		registro act = abrir(null, null, 0);
		shadowOf(act).clickMenuItem(R.id.optAbout);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Constants.SYS_APP_NAME, shadowOf(d).getTitle());
		// The version comes from the package info, here 1.0.
		assertEquals(act.getString(R.string.msg_version, "1.0"), shadowOf(d).getMessage());
	}

	@Test
	public void salirCierraLaPantalla() {
		registro act = abrir(null, null, 0);
		shadowOf(act).clickMenuItem(R.id.optSalir);
		assertTrue(act.isFinishing());
		// Exiting both finishes the screen and kills the process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
