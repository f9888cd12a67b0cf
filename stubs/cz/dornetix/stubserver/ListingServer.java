/*
 * Answers the listing API from the fixed file stubs/listing-data.json on a loopback port: handle
 * routes each request by path, each channel's schedule repeats for any day asked for, and
 * sessions, comments and votes live only in memory, so they vanish when the server stops.
 */
package cz.dornetix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the listing server (its real hosts can't be had here): a small HTTP server on a
 * loopback port serving the API that DataMan2 calls, from the data file stubs/listing-data.json.
 * Each channel's day schedule repeats every day, so programmes exist for any day asked for; a
 * show's id encodes its day, channel and slot. It checks passwords, keeps the comments and votes
 * it is sent, and draws the placeholder images it names.
 */
public class ListingServer {
    private final JSONObject data;
    private final HttpServer server;
    private final Map<Integer, JSONObject> channels = new LinkedHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, List<JSONObject>> comments = new ConcurrentHashMap<>();
    private final Map<Integer, List<Integer>> votes = new ConcurrentHashMap<>();

    public ListingServer(Path dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        JSONArray jchannels = data.getJSONArray("channels");
        for (int i = 0; i < jchannels.length(); i++) {
            channels.put(jchannels.getJSONObject(i).getInt("id"), jchannels.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free loopback port with the data file that stubs/ ships. */
    public static ListingServer start() throws IOException, JSONException {
        ListingServer server = new ListingServer(Paths.get("stubs", "listing-data.json"), 0);
        server.server.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ListingServer server = new ListingServer(Paths.get("stubs", "listing-data.json"), Integer.parseInt(args.length > 0 ? args[0] : "8080"));
        server.server.start();
        System.out.println("Listing server at " + server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/tvprogram/img/")) {
                send(exchange, 200, "image/png", placeholderPng(path));
                return;
            }
            JSONObject answer;
            if (path.startsWith("/tvrating/item/")) {
                String[] parts = path.split("/");
                answer = vote(Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
            } else {
                switch (path.replace("/tvprogram/api/", "")) {
                    case "channels": answer = channelList(); break;
                    case "programs": answer = programs(LocalDate.parse(params.get("day")), params.get("channels")); break;
                    case "detail": answer = detail(Integer.parseInt(params.get("id"))); break;
                    case "search": answer = search(params.get("q")); break;
                    case "login": answer = login(exchange, params.get("name"), params.get("password")); break;
                    case "comments": answer = commentList(Integer.parseInt(params.get("showID"))); break;
                    case "sendcomment": answer = sendComment(exchange, Integer.parseInt(params.get("showID")), params.get("text")); break;
                    default: send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return;
                }
            }
            if (answer == null) {
                send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Missing or malformed parameters, such as no day for programs, throw before any
            // answer is sent and come back as a 400 carrying the exception text.
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> result = new HashMap<>();
        if (query == null || query.isEmpty()) return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject wrap(String key, Object value) throws JSONException {
        return new JSONObject().put("data", new JSONObject().put(key, value));
    }

    private JSONObject channelList() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject channel : channels.values()) {
            list.put(new JSONObject().put("id", channel.getInt("id")).put("catId", channel.getInt("catId"))
                    .put("title", channel.getString("title")).put("defaultFavourite", channel.optInt("defaultFavourite"))
                    .put("imageURL", baseUrl() + "/tvprogram/img/logo" + channel.getInt("id") + ".png"));
        }
        JSONObject answer = wrap("channels", list);
        answer.getJSONObject("data").put("categories", data.getJSONArray("categories"));
        return answer;
    }

    /** A show's id: the day (days since 1970, modulo 1000), the channel and the slot. */
    static int showId(LocalDate day, int channelId, int slot) {
        // Example: epoch day 19700, channel 12, slot 3 gives 700*100000 + 1200 + 3 = 70001203;
        // channel ids must stay below 1000 and slots below 100, or the parts overlap.
        return (int) (day.toEpochDay() % 1000) * 100000 + channelId * 100 + slot;
    }

    private JSONObject show(LocalDate day, JSONObject channel, int slot) throws JSONException {
        JSONObject template = channel.getJSONArray("schedule").getJSONObject(slot);
        int id = showId(day, channel.getInt("id"), slot);
        List<Integer> cast = votes.get(id);
        double rating = template.optInt("rating");
        // Once any vote exists for the id, the average of the votes replaces the file's rating;
        // the rounded value goes in rating and the exact one in _rating, which programs and search
        // remove.
        if (cast != null) rating = cast.stream().mapToInt(Integer::intValue).average().orElse(rating);
        return new JSONObject().put("id", id).put("title", template.getString("title")).put("start", template.getString("start"))
                .put("duration", template.getInt("duration")).put("type", template.optString("type")).put("rating", (int) Math.round(rating))
                .put("channelID", channel.getInt("id")).put("_rating", rating);
    }

    private JSONObject programs(LocalDate day, String channelIds) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : channelIds.split(",")) {
            JSONObject channel = channels.get(Integer.parseInt(id.trim()));
            if (channel == null) continue;
            JSONArray programs = new JSONArray();
            for (int slot = 0; slot < channel.getJSONArray("schedule").length(); slot++) {
                JSONObject show = show(day, channel, slot);
                show.remove("channelID");
                show.remove("_rating");
                programs.put(show);
            }
            list.put(new JSONObject().put("id", channel.getInt("id")).put("programs", programs));
        }
        return wrap("channels", list);
    }

    /** The day of a show id: the one within 500 days of today that matches its part. */
    private static LocalDate dayOf(int showId) {
        long today = LocalDate.now().toEpochDay();
        // Example with today 19700: part 699 gives floorMod(19001, 1000) = 1, so day 19699; part
        // 701 gives 999, so 18701, which is over 500 days back and becomes 19701.
        long day = today - Math.floorMod(today - showId / 100000, 1000);
        return LocalDate.ofEpochDay(today - day > 500 ? day + 1000 : day);
    }

    private JSONObject detail(int showId) throws JSONException {
        // Decodes the id the way showId built it; an unknown channel or a slot past the schedule
        // gives null, which handle turns into a 404.
        JSONObject channel = channels.get(showId / 100 % 1000);
        int slot = showId % 100;
        if (channel == null || slot >= channel.getJSONArray("schedule").length()) return null;
        LocalDate day = dayOf(showId);
        JSONObject template = channel.getJSONArray("schedule").getJSONObject(slot);
        JSONObject show = show(day, channel, slot);
        JSONArray gallery = new JSONArray();
        for (int i = 0; i < template.optInt("gallery"); i++) {
            String name = baseUrl() + "/tvprogram/img/show" + showId + "-" + i;
            gallery.put(new JSONObject().put("image", name + ".png").put("thumbnail", name + "-t.png"));
        }
        JSONObject article = new JSONObject().put("id", showId).put("title", show.getString("title")).put("type", show.getString("type"))
                .put("duration", show.getInt("duration")).put("start", day + " " + show.getString("start") + ":00")
                .put("description", template.optString("description")).put("rating", show.getDouble("_rating"))
                .put("commentsCount", comments.getOrDefault(showId, new ArrayList<>()).size()).put("gallery", gallery);
        return wrap("article", article);
    }

    /** Shows from today on, a week ahead, whose title contains the text. */
    private JSONObject search(String text) throws JSONException {
        JSONArray found = new JSONArray();
        String needle = text.toLowerCase();
        LocalDate today = LocalDate.now();
        for (int d = 0; d < 7; d++) {
            for (JSONObject channel : channels.values()) {
                for (int slot = 0; slot < channel.getJSONArray("schedule").length(); slot++) {
                    JSONObject show = show(today.plusDays(d), channel, slot);
                    if (show.getString("title").toLowerCase().contains(needle)) {
                        LocalTime start = LocalTime.parse(show.getString("start"));
                        show.put("start", today.plusDays(d) + " " + start + ":00");
                        show.remove("_rating");
                        found.put(show);
                    }
                }
            }
        }
        return wrap("programs", found);
    }

    private JSONObject login(HttpExchange exchange, String name, String password) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("name").equals(name) && account.getString("password").equals(password)) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, name);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                JSONObject user = new JSONObject().put("name", name).put("status", account.optInt("status", 1));
                if (account.optBoolean("missing_confirms")) {
                    user.put("missing_confirms", true).put("external_hash", Integer.toHexString(name.hashCode()));
                }
                return new JSONObject().put("status_code", 200).put("data", user);
            }
        }
        return new JSONObject().put("status_code", 401).put("error", "Nesprávné jméno nebo heslo.");
    }

    private JSONObject commentList(int showId) throws JSONException {
        return wrap("comments", new JSONArray(comments.getOrDefault(showId, new ArrayList<>())));
    }

    private JSONObject sendComment(HttpExchange exchange, int showId, String text) throws JSONException {
        String user = null;
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : cookie.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                // The last session cookie seen decides: an unknown one sets user back to null, and
                // with no known session the comment is refused.
                if (kv.length == 2 && kv[0].equals("session")) user = sessions.get(kv[1]);
            }
        }
        if (user == null) {
            return new JSONObject().put("status", "error").put("description", "Nejste přihlášeni.");
        }
        comments.computeIfAbsent(showId, k -> new ArrayList<>()).add(new JSONObject().put("userName", user).put("text", text));
        return new JSONObject().put("status", "success");
    }

    private JSONObject vote(int showId, int rating) throws JSONException {
        if (rating < 1 || rating > 5) return new JSONObject().put("status", "error");
        votes.computeIfAbsent(showId, k -> new ArrayList<>()).add(rating);
        return new JSONObject().put("status", "ok");
    }

    /** A small solid PNG whose colour follows the name, so different images look different. */
    static byte[] placeholderPng(String name) throws IOException {
        // Thumbnail names ending in -t.png get 32 pixels a side, all others 64; each row below is
        // a filter byte 0 followed by one RGB triple per pixel.
        int size = name.endsWith("-t.png") ? 32 : 64;
        int colour = name.hashCode();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write((colour >> 16) & 0xff);
                raw.write((colour >> 8) & 0xff);
                raw.write(colour & 0x7f);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, body.length);
        out.write(typeBytes);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
