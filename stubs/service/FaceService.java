// Stand-in for the remote face service (liveness sessions, face judging, video uploads), which cannot be had here.
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/** A small HTTP server on 127.0.0.1 (a free port) that answers as the face service does. */
public final class FaceService {
    private static final Pattern REQUEST_ID = Pattern.compile("[A-Za-z0-9-]{1,64}");

    private final HttpServer server;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> faces = new ConcurrentHashMap<>();

    public FaceService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The body the session was prepared with, null if there is no such session. */
    public JSONObject getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    public int getFaceCount(String sessionId) {
        return faces.getOrDefault(sessionId, 0);
    }

    /** Routes a request; a body or parameter it cannot read is answered 400. */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length == 2 && path[1].equals("videos")) {
                video(exchange, body);
            } else if (path.length == 2 && path[1].equals("sessions")) {
                createSession(exchange, new JSONObject(new String(body, UTF_8)));
            } else if (path.length == 4 && path[1].equals("sessions") && path[3].equals("faces")) {
                judgeFace(exchange, path[2], new JSONObject(new String(body, UTF_8)));
            } else {
                reply(exchange, 404, error("not found"));
            }
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void createSession(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String id = body.isNull("requestId") ? UUID.randomUUID().toString() : body.getString("requestId");
        if (!REQUEST_ID.matcher(id).matches()) {
            reply(exchange, 400, error("invalid request id"));
            return;
        }
        sessions.put(id, body);
        reply(exchange, 200, new JSONObject().put("sessionId", id).put("requestId", id));
    }

    /** Judges the face by the frame's Y plane: enough bright pixels, and bright enough. */
    private void judgeFace(HttpExchange exchange, String sessionId, JSONObject body) throws IOException, JSONException {
        if (!sessions.containsKey(sessionId)) {
            reply(exchange, 404, error("unknown session"));
            return;
        }
        byte[] frame = Base64.getDecoder().decode(body.getString("frame"));
        int lumaSize = frame.length * 2 / 3;
        long bright = 0;
        long brightSum = 0;
        for (int i = 0; i < lumaSize; i++) {
            int luma = frame[i] & 0xff;
            if (luma >= 128) {
                bright++;
                brightSum += luma;
            }
        }
        double fraction = lumaSize == 0 ? 0 : (double) bright / lumaSize;
        double mean = bright == 0 ? 0 : (double) brightSum / bright;
        JSONArray hints = new JSONArray();
        if (mean < 180) hints.put("lowBrightnessHint");
        if (fraction < 0.05) hints.put("fitFaceHint");
        boolean passed = hints.length() == 0;
        faces.merge(sessionId, 1, Integer::sum);
        reply(exchange, 200, new JSONObject().put("requestId", sessionId)
                .put("liveness", passed ? "PASSED" : "FAILED").put("final", passed).put("hints", hints));
    }

    /** Stores the video in a temp file and echoes what came with it. */
    private void video(HttpExchange exchange, byte[] video) throws IOException, JSONException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
        }
        Path file = Files.write(Files.createTempFile("face-service-video", ".mp4"), video);
        file.toFile().deleteOnExit();
        reply(exchange, 200, new JSONObject()
                .put("sessionId", query.getOrDefault("sessionId", ""))
                .put("requestId", query.getOrDefault("requestId", ""))
                .put("width", Integer.parseInt(query.get("width")))
                .put("height", Integer.parseInt(query.get("height")))
                .put("sectors", Integer.parseInt(query.get("sectors")))
                .put("bytes", video.length));
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static void reply(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
