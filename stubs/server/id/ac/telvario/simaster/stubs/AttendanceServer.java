// Stand-in for the attendance web services (presensigps and presensiqr), which cannot be reached here.
// The tests and the start bring it up: AttendanceServer.start() serves api.example, portal.example
// and campus-portal.example (mapped to 127.0.0.1 by the hosts file) over HTTPS on 127.0.0.1:443.
// It writes HTTP/1.1 itself on a TLS server socket (one request a connection), so its headers keep
// the spelling a real server gives them ("Set-Cookie").
package id.ac.telvario.simaster.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AttendanceServer {

    private static final String GPS = "/services/presensigps/";
    private static final String QR = "/services/presensiqr/";
    private static final List<String> POST_PATHS = List.of(
            GPS + "checkpoints", GPS + "presensi", GPS + "presensi_tugas_dinas", GPS + "data_presensi",
            GPS + "datetime", QR + "organizer", QR + "scan");
    private static final Path CHECKPOINTS = Paths.get("stubs/server/data/checkpoints.json");
    private static final Path ORGANIZER = Paths.get("stubs/server/data/organizer.json");
    private static final String SESSION_COOKIE = "SIMASTERSESS";
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
    private static final double EARTH_RADIUS_M = 6371000;

    private static AttendanceServer instance;

    private final SecureRandom random = new SecureRandom();
    /** Session id -> its unused tokens (name -> value); a token is removed when it is used. */
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    /** Stored attendance entries, each with device, is_onduty, presence_time and kind-specific keys. */
    private final List<Map<String, String>> entries = Collections.synchronizedList(new ArrayList<>());
    /** Recorded QR scans as "event|code|tag". */
    private final List<String> scans = Collections.synchronizedList(new ArrayList<>());
    private volatile long clockOffset;

    private AttendanceServer() {
    }

    public static synchronized AttendanceServer start() {
        if (instance == null) {
            AttendanceServer server = new AttendanceServer();
            try {
                server.listen();
            } catch (Exception e) {
                throw new IllegalStateException("Attendance server could not start on 127.0.0.1:443", e);
            }
            instance = server;
        }
        return instance;
    }

    public synchronized void reset() {
        sessions.clear();
        entries.clear();
        scans.clear();
        clockOffset = 0;
    }

    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    public List<String> scans() {
        synchronized (scans) {
            return new ArrayList<>(scans);
        }
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        ServerSocket socket = context.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService workers = Executors.newFixedThreadPool(4, task -> daemon(task, "attendance-server"));
        daemon(() -> {
            while (true) {
                try {
                    Socket connection = socket.accept();
                    workers.execute(() -> handle(connection));
                } catch (IOException e) {
                    return;
                }
            }
        }, "attendance-server-accept").start();
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    /** One request and the header lines of its answer. */
    private static final class Exchange {
        String method;
        String path;
        final List<String> cookies = new ArrayList<>();
        byte[] body;
        final List<String> responseHeaders = new ArrayList<>();
    }

    private void handle(Socket connection) {
        try (Socket socket = connection) {
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Exchange exchange = read(in);
            if (exchange == null) return;
            JSONObject answer;
            try {
                answer = route(exchange);
            } catch (IllegalArgumentException e) {
                answer = status(400, "Permintaan tidak valid");
            } catch (Exception e) {
                answer = status(500, "Kesalahan server: " + e);
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(answer.getInt("status")).append(" Answer\r\n");
            for (String header : exchange.responseHeaders) head.append(header).append("\r\n");
            head.append("Content-Type: application/json\r\nContent-Length: ").append(body.length)
                    .append("\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException | JSONException | RuntimeException e) {
            // The client went away or sent no complete request: nothing to answer.
        }
    }

    /** The request line, the headers and a Content-Length body; null when the client sent nothing. */
    private static Exchange read(InputStream in) throws IOException {
        String requestLine = line(in);
        if (requestLine == null || requestLine.isEmpty()) return null;
        String[] parts = requestLine.split(" ");
        if (parts.length < 3) throw new IOException("Bad request line: " + requestLine);
        Exchange exchange = new Exchange();
        exchange.method = parts[0];
        exchange.path = URI.create(parts[1]).getPath();
        int length = 0;
        for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            if (colon < 0) continue;
            String name = header.substring(0, colon).trim();
            String value = header.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Cookie")) exchange.cookies.add(value);
            if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
        }
        exchange.body = in.readNBytes(length);
        return exchange;
    }

    /** One header line without its CRLF; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') text.write(b);
        }
        return b == -1 && text.size() == 0 ? null : text.toString(StandardCharsets.ISO_8859_1);
    }

    private JSONObject route(Exchange exchange) throws IOException, JSONException {
        String path = exchange.path;
        String method = exchange.method;
        if (path.equals(GPS + "request_token") || path.equals(QR + "request_token")) {
            return "GET".equals(method) ? newToken(exchange) : status(405, "Metode tidak diizinkan");
        }
        if (!POST_PATHS.contains(path)) return status(404, "Layanan tidak ditemukan");
        if (!"POST".equals(method)) return status(405, "Metode tidak diizinkan");

        Map<String, String> params = form(exchange.body);
        if (!useToken(exchange.cookies, params)) return status(403, "Token tidak valid");
        String device = params.getOrDefault("device", "");
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "checkpoints": {
                JSONArray points = readArray(CHECKPOINTS);
                return status(200, null).put("count", points.length()).put("data", points);
            }
            case "presensi": return presensi(params, device);
            case "presensi_tugas_dinas": return presensiDinas(params, device);
            case "data_presensi": return dataPresensi(params, device);
            case "datetime": return status(200, null).put("date", now());
            case "organizer": return status(200, null).put("content", readArray(ORGANIZER));
            default: return scan(params, device);
        }
    }

    /** A request that carries a known session cookie gets one more token in that session. */
    private JSONObject newToken(Exchange exchange) throws JSONException {
        String id = sessionIds(exchange.cookies).stream()
                .filter(sessions::containsKey).findFirst().orElse(hex(16));
        String name = "tk_" + hex(6);
        String value = hex(16);
        sessions.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(name, value);
        exchange.responseHeaders.add("Set-Cookie: " + SESSION_COOKIE + "=" + id + "; Path=/");
        return status(200, null).put("token", name).put("value", value);
    }

    private static List<String> sessionIds(List<String> cookieHeaders) {
        List<String> ids = new ArrayList<>();
        if (cookieHeaders == null) return ids;
        for (String header : cookieHeaders) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq >= 0 && pair.substring(0, eq).trim().equals(SESSION_COOKIE)) {
                    ids.add(pair.substring(eq + 1).trim().replace("\"", ""));
                }
            }
        }
        return ids;
    }

    /** True when a session cookie names a known session one of whose tokens is in the body; uses it up. */
    private boolean useToken(List<String> cookieHeaders, Map<String, String> params) {
        for (String id : sessionIds(cookieHeaders)) {
            Map<String, String> tokens = sessions.getOrDefault(id, Collections.emptyMap());
            for (Map.Entry<String, String> token : tokens.entrySet()) {
                if (token.getValue().equals(params.get(token.getKey())) && tokens.remove(token.getKey(), token.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONObject presensi(Map<String, String> params, String device) throws IOException, JSONException {
        JSONObject point = find(readArray(CHECKPOINTS), "point_id", params.get("point_id"));
        if (point == null) return status(404, "Titik presensi tidak dikenal");
        double distance = distance(number(params.get("latitude")), number(params.get("longitude")),
                number(point.getString("latitude")), number(point.getString("longitude")));
        if (!(distance <= number(point.getString("radius")))) {
            return status(400, "Anda berada di luar area titik presensi");
        }
        Map<String, String> entry = entry(device, "0", now());
        entry.put("area_name", point.getString("area_name"));
        entries.add(entry);
        return status(201, "Presensi berhasil");
    }

    private JSONObject presensiDinas(Map<String, String> params, String device) {
        byte[] photo;
        try {
            photo = Base64.getMimeDecoder().decode(params.getOrDefault("photo", ""));
        } catch (IllegalArgumentException e) {
            photo = new byte[0];
        }
        if (photo.length < 2 || (photo[0] & 0xFF) != 0xFF || (photo[1] & 0xFF) != 0xD8) {
            return status(400, "Foto presensi wajib diunggah");
        }
        String posted = params.get("presence_time");
        Map<String, String> entry = entry(device, "1", parseTime(posted) != null ? posted : now());
        entry.put("status", params.getOrDefault("status", ""));
        entry.put("comment", "Menunggu verifikasi");
        entries.add(entry);
        return status(201, "Presensi dinas berhasil");
    }

    private JSONObject dataPresensi(Map<String, String> params, String device) throws JSONException {
        LocalDate from;
        LocalDate to;
        try {
            from = LocalDate.parse(params.getOrDefault("start_date", ""));
            to = LocalDate.parse(params.getOrDefault("end_date", ""));
        } catch (DateTimeParseException e) {
            return status(400, "Format tanggal tidak valid (yyyy-MM-dd)");
        }
        String kind = params.getOrDefault("is_onduty", "");
        String[] keys = "1".equals(kind)
                ? new String[] {"presence_time", "status", "comment"}
                : new String[] {"presence_time", "area_name"};
        JSONArray rows = new JSONArray();
        synchronized (entries) {
            for (Map<String, String> entry : entries) {
                LocalDateTime time = parseTime(entry.get("presence_time"));
                if (!entry.get("device").equals(device) || !entry.get("is_onduty").equals(kind)
                        || time == null || time.toLocalDate().isBefore(from) || time.toLocalDate().isAfter(to)) {
                    continue;
                }
                JSONObject row = new JSONObject();
                for (String key : keys) row.put(key, entry.get(key));
                rows.put(row);
            }
        }
        return status(200, null).put("data", rows);
    }

    private JSONObject scan(Map<String, String> params, String device) throws IOException, JSONException {
        String code = params.getOrDefault("code", "");
        String tag = params.getOrDefault("tag", "");
        JSONArray schedules = readArray(ORGANIZER);
        if ("peserta".equals(tag)) {
            JSONObject schedule = find(schedules, "schedule_event", code);
            if (schedule == null) return status(404, "Kode QR tidak dikenal");
            return record(code + "|" + device + "|peserta",
                    "Presensi " + schedule.getString("schedule_name") + " berhasil dicatat");
        }
        String event = params.getOrDefault("event", "");
        JSONObject schedule = find(schedules, "schedule_event", event);
        if (schedule == null || code.isEmpty()
                || !schedule.optString("schedule_identity").equals(params.get("identity"))) {
            return status(404, "Kode QR tidak dikenal");
        }
        return record(event + "|" + code + "|" + tag, "Peserta " + code + " tercatat hadir");
    }

    private JSONObject record(String scan, String message) {
        synchronized (scans) {
            if (scans.contains(scan)) return status(409, "Presensi sudah tercatat");
            scans.add(scan);
        }
        return status(200, message);
    }

    private static Map<String, String> entry(String device, String isOnduty, String presenceTime) {
        Map<String, String> entry = new HashMap<>();
        entry.put("device", device);
        entry.put("is_onduty", isOnduty);
        entry.put("presence_time", presenceTime);
        return entry;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(key, value);
        }
        return params;
    }

    private static JSONArray readArray(Path file) throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && value != null && value.equals(item.optString(key, null))) return item;
        }
        return null;
    }

    private static JSONObject status(int code, String message) {
        return new JSONObject(message == null ? Map.of("status", code) : Map.of("status", code, "message", message));
    }

    private String now() {
        return TIME.format(LocalDateTime.ofInstant(
                Instant.ofEpochMilli(System.currentTimeMillis() + clockOffset), ZoneId.systemDefault()));
    }

    private static LocalDateTime parseTime(String text) {
        try {
            return text == null ? null : LocalDateTime.parse(text, TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return Double.NaN;
        }
    }

    /** Haversine distance in meters. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format("%02x", b));
        return text.toString();
    }
}
