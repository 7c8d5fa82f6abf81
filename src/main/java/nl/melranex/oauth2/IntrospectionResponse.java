/*
 * Read-only view of a token introspection result: an active flag plus optional OAuth fields
 * alongside the JWT claims.
 */
package nl.melranex.oauth2;

import java.util.Optional;

public interface IntrospectionResponse extends JWTClaims {
  public boolean isActive();

  public Optional<String> getScope();

  public Optional<String> getClientId();

  public Optional<String> getUsername();

  public Optional<String> getTokenType();
}
