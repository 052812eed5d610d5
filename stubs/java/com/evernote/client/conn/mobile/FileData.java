package com.evernote.client.conn.mobile;

import java.io.File;

/** Stands in for the Evernote SDK's FileData: a resource body kept in a file, with its MD5 hash. */
public class FileData {
	private final byte[] bodyHash;
	private final File file;

	public FileData(byte[] bodyHash, File file) {
		this.bodyHash = bodyHash;
		this.file = file;
	}

	public byte[] getBodyHash() {
		return bodyHash;
	}

	public File getFile() {
		return file;
	}
}
