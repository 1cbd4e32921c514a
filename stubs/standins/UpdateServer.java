// Stands in for the maker's devices-database update server that Controllers/UpdateWindowController reads:
// http://www.updates.example/Software/DRMv3/XML_Feed_30//version.txt, <version>/devices.json and
// <version>/Images/<image>. A plain static server of the files in one folder for that URL prefix.
// Point the host name at this machine with a JVM setting of the program, e.g. -Djdk.net.hosts.file=FILE
// where FILE holds the line "127.0.0.1 www.updates.example" (with that setting the JVM resolves names only
// from FILE, so list localhost and this machine's own name there too, e.g. "127.0.0.1 localhost HOSTNAME").
// On another port (no root needed, e.g. in tests) name this server as the JVM's HTTP proxy instead
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): the program's requests then come here unchanged.
// Folder layout: version.txt (e.g. "3.9_01.01.2024"), 3.9_01.01.2024/devices.json, 3.9_01.01.2024/Images/<image>.
// Usage: UpdateServer [folder (default: current folder)] [port (default 80, the port the URL implies)]
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {

    static final String PREFIX = "/Software/DRMv3/XML_Feed_30/";

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        start(root, port);
        System.out.println("UpdateServer: serving " + root + " as http://www.updates.example" + PREFIX + "/ on port " + port);
    }

    /** Starts the server in this process (tests stop it with stop(0)). */
    public static HttpServer start(Path root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> serve(ex, root));
        server.start();
        return server;
    }

    static void serve(HttpExchange ex, Path root) throws IOException {
        String path = ex.getRequestURI().getPath();
        Path file = null;
        if (path.startsWith(PREFIX)) {
            // the program asks for ".../XML_Feed_30//<name>": the extra slashes are dropped
            file = root.resolve(path.substring(PREFIX.length()).replaceAll("^/+", "")).normalize();
        }
        System.out.println("UpdateServer: GET " + path);
        if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
            reply(ex, 404, ("Not found: " + path).getBytes());
        } else {
            reply(ex, 200, Files.readAllBytes(file));
        }
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
