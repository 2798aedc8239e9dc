/*
 * Collects requested import names in call order in a shared, synchronized Vector; duplicates are
 * kept.
 */
package jsint;

import java.util.Vector;

/** The imports a program has asked for. */
public class Import {
  static final Vector<String> imports = new Vector<>();

  public static void addImport(String name) { imports.add(name); }
}
