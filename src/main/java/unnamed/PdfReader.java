/*
 * Read-only view with one float value; PdfReaderImpl returns the loaded image's height.
 */
package unnamed;

public interface PdfReader {
    float getProgress();
}
