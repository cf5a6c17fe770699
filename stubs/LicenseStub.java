// LicenseStub: a local stand-in of the licence server that REFUSES every request. Test and demo
// use only; it grants no trial, no licence and no validation.
//
// It answers the three endpoints LicenseApiClient calls (register_trial.php, activar_licencia.php,
// validar_licencia.php), and any other path, with HTTP 200 and
//   {"ok":false,"activa":false,"vencida":false,"mensaje":"Licencia no válida (servidor local de prueba)."}
//
// Run with the JDK alone:   java stubs/LicenseStub.java 8088
// (port 0 picks a free port). It prints "LicenseStub listening on http://127.0.0.1:<port>".
// Point the app at it with the JVM system property raldedor.license.baseUrl, e.g.
//   mvn -B test -Draldedor.license.baseUrl=http://127.0.0.1:8088
// Without that property LicenseApiClient keeps its own address.

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseStub {

    static final String REFUSAL =
        "{\"ok\":false,\"activa\":false,\"vencida\":false,"
            + "\"mensaje\":\"Licencia no válida (servidor local de prueba).\"}";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // The request body is read and ignored: no code, device or date changes the answer.
            exchange.getRequestBody().readAllBytes();
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println("refused " + exchange.getRequestURI().getPath());
        });
        server.start();
        System.out.println("LicenseStub listening on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
