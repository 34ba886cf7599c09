// Stand-in for the other-apps server (not reachable here): answers a form POST of "lang" with the
// app list of that language from the data files beside it (apps-<lang>.json, English otherwise).
// Tests and the start launcher run it on 127.0.0.1 and point the "lifeapps.url" property at it.
package lifeapps;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LifeAppsServer {
    private final HttpServer server;

    private LifeAppsServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on a free port of 127.0.0.1, serving the data files of the folder. */
    public static LifeAppsServer start(String dataFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String lang = "en";
            try (InputStream in = exchange.getRequestBody()) {
                for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2 && kv[0].equals("lang")) lang = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
            Path file = Paths.get(dataFolder, "apps-" + lang + ".json");
            if (!lang.matches("[a-z]+") || !Files.exists(file)) file = Paths.get(dataFolder, "apps-en.json");
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new LifeAppsServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
