/*
 * Represents a deferred call as a value, so a tail call can return it instead of recursing; eval
 * loops until a plain value appears, keeping the Java stack flat.
 */
package jsint;

/** A pending tail call: proc applied to args. */
public class LCO {
  private final Object proc;
  private final Pair args;

  public LCO(Object proc, Pair args) {
    this.proc = proc;
    this.args = args;
  }

  /** Applies LCOs until the value is no LCO. */
  public static Object eval(Object x) {
    while (x instanceof LCO) x = ((Procedure) ((LCO) x).proc).apply(((LCO) x).args);
    return x;
  }
}
