/*
 * Drives one pass of the app inside the JVM. The server process lives only within the try.
 * Everything the run shows reaches stdout through imprimir, which walks each screen's views and
 * prints labels, texts and spinner items. The output covers registro, any activity it starts, the
 * latest dialog and the latest toast.
 */
package ixvilor.movil.simrocatrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on this machine, with Robolectric as its host (not a test: mvn test skips it).
 * It starts the server stand-in, grants the manifest's permissions, gives the device an IMEI,
 * launches registro with the extras given as -Dmethod, -Dqr, -Did_ubic, selects the menu item
 * given as -Dmenu (for example optRevisar) and prints what the screens then show.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void iniciar() throws Exception {
		// The server runs as a separate process fed from stubs/datos.txt; the finally block
		// destroys it even when the launch throws.
		Process servidor = Servidor.iniciar(Paths.get("stubs/datos.txt"));
		try {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// registro finishes itself when the device id is null, so a fixed id must be set
			// before the build.
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
			Intent intent = new Intent(app, registro.class);
			String method = System.getProperty("method");
			// Without -Dmethod no extras are added and registro opens waiting for a QR read.
			if (method != null) {
				intent.putExtra("method", method);
				intent.putExtra("qr", System.getProperty("qr", ""));
				// A non-numeric -Did_ubic throws NumberFormatException before the screen is built.
				intent.putExtra("id_ubic", Integer.parseInt(System.getProperty("id_ubic", "0")));
				if (method.equals("list")) // the plots list is filled by an earlier Actualizar ubicaciones
					new FuncionesGenerales(app).updateTable(Constants.cat_ubicaciones_name, true);
			}
			// setup runs create, start and resume, so the screen is fully built before the menu
			// click.
			registro act = Robolectric.buildActivity(registro.class, intent).setup().get();
			String menu = System.getProperty("menu");
			if (menu != null)
				shadowOf(act).clickMenuItem(act.getResources().getIdentifier(menu, "id", act.getPackageName()));
			// Runs the work posted to the main looper, so the printed views include its effects.
			shadowOf(Looper.getMainLooper()).idle();
			imprimir(act);
			Intent siguiente = shadowOf(act).getNextStartedActivity();
			// Only an explicit intent names a class to build; an implicit one, such as the scanner
			// or store request, is printed as it is.
			if (siguiente != null && siguiente.getComponent() != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(siguiente.getComponent().getClassName());
				imprimir(Robolectric.buildActivity(clase, siguiente).setup().get());
			} else if (siguiente != null)
				System.out.println("Intent enviado: " + siguiente);
			// Only the most recent dialog and toast are shown; the count tells how many toasts
			// came before.
			AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
			if (dialogo != null)
				System.out.println("Diálogo: " + shadowOf(dialogo).getTitle() + " - " + shadowOf(dialogo).getMessage());
			if (ShadowToast.getLatestToast() != null)
				System.out.println("Último aviso (de " + ShadowToast.shownToastCount() + "): " + ShadowToast.getTextOfLatestToast());
		} finally {
			servidor.destroy();
		}
	}

	static void imprimir(Activity act) {
		System.out.println("== " + act.getClass().getSimpleName() + (act.isFinishing() ? " (cerrada)" : ""));
		imprimir(act.getWindow().getDecorView(), act);
	}

	static void imprimir(View v, Activity act) {
		// A Spinner is also a ViewGroup, so it is kept out of the walk and printed from its
		// adapter; every other container is walked depth first.
		if (v instanceof ViewGroup && !(v instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				imprimir(((ViewGroup) v).getChildAt(i), act);
			return;
		}
		// A view without an id has a negative id and prints with no name; a TextView of that kind
		// then prints its text alone.
		String nombre = v.getId() > 0 ? act.getResources().getResourceEntryName(v.getId()) : "";
		String estado = v.isEnabled() ? "" : " (desactivado)";
		if (v instanceof Spinner) {
			Spinner s = (Spinner) v;
			List<Object> items = new ArrayList<Object>();
			// The loop condition checks the adapter each time, so a spinner without one prints
			// "[]".
			for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++)
				items.add(s.getAdapter().getItem(i));
			System.out.println(nombre + estado + ": " + items);
		} else if (v instanceof TextView) {
			// Buttons and edit texts are TextViews and print here; views of other kinds print
			// nothing.
			System.out.println((nombre.isEmpty() ? "" : nombre + estado + ": ") + ((TextView) v).getText());
		}
	}
}
