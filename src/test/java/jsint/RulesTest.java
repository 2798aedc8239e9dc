/*
 * Unit tests for the runtime pieces the program rests on: reflective method calls, tail-call
 * evaluation, tryCatch, the primitive globals and undefined globals. list builds a Pair list from
 * varargs, and call applies a named global to such a list, so the tests read like Scheme calls.
 */
package jsint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {
  static Pair list(Object... items) {
    Pair list = Pair.EMPTY;
    // Builds from the last item backward so the list keeps the given order; no items gives EMPTY.
    for (int i = items.length - 1; i >= 0; i--) list = new Pair(items[i], list);
    return list;
  }

  static Object call(String global, Object... args) {
    return ((Procedure) Symbol.intern(global).getGlobalValue()).apply(list(args));
  }

  @Test
  public void javaMethodInvokesTheMethodThatTakesTheArguments() {
    JavaMethod indexOf = new JavaMethod("indexOf", null, false);
    assertEquals(2, indexOf.apply(list("abcabc", "c")));
    // Two arguments pick indexOf(String, int), giving 5 for the c found from index 3 on.
    assertEquals(5, indexOf.apply(list("abcabc", "c", 3)));
    // The char cast to int boxes to Integer and so picks indexOf(int), the character search.
    assertEquals(1, indexOf.apply(list("abcabc", (int) 'b')));
    try {
      // substring(5) on a three-character string fails inside the method, so the cause is that
      // method's own exception.
      new JavaMethod("substring", null, false).apply(list("abc", 5));
      fail();
    } catch (JschemeThrowable e) {
      assertTrue(e.getCause() instanceof StringIndexOutOfBoundsException);
    }
    try {
      // A Double matches no indexOf overload, so the lookup fails with NoSuchMethodException.
      indexOf.apply(list("abc", 1.5));
      fail();
    } catch (JschemeThrowable e) {
      assertTrue(e.getCause() instanceof NoSuchMethodException);
    }
  }

  @Test
  public void lcoEvalAppliesTailCallsUntilAValue() {
    Procedure again = new Procedure() {
      public Object apply(Pair args) {
        int n = (Integer) args.first;
        // Returns an LCO instead of recursing; starting from 3, eval applies it four times, with
        // 3, 2, 1 and 0, and the last returns done.
        return n == 0 ? "done" : new LCO(this, list(n - 1));
      }
    };
    assertEquals("done", LCO.eval(new LCO(again, list(3))));
    // A value that is not an LCO is returned untouched.
    assertEquals("value", LCO.eval("value"));
  }

  @Test
  public void tryCatchHandsAnyThrowableToTheHandler() {
    Procedure handler = new Procedure() {
      public Object apply(Pair args) { return args.first; }
    };
    // An Error rather than an Exception, to show that tryCatch hands every throwable to the
    // handler.
    Error thrown = new NoClassDefFoundError("x");
    Procedure failing = new Procedure() {
      public Object apply(Pair args) { throw thrown; }
    };
    assertSame(thrown, Procedure.tryCatch(failing, handler));
    Procedure succeeding = new Procedure() {
      public Object apply(Pair args) { return "ok"; }
    };
    assertEquals("ok", Procedure.tryCatch(succeeding, handler));
  }

  @Test
  public void primitivesDefinedWhenLoaded() throws Exception {
    // Initializes Primitive so that its static block defines the globals before the calls.
    Class.forName("jsint.Primitive");
    assertEquals(Boolean.TRUE, call("equal?", 201, 201));
    assertEquals(Boolean.FALSE, call("equal?", 201, 202));
    Object array = call("list->array", String.class, list("etc/jetty.xml"));
    assertArrayEquals(new String[] { "etc/jetty.xml" }, (String[]) array);
    // !{} appends each argument's string form: the Error shows as its class name and message, 7 as
    // 7, and the empty string adds nothing.
    assertEquals("Error in Server java.lang.Error: x 7", call("!{}", "Error in Server ", new Error("x"), " ", 7, ""));
  }

  @Test
  public void undefinedGlobalIsAnErrorNamingIt() {
    try {
      Symbol.intern("no-such-global").getGlobalValue();
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("no-such-global"));
    }
  }
}
