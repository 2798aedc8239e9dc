/*
 * Calls a Java instance method found by name at run time through reflection, choosing the first
 * public method whose parameter types accept the given argument values.
 */
package jsint;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The public instance method of a name, applied to (target arg ...): it invokes the method of that
 * name on target whose parameters take the arguments. Compiled code passes no class, so the method
 * is looked up on the target's class, and false for isStatic.
 */
public class JavaMethod extends Procedure {
  private final String name;

  public JavaMethod(String name, Object c, boolean isStatic) { this.name = name; }

  public Object apply(Pair args) {
    Object target = args.nth(0);
    // args is (target arg ...), so the values array is one shorter than the list.
    Object[] values = new Object[args.length() - 1];
    for (int i = 0; i < values.length; i++) values[i] = args.nth(i + 1);
    // When two overloads accept the same values, the one chosen is whichever getMethods lists
    // first; for example indexOf with "c" matches only indexOf(String), since a String is not an
    // Integer.
    for (Method m : target.getClass().getMethods()) {
      if (m.getName().equals(name) && takes(m.getParameterTypes(), values)) {
        try {
          return m.invoke(target, values);
        } catch (InvocationTargetException e) {
          // Unwraps the reflection wrapper so the caller sees the method's own exception, such as
          // StringIndexOutOfBoundsException from substring.
          throw new JschemeThrowable(e.getCause());
        } catch (IllegalAccessException e) {
          throw new JschemeThrowable(e);
        }
      }
    }
    throw new JschemeThrowable(new NoSuchMethodException(target.getClass().getName() + "." + name));
  }

  private static boolean takes(Class<?>[] types, Object[] values) {
    if (types.length != values.length) return false;
    for (int i = 0; i < types.length; i++) {
      // Maps a primitive parameter type to its box, e.g. int to Integer, so a boxed argument
      // passes isInstance; there is no widening, so an Integer does not match a long parameter,
      // and null matches only reference types.
      Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
      if (values[i] == null ? types[i].isPrimitive() : !type.isInstance(values[i])) return false;
    }
    return true;
  }
}
