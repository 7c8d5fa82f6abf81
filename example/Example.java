/*
 * Reads four required settings from the command line and, through --config, a file. It verifies
 * the token's signature locally with the PEM key file and prints the decoded claims. It then posts
 * the same token to the introspection endpoint and prints the reply's fields, with "-" for any
 * field the reply leaves out.
 */
import java.net.URL;

import nl.melranex.jwt.JWT;
import nl.melranex.oauth2.IntrospectionResponse;
import nl.melranex.oauth2.IntrospectionServer;
import nl.melranex.util.config.Configuration;
import nl.melranex.util.config.ConfigurationException.MissingEntry;
import nl.melranex.util.config.PrefixedConfiguration;
import nl.melranex.util.config.SimpleCommandLineConfiguration;

/**
 * Checks a token's signature against a public key file, then asks the introspection endpoint about
 * it. Settings: --config=FILE and/or --token=..., --public-key=FILE, --introspection.url=...,
 * --introspection.authorization=...
 */
public class Example {

  public static void main(String[] args) throws Exception {
    Configuration config = new SimpleCommandLineConfiguration(args, "config");
    // Looks keys up with "introspection." in front, so the command-line setting introspection.url
    // is read here as "url".
    Configuration introspection = new PrefixedConfiguration("introspection.", config);
    // All four settings are read before any work starts, so a missing one ends the run in the
    // MissingEntry branch before any network call.
    try {
      String token = config.getRequiredValue("token").getString();
      String publicKey = config.getRequiredValue("public-key").getString();
      URL url = new URL(introspection.getRequiredValue("url").getString());
      String authorization = introspection.getRequiredValue("authorization").getString();

      JWT jwt = new JWT(token);
      System.out.println("signature valid: " + jwt.checkSignatureWithPubKey(publicKey));
      System.out.println("claims: " + jwt.getDecodedPayloadObject());

      // Introspection does not depend on the local check: it runs even when the signature was
      // printed as invalid.
      IntrospectionResponse response = new IntrospectionServer(url, authorization).performRequest(token);
      System.out.println("active: " + response.isActive());
      System.out.println("username: " + response.getUsername().orElse("-"));
      System.out.println("scope: " + response.getScope().orElse("-"));
      System.out.println("client_id: " + response.getClientId().orElse("-"));
      // exp is an Optional Instant, so it is mapped to its ISO-8601 text before the "-" fallback,
      // making both branches strings.
      System.out.println("exp: " + response.getExpirationInstant().map(Object::toString).orElse("-"));
    } catch (MissingEntry e) {
      System.err.println(e.getMessage());
      // Exit status 1 marks a missing setting; other exceptions, such as a malformed URL,
      // propagate out of main.
      System.exit(1);
    }
  }
}
