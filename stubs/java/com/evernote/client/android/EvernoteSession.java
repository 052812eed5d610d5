package com.evernote.client.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.type.Note;

/**
 * Stands in for the Evernote Android SDK 1.1's EvernoteSession (not on Maven Central). Signing in needs
 * Evernote's OAuth service, which is not reached from here: the session stays signed out, and a note store
 * call answers with an exception on the main thread, as the SDK delivers its answers.
 */
public class EvernoteSession {
	public enum EvernoteService { SANDBOX, PRODUCTION }

	private static EvernoteSession instance;

	public static synchronized EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret,
			EvernoteService service, boolean supportAppLinkedNotebooks) {
		if (instance == null)
			instance = new EvernoteSession();
		return instance;
	}

	public boolean isLoggedIn() {
		return false;
	}

	/** Would start Evernote's OAuth screen; without the service the user stays signed out. */
	public void authenticate(Context context) {
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory();
	}

	public static final class ClientFactory {
		public NoteStoreClient createNoteStoreClient() {
			return new NoteStoreClient();
		}
	}

	public static final class NoteStoreClient {
		public void createNote(Note note, final OnClientCallback<Note> callback) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onException(new IllegalStateException("Not signed in to Evernote"));
				}
			});
		}
	}
}
