// Stand-in for the trail-data server that the app downloads its trails from (https://planetarium.example
// can't be had here): serves the files of one folder by name under /download/traildata/, 404 for an
// unknown name. On its own: java stubs/traildata/TrailDataServer.java [folder] [port]
package traildata;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class TrailDataServer {
    private static final String PATH = "/download/traildata/";

    /** Serves the files of folder on 127.0.0.1 at port (0: any free port). */
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            Path file = folder.resolve(name);
            boolean found = name.matches("[\\w.-]+") && !name.startsWith(".") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : ("no trail " + name + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/traildata");
        HttpServer server = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Trail data of " + folder + " at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }
}
