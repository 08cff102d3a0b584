/*
 * Stand-in for the app's server (user.php, public.php, dl.php), which cannot be had. A small JDK
 * HttpServer on 127.0.0.1 keeps its data in memory and uploaded files in a temp folder. The app's
 * URLs stay as written: startAsProxy() points the JVM's http proxy properties at this server, so
 * requests for server.example and recipes.example arrive here (with an absolute URI), and are routed
 * by the last segment of the path. Requests are POST multipart/form-data; answers are JSON with
 * "status" (1 = ok, negative = error with "err_msg"), except dl.php, which answers one header line
 * ending in "\n" followed by the file's bytes. Authentication is never challenged.
 */
package com.soltera.bakernote.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class AppServer {

    /** Rows per page of the "list" action. */
    public static final int PAGE_SIZE = 10;

    private static class PublicRecipe {
        int id;
        String fbId;
        String username;
        String recipeName;
        String recipeJson;
        int watch;
        int favorite;
    }

    private final TreeMap<Integer, PublicRecipe> recipes = new TreeMap<>();
    private final List<String> tokens = new ArrayList<>();
    private final List<String[]> broadcasts = new ArrayList<>();
    private int nextId = 1;

    private HttpServer server;
    private ExecutorService executor;
    private Path dir;

    /** Starts on 127.0.0.1 and the given port (0 = any free port). */
    public synchronized AppServer start(int port) throws IOException {
        dir = Files.createTempDirectory("appserver");
        Files.createDirectories(dir.resolve("public"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AppServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public AppServer start() throws IOException {
        return start(0);
    }

    /** Starts a server on a free port and sends the JVM's http traffic to it. */
    public static AppServer startAsProxy() throws IOException {
        AppServer s = new AppServer().start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.getPort()));
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server; clears the proxy properties if they point at it. */
    public synchronized void stop() {
        if (server == null) return;
        if ("127.0.0.1".equals(System.getProperty("http.proxyHost"))
                && String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // a left-over temp folder is harmless
        }
    }

    // ---- state for tests ----

    public synchronized List<String> tokens() {
        return new ArrayList<>(tokens);
    }

    /** Each entry is {fb_name, recipe_name}. */
    public synchronized List<String[]> broadcasts() {
        return new ArrayList<>(broadcasts);
    }

    /** Stores a public recipe as upload_recipe does and returns its new id. */
    public synchronized int addRecipe(String fbId, String username, String recipeName, String recipeJson) {
        PublicRecipe r = new PublicRecipe();
        r.id = nextId++;
        r.fbId = fbId;
        r.username = username;
        r.recipeName = recipeName;
        r.recipeJson = recipeJson;
        recipes.put(r.id, r);
        return r.id;
    }

    public synchronized int recipeCount() {
        return recipes.size();
    }

    /** The recipe_json as uploaded, or null for an unknown id. */
    public synchronized String recipeJson(int id) {
        PublicRecipe r = recipes.get(id);
        return r == null ? null : r.recipeJson;
    }

    /** Watch count, or -1 for an unknown id. */
    public synchronized int watch(int id) {
        PublicRecipe r = recipes.get(id);
        return r == null ? -1 : r.watch;
    }

    /** Favorite count, or -1 for an unknown id. */
    public synchronized int favorite(int id) {
        PublicRecipe r = recipes.get(id);
        return r == null ? -1 : r.favorite;
    }

    /** Stores a file as public/<name>, as upload_recipe_file does. */
    public void putFile(String name, byte[] bytes) throws IOException {
        Files.write(publicFile(name), bytes);
    }

    /** Bytes of public/<name>, or null if there is no such file. */
    public byte[] fileBytes(String name) throws IOException {
        Path p = publicFile(name);
        return p != null && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    public boolean hasFile(String name) {
        Path p = publicFile(name);
        return p != null && Files.isRegularFile(p);
    }

    /** public/<name> in the temp folder, or null for a name that is not a plain file name. */
    private Path publicFile(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || name.equals(".") || name.equals("..")) {
            return null;
        }
        return dir.resolve("public").resolve(name);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String script = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, byte[]> form = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (script.equals("dl.php")) {
                download(ex, form);
                return;
            }
            JSONObject answer;
            int code = 200;
            try {
                if (script.equals("user.php")) {
                    answer = user(form);
                } else if (script.equals("public.php")) {
                    answer = publicAction(form);
                } else {
                    // Not one of the server's scripts (e.g. some other http URL sent here by the
                    // proxy settings): a real HTTP error, so URLConnection readers fail too.
                    answer = error(-404, "unknown script: " + path);
                    code = 404;
                }
            } catch (JSONException | NumberFormatException | IOException e) {
                answer = error(-2, "bad request: " + e.getMessage());
            }
            send(ex, code, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject user(Map<String, byte[]> form) throws JSONException {
        String action = text(form, "action");
        synchronized (this) {
            if ("reg_token".equals(action)) {
                tokens.add(text(form, "token"));
                return ok();
            }
            if ("bd_recipe".equals(action)) {
                broadcasts.add(new String[] {text(form, "fb_name"), text(form, "recipe_name")});
                return ok();
            }
        }
        return error(-1, "unknown action: " + action);
    }

    private JSONObject publicAction(Map<String, byte[]> form) throws JSONException, IOException {
        String action = String.valueOf(text(form, "action"));
        switch (action) {
            case "upload_recipe": {
                String json = text(form, "recipe_json");
                Object lid = new JSONObject(json == null ? "" : json).opt("id");
                int rid = addRecipe(text(form, "fb_id"), text(form, "username"), text(form, "recipe_name"), json);
                return ok().put("rid", String.valueOf(rid)).put("lid", lid == null ? JSONObject.NULL : lid);
            }
            case "upload_recipe_file": {
                String name = text(form, "filename");
                byte[] file = form.get("file");
                if (publicFile(name) == null || file == null) return error(-3, "missing filename or file");
                putFile(name, file);
                return ok();
            }
            case "list": {
                String from = text(form, "from_id");
                int max = from == null || from.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(from.trim());
                JSONArray list = new JSONArray();
                synchronized (this) {
                    for (PublicRecipe r : recipes.headMap(max, true).descendingMap().values()) {
                        if (list.length() == PAGE_SIZE) break;
                        list.put(entry(r));
                    }
                }
                return ok().put("list", list);
            }
            case "get_recipe_json": {
                synchronized (this) {
                    PublicRecipe r = recipes.get(id(text(form, "id")));
                    if (r == null) return error(-4, "no such recipe");
                    r.watch++;
                    return entry(r).put("status", 1).put("recipe_json", r.recipeJson);
                }
            }
            case "get_watch_favorite": {
                JSONArray ids = new JSONArray(String.valueOf(text(form, "pid_list")));
                JSONArray result = new JSONArray();
                synchronized (this) {
                    for (int i = 0; i < ids.length(); i++) {
                        PublicRecipe r = recipes.get(id(String.valueOf(ids.get(i))));
                        if (r == null) return error(-4, "no such recipe: " + ids.get(i));
                        result.put(new JSONObject().put("watch", r.watch).put("favorite", r.favorite));
                    }
                }
                return ok().put("result", result);
            }
            case "add_favorite":
            case "add_watch": {
                synchronized (this) {
                    PublicRecipe r = recipes.get(id(text(form, "id")));
                    if (r == null) return error(-4, "no such recipe");
                    if (action.equals("add_favorite")) r.favorite++; else r.watch++;
                    return ok();
                }
            }
            default:
                return error(-1, "unknown action: " + action);
        }
    }

    private void download(HttpExchange ex, Map<String, byte[]> form) throws IOException {
        String path = text(form, "path");
        byte[] file = null;
        if ("public".equals(text(form, "action")) && path != null && path.startsWith("public/")) {
            file = fileBytes(path.substring("public/".length()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (file == null) {
            out.write((error(-4, "no such file").toString() + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            out.write((ok().toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(file);
        }
        send(ex, 200, "application/octet-stream", out.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JSONObject entry(PublicRecipe r) throws JSONException {
        return new JSONObject().put("id", String.valueOf(r.id)).put("fb_id", r.fbId).put("username", r.username)
                .put("recipe_name", r.recipeName).put("watch", r.watch).put("favorite", r.favorite);
    }

    private static JSONObject ok() {
        try {
            return new JSONObject().put("status", 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int status, String msg) {
        try {
            return new JSONObject().put("status", status).put("err_msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int id(String s) {
        return s == null ? -1 : Integer.parseInt(s.trim());
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] b = form.get(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    // ---- multipart/form-data ----

    /** Field name to raw bytes of each part; the boundary comes from the Content-Type. */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = param(contentType, "boundary");
        if (boundary == null) return parts;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd);
            if (next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) name = param(line, "name");
            }
            if (name != null) {
                byte[] value = new byte[next - (headerEnd + 4)];
                System.arraycopy(body, headerEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            pos = next + 2;
        }
        return parts;
    }

    /** Value of a "; key=value" or "; key=\"value\"" parameter in a header, or null. */
    private static String param(String header, String key) {
        if (header == null) return null;
        for (String p : header.split(";")) {
            String[] kv = p.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) {
                String v = kv[1].trim();
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
