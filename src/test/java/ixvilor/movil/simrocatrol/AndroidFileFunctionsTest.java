/*
 * Checks AndroidFileFunctions against the public Downloads folder under Robolectric. Writing,
 * appending, reading and deleting work only while external storage reports mounted.
 */
package ixvilor.movil.simrocatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileFunctionsTest {
	Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void escribeYAgregaEnDescargasSoloConMemoriaMontada() throws Exception {
		File descargas = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The folder is created first, so a failed write can only come from the storage state.
		descargas.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AndroidFileFunctions.setFileValue("log.txt", "uno", ctx));
		assertTrue(AndroidFileFunctions.appendFileValue("log.txt", ",dos", ctx));
		// setFileValue followed by appendFileValue on the same name leaves the two texts joined
		// with no separator.
		assertEquals("uno,dos", new String(Files.readAllBytes(new File(descargas, "log.txt").toPath()), "UTF-8"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted the write returns false and creates no file.
		assertFalse(AndroidFileFunctions.setFileValue("otro.txt", "x", ctx));
		assertFalse(new File(descargas, "otro.txt").exists());
	}

	@Test
	public void leeYBorraLoQueEscribio() throws Exception {
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AndroidFileFunctions.setFileValue("valor.txt", "a\nb", ctx));
		// getFileValue returns every line followed by '\n', so "a\nb" comes back with a trailing
		// newline.
		assertEquals("a\nb\n", AndroidFileFunctions.getFileValue("valor.txt", ctx));
		AndroidFileFunctions.deleteFile("valor.txt", ctx);
		// After deleteFile a read gives null rather than "".
		assertNull(AndroidFileFunctions.getFileValue("valor.txt", ctx));
	}
}
