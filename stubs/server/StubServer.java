// Stand-in for the app's own server (snipe count, missing reward level and error reports, update
// version and APK under /FOESNIP/) and for the stats site (player search on every world, guild
// activity page), serving the data files kept beside this file. JDK only.
// Run: java stubs/server/StubServer.java [port]   (default 8089, on 127.0.0.1, data in stubs/server)
// Tests: StubServer.start(0) in-process; port(), requests() and stop().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One request received: its path and its decoded query parameters. */
    public record Request(String path, Map<String, String> params) { }

    private static final Pattern SEARCH = Pattern.compile("/FR(\\d+)/Player/Search");
    private static final Pattern ACTIVITY = Pattern.compile("/FR(\\d+)/Guild/(\\d+)/Activity");

    private final HttpServer http;
    private final Path dataDir;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    private StubServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stub server on http://127.0.0.1:" + server.port() + " (data in " + server.dataDir + ")");
    }

    public static StubServer start(int port) throws IOException {
        Path dir = Path.of("stubs", "server");
        return start(port, Files.isDirectory(dir) ? dir : Path.of("."));
    }

    public static StubServer start(int port, Path dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The requests received so far, oldest first. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        Request request = new Request(path, params);
        requests.add(request);
        System.out.println("stub server: " + exchange.getRequestMethod() + " " + request);
        try {
            Matcher search = SEARCH.matcher(path);
            Matcher activity = ACTIVITY.matcher(path);
            if (search.matches()) {
                reply(exchange, 200, "application/json", searchPlayers(search.group(1), params.getOrDefault("name", "")));
            } else if (activity.matches()) {
                String page = guildActivity(activity.group(1), activity.group(2));
                reply(exchange, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? "" : page);
            } else if (path.equals("/FOESNIP/version")) {
                reply(exchange, 200, "text/plain", Files.readString(dataDir.resolve("version.txt")).trim());
            } else if (path.equals("/FOESNIP/foesnip.apk")) {
                reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(dataDir.resolve("foesnip.apk")));
            } else if (path.equals("/FOESNIP/") || path.equals("/FOESNIP")) {
                // Snipe count (v, nick, count), missing reward level (gm, level, rewardID) and error
                // reports (error, er2) are only recorded.
                reply(exchange, 200, "text/plain", "OK");
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException | IOException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Rows of a tab-separated data file, the header line and blank lines left out. */
    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isBlank()) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    /** players.tsv: world, playerId, name, guildId (empty when none). Names containing the query match, any case. */
    private String searchPlayers(String world, String name) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String[] row : rows("players.tsv")) {
            if (!row[0].equals(world) || !row[2].toLowerCase().contains(name.toLowerCase())) continue;
            if (json.length() > 1) json.append(',');
            json.append("{\"name\":\"").append(row[2].replace("\\", "\\\\").replace("\"", "\\\""))
                .append("\",\"playerId\":").append(row[1])
                .append(",\"guildId\":").append(row[3].isEmpty() ? "null" : row[3]).append('}');
        }
        return json.append(']').toString();
    }

    /** guild-activity.tsv: world, guildId, rank, playerId, name, battles, points, startDate. Null for an unknown guild. */
    private String guildActivity(String world, String guildId) throws IOException {
        StringBuilder rows = new StringBuilder();
        for (String[] row : rows("guild-activity.tsv")) {
            if (!row[0].equals(world) || !row[1].equals(guildId)) continue;
            rows.append("<tr><td class=\"show-hide-column\">").append(row[2]).append("</td>")
                .append("<td><a href=\"/FR").append(world).append("/Player/").append(row[3]).append("\">")
                .append(row[4].replace("&", "&amp;").replace("<", "&lt;")).append("</a></td>")
                .append("<td><i data-component=\"poins-battles-strip\" data-battles=\"").append(row[5])
                .append("\" data-points=\"").append(row[6]).append("\" data-startdate=\"").append(row[7])
                .append("\"></i></td></tr>\n");
        }
        if (rows.length() == 0) return null;
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Guild " + guildId + "</title></head><body>\n"
            + "<table class=\"table show-hide-table\">\n<tr><th>#</th><th>Joueur</th><th>Activité</th></tr>\n"
            + rows + "</table>\n</body></html>\n";
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
