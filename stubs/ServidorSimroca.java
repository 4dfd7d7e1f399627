// Stand-in for the SIMROCA CONTROL server, which can't be had here: a small HTTP server on the
// JDK's com.sun.net.httpserver that answers the app's three requests by their path.
//   guardaRegistro  stores the posted record (a line in registros.txt beside the data file)
//   updateTable     answers a catalog table's rows from the data file as an SQL batch
//   updateTableUbic the same for the locations table (campos)
// Run: java stubs/ServidorSimroca.java <port> [data file, default stubs/datos.txt]
// The app reaches it through the JVM settings http.proxyHost=127.0.0.1, http.proxyPort=<port>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class ServidorSimroca {
    static Path datos;

    public static void main(String[] args) throws IOException {
        datos = Paths.get(args.length > 1 ? args[1] : "stubs/datos.txt").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ServidorSimroca::atender);
        server.start();
        System.out.println("Servidor en el puerto " + args[0] + ", datos en " + datos);
    }

    static void atender(HttpExchange ex) throws IOException {
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> campos = new HashMap<>();
        for (String par : cuerpo.split("&")) {
            String[] kv = par.split("=", 2);
            if (kv.length == 2)
                campos.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String ruta = ex.getRequestURI().getPath(), res;
        if (ruta.endsWith("/guardaRegistro"))
            res = guardar(cuerpo, campos);
        else if (ruta.endsWith("/updateTable") || ruta.endsWith("/updateTableUbic"))
            res = tabla(campos.getOrDefault("tabla", ""));
        else
            res = "{\"success\":0,\"msg\":\"Ruta desconocida\"}";
        System.out.println(ruta + " " + cuerpo + " -> " + res);
        byte[] b = res.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    static String guardar(String cuerpo, Map<String, String> campos) throws IOException {
        if (campos.getOrDefault("id_bd_cel", "").isEmpty() || campos.getOrDefault("imei", "").isEmpty())
            return "{\"success\":0,\"msg\":\"Faltan id_bd_cel o imei\"}";
        Files.writeString(datos.resolveSibling("registros.txt"), cuerpo + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "{\"success\":1,\"msg\":\"Insertado\"}";
    }

    // Data lines: tabla|id|name, or for campos: campos|id|name|status|y|x|superf
    static String tabla(String tabla) throws IOException {
        StringBuilder valores = new StringBuilder();
        boolean conocida = false;
        for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
            String[] c = linea.split("\\|");
            if (!c[0].equals(tabla))
                continue;
            conocida = true;
            if (c.length < 2)
                continue;
            valores.append(valores.length() > 0 ? "," : "").append("(");
            for (int i = 1; i < c.length; i++)
                valores.append(i > 1 ? "," : "").append("'").append(c[i].replace("'", "''")).append("'");
            valores.append(")");
        }
        if (!conocida)
            return "{\"success\":0}";
        String columnas = tabla.equals("campos") ? "id, name, status, y, x, superf" : "id, name";
        String qry = "DELETE FROM " + tabla + (valores.length() > 0 ? ";INSERT INTO " + tabla + " (" + columnas + ") VALUES " + valores : "");
        return "{\"success\":1,\"qry\":\"" + qry.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }
}
