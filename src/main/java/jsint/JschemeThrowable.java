/*
 * Carries a Java exception out of reflective calls unchecked, keeping it as the cause.
 */
package jsint;

/** The unchecked throwable that wraps an exception thrown by called Java code. */
public class JschemeThrowable extends RuntimeException {
  public JschemeThrowable(Throwable cause) { super(cause); }
}
