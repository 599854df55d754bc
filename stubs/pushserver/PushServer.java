package pushserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the two push servers, which can't be had here. It pushes nothing to phones: it
 * keeps what it is sent and answers as the plug-in expects. It listens on loopback and serves
 * /gcm2 (pelraLix: pushes, registrations and GET ?id=) and /alert (Fire Alarm).
 * Start: PushServer PORT
 */
public class PushServer {

    /** pelraLix pushes, decoded, by id. */
    public final Map<String, JSONObject> pushes = new HashMap<String, JSONObject>();
    /** Registered tokens, by address. */
    public final Map<String, String> tokens = new HashMap<String, String>();
    /** Fire Alarm requests, one form each. */
    public final List<Map<String, String>> alerts = new ArrayList<Map<String, String>>();

    public final HttpServer server;

    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gcm2", exchange -> answer(exchange, pelralix(exchange, read(exchange))));
        server.createContext("/alert", exchange -> answer(exchange, fireAlarm(read(exchange))));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PushServer pushServer = new PushServer(Integer.parseInt(args[0]));
        System.out.println("Stand-in Push-Server auf Port " + pushServer.server.getAddress().getPort());
    }

    private String pelralix(HttpExchange exchange, String text) throws UnsupportedEncodingException {
        if (exchange.getRequestMethod().equals("GET")) {
            String query = exchange.getRequestURI().getQuery();
            String id = query == null ? "" : query.replaceFirst("^id=", "");
            JSONObject push = pushes.get(id);
            if (push == null) {
                return "Unbekannte id: " + id;
            }
            JSONObject answer = new JSONObject(push.toString());
            for (String email : push.getString("e").split(";")) {
                if (tokens.containsKey(email)) {
                    answer.append("tokens", new JSONObject().put("email", email).put("token", tokens.get(email)));
                }
            }
            return answer.toString();
        }
        JSONObject body;
        try {
            body = new JSONObject(decode(text));
        } catch (JSONException | IllegalArgumentException e) {
            return "Kein JSON-Objekt: " + e.getMessage();
        }
        if (body.has("e")) {
            if (body.getString("e").isEmpty()) {
                return "Kein Empfänger (e ist leer)";
            }
            for (String key : new String[] { "g", "m", "l" }) {
                if (body.has(key)) {
                    body.put(key, decode(body.getString(key)));
                }
            }
            pushes.put(body.optString("id"), body);
        } else if (body.optString("email").isEmpty() || body.optString("token").isEmpty()) {
            return "Registrierung ohne email oder token";
        } else {
            tokens.put(body.getString("email"), body.getString("token"));
        }
        return "OK";
    }

    private String fireAlarm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] keyAndValue = pair.split("=", 2);
            form.put(decode(keyAndValue[0]), keyAndValue.length > 1 ? decode(keyAndValue[1]) : "");
        }
        alerts.add(form);
        JSONObject answer = new JSONObject();
        if (form.getOrDefault("email", "").isEmpty() || form.getOrDefault("text", "").isEmpty()) {
            answer.put("status", "Fehlende Angaben: email und text sind nötig");
            answer.put("c2dm-response", "Error=MissingRecipientOrText");
        } else {
            answer.put("status", "Succesfully sent to " + form.get("email"));
            answer.put("c2dm-response", "id=" + alerts.size());
        }
        return answer.toString();
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }

    private static String read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        return body;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
