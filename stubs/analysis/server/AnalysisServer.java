/*
 * Stand-in for the Top1 analytics server (http://analysis.example/log/push), which cannot be had
 * here. It listens on 127.0.0.1 and the app keeps its URL: the JVM's proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=port()) sends the app's requests here. A batch whose
 * sign is the MD5 of "timeSpan&privateKey" has its events kept and printed and is answered
 * {"code":200}; any other batch is answered HTTP 403 {"code":403}.
 */
package analysis.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalysisServer {

    private final HttpServer server;
    private final String privateKey;
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();

    private AnalysisServer(String privateKey) throws IOException {
        this.privateKey = privateKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/log/push", this::push);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 that checks signs against privateKey. */
    public static AnalysisServer start(String privateKey) throws IOException {
        return new AnalysisServer(privateKey);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The events of every accepted batch, in the order they came. */
    public List<JsonObject> events() {
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    private void push(HttpExchange exchange) throws IOException {
        JsonObject batch = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        int code = 403;
        if (batch.has("sign") && batch.get("sign").getAsString()
                .equals(md5(batch.get("timeSpan").getAsString() + "&" + privateKey))) {
            code = 200;
            for (JsonElement event : batch.getAsJsonArray("msg")) {
                JsonObject object = event.getAsJsonObject();
                events.add(object);
                System.out.println("analysis server: " + object.get("e_id").getAsString() + " " + object.get("params"));
            }
        } else {
            System.out.println("analysis server: refused a batch with a bad sign");
        }
        byte[] answer = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
