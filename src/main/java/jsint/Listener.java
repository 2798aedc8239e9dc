/*
 * Bridges AWT callbacks to a Scheme procedure: every action and window event, whatever its kind,
 * goes through handle, which applies proc to a one-element list holding the event. The procedure's
 * return value is discarded.
 */
package jsint;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/** A window and action listener that applies a procedure to each event. */
public class Listener implements ActionListener, WindowListener {
  private final Procedure proc;

  public Listener(Procedure proc) { this.proc = proc; }

  /**
   * Runs on whichever thread delivers the event, and anything proc throws propagates to that
   * caller.
   */
  private void handle(AWTEvent e) { proc.apply(new Pair(e, Pair.EMPTY)); }

  public void actionPerformed(ActionEvent e) { handle(e); }
  public void windowOpened(WindowEvent e) { handle(e); }
  public void windowClosing(WindowEvent e) { handle(e); }
  public void windowClosed(WindowEvent e) { handle(e); }
  public void windowIconified(WindowEvent e) { handle(e); }
  public void windowDeiconified(WindowEvent e) { handle(e); }
  public void windowActivated(WindowEvent e) { handle(e); }
  public void windowDeactivated(WindowEvent e) { handle(e); }
}
