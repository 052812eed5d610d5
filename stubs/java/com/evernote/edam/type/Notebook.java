package com.evernote.edam.type;

/** Stands in for Evernote EDAM's Notebook: what the notebook list shows of each notebook. */
public class Notebook {
	private String guid, name;
	private boolean defaultNotebook;

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDefaultNotebook(boolean defaultNotebook) {
		this.defaultNotebook = defaultNotebook;
	}

	public String getGuid() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public boolean isDefaultNotebook() {
		return defaultNotebook;
	}
}
