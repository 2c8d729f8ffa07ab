// Stand-in for the app's route server. Run: java stubs/RouteServer.java ROUTES.json FILES_DIR PORT...
// Listens on each port (one domain each: http://localhost:PORT), answers the route query
// (/domain/route) with the route list file and serves other paths from FILES_DIR.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RouteServer {
    public static void main(String[] args) throws IOException {
        Path routes = Paths.get(args[0]);
        Path files = Paths.get(args[1]).toAbsolutePath().normalize();
        for (int i = 2; i < args.length; i++) {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[i])), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                Path file = path.equals("/domain/route") ? routes : files.resolve(path.substring(1)).normalize();
                if ((file == routes || file.startsWith(files)) && Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "not found".getBytes());
                }
            });
            server.start();
            System.out.println("Route server on http://localhost:" + args[i]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
