package unnamed;

import java.io.File;
import java.io.IOException;

/** File path helpers. */
public final class FilePaths {
	private FilePaths() { }

	/** The canonical form of a file, or its absolute form when that cannot be had. */
	public static File canonical(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/** Resolves a file to the one it actually names. */
	public static File resolve(File file) {
		return canonical(file);
	}
}
