/*
 * Wraps APIs that declare UnsupportedEncodingException even when given UTF-8. dontComplain and
 * dontComplainVoid run a lambda and turn that exception into an AssertionError, while other
 * checked exceptions of type E pass through unchanged.
 */
package nl.melranex.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class UTF8 {
  private static final String ENCODING_ERROR = "UTF-8 encoding is not supported, which should never happen!";

  /**
   * Java requires every platform to support UTF-8, so the catch blocks below are not expected to
   * run.
   */
  public static final Charset CHARSET = StandardCharsets.UTF_8;
  public static final String ENCODING = CHARSET.name();

  public static<R, E extends Exception> R dontComplain(WithUTF8<R, E> action) throws E {
    try {
      return action.act();
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(ENCODING_ERROR);
    }
  }

  public static<E extends Exception> void dontComplainVoid(WithUTF8Void<E> action) throws E {
    try {
      action.act();
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(ENCODING_ERROR);
    }
  }

  public interface WithUTF8Void<E extends Exception> {
    void act() throws UnsupportedEncodingException, E;
  }

  public interface WithUTF8<R, E extends Exception> {
    R act() throws UnsupportedEncodingException, E;
  }
}
