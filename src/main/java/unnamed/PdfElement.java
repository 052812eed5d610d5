/*
 * Marker type for drawable items that PdfContent.addElement places on a page.
 */
package unnamed;

public interface PdfElement {
}
