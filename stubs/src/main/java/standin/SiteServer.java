/*
 * Stand-in for the two plugin sites, which can't be reached here: Spiget's web API (SpigotMC) under
 * /spiget/v2 and Modrinth's v2 API under /modrinth/v2, on loopback. It serves the catalog.json
 * beside it in the real APIs' JSON shapes; a file's bytes are a small placeholder.
 * Start: java -cp standins-1.0.0-server.jar standin.SiteServer <port>
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SiteServer {
    private final JsonObject catalog;
    private final HttpServer http;

    /** A file to send: its bytes are a placeholder, its name goes in Content-Disposition. */
    private record Download(String filename) {}

    /** Answers a request's path (after the site's prefix) with JSON, a Download, or null for 404. */
    private interface Site {
        Object answer(String[] path, Map<String, String> query, String base);
    }

    public SiteServer(int port) throws IOException {
        try (Reader reader = new InputStreamReader(SiteServer.class.getResourceAsStream("/catalog.json"), StandardCharsets.UTF_8)) {
            catalog = JsonParser.parseReader(reader).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/spiget/v2/", exchange -> answer(exchange, this::spiget));
        http.createContext("/modrinth/v2/", exchange -> answer(exchange, this::modrinth));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SiteServer sites = new SiteServer(Integer.parseInt(args[0]));
        System.out.println("Site stand-in on http://localhost:" + sites.port() + "/spiget/v2 and /modrinth/v2");
    }

    private void answer(HttpExchange exchange, Site site) throws IOException {
        URI uri = exchange.getRequestURI();
        String prefix = exchange.getHttpContext().getPath();
        Map<String, String> query = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        int status = 200;
        byte[] body;
        try {
            Object answer = site.answer(uri.getRawPath().substring(prefix.length()).split("/"), query,
                    "http://" + exchange.getRequestHeaders().getFirst("Host") + prefix);
            if (answer instanceof JsonElement json) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                body = json.toString().getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof Download file) {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.filename() + "\"");
                body = ("Stand-in file " + file.filename() + "\n").getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = "{\"error\":\"Not found\"}".getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = 400;
            body = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET search/resources/{query}?field&sort&size, resources/{id}, resources/{id}/download. */
    private Object spiget(String[] path, Map<String, String> query, String base) {
        List<JsonObject> resources = objects(catalog.getAsJsonArray("spigetResources"));
        if (path.length == 3 && path[0].equals("search") && path[1].equals("resources")) {
            String field = query.getOrDefault("field", "name");
            String sort = query.getOrDefault("sort", "");
            String sortField = sort.replaceFirst("^[-+]", "");
            Comparator<JsonObject> order = Comparator.comparingLong(r -> r.has(sortField) ? r.get(sortField).getAsLong() : 0);
            return array(resources.stream()
                    .filter(r -> matches(r.get(field).getAsString(), URLDecoder.decode(path[2].replace("+", "%2B"), StandardCharsets.UTF_8)))
                    .sorted(sort.startsWith("-") ? order.reversed() : order)
                    .limit(Long.parseLong(query.getOrDefault("size", "10"))));
        }
        JsonObject resource = path.length > 1 && path[0].equals("resources")
                ? resources.stream().filter(r -> r.get("id").getAsString().equals(path[1])).findFirst().orElse(null)
                : null;
        if (resource == null || path.length == 2) return resource;
        JsonElement file = catalog.getAsJsonObject("spigetFiles").get(path[1]);
        return path.length == 3 && path[2].equals("download") && file != null ? new Download(file.getAsString()) : null;
    }

    /** GET search?query&facets&limit, project/{slug}/version?loaders&game_versions, and the files' urls. */
    private Object modrinth(String[] path, Map<String, String> query, String base) {
        List<JsonObject> entries = objects(catalog.getAsJsonArray("modrinthProjects"));
        if (path.length == 1 && path[0].equals("search")) {
            JsonArray facets = JsonParser.parseString(query.getOrDefault("facets", "[]")).getAsJsonArray();
            List<JsonObject> hits = entries.stream().map(entry -> entry.getAsJsonObject("project"))
                    .filter(p -> matches(p.get("title").getAsString() + " " + p.get("slug").getAsString() + " "
                            + p.get("description").getAsString(), query.getOrDefault("query", "")))
                    .filter(p -> facets.asList().stream().allMatch(anyOf -> anyOf.getAsJsonArray().asList().stream()
                            .anyMatch(facet -> hasFacet(p, facet.getAsString()))))
                    .sorted(Comparator.comparingLong((JsonObject p) -> p.get("downloads").getAsLong()).reversed())
                    .toList();
            JsonObject result = new JsonObject();
            result.add("hits", array(hits.stream().limit(Long.parseLong(query.getOrDefault("limit", "10")))));
            result.addProperty("total_hits", hits.size());
            return result;
        }
        JsonObject entry = path.length > 1 ? entries.stream()
                .filter(e -> e.getAsJsonObject("project").get("slug").getAsString().equals(path[1])).findFirst().orElse(null) : null;
        if (entry == null) return null;
        List<JsonObject> versions = objects(entry.getAsJsonArray("versions"));
        if (path.length == 3 && path[0].equals("project") && path[2].equals("version")) {
            List<String> loaders = strings(query.get("loaders"));
            List<String> gameVersions = strings(query.get("game_versions"));
            return array(versions.stream()
                    .filter(v -> overlaps(v.getAsJsonArray("loaders"), loaders) && overlaps(v.getAsJsonArray("game_versions"), gameVersions))
                    .sorted(Comparator.comparing((JsonObject v) -> v.get("date_published").getAsString()).reversed())
                    .map(v -> {
                        JsonObject version = v.deepCopy();
                        String folder = base + "data/" + path[1] + "/versions/" + v.get("id").getAsString() + "/";
                        objects(version.getAsJsonArray("files")).forEach(f -> f.addProperty("url", folder + f.get("filename").getAsString()));
                        return version;
                    }));
        }
        boolean served = path.length == 5 && path[0].equals("data") && path[2].equals("versions") && versions.stream()
                .anyMatch(v -> v.get("id").getAsString().equals(path[3]) && objects(v.getAsJsonArray("files")).stream()
                        .anyMatch(f -> f.get("filename").getAsString().equals(path[4])));
        return served ? new Download(path[4]) : null;
    }

    /** Whether every word of the query stands in the text, case-insensitive. */
    private static boolean matches(String text, String query) {
        return Arrays.stream(query.toLowerCase().split("\\s+")).allMatch(text.toLowerCase()::contains);
    }

    /** A Modrinth facet "key:value": the project's field holds or equals the value. */
    private static boolean hasFacet(JsonObject project, String facet) {
        String[] keyValue = facet.split(":", 2);
        JsonElement field = project.get(keyValue[0]);
        return field != null && (field.isJsonArray()
                ? field.getAsJsonArray().contains(new JsonPrimitive(keyValue[1]))
                : field.getAsString().equals(keyValue[1]));
    }

    private static boolean overlaps(JsonArray values, List<String> wanted) {
        return wanted == null || values.asList().stream().anyMatch(value -> wanted.contains(value.getAsString()));
    }

    private static List<String> strings(String json) {
        return json == null ? null : JsonParser.parseString(json).getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList();
    }

    private static List<JsonObject> objects(JsonArray array) {
        return array.asList().stream().map(JsonElement::getAsJsonObject).toList();
    }

    private static JsonArray array(Stream<JsonObject> objects) {
        JsonArray array = new JsonArray();
        objects.forEach(array::add);
        return array;
    }
}
