/*
 * Keeps one global cell per name in a shared table; intern is synchronized, so concurrent callers
 * get the same Symbol.
 */
package jsint;

import java.util.HashMap;

/** A name with a global value; intern gives one Symbol per name. */
public class Symbol {
  private static final HashMap<String, Symbol> table = new HashMap<>();
  /**
   * A private sentinel meaning unset, so null can be stored as a real global value.
   */
  private static final Object UNDEFINED = new Object();

  private final String name;
  /**
   * volatile, so a value set on one thread, such as by load, is seen by reads on another.
   */
  private volatile Object globalValue = UNDEFINED;

  private Symbol(String name) { this.name = name; }

  public static synchronized Symbol intern(String name) {
    return table.computeIfAbsent(name, Symbol::new);
  }

  public boolean isDefined() { return globalValue != UNDEFINED; }

  public Object getGlobalValue() {
    if (!isDefined()) throw new RuntimeException("undefined variable: " + name);
    return globalValue;
  }

  public void setGlobalValue(Object value) { globalValue = value; }
}
