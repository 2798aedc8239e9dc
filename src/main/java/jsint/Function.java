package jsint;

/** Marks a procedure compiled from Scheme to Java. */
public interface Function {
}
