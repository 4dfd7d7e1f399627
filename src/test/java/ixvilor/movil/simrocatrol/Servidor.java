/*
 * Picks a free port, launches the child server on it, waits until it accepts connections, and only
 * then sets the proxy properties, so plain HTTP calls made before iniciar returns go direct rather
 * than through it.
 */
package ixvilor.movil.simrocatrol;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the server stand-in (stubs/ServidorSimroca.java) in a JVM of its own, on a free port,
 * and points this JVM's HTTP requests at it through the proxy settings. Its log goes to
 * target/servidor.log.
 */
final class Servidor {
	private Servidor() {
	}

	static Process iniciar(Path datos) throws Exception {
		int puerto;
		try (ServerSocket s = new ServerSocket(0)) {
			puerto = s.getLocalPort();
		}
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process p = new ProcessBuilder(java, "stubs/ServidorSimroca.java", String.valueOf(puerto), datos.toString())
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/servidor.log")))
				.start();
		// Retries every 100 ms for roughly 30 seconds (attempts run while i is at most 300), and
		// fails at once if the child process has already exited.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", puerto)) {
				break;
			} catch (Exception e) {
				if (i > 300 || !p.isAlive())
					throw new IllegalStateException("El servidor de prueba no arrancó; ver target/servidor.log");
				Thread.sleep(100);
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(puerto));
		// The returned process keeps running until the caller destroys it.
		return p;
	}
}
