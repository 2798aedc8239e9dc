/*
 * Implements Scheme lists as linked cells ending at the shared EMPTY sentinel, which is compared
 * by identity. length, nth and cell all walk rest from the head, so each costs time proportional
 * to the position reached.
 */
package jsint;

/** A list cell. The empty list is EMPTY, a Pair of length 0. */
public class Pair {
  public static final Pair EMPTY = new Pair(null, null);

  public Object first;
  public Object rest;

  public Pair(Object first, Object rest) {
    this.first = first;
    this.rest = rest;
  }

  public int length() {
    int n = 0;
    for (Pair p = this; p != EMPTY; p = (Pair) p.rest) n++;
    return n;
  }

  public Object nth(int n) { return cell(n).first; }

  /** Element n/2: compiled code passes 1 for the first element, 3 for the second. */
  public Object getEltNover2(int n) { return nth(n / 2); }

  /**
   * Like getEltNover2, halves n first, so 1 and 3 address the first and second cells.
   */
  public void setEltNover2(int n, Object value) { cell(n / 2).first = value; }

  private Pair cell(int n) {
    Pair p = this;
    for (int i = 0; i < n && p != EMPTY; i++) p = (Pair) p.rest;
    // Reached when n is at least the length; building the message walks the whole list again.
    if (p == EMPTY) throw new IndexOutOfBoundsException("no element " + n + " in a list of " + length());
    return p;
  }
}
