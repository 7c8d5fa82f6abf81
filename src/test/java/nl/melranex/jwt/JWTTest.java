/*
 * Tests JWT against a fresh RSA key pair. Tokens are built and signed here with SHA256withRSA, and
 * the public half is written to a PEM file in a temporary folder. JWT must accept a valid
 * signature, read the claims, and reject a changed payload or signature. It must also throw
 * GeneralSecurityException for tokens without a usable RS256 header. The key pair is made once per
 * class, and each test writes its own PEM files.
 */
package nl.melranex.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JWTTest {

  /**
   * Created once in makeKeyPair and shared by every test, so all tokens and PEM files in one run
   * use the same key.
   */
  private static KeyPair keyPair;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void makeKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keyPair = generator.generateKeyPair();
  }

  private static String encode(String text) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String sign(String header, String payload) throws Exception {
    // The signature covers the ASCII bytes of the encoded header and payload joined by a dot, and
    // it is appended as a third base64url segment.
    String signed = encode(header) + "." + encode(payload);
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(keyPair.getPrivate());
    signature.update(signed.getBytes(StandardCharsets.US_ASCII));
    return signed + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
  }

  /**
   * Writes the public key's encoded bytes as MIME base64 in 64-character lines, so lineEnd sets
   * the breaks inside the body and around the armour lines. It returns the path, which is what
   * checkSignatureWithPubKey takes.
   */
  private String pemFile(String lineEnd) throws Exception {
    String body = Base64.getMimeEncoder(64, lineEnd.getBytes(StandardCharsets.US_ASCII))
        .encodeToString(keyPair.getPublic().getEncoded());
    String pem = "-----BEGIN PUBLIC KEY-----" + lineEnd + body + lineEnd + "-----END PUBLIC KEY-----" + lineEnd;
    File file = folder.newFile();
    Files.write(file.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
    return file.getPath();
  }

  @Test
  public void checksSignatureAndDecodesPayload() throws Exception {
    String key = pemFile("\n");
    String token = sign("{\"alg\":\"RS256\",\"typ\":\"JWT\"}", "{\"sub\":\"alice\",\"exp\":1700000000}");
    JWT jwt = new JWT(token);
    assertTrue(jwt.checkSignatureWithPubKey(key));
    assertEquals("alice", jwt.getDecodedPayloadObject().get("sub").asText());

    // Keeps the header and signature but swaps the payload, so the signature no longer matches the
    // signed text.
    String[] parts = token.split("\\.");
    String alteredPayload = parts[0] + "." + encode("{\"sub\":\"mallory\",\"exp\":1700000000}") + "." + parts[2];
    assertFalse(new JWT(alteredPayload).checkSignatureWithPubKey(key));
    String alteredSignature = parts[0] + "." + parts[1] + "." + new StringBuilder(parts[2]).reverse();
    assertFalse(new JWT(alteredSignature).checkSignatureWithPubKey(key));
  }

  @Test
  public void acceptsPemFileWithCrlfLineEndings() throws Exception {
    String token = sign("{\"alg\":\"RS256\"}", "{\"sub\":\"alice\"}");
    assertTrue(new JWT(token).checkSignatureWithPubKey(pemFile("\r\n")));
  }

  @Test
  public void rejectsMissingHeaderMissingAlgAndOtherAlg() throws Exception {
    String key = pemFile("\n");
    String payload = "{\"sub\":\"alice\"}";
    // Four cases: an empty token, a token whose header segment is empty, a header without alg, and
    // an HS256 header.
    String[] tokens = { "", "." + encode(payload) + ".c2ln", sign("{\"typ\":\"JWT\"}", payload),
        sign("{\"alg\":\"HS256\"}", payload) };
    for (String token : tokens) {
      try {
        new JWT(token).checkSignatureWithPubKey(key);
        // fail throws AssertionError, which is not a GeneralSecurityException, so it escapes the
        // catch and fails the test.
        fail("accepted " + token);
      } catch (GeneralSecurityException expected) {
      }
    }
  }
}
