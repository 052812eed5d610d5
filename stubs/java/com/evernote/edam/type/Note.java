package com.evernote.edam.type;

import java.util.ArrayList;
import java.util.List;

/** Stands in for Evernote EDAM's Note: title, ENML content, notebook and attached resources. */
public class Note {
	private String guid, title, content, notebookGuid;
	private final List<Resource> resources = new ArrayList<Resource>();

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setNotebookGuid(String notebookGuid) {
		this.notebookGuid = notebookGuid;
	}

	public void addToResources(Resource resource) {
		resources.add(resource);
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getGuid() {
		return guid;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getNotebookGuid() {
		return notebookGuid;
	}

	public List<Resource> getResources() {
		return resources;
	}
}
