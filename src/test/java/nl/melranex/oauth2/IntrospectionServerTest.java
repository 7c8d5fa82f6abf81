/*
 * Runs IntrospectionServer against an in-process HttpServer on a free loopback port. The handler
 * copies the request's headers and body into fields and answers with whatever status and reply the
 * test set. Each test therefore sets reply, and status if needed, before calling performRequest,
 * then checks both the captured request and the parsed response. The cases are a full reply,
 * replies that must fail as JSON mapping errors, and a 401 that must fail as a plain IOException.
 */
package nl.melranex.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Optional;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IntrospectionServerTest {

  private HttpServer server;
  private IntrospectionServer client;
  /**
   * The status and body the handler answers with; startServer resets status to 200 before each
   * test.
   */
  private int status;
  private String reply;
  /**
   * Captured by the handler on each request and overwritten by the next one.
   */
  private String requestBody;
  private String requestAuthorization;
  private String requestContentType;
  private String requestAccept;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system pick a free port; the real port is read back from getAddress when the
    // URL is built.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/introspect", exchange -> {
      requestAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
      requestContentType = exchange.getRequestHeaders().getFirst("Content-Type");
      requestAccept = exchange.getRequestHeaders().getFirst("Accept");
      // The \A delimiter makes next() return the whole body as one token; an empty body would make
      // next() throw.
      requestBody = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
      byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
      // The length is the byte count of the UTF-8 reply, which can differ from its character
      // count.
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/introspect");
    client = new IntrospectionServer(url, "Basic Y2xpZW50OnNlY3JldA==");
    status = 200;
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  @Test
  public void postsTokenAndParsesReply() throws IOException {
    reply = "{\"active\":true,\"scope\":\"read write\",\"client_id\":\"client\",\"username\":\"alice\","
        + "\"token_type\":\"Bearer\",\"sub\":\"u1\",\"iss\":\"https://issuer\",\"jti\":\"j1\","
        + "\"nbf\":1700000000,\"exp\":1700003600,\"iat\":1700000000}";
    // The token holds +, / and =, which must be percent-encoded in the form body, as the expected
    // body below shows.
    IntrospectionResponse response = client.performRequest("a+b/c==");

    assertEquals("token=a%2Bb%2Fc%3D%3D", requestBody);
    assertEquals("Basic Y2xpZW50OnNlY3JldA==", requestAuthorization);
    assertEquals("application/x-www-form-urlencoded", requestContentType);
    assertEquals("application/json", requestAccept);

    assertTrue(response.isActive());
    assertEquals(Optional.of("read write"), response.getScope());
    assertEquals(Optional.of("client"), response.getClientId());
    assertEquals(Optional.of("alice"), response.getUsername());
    assertEquals(Optional.of("Bearer"), response.getTokenType());
    assertEquals(Optional.of("u1"), response.getSubject());
    assertEquals(Optional.of("https://issuer"), response.getIssuer());
    assertEquals(Optional.of("j1"), response.getJwtId());
    // Numeric dates are read as seconds since the epoch, for example 1700003600 for exp.
    assertEquals(Optional.of(Instant.ofEpochSecond(1700000000)), response.getNotBeforeInstant());
    assertEquals(Optional.of(Instant.ofEpochSecond(1700003600)), response.getExpirationInstant());
    assertEquals(Optional.of(Instant.ofEpochSecond(1700000000)), response.getIssuedAtInstant());
  }

  @Test
  public void rejectsRepliesWithoutBooleanActiveOrNotAnObject() throws IOException {
    // Three bad replies: no active field, active as a string rather than a boolean, and a JSON
    // array instead of an object.
    for (String bad : new String[] { "{\"scope\":\"read\"}", "{\"active\":\"true\"}", "[true]" }) {
      reply = bad;
      try {
        client.performRequest("token");
        fail("accepted " + bad);
      } catch (JsonMappingException expected) {
      }
    }
  }

  @Test
  public void unauthorizedThrowsIOException() {
    status = 401;
    reply = "{\"error\":\"unauthorized\"}";
    try {
      client.performRequest("token");
      fail("accepted a 401 reply");
    } catch (JsonMappingException e) {
      fail("401 reply was parsed");
    } catch (IOException expected) {
    }
  }
}
