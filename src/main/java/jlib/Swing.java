/*
 * Gives Scheme code a small set of Swing builders as global procedures. load binds each name to a
 * Swing instance that carries a code, and apply switches on that code to build a frame, a
 * one-column panel, a label, a button, or a Listener wrapping a procedure. Arguments arrive as a
 * Pair list, and window and col share stack, which puts each listed component into a single-column
 * grid. load must run before any of these globals is read, since Symbol.getGlobalValue throws on
 * an undefined name.
 */
package jlib;

import java.awt.Container;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jsint.Listener;
import jsint.Pair;
import jsint.Procedure;
import jsint.Symbol;

/** The Swing procedures; load defines them as globals. */
public class Swing extends Procedure {
  /**
   * Codes that select the branch in apply; ACTION has no case of its own and is handled by the
   * default branch.
   */
  private static final int WINDOW = 0;
  private static final int COL    = 1;
  private static final int LABEL  = 2;
  private static final int BUTTON = 3;
  private static final int ACTION = 4;

  private final int whichcode;

  private Swing(int whichcode) { this.whichcode = whichcode; }

  public static void load() {
    define("window", WINDOW);
    define("col", COL);
    define("label", LABEL);
    define("button", BUTTON);
    define("action", ACTION);
  }

  public static void load(String[] cmdlineArgs) {
    // Binds shellArgs before defining the procedures, so the array is readable as a global by the
    // time load returns.
    Symbol.intern("shellArgs").setGlobalValue(cmdlineArgs); load();
  }

  private static void define(String name, int whichcode) {
    Symbol.intern(name).setGlobalValue(new Swing(whichcode));
  }

  public Object apply(Pair args) {
    switch (whichcode) {
      case WINDOW: {
        // (window title component ...): a frame holding the components, not yet shown.
        JFrame frame = new JFrame((String) args.first);
        // args.rest is the list after the title, so (window title) passes EMPTY and leaves the
        // content pane empty.
        stack(frame.getContentPane(), (Pair) args.rest);
        return frame;
      }
      case COL: return stack(new JPanel(), args);
      case LABEL: return new JLabel((String) args.first);
      case BUTTON: {
        // (button text listener ...)
        JButton button = new JButton((String) args.first);
        for (Pair p = (Pair) args.rest; p != Pair.EMPTY; p = (Pair) p.rest)
          button.addActionListener((ActionListener) p.first);
        return button;
      }
      default: return new Listener((Procedure) args.first);
    }
  }

  /** Stacks the components top to bottom in container. */
  private static Container stack(Container container, Pair components) {
    // GridLayout(0, 1) allows any number of rows in one column, so the n-th listed component lands
    // in row n.
    container.setLayout(new GridLayout(0, 1));
    for (Pair p = components; p != Pair.EMPTY; p = (Pair) p.rest) container.add((Component) p.first);
    return container;
  }
}
