/*
 * Is the base of every applicable value: subclasses take all their arguments as one Pair list.
 */
package jsint;

/** The base of everything that is applied to a list of arguments. */
public abstract class Procedure {
  public abstract Object apply(Pair args);

  /**
   * Applies thunk to no arguments. If that throws anything, errors included, applies handler to
   * the throwable and returns its value.
   */
  public static Object tryCatch(Object thunk, Object handler) {
    try {
      return ((Procedure) thunk).apply(Pair.EMPTY);
    } catch (Throwable e) {
      return ((Procedure) handler).apply(new Pair(e, Pair.EMPTY));
    }
  }
}
