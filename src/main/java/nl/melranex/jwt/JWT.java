/*
 * Splits a compact JWT into its three dot-separated parts and checks an RS256 signature against an
 * RSA public key read from a PEM file. The constructor only stores the still-encoded parts, and
 * decoding happens in the getters. checkSignatureWithPubKey decodes the header to check its
 * algorithm, loads the key through getPemPublicKey, and verifies the signature over the encoded
 * header and payload.
 */
package nl.melranex.jwt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class JWT {

  private static final String HEADER_ALGORITHM_PARAMETER = "alg";

  /**
   * The three parts are kept exactly as they appeared in the token, still base64 encoded, because
   * the signature is computed over these encoded strings.
   */
  private final String header;
  private final String payload;
  private final String signature;

  private static Logger log4j = Logger.getLogger(JWT.class);

  public JWT(String jwtRaw) {
    // Splitting "a.b.c" gives header a, payload b and signature c. Absent parts become empty
    // strings, and because split drops trailing empty strings, "a.b." also leaves the signature
    // empty. Any parts after the third are ignored.
    String[] contents = jwtRaw.split("\\.");
    this.header = contents.length > 0 ? contents[0] : "";
    this.payload = contents.length > 1 ? contents[1] : "";
    this.signature = contents.length > 2 ? contents[2] : "";

    if (log4j.isDebugEnabled()) {
      log4j.debug("JWT header (base64 decoded): " + this.header);
      log4j.debug("JWT payload (base64 decoded): " + this.payload);
      log4j.debug("JWT signature (base64 decoded): " + this.signature);
    }

  }

  private JsonNode getDecodedHeaderObject() throws IOException {
    byte[] header = Base64.decodeBase64(this.header);
    return new ObjectMapper().readTree(header);
  }

  /**
   * Decodes the payload anew on each call, and malformed JSON surfaces as an IOException.
   */
  public JsonNode getDecodedPayloadObject() throws IOException {
    byte[] payload = Base64.decodeBase64(this.payload);
    return new ObjectMapper().readTree(payload);
  }

  public boolean checkSignatureWithPubKey(String keyPath) throws IOException, GeneralSecurityException {
    if (this.header.isEmpty()) {
      throw new GeneralSecurityException("JWT header is missing");
    }

    JsonNode headerObject = getDecodedHeaderObject();

    if (log4j.isDebugEnabled()) {
      log4j.debug("JWT Header: " + headerObject.toString());
    }

    if (!headerObject.has(HEADER_ALGORITHM_PARAMETER)) {
      throw new GeneralSecurityException(HEADER_ALGORITHM_PARAMETER + " parameter not set in JWT header");
    }

    // Only RS256 is accepted and any other value throws, which matches the fixed SHA256withRSA
    // verifier below.
    if (!headerObject.findValue(HEADER_ALGORITHM_PARAMETER).asText().equals("RS256")) {
      throw new GeneralSecurityException("Invalid or unsupported " +
                                             HEADER_ALGORITHM_PARAMETER + " parameter value in JWT header");
    }

    // The key file is read and parsed on every call, and nothing is cached between verifications.
    PublicKey key = getPemPublicKey(keyPath, "RSA");

    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initVerify(key);
    // The signed input is the encoded header and payload joined by a dot, exactly as received, not
    // their decoded JSON.
    signature.update((this.header + "." + this.payload).getBytes());
    boolean lIsValid = signature.verify(Base64.decodeBase64(this.signature));

    if (log4j.isDebugEnabled()) {
      log4j.debug("JWT valid?: " + lIsValid);
    }

    return lIsValid;
  }

  /**
   * Reads the whole file as text, strips the PEM markers, base64-decodes the rest and builds the
   * key from the resulting X.509 SubjectPublicKeyInfo bytes with the given KeyFactory algorithm.
   */
  private PublicKey getPemPublicKey(String filename, String algorithm) throws IOException, GeneralSecurityException {

    final String BEGIN_KEY_STR = "-----BEGIN PUBLIC KEY-----";
    final String END_KEY_STR = "-----END PUBLIC KEY-----";

    File f = new File(filename);
    int keySize = (int) f.length();
    FileInputStream fis = new FileInputStream(f);
    byte[] encodedKey = new byte[keySize];
    try {
      fis.read(encodedKey, 0, keySize);
    } finally {
      fis.close();
    }

    String temp = new String(encodedKey);

    if (log4j.isDebugEnabled()) {
      log4j.debug("Public key:\n " + temp);
    }
    // The markers are matched without their line breaks, so LF and CRLF files alike leave only
    // line breaks behind.
    temp = temp.replace(BEGIN_KEY_STR, "").replace(END_KEY_STR, "");
    if (log4j.isDebugEnabled()) {
      log4j.debug("Public key without header / footer:\n " + temp);
    }
    // Commons Codec skips characters outside the base64 alphabet, so the line breaks left after
    // removing the markers need no stripping.
    byte[] decodedKey = Base64.decodeBase64(temp.getBytes("UTF-8"));

    X509EncodedKeySpec spec = new X509EncodedKeySpec(decodedKey);
    KeyFactory kf = KeyFactory.getInstance(algorithm);

    final PublicKey lPubKey = kf.generatePublic(spec);

    if (log4j.isDebugEnabled()) {
      log4j.debug("Returning public key: " + lPubKey);
    }
    return lPubKey;

  }
}
