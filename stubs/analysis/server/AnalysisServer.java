/*
 * Stand-in for the Top1 analytics server (https://analysis.example/log/push), which cannot be had
 * here. It listens on 127.0.0.1 and the app keeps its URL: the JVM's proxy setting
 * (https.proxyHost=127.0.0.1, https.proxyPort=port()) sends the app's requests here, and a CONNECT
 * is tunnelled to the HTTPS server behind it. Its certificate for analysis.example is made by the
 * JDK's keytool once per process; socketFactory() trusts it. A batch whose sign is the MD5 of
 * "timeSpan&privateKey" has its events kept and printed and is answered {"code":200}; any other
 * batch is answered HTTP 403 {"code":403}.
 */
package analysis.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class AnalysisServer {

    private static final char[] PASSWORD = "analysis".toCharArray();
    private static SSLContext sslContext;

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final String privateKey;
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();

    private AnalysisServer(String privateKey) throws IOException {
        this.privateKey = privateKey;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/log/push", this::push);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(this::acceptTunnels, "analysis proxy");
        accepting.setDaemon(true);
        accepting.start();
    }

    /** Starts a server on a free port of 127.0.0.1 that checks signs against privateKey. */
    public static AnalysisServer start(String privateKey) throws IOException {
        return new AnalysisServer(privateKey);
    }

    /** The proxy port, for https.proxyPort. */
    public int port() {
        return proxy.getLocalPort();
    }

    /** A socket factory that trusts this server's certificate, for HttpsURLConnection. */
    public static SSLSocketFactory socketFactory() throws IOException {
        return sslContext().getSocketFactory();
    }

    /** The events of every accepted batch, in the order they came. */
    public List<JsonObject> events() {
        return events;
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    private static synchronized SSLContext sslContext() throws IOException {
        if (sslContext == null) {
            File store = new File(System.getProperty("java.io.tmpdir"), "analysis-server-" + ProcessHandle.current().pid() + ".p12");
            store.delete();
            try {
                int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "analysis", "-keyalg", "RSA", "-dname", "CN=analysis.example",
                        "-ext", "SAN=dns:analysis.example", "-validity", "2", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                        .inheritIO().start().waitFor();
                if (exit != 0) {
                    throw new IOException("keytool exited with " + exit);
                }
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keyStore.load(in, PASSWORD);
                }
                KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
                keys.init(keyStore, PASSWORD);
                TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
                trust.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
                context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
                sslContext = context;
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            } finally {
                store.delete();
            }
        }
        return sslContext;
    }

    /** Answers each CONNECT with a tunnel to the HTTPS server; anything else is refused. */
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                StringBuilder head = new StringBuilder();
                InputStream in = client.getInputStream();
                int c;
                while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) {
                    head.append((char) c);
                }
                if (!head.toString().startsWith("CONNECT ")) {
                    client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    client.close();
                    continue;
                }
                Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pump(client, target);
                pump(target, client);
            } catch (IOException e) {
                if (!proxy.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies what comes from one socket to the other on its own thread; once both directions have
     * ended, both sockets are closed.
     */
    public static void pump(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
                if (!from.isOutputShutdown()) {
                    return;
                }
            } catch (IOException e) {
                // a side broke off: the tunnel ends
            }
            try {
                from.close();
                to.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "analysis tunnel");
        thread.setDaemon(true);
        thread.start();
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
