package com.evernote.edam.type;

/** Stands in for Evernote EDAM's ResourceAttributes: the attached file's name. */
public class ResourceAttributes {
	private String fileName;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
