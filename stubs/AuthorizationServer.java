/*
 * Stand-in for an OAuth2 authorization server, not part of the library: it issues RS256 JWTs and
 * answers token introspection (RFC 7662) for them, so that the example can check a token end to
 * end. Listens on 127.0.0.1 only. Run from source with the project's dependency jars:
 *
 *   java -cp "target/lib/*" stubs/AuthorizationServer.java PORT PUBLIC_KEY_FILE CLIENT_ID CLIENT_SECRET
 *
 * POST /token (form fields username, scope, expires_in) answers a new token as plain text.
 * POST /introspect (form field token, Basic credentials of the client) answers JSON.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthorizationServer {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Map<String, Map<String, Object>> ISSUED = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    String clientId = args[2];
    String basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
    String issuer = "http://127.0.0.1:" + port;

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    String pem = "-----BEGIN PUBLIC KEY-----\n"
        + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(keys.getPublic().getEncoded())
        + "\n-----END PUBLIC KEY-----\n";
    Files.write(Paths.get(args[1]), pem.getBytes(StandardCharsets.US_ASCII));

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    // Answers the bare token as text/plain, unlike an OAuth 2.0 token endpoint, which answers a
    // JSON object with an access_token field.
    server.createContext("/token", exchange -> {
      Map<String, String> form = readForm(exchange);
      long now = Instant.now().getEpochSecond();
      Map<String, Object> claims = new LinkedHashMap<>();
      claims.put("sub", form.get("username"));
      claims.put("username", form.get("username"));
      claims.put("scope", form.get("scope"));
      claims.put("client_id", clientId);
      claims.put("iss", issuer);
      claims.put("jti", UUID.randomUUID().toString());
      claims.put("iat", now);
      claims.put("nbf", now);
      claims.put("exp", now + Long.parseLong(form.getOrDefault("expires_in", "3600")));
      String token = sign(keys, "{\"alg\":\"RS256\",\"typ\":\"JWT\"}", JSON.writeValueAsString(claims));
      ISSUED.put(token, claims);
      reply(exchange, 200, "text/plain", token);
    });
    server.createContext("/introspect", exchange -> {
      Map<String, String> form = readForm(exchange);
      if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"introspection\"");
        reply(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
        return;
      }
      Map<String, Object> claims = ISSUED.get(form.getOrDefault("token", ""));
      Map<String, Object> answer = new LinkedHashMap<>();
      boolean active = claims != null && (Long) claims.get("exp") > Instant.now().getEpochSecond();
      answer.put("active", active);
      if (active) {
        answer.putAll(claims);
        answer.put("token_type", "Bearer");
      }
      reply(exchange, 200, "application/json", JSON.writeValueAsString(answer));
    });
    server.start();
    System.out.println("Authorization server on " + issuer + ", public key in " + args[1]);
  }

  private static String sign(KeyPair keys, String header, String payload) throws IOException {
    Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
    String signed = base64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
        + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
    try {
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(keys.getPrivate());
      signature.update(signed.getBytes(StandardCharsets.US_ASCII));
      return signed + "." + base64.encodeToString(signature.sign());
    } catch (java.security.GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
    for (String field : (body.hasNext() ? body.next() : "").split("&")) {
      String[] pair = field.split("=", 2);
      if (pair.length == 2) {
        form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
      }
    }
    return form;
  }

  private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
