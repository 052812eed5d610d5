package com.evernote.edam.type;

import com.evernote.client.conn.mobile.FileData;

/** Stands in for Evernote EDAM's Resource: a file attached to a note (data, MIME type, attributes). */
public class Resource {
	private FileData data;
	private String mime;
	private ResourceAttributes attributes;

	public void setData(FileData data) {
		this.data = data;
	}

	public FileData getData() {
		return data;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getMime() {
		return mime;
	}

	public void setAttributes(ResourceAttributes attributes) {
		this.attributes = attributes;
	}

	public ResourceAttributes getAttributes() {
		return attributes;
	}
}
