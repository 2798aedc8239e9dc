/*
 * Starts a Jetty web server from a Swing control window, as a compiled Scheme program running on
 * the JScheme runtime. main installs the program's entry procedure as the Scheme global main and
 * calls it. Each startit instance is a procedure whose whichtype and whichcode pick one body in
 * invoke1: USER_DEF bodies are the Scheme functions, and JAVA_LIT bodies wrap Java calls. A body
 * returns either a value or an LCO tail call, which invoke hands to LCO.eval. The entry loads
 * Swing, opens a window that exits the JVM when it is closed or its button is pressed, then runs
 * Server.main on etc/jetty.xml, showing an error window if that throws.
 */
import java.awt.event.WindowEvent;
import java.util.Date;

import jlib.Swing;

import jsint.Function;
import jsint.Import;
import jsint.JavaMethod;
import jsint.JschemeThrowable;
import jsint.LCO;
import jsint.Listener;
import jsint.Pair;
import jsint.Procedure;
import jsint.Symbol;

import org.mortbay.jetty.Server;

/** A JScheme-generated java program.

 It is meant to be run from the command line as

 java startit 
*/
public class startit extends Procedure implements Function, Runnable {
      /**
       * load must run before main's value is looked up, since init is what binds the global main
       * to the entry procedure. The command-line array is passed as the single element of the
       * argument list.
       */
      public static void main(String[] cmdlineArgs) {
    Symbol mainProc = Symbol.intern("main");
    load(cmdlineArgs);
    if (mainProc.isDefined()) 
      ((Procedure)mainProc.getGlobalValue()).apply(
        new Pair(cmdlineArgs, Pair.EMPTY));
  }
  /**
   * whichcode selects the case within invoke1's switch for the kind given by whichtype, so the
   * same number means different bodies for USER_DEF and JAVA_LIT.
   */
  public int whichcode = 0;
  public int whichtype = 0;
  public static final int USER_DEF           = 0;
  public static final int JAVA_LIT           = 1;

  /**
   * Chain of enclosing argument lists. Each nested procedure is built with new Pair(args, frame),
   * so the chain grows by one link per level of nesting.
   */
  public Pair frame;

  public startit() {
  }

  public startit(int whichtype, int whichcode, Pair frame) {
    this.whichtype = whichtype;
    this.whichcode = whichcode;
    this.frame = frame;
  }

  /**
   * Packs the whole argument list as one element so that apply(Object[]) can unpack it again
   * unchanged.
   */
  public Object[] makeArgArray(Pair args) { return new Object[] { args }; }

  public Object apply(Object[] argArray) { return invoke((Pair) argArray[0]); }

  public Object apply(Pair args) { return invoke(args); }

  /**
   * invoke1 may return an LCO for a pending tail call rather than a final value; LCO.eval resolves
   * it so the caller gets the result of that call.
   */
  public Object invoke(Pair args) { return LCO.eval(invoke1(args)); }

  /**
   * Runs as a Runnable with a null argument list, which reaches invoke1 unchanged.
   */
  public void run() { invoke(null); }

  public static void load() {
    (new startit()).init();
  }
  /**
   * shellArgs is bound before init so that the Scheme program can see the command line.
   */
  public static void load(String[] cmdlineArgs) { 
    Symbol.intern("shellArgs").setGlobalValue(cmdlineArgs); load();
  }
  

  


  // Global constants
  
  public static Object main = Symbol.intern("main");/* main */
  /**
   * Scheme globals, resolved through getGlobalValue at each use, so whatever definition is current
   * at call time is the one applied.
   */
  static Object equalP = Symbol.intern("equal?");/* equal? */
  static Object window = Symbol.intern("window");/* window */
  static Object col = Symbol.intern("col");/* col */
  static Object label = Symbol.intern("label");/* label */
  static Object formatSymbol = Symbol.intern("!{}");/* !{} */
  static Object button = Symbol.intern("button");/* button */
  static Object action = Symbol.intern("action");/* action */
  static Object listToArray = Symbol.intern("list->array");/* list->array */
  static Object trueValue = Boolean.TRUE;/* #t */
  static Object falseValue = Boolean.FALSE;/* #f */
  static Object zeroValue = new Integer(0);/* 0 */
  static Object frameTitle = "Jscheme/Jetty server";/* Jscheme/Jetty server */
  static Object startedPrefix = "Server started at ";/* Server started at  */
  static Object localTimeSuffix = ", local time";/* , local time */
  static Object closeNotice = "closing this window will shutdown the server";/* closing this window will shutdown the server */
  static Object shutdownButtonText = "Shutdown server";/* Shutdown server */
  /**
   * A one-element Scheme list, converted to a String[] by list->array before it reaches
   * Server.main.
   */
  static Object jettyConfigArgs = new Pair("etc/jetty.xml", Pair.EMPTY);/* ("etc/jetty.xml") */
  static Object errorTitle = "error";/* error */
  static Object errorPrefix = "Error in Server ";/* Error in Server  */
  static Object emptyText = "";/* "" */
  /**
   * Overload tables: a later matching candidate at row i replaces an already chosen overload at
   * column j only when entry [i][j] is true. Here load() and load(String[]) differ in arity, so at
   * most one of them matches.
   */
  static boolean[][] swingLoadApplicable = { {  true, false }, {  false, true } };
  /**
   * JAVA_LIT procedures, where the code number is the case in invoke1's second switch; for
   * example, 0 calls Swing.load and 11 calls Server.main.
   */
  static Object swingLoadProc = new startit(JAVA_LIT, 0, Pair.EMPTY);
  static Object addWindowListenerMethod = new JavaMethod("addWindowListener", null, false);
  static boolean[][] newListenerApplicable = { {  true } };
  static Object newListenerProc = new startit(JAVA_LIT, 2, Pair.EMPTY);
  static Object getIdMethod = new JavaMethod("getID", null, false);
  static Object windowClosingProc = new startit(JAVA_LIT, 4, Pair.EMPTY);
  static Object windowClosedProc = new startit(JAVA_LIT, 5, Pair.EMPTY);
  static boolean[][] systemExitApplicable = { {  true } };
  static Object systemExitProc = new startit(JAVA_LIT, 6, Pair.EMPTY);
  /**
   * An identity table, so once one Date constructor is picked, no later candidate can replace it.
   */
  static boolean[][] newDateApplicable = { {  true, false, false, false, false, false }, {  false, true, false, false, false, false }, {  false, false, true, false, false, false }, {  false, false, false, true, false, false }, {  false, false, false, false, true, false }, {  false, false, false, false, false, true } };
  static Object newDateProc = new startit(JAVA_LIT, 7, Pair.EMPTY);
  static Object packMethod = new JavaMethod("pack", null, false);
  static Object showMethod = new JavaMethod("show", null, false);
  static boolean[][] tryCatchApplicable = { {  true } };
  static Object tryCatchProc = new startit(JAVA_LIT, 10, Pair.EMPTY);
  /**
   * All entries are true, so when both identical String[] candidates match, the second one wins;
   * see callServerMain.
   */
  static boolean[][] serverMainApplicable = { {  true, true }, {  true, true } };
  static Object serverMainProc = new startit(JAVA_LIT, 11, Pair.EMPTY);
  static Class primitiveClass;
  static Class stringClass;
  /**
   * Loaded once during class initialization and cached in stringClass, then used as the element
   * type for list->array in startServer.
   */
  static Object stringClassProc = (stringClass==null?(stringClass=classForName("java.lang.String")):stringClass);/* java.lang.String */
  
  private Boolean addImport(String name) { Import.addImport(name); return Boolean.TRUE; }

  /**
   * Picks the body by whichtype and whichcode. An unknown code ends the JVM with status 0 instead
   * of returning.
   */
  public Object
  invoke1(Pair args) {
    if (whichtype == USER_DEF) {
      switch (whichcode) {
	case 0: return closeEventCheck(args);
	case 1: return addCloseListener(args);
	case 2: return exitZero(args);
	case 3: return buildWindow(args);
	case 4: return openControlWindow(args);
	case 5: return startServer(args);
	case 6: return showAndPack(args);
	case 7: return errorWindow(args);
	case 8: return initMain(args);
	default: System.exit(0);
      }
    } else {
      switch (whichcode) {
	case 0: return callSwingLoad(args);
	case 1: return callAddWindowListener(args);
	case 2: return callNewListener(args);
	case 3: return callGetID(args);
	case 4: return callWindowClosing(args);
	case 5: return callWindowClosed(args);
	case 6: return callSystemExit(args);
	case 7: return callNewDate(args);
	case 8: return callPack(args);
	case 9: return callShow(args);
	case 10: return callTryCatch(args);
	case 11: return callServerMain(args);
	case 12: return callStringClass(args);
	default: System.exit(0);
      }
    }
    return null;
  }

  /**
   * Binds the Scheme global this to the loader instance and main to the USER_DEF 8 procedure
   * (initMain). That procedure's frame starts as (null . frame), and frame is null for an instance
   * built with the no-argument constructor.
   */
  public void init() {
        Symbol.intern("this").setGlobalValue(this);

    if (primitiveClass == null) primitiveClass = classForName("jsint.Primitive");/* jsint.Primitive */
    

    Symbol.intern("main").setGlobalValue(
     new startit(USER_DEF, 8, new Pair(null, frame)));
  }

  /**
   * Window-event handler built by addCloseListener, which receives the event as its only argument.
   * It compares getID of the event with WINDOW_CLOSING and then with WINDOW_CLOSED through the
   * Scheme equal? procedure, treating anything but Boolean.FALSE as true.
   */
  Object closeEventCheck(Pair args) {
    Object test;
        // test is true only when neither id matches. Trace: if the id equals WINDOW_CLOSING,
        // equal? gives true, so the inner condition is false, trueValue is chosen, and the outer
        // FALSE.equals(true) makes test false. An id matching neither gives falseValue, and
        // FALSE.equals(false) makes test true.
        test = Boolean.FALSE.equals(
	   Boolean.FALSE.equals(
          ((Procedure)((Symbol)equalP).getGlobalValue()).apply(
           new Pair(
             ((Procedure)getIdMethod).apply(
               new Pair(args.getEltNover2(1), Pair.EMPTY)
             ),
             new Pair(
               ((Procedure)windowClosingProc).apply(Pair.EMPTY), 
               Pair.EMPTY
             )
           )
          )
         )? Boolean.FALSE.equals(
         ((Procedure)((Symbol)equalP).getGlobalValue()).apply(
          new Pair(
            ((Procedure)getIdMethod).apply(
               new Pair(args.getEltNover2(1), Pair.EMPTY)
            ),
            new Pair(
               ((Procedure)windowClosedProc).apply(Pair.EMPTY),
               Pair.EMPTY
            )
         )
         ))? falseValue : trueValue	: trueValue	);
    // Events that are neither closing nor closed return #t; a closing or closed window exits the
    // JVM with status 0 as a tail call.
    return ((Boolean.TRUE.equals(test))?trueValue	:
      new LCO(systemExitProc,new Pair(zeroValue, Pair.EMPTY))
	);
  }

  /**
   * Given the window as its argument, attaches a Listener that wraps closeEventCheck, leaving the
   * addWindowListener call itself as a tail call.
   */
  Object addCloseListener(Pair args) {
        return new LCO(addWindowListenerMethod,
      new Pair(args.getEltNover2(1),
        new Pair(
          ((Procedure)newListenerProc).apply(
          (
	    new Pair(new 
	     startit(USER_DEF, 0, 
	     new Pair(args, frame)), 
	    Pair.EMPTY))),
          Pair.EMPTY)
      ))
	;
  }

  /**
   * Action for the shutdown button, which ends the process with status 0.
   */
  Object exitZero(Pair args) {
        return new LCO(systemExitProc,
      new Pair(zeroValue, Pair.EMPTY))
	;
  }

  /**
   * Called by openControlWindow with two #f values, which serve as slots for local variables: one
   * takes the close-listener procedure and the other the new window.
   */
  Object buildWindow(Pair args) {
        args.setEltNover2(1, new 
     startit(USER_DEF, 1, 
     new Pair(args, frame)));

    // Builds a column holding a start-time label, a notice label and a shutdown button. The Date
    // is taken once, when the window is built, so the label shows the start time. window, col,
    // label, !{}, button and action are all looked up as Scheme globals at call time.
    args.setEltNover2(3, 
    ( (Procedure)((Symbol)window)
       .getGlobalValue())
    .apply(
  new Pair(frameTitle,
  new Pair(
    ((Procedure)((Symbol)col).getGlobalValue()).apply(
     new Pair(
      ((Procedure)((Symbol)label).getGlobalValue()).apply(
       new Pair(
        ((Procedure)((Symbol)formatSymbol).getGlobalValue()).apply(
         new Pair(startedPrefix,
         new Pair(
          ((Procedure)newDateProc).apply(Pair.EMPTY),
          new Pair(localTimeSuffix, Pair.EMPTY)))),
        Pair.EMPTY)),
      new Pair(
       ((Procedure)((Symbol)label).getGlobalValue()).apply(
         new Pair(closeNotice, Pair.EMPTY)),
       new Pair(
        ((Procedure)((Symbol)button).getGlobalValue()).apply(
         new Pair(shutdownButtonText,
         new Pair(
          ((Procedure)((Symbol)action).getGlobalValue()).apply(
           (
	    new Pair(new 
	     startit(USER_DEF, 2, 
	     new Pair(args, frame)), 
	    Pair.EMPTY))),
          Pair.EMPTY))),
         Pair.EMPTY)))),
  Pair.EMPTY))
)); 
    ((Procedure)args.getEltNover2(
        1)).apply(
     new Pair(args.getEltNover2(3), Pair.EMPTY))
;
    ((Procedure)packMethod).apply(
           new Pair(args.getEltNover2(3), Pair.EMPTY))
;
    // The listener is attached and the window packed before show, which runs as the tail call.
    return new LCO(showMethod, 
      new Pair(args.getEltNover2(
        3), Pair.EMPTY))
	;
  }

  /**
   * Calls buildWindow with its two local slots set to #f.
   */
  Object openControlWindow(Pair args) {
        return new LCO(
      (new startit(USER_DEF, 3, 
      new Pair(args, frame))),
           new Pair(falseValue,
           new Pair(falseValue, 
           Pair.EMPTY))
        );
  }

  /**
   * Converts the list ("etc/jetty.xml") to a String[] and tail-calls Server.main with it. This is
   * the body that initMain runs under tryCatch.
   */
  Object startServer(Pair args) {
        return new LCO(serverMainProc,
      new Pair(
        ((Procedure)((Symbol)listToArray).getGlobalValue()).apply(
         new Pair(stringClassProc,
         new Pair(jettyConfigArgs, 
         Pair.EMPTY))),
        Pair.EMPTY)
      )
	;
  }

  /**
   * Shows and then packs the window given as its argument; errorWindow uses it.
   */
  Object showAndPack(Pair args) {
         ((Procedure)showMethod).apply(
            new Pair(args.getEltNover2(1), Pair.EMPTY))
	;
    return new LCO(packMethod,
            new Pair(
              args.getEltNover2(1), 
              Pair.EMPTY)
          )
	;
  }

  /**
   * Handler for tryCatch, which receives the thrown value as its argument. That value is formatted
   * between "Error in Server " and an empty string into the label of a window titled error, which
   * showAndPack then displays.
   */
  Object errorWindow(Pair args) {
        return new LCO(
      (new startit(USER_DEF, 6, 
      new Pair(args, frame))),
      new Pair(
        ((Procedure)((Symbol)window).getGlobalValue()).apply(
         new Pair(errorTitle,
         new Pair(
          ((Procedure)((Symbol)label).getGlobalValue()).apply(
           new Pair(
             ((Procedure)((Symbol)formatSymbol).getGlobalValue()).apply(
             new Pair(errorPrefix,
             new Pair(args.getEltNover2(1), 
             new Pair(emptyText, Pair.EMPTY)))),
             Pair.EMPTY)),
          Pair.EMPTY))),
         Pair.EMPTY)
      );
  }

  /**
   * Entry procedure. Swing.load must run before any window is built, and the control window is
   * opened and shown before returning. The server is then started as a tail call to tryCatch, with
   * startServer as the body and errorWindow as the handler, so the control window is already on
   * screen if Jetty fails.
   */
  Object initMain(Pair args) {
         ((Procedure)swingLoadProc).apply(Pair.EMPTY)
;
        (new startit(USER_DEF, 4, new Pair(args, frame)))
.apply(
           Pair.EMPTY);
    return new LCO(tryCatchProc,
      new Pair(
       (
	     new startit(USER_DEF, 5, 
	     new Pair(args, frame))),
      new Pair(
       (
	     new startit(USER_DEF, 7, 
	     new Pair(args, frame))),
	     Pair.EMPTY))
      )
	;
  }

  /**
   * Chooses Swing.load() for no arguments or Swing.load(String[]) for one String[] argument. Any
   * other call does nothing and returns null, and exceptions are rethrown as JschemeThrowable.
   */
  public static Object
  callSwingLoad(Pair args) {
    int length;
    Object returnValue;
    length = args.length();
    returnValue = null;
	int method = -1;
	if ((length == 0)
	  && ((method == -1) || swingLoadApplicable[0][method])) method = 0;
	if ((length == 1)
	  && ((method == -1) || swingLoadApplicable[1][method])
	  && (args.nth(0) instanceof String[])) method = 1;
	try {
    switch(method) {
		case 0: Swing.load(); break;
		case 1: Swing.load((String[]) args.nth(0)); break;
		default: break;
    }}catch (Exception e) {throw new JschemeThrowable(e);}
    return returnValue;
  }

  public static Object
  callAddWindowListener(Pair args) {
    return ((Procedure)addWindowListenerMethod).apply(args);
  }

  /**
   * Wraps a single Procedure argument in a Listener; anything else returns null.
   */
  public static Listener
  callNewListener(Pair args) {
    int length;
    Listener returnValue;
    length = args.length();
    returnValue = null;
	int method = -1;
	if ((length == 1)
	  && ((method == -1) || newListenerApplicable[0][method])
	  && (args.nth(0) instanceof Procedure)) method = 0;
	try {
    switch(method) {
		case 0: return new Listener((Procedure) args.nth(0));
		default: break;
    }}catch (Exception e) {throw new JschemeThrowable(e);}
    return returnValue;
  }

  public static Object
  callGetID(Pair args) {
    return ((Procedure)getIdMethod).apply(args);
  }

  /**
   * Returns WINDOW_CLOSING boxed as an Integer when called with no arguments; with arguments it
   * prints a message and returns null.
   */
  public static Integer
  callWindowClosing(Pair args) {
    int length;
    length = args.length();
    if ((length == 0)
        )  return new Integer(WindowEvent.WINDOW_CLOSING);
    System.out.println("too many args in call to " + 
		       "static field" + "java.awt.event.WindowEvent.WINDOW_CLOSING"); 
    return null;
  }

  public static Integer
  callWindowClosed(Pair args) {
    int length;
    length = args.length();
    if ((length == 0)
        )  return new Integer(WindowEvent.WINDOW_CLOSED);
    System.out.println("too many args in call to " + 
		       "static field" + "java.awt.event.WindowEvent.WINDOW_CLOSED"); 
    return null;
  }

  /**
   * Exits with the given Integer status. A non-Integer argument or a wrong argument count returns
   * null without exiting.
   */
  public static Object
  callSystemExit(Pair args) {
    int length;
    Object returnValue;
    length = args.length();
    returnValue = null;
	int method = -1;
	if ((length == 1)
	  && ((method == -1) || systemExitApplicable[0][method])
	  && (args.nth(0) instanceof Integer)) method = 0;
	try {
    switch(method) {
		case 0: System.exit(((Integer) args.nth(0)).intValue()); break;
		default: break;
    }}catch (Exception e) {throw new JschemeThrowable(e);}
    return returnValue;
  }

  /**
   * Picks a Date constructor by arity and argument types: three, five or six Integers, none, one
   * Long or one String. Example: a single Long 0L passes only the Long test, so method is 4 and
   * new Date(0L) is returned. An unmatched call returns null.
   */
  public static Date
  callNewDate(Pair args) {
    int length;
    Date returnValue;
    length = args.length();
    returnValue = null;
	int method = -1;
	if ((length == 3)
	  && ((method == -1) || newDateApplicable[0][method])
	  && (args.nth(0) instanceof Integer)
	  && (args.nth(1) instanceof Integer)
	  && (args.nth(2) instanceof Integer)) method = 0;
	if ((length == 0)
	  && ((method == -1) || newDateApplicable[1][method])) method = 1;
	if ((length == 6)
	  && ((method == -1) || newDateApplicable[2][method])
	  && (args.nth(0) instanceof Integer)
	  && (args.nth(1) instanceof Integer)
	  && (args.nth(2) instanceof Integer)
	  && (args.nth(3) instanceof Integer)
	  && (args.nth(4) instanceof Integer)
	  && (args.nth(5) instanceof Integer)) method = 2;
	if ((length == 5)
	  && ((method == -1) || newDateApplicable[3][method])
	  && (args.nth(0) instanceof Integer)
	  && (args.nth(1) instanceof Integer)
	  && (args.nth(2) instanceof Integer)
	  && (args.nth(3) instanceof Integer)
	  && (args.nth(4) instanceof Integer)) method = 3;
	if ((length == 1)
	  && ((method == -1) || newDateApplicable[4][method])
	  && (args.nth(0) instanceof Long)) method = 4;
	if ((length == 1)
	  && ((method == -1) || newDateApplicable[5][method])
	  && (args.nth(0) instanceof String)) method = 5;
	try {
    switch(method) {
		case 0: return new Date(((Integer) args.nth(0)).intValue(),
				((Integer) args.nth(1)).intValue(),
				((Integer) args.nth(2)).intValue());
		case 1: return new Date();
		case 2: return new Date(((Integer) args.nth(0)).intValue(),
				((Integer) args.nth(1)).intValue(),
				((Integer) args.nth(2)).intValue(),
				((Integer) args.nth(3)).intValue(),
				((Integer) args.nth(4)).intValue(),
				((Integer) args.nth(5)).intValue());
		case 3: return new Date(((Integer) args.nth(0)).intValue(),
				((Integer) args.nth(1)).intValue(),
				((Integer) args.nth(2)).intValue(),
				((Integer) args.nth(3)).intValue(),
				((Integer) args.nth(4)).intValue());
		case 4: return new Date(((Long) args.nth(0)).longValue());
		case 5: return new Date((String) args.nth(0));
		default: break;
    }}catch (Exception e) {throw new JschemeThrowable(e);}
    return returnValue;
  }

  public static Object
  callPack(Pair args) {
    return ((Procedure)packMethod).apply(args);
  }

  public static Object
  callShow(Pair args) {
    return ((Procedure)showMethod).apply(args);
  }

  /**
   * Any two non-null arguments pass the Object tests and are handed to Procedure.tryCatch. A null
   * argument fails instanceof, leaving method at -1, and the call returns null.
   */
  public static Object
  callTryCatch(Pair args) {
    int length;
    Object returnValue;
    length = args.length();
    returnValue = null;
	int method = -1;
	if ((length == 2)
	  && ((method == -1) || tryCatchApplicable[0][method])
	  && (args.nth(0) instanceof Object)
	  && (args.nth(1) instanceof Object)) method = 0;
	try {
    switch(method) {
		case 0: return Procedure.tryCatch(args.nth(0), args.nth(1));
		default: break;
    }}catch (Exception e) {throw new JschemeThrowable(e);}
    return returnValue;
  }

  /**
   * Both candidates test for one String[]. The first sets method to 0, then
   * serverMainApplicable[1][0] is true, so the second replaces it with 1. Either case calls
   * Server.main the same way, and any Exception from it is rethrown as JschemeThrowable.
   */
  public static Object
  callServerMain(Pair args) {
    int length;
    Object returnValue;
    length = args.length();
    returnValue = null;
	int method = -1;
	if ((length == 1)
	  && ((method == -1) || serverMainApplicable[0][method])
	  && (args.nth(0) instanceof String[])) method = 0;
	if ((length == 1)
	  && ((method == -1) || serverMainApplicable[1][method])
	  && (args.nth(0) instanceof String[])) method = 1;
	try {
    switch(method) {
		case 0: Server.main((String[]) args.nth(0)); break;
		case 1: Server.main((String[]) args.nth(0)); break;
		default: break;
    }}catch (Exception e) {throw new JschemeThrowable(e);}
    return returnValue;
  }

  public static Object
  callStringClass(Pair args) {
    return ((Procedure)stringClassProc).apply(args);
  }

  /** Finds the class of the given name, reporting a missing class as
      NoClassDefFoundError. */
  static Class classForName(String classname) {
    try { return Class.forName(classname); }
    catch (ClassNotFoundException e) { 
      throw new NoClassDefFoundError(e.getMessage()); 
    }
  }

}
