/*
 * Marker type joining MessageCursor with Cloneable; it declares no members of its own.
 */
package unnamed;

public interface PdfObject extends MessageCursor, Cloneable {
}
