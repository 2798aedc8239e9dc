/*
 * Defines three built-in procedures as globals from the static initializer, so they exist only
 * once the class is initialized, e.g. by Class.forName. Each instance holds a code, and apply
 * switches on it to test equality, copy a list into a typed array, or concatenate display text.
 */
package jsint;

import java.lang.reflect.Array;
import java.util.Objects;

/** The primitive procedures; loading this class defines them as globals. */
public class Primitive extends Procedure {
  private static final int EQUALP      = 0;
  private static final int LIST_ARRAY  = 1;
  private static final int DISPLAY_ALL = 2;

  static {
    define("equal?", EQUALP);
    define("list->array", LIST_ARRAY);
    define("!{}", DISPLAY_ALL);
  }

  private final int whichcode;

  private Primitive(int whichcode) { this.whichcode = whichcode; }

  private static void define(String name, int whichcode) {
    Symbol.intern(name).setGlobalValue(new Primitive(whichcode));
  }

  public Object apply(Pair args) {
    switch (whichcode) {
      // Uses Objects.equals, so null equals null and boxed numbers compare by value: 201 equals
      // 201 even as distinct Integer objects.
      case EQUALP: return Boolean.valueOf(Objects.equals(args.nth(0), args.nth(1)));
      case LIST_ARRAY: {
        Pair list = (Pair) args.nth(1);
        // The element class comes first and the list second; Array.set throws
        // IllegalArgumentException for an element the array cannot hold.
        Object array = Array.newInstance((Class<?>) args.nth(0), list.length());
        for (int i = 0; list != Pair.EMPTY; i++, list = (Pair) list.rest) Array.set(array, i, list.first);
        return array;
      }
      default: {
        // Joins the arguments' display text: strings as they are, anything else by toString.
        StringBuilder text = new StringBuilder();
        for (Pair p = args; p != Pair.EMPTY; p = (Pair) p.rest) text.append(p.first);
        return text.toString();
      }
    }
  }
}
