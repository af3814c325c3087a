// Stand-in for the phone verification server behind the app's VerificationApi (a sign-in service, not rebuilt):
// a small HTTP server on 127.0.0.1. POST start makes a 6-digit code for the posted full phone number and prints
// it (the text message a user would get); POST check answers 200 when the posted code is that number's code,
// 400 else. Point the app at it with the system property xobo.verify.url (VerificationApi.baseUrl).
package verifyserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VerificationServer {
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public VerificationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/start", exchange -> {
            String phone = read(exchange).get("full_phone").getAsString();
            String code = String.format("%06d", random.nextInt(1_000_000));
            codes.put(phone, code);
            System.out.println("Verification code for " + phone + ": " + code);
            answer(exchange, 200, "{\"status\":\"pending\"}");
        });
        server.createContext("/check", exchange -> {
            JsonObject body = read(exchange);
            String code = body.has("verification_code") ? body.get("verification_code").getAsString() : null;
            boolean approved = code != null && code.equals(codes.get(body.get("full_phone").getAsString()));
            answer(exchange, approved ? 200 : 400, approved ? "{\"status\":\"approved\"}" : "{\"status\":\"denied\"}");
        });
        server.start();
    }

    /** The base URL to give the app. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The code last made for a number: what its owner would read in the text message. */
    public String codeFor(String fullPhone) {
        return codes.get(fullPhone);
    }

    public void stop() {
        server.stop(0);
    }

    private static JsonObject read(HttpExchange exchange) throws IOException {
        return new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
