package com.evernote.client.android;

/** Stands in for the Evernote Android SDK 1.1's OnClientCallback: the answer of an asynchronous client call. */
public abstract class OnClientCallback<T> {
	public abstract void onSuccess(T data);

	public abstract void onException(Exception exception);
}
