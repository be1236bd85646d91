/*
 * Stand-in for the update hosts of 002_quaroren (the app's AppSettings.updateServer setting points the
 * code's update addresses at it). It serves one folder, as the hosts' paths are read by the app:
 *   /getver.do?modal=M        newest firmware of model M in firmware/M/<version>.bin, answered as
 *                             [{"newVer":..,"fileSize":..,"verInfo":..}] (verInfo from <version>.txt); [] when none
 *   /pro.do?modal=M&newVer=V  firmware/M/V.bin with headers zimaret 0, zimalength and zimasum (16-bit sum of its
 *                             bytes, four hex digits); zimaret 1 and no body when that file is missing
 *   any other path            the file of that name below the folder (appverupdate.json, the APK it names), else 404
 * Run: java stubs/updateserver/UpdateServer.java <folder> <port>
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
    private final File root;
    private final HttpServer server;

    public UpdateServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        File dir = new File(new File(root, "firmware"), String.valueOf(query.get("modal")));
        if (path.equals("/getver.do")) {
            String newest = null;
            File[] files = dir.listFiles((d, name) -> name.endsWith(".bin"));
            for (File f : files == null ? new File[0] : files) {
                String version = f.getName().substring(0, f.getName().length() - 4);
                if (newest == null || version.compareTo(newest) > 0) {
                    newest = version;
                }
            }
            String json = "[]";
            if (newest != null) {
                File notes = new File(dir, newest + ".txt");
                String info = notes.exists() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8) : "";
                json = "[{\"newVer\":\"" + newest + "\",\"fileSize\":\"" + new File(dir, newest + ".bin").length()
                        + "\",\"verInfo\":\"" + info.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]";
            }
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/pro.do")) {
            File image = new File(dir, query.get("newVer") + ".bin");
            if (!image.isFile()) {
                exchange.getResponseHeaders().add("zimaret", "1");
                send(exchange, 200, new byte[0]);
                return;
            }
            byte[] data = Files.readAllBytes(image.toPath());
            int sum = 0;
            for (byte b : data) {
                sum += b & 0xFF;
            }
            exchange.getResponseHeaders().add("zimaret", "0");
            exchange.getResponseHeaders().add("zimalength", String.valueOf(data.length));
            exchange.getResponseHeaders().add("zimasum", String.format("%04X", sum & 0xFFFF));
            send(exchange, 200, data);
        } else {
            File file = new File(root, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new UpdateServer(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("update server on http://localhost:" + port);
    }
}
