/*
 * Optional accessors for registered JWT claims, with the time claims as Instants and the others as
 * strings.
 */
package nl.melranex.oauth2;

import java.time.Instant;
import java.util.Optional;

public interface JWTClaims {
  public Optional<Instant> getExpirationInstant();

  public Optional<Instant> getIssuedAtInstant();

  public Optional<Instant> getNotBeforeInstant();

  public Optional<String> getSubject();

  public Optional<String> getIssuer();

  public Optional<String> getJwtId();

}
