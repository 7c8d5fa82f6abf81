/*
 * Posts a token to an OAuth 2.0 introspection endpoint and turns the JSON reply into an
 * IntrospectionResponse. performRequest form-encodes the token, sends it with a caller-supplied
 * Authorization header, reads the JSON body and passes a top-level object to parseJson. parseJson
 * requires a boolean active field and reads the other fields leniently through getStringField and
 * getInstantField, so absent or wrongly typed fields become empty Optionals.
 */
package nl.melranex.oauth2;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.Optional;

import nl.melranex.util.UTF8;

public class IntrospectionServer {

  private final URL inspectionEndpoint;
  /**
   * Sent verbatim as the Authorization header value, so it must already include its scheme and
   * credentials, such as Basic or Bearer followed by the secret.
   */
  private final String authorizationHeader;

  public IntrospectionServer(URL inspectionEndpoint, String authorizationHeader) {
    this.inspectionEndpoint = inspectionEndpoint;
    this.authorizationHeader = authorizationHeader;
  }

  /**
   * Performs a token introspection request.
   *
   * @param token
   *          The token.
   * @return The response.
   * @throws IOException
   *           An exception occured.
   */
  public IntrospectionResponse performRequest(String token) throws IOException {
    // URL-encoding keeps characters like +, / and = in the token intact in the form body, so "a+b"
    // is sent as token=a%2Bb.
    String tokenEncoded = UTF8.dontComplain(() -> URLEncoder.encode(token, UTF8.ENCODING));

    StringBuilder body = new StringBuilder();
    body.append("token=").append(tokenEncoded);

    byte[] bodyBytes = body.toString().getBytes(UTF8.CHARSET);

    HttpURLConnection connection = (HttpURLConnection) inspectionEndpoint.openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    connection.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
    connection.setRequestProperty("Authorization", authorizationHeader);
    // Redirects are not followed, so the token and credentials are sent only to the configured
    // endpoint.
    connection.setInstanceFollowRedirects(false);
    connection.setAllowUserInteraction(false);
    connection.setUseCaches(false);
    // Output must be enabled before getOutputStream is called, or HttpURLConnection throws.
    connection.setDoOutput(true);
    try {
      connection.getOutputStream().write(bodyBytes);
    } finally {
      connection.getOutputStream().close();
    }

    ObjectMapper mapper = new ObjectMapper();
    JsonNode root;
    try {
      // For HTTP status codes of 400 and above, getInputStream throws an IOException, which
      // propagates to the caller.
      root = mapper.readTree(connection.getInputStream());
    } finally {
      connection.getInputStream().close();
    }

    // A JSON array or scalar reply is rejected, since only an object can carry the introspection
    // fields.
    if (root.isObject()) {
      return parseJson((ObjectNode) root);
    }
    throw new JsonMappingException("Result is not an object");
  }

  private static Optional<String> getStringField(ObjectNode object, String field) {
    // textValue is null for non-text nodes, so a numeric or boolean field maps to an empty
    // Optional rather than to its string form.
    return Optional.ofNullable(object.get(field)).map(JsonNode::textValue);
  }

  private static Optional<Instant> getInstantField(ObjectNode object, String field) {
    // numberValue is null for non-numeric nodes, which gives an empty Optional. longValue
    // truncates fractional seconds, so 1.9 becomes epoch second 1.
    return Optional.ofNullable(object.get(field))
        .map(JsonNode::numberValue)
        .map(Number::longValue)
        .map(Instant::ofEpochSecond);
  }

  /**
   * Parses the IntrospectionResponse JSON object into an instance of
   * IntrospectionResponse.
   *
   * @param rootObject
   *          The root of the JSON object.
   * @return The IntrospectionResponse.
   * @throws JsonMappingException
   *           If the JSON object is not a valid IntrospectionResponse.
   */
  private IntrospectionResponse parseJson(ObjectNode rootObject) throws JsonMappingException {

    JsonNode activeNode = rootObject.get("active");
    // active is the only mandatory field, and a missing value or a string such as "true" raises
    // JsonMappingException.
    if (activeNode == null || !activeNode.isBoolean()) {
      throw new JsonMappingException("Missing field: active");
    }

    final boolean active = activeNode.booleanValue();
    // Every field is read once here, so the returned object only hands back these captured values
    // and never consults the JSON tree again.
    final Optional<String> username = getStringField(rootObject, "username");
    final Optional<String> clientId = getStringField(rootObject, "client_id");
    final Optional<String> scope = getStringField(rootObject, "scope");
    final Optional<String> tokenType = getStringField(rootObject, "token_type");
    final Optional<String> sub = getStringField(rootObject, "sub");
    final Optional<String> iss = getStringField(rootObject, "iss");
    final Optional<String> jti = getStringField(rootObject, "jti");
    final Optional<Instant> nbf = getInstantField(rootObject, "nbf");
    final Optional<Instant> exp = getInstantField(rootObject, "exp");
    final Optional<Instant> iat = getInstantField(rootObject, "iat");

    return new IntrospectionResponse() {

      @Override
      public Optional<String> getSubject() {
        return sub;
      }

      @Override
      public Optional<Instant> getNotBeforeInstant() {
        return nbf;
      }

      @Override
      public Optional<String> getJwtId() {
        return jti;
      }

      @Override
      public Optional<String> getIssuer() {
        return iss;
      }

      @Override
      public Optional<Instant> getIssuedAtInstant() {
        return iat;
      }

      @Override
      public Optional<Instant> getExpirationInstant() {
        return exp;
      }

      @Override
      public boolean isActive() {
        return active;
      }

      @Override
      public Optional<String> getUsername() {
        return username;
      }

      @Override
      public Optional<String> getTokenType() {
        return tokenType;
      }

      @Override
      public Optional<String> getScope() {
        return scope;
      }

      @Override
      public Optional<String> getClientId() {
        return clientId;
      }

    };
  }
}
