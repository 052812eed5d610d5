/*
 * Declares a one-method contract whose implementers return a String from describe.
 */
package unnamed;

public interface Describable {
	String describe();
}
