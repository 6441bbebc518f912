/*
 * Queries the Spiget REST service for SpigotMC resources and saves downloadable ones as JAR files.
 * search and downloadPlugin both fetch JSON through get, which turns any non-200 status into an
 * exception. downloadPlugin reads the resource metadata first, refuses premium or external
 * resources, builds a filename from the sanitized name, then streams the file to disk through
 * downloadFile. Every request of an instance goes through one shared HttpClient that follows
 * redirects and limits connection setup to 10 seconds. The base URL can be overridden with the
 * lorridex.spiget.url system property.
 */
package me.lorridex.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for the Spiget API (SpigotMC resource downloads).
 */
public class SpigetAPI {

    /**
     * Read once when the class is initialised, so setting the property afterwards has no effect.
     */
    private static final String BASE_URL = System.getProperty("lorridex.spiget.url", "https://api.spiget.org/v2");
    private static final String USER_AGENT = "LorriDex/1.0.0 minecraft-plugin";

    /**
     * Redirect.ALWAYS makes send follow redirects, so the status checks below see the final
     * response rather than a 3xx.
     */
    private final HttpClient httpClient;

    public SpigetAPI() {
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();
    }

    public record SearchResult(int id, String name, long downloads, boolean premium, boolean external) {}
    public record DownloadResult(String filename, Path path, int resourceId) {}

    /**
     * Searches SpigotMC resources by name.
     *
     * @param query Search term.
     * @return List of up to 5 results.
     */
    public List<SearchResult> search(String query) throws Exception {
        // URLEncoder uses form encoding, which turns spaces into +, so they are rewritten to %20
        // for use in a path segment; "world edit" becomes world%20edit.
        String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8).replace("+", "%20");
        // Matches on the name field, sorts by download count descending and asks for at most 5
        // entries.
        String url = BASE_URL + "/search/resources/" + encoded + "?field=name&sort=-downloads&size=5";

        String body = get(url);

        // The body must be a JSON array; anything else makes getAsJsonArray throw, and that
        // exception propagates to the caller.
        JsonArray resources = JsonParser.parseString(body).getAsJsonArray();
        List<SearchResult> results = new ArrayList<>();

        for (JsonElement elem : resources) {
            JsonObject r = elem.getAsJsonObject();
            // id has no fallback, so an entry without it throws and aborts the whole search, while
            // the other fields fall back to a generated name, 0 downloads or false.
            int id = r.get("id").getAsInt();
            String name = r.has("name") ? r.get("name").getAsString() : "Resource #" + id;
            long downloads = r.has("downloads") ? r.get("downloads").getAsLong() : 0;
            boolean premium = r.has("premium") && r.get("premium").getAsBoolean();
            boolean external = r.has("external") && r.get("external").getAsBoolean();

            results.add(new SearchResult(id, name, downloads, premium, external));
        }
        return results;
    }

    /**
     * Downloads a SpigotMC plugin by resource ID.
     *
     * Spiget download endpoint: GET /resources/{resourceId}/download
     *
     * @param resourceId Numeric SpigotMC resource ID.
     * @param destination Directory to save the JAR.
     * @return Result with filename and path.
     * @throws Exception If the plugin is premium, external or not found.
     */
    public DownloadResult downloadPlugin(int resourceId, Path destination) throws Exception {
        // First, get resource info to check if it's free and get the name
        String infoBody = get(BASE_URL + "/resources/" + resourceId);
        JsonObject resource = JsonParser.parseString(infoBody).getAsJsonObject();

        // A missing premium flag counts as free.
        boolean premium = resource.has("premium") && resource.get("premium").getAsBoolean();
        if (premium) {
            throw new Exception("Resource #" + resourceId + " is a PREMIUM plugin and cannot be downloaded for free.");
        }

        boolean external = resource.has("external") && resource.get("external").getAsBoolean();
        if (external) {
            // External resources link to a third-party download
            String extUrl = "";
            // file.externalUrl is optional; when it is absent the message still names the resource
            // but ends with an empty URL.
            if (resource.has("file")) {
                JsonObject fileObj = resource.get("file").getAsJsonObject();
                if (fileObj.has("externalUrl")) {
                    extUrl = fileObj.get("externalUrl").getAsString();
                }
            }
            throw new Exception("Resource #" + resourceId + " uses an external download URL: " + extUrl
                    + "\nPlease download it manually.");
        }

        String name = resource.has("name") ? resource.get("name").getAsString() : "plugin_" + resourceId;
        // Sanitize name to use as filename
        String safeBaseName = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        String filename = safeBaseName + ".jar";

        // Download the file
        String downloadUrl = BASE_URL + "/resources/" + resourceId + "/download";

        // The returned path can differ from the one passed in when the server supplies its own
        // file name.
        Path outputPath = downloadFile(downloadUrl, destination.resolve(filename));

        // The filename reported is the one actually written, so it may come from the response
        // header rather than the resource name.
        return new DownloadResult(outputPath.getFileName().toString(), outputPath, resourceId);
    }

    /**
     * Uses a 120-second request timeout for the file transfer, compared with 15 seconds for JSON
     * calls, and returns the path the body was finally written to.
     */
    private Path downloadFile(String url, Path dest) throws Exception {
        // Redirects are followed by httpClient
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", USER_AGENT)
                .timeout(Duration.ofSeconds(120))
                .GET()
                .build();

        HttpResponse<InputStream> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofInputStream());

        if (resp.statusCode() != 200) {
            // The body stream has not been read yet, so it is closed here to release the
            // connection before throwing.
            resp.body().close();
            throw new Exception("File download returned HTTP " + resp.statusCode());
        }

        // Try to extract filename from Content-Disposition header
        String contentDisp = resp.headers().firstValue("Content-Disposition").orElse("");
        if (contentDisp.contains("filename=")) {
            // The leading greedy .* selects the last filename= occurrence and captures up to a
            // quote, semicolon or newline; filename="Foo-1.2.jar"; size=1 yields Foo-1.2.jar.
            String headerFilename = contentDisp.replaceAll(".*filename=\"?([^\";\n]+)\"?.*", "$1").trim();
            // A header name that does not end in .jar is ignored and the sanitized resource name
            // is kept.
            if (!headerFilename.isEmpty() && headerFilename.endsWith(".jar")) {
                // Replace the filename in destination path, but only if it stays in the same directory
                Path candidate = dest.getParent().resolve(headerFilename).normalize();
                // A header value such as sub/x.jar resolves one directory deeper, so the parents
                // differ and dest keeps the sanitized name.
                if (dest.getParent().normalize().equals(candidate.getParent())) {
                    dest = candidate;
                }
            }
        }

        try (InputStream body = resp.body()) {
            // A JAR of the same name already in the destination is overwritten.
            Files.copy(body, dest, StandardCopyOption.REPLACE_EXISTING);
        }
        return dest;
    }

    /**
     * Returns the whole response body as a string. Any status other than 200 becomes an exception
     * whose message includes both the status and the URL, and DownloadCommand shows that message
     * to the sender.
     */
    private String get(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", USER_AGENT)
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());

        if (resp.statusCode() != 200) {
            throw new Exception("Spiget API returned HTTP " + resp.statusCode() + " for: " + url);
        }
        return resp.body();
    }
}
