/*
 * Tests the whole program end to end: startProgram picks a free port, starts startit.main on a
 * daemon thread and waits for the control window, which the tests then read and drive. exitStatus
 * replaces System.exit with a recorded status, so a click or window event can be checked without
 * ending the test JVM. All tests share the single running program, so they see the same control
 * frame and server port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Date;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The program's jobs, run through startit.main as a user starts it. */
public class StartitTest {
  static int port;
  static JFrame control;

  @BeforeClass
  public static void startProgram() throws Exception {
    // Binding port 0 lets the system pick a free port; the socket is closed at once so the server
    // can bind that port itself.
    try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
    System.setProperty("jetty.port", String.valueOf(port));
    Thread program = new Thread(() -> startit.main(new String[0]));
    // As a daemon, the program's thread does not keep the test JVM alive after the tests finish.
    program.setDaemon(true);
    program.start();
    control = (JFrame) shownFrame((String) startit.frameTitle);
  }

  static Frame shownFrame(String title) throws InterruptedException {
    // Polls up to 300 times, 50 ms apart, for about 15 seconds in all, for a showing frame with
    // that title.
    for (int i = 0; i < 300; i++) {
      for (Frame f : Frame.getFrames()) if (title.equals(f.getTitle()) && f.isShowing()) return f;
      Thread.sleep(50);
    }
    throw new AssertionError("no window titled " + title);
  }

  /** Runs action on the event thread and returns the status it exits with, or -1. */
  static int exitStatus(Runnable action) throws Exception {
    // An array so the anonymous class can write the status; -1 remains if no exit was attempted.
    int[] status = { -1 };
    // checkPermission allows everything else, while checkExit records the status and throws, so
    // System.exit never ends the JVM.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission p) { }
      public void checkExit(int s) { status[0] = s; throw new SecurityException("exit " + s); }
    });
    try {
      // A vetoed exit surfaces as an InvocationTargetException wrapping the SecurityException,
      // which is expected and ignored.
      SwingUtilities.invokeAndWait(action);
    } catch (InvocationTargetException exited) {
    } finally {
      // Removed in finally so later code runs without the exit veto.
      System.setSecurityManager(null);
    }
    return status[0];
  }

  @Test
  public void startOpensTheControlWindow() {
    JPanel col = (JPanel) control.getContentPane().getComponent(0);
    String started = ((JLabel) col.getComponent(0)).getText();
    assertTrue(started, started.startsWith((String) startit.startedPrefix));
    assertTrue(started, started.endsWith((String) startit.localTimeSuffix));
    // Cuts away the prefix and suffix, leaving the date text, which must parse to within a minute
    // of now.
    String date = started.substring(((String) startit.startedPrefix).length(),
        started.length() - ((String) startit.localTimeSuffix).length());
    assertTrue(date, Math.abs(Date.parse(date) - System.currentTimeMillis()) < 60000);
    assertEquals(startit.closeNotice, ((JLabel) col.getComponent(1)).getText());
    assertEquals(startit.shutdownButtonText, ((JButton) col.getComponent(2)).getText());
  }

  @Test
  public void serverAnswersWithTheWorkingDirectoryFiles() throws Exception {
    byte[] expected = Files.readAllBytes(Paths.get("etc/jetty.xml"));
    // Retries refused connections every 50 ms, up to 200 retries, while the server is still
    // starting; any other failure ends the test at once.
    for (int i = 0; ; i++) {
      try (InputStream in = new URL("http://localhost:" + port + "/etc/jetty.xml").openStream()) {
        assertEquals(new String(expected, "UTF-8"), new String(in.readAllBytes(), "UTF-8"));
        return;
      } catch (java.net.ConnectException notYet) {
        if (i == 200) throw notYet;
        Thread.sleep(50);
      }
    }
  }

  @Test
  public void shutdownButtonExitsWithZero() throws Exception {
    JButton shutdown = (JButton) ((JPanel) control.getContentPane().getComponent(0)).getComponent(2);
    assertEquals(0, exitStatus(shutdown::doClick));
  }

  @Test
  public void onlyClosingTheWindowExits() throws Exception {
    // Iconifying must not exit, so the status stays -1; a closing or closed event must each exit
    // with 0.
    assertEquals(-1, exitStatus(() -> control.dispatchEvent(new WindowEvent(control, WindowEvent.WINDOW_ICONIFIED))));
    assertEquals(0, exitStatus(() -> control.dispatchEvent(new WindowEvent(control, WindowEvent.WINDOW_CLOSING))));
    assertEquals(0, exitStatus(() -> control.dispatchEvent(new WindowEvent(control, WindowEvent.WINDOW_CLOSED))));
  }

  @Test
  public void serverThatCannotLoadOpensTheErrorWindow() throws Exception {
    URL ownClasses = new File("target/classes").toURI().toURL();
    // With the platform loader as parent, the test class path is hidden, so only the program's own
    // compiled classes load and the server library is absent.
    ClassLoader withoutJetty = new URLClassLoader(new URL[] { ownClasses }, ClassLoader.getPlatformClassLoader());
    // The resulting NoClassDefFoundError must appear in the error window's label rather than
    // escape main.
    withoutJetty.loadClass("startit").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    JFrame error = (JFrame) shownFrame((String) startit.errorTitle);
    assertEquals(startit.errorPrefix + "java.lang.NoClassDefFoundError: org/mortbay/jetty/Server",
        ((JLabel) error.getContentPane().getComponent(0)).getText());
    // Checks that the error frame was given its preferred size.
    assertEquals(error.getPreferredSize(), error.getSize());
  }
}
