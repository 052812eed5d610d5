package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Evernote Android SDK 1.1's EvernoteSession (not on Maven Central). Signing in goes through
 * {@link EvernoteOAuthActivity} (started for result, as the SDK does); the token is kept in the session's
 * preferences. The note store is a JSON service at {@link #serviceUrl} (stubs/server's EvernoteService);
 * answers come on the main thread, as the SDK delivers them.
 */
public class EvernoteSession {
	public enum EvernoteService { SANDBOX, PRODUCTION }

	public static final int REQUEST_CODE_OAUTH = 14390;
	/** Where the Evernote service answers; the stand-in's setting (system property stubs.evernote.url). Unset: out of reach. */
	public static String serviceUrl = System.getProperty("stubs.evernote.url");
	private static final String KEY_TOKEN = "evernote.authToken";
	private static EvernoteSession instance;

	final String consumerKey;
	private final SharedPreferences prefs;

	private EvernoteSession(Context context, String consumerKey) {
		this.consumerKey = consumerKey;
		this.prefs = context.getSharedPreferences("evernote_session", Context.MODE_PRIVATE);
	}

	public static synchronized EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret,
			EvernoteService service, boolean supportAppLinkedNotebooks) {
		if (instance == null)
			instance = new EvernoteSession(context.getApplicationContext(), consumerKey);
		return instance;
	}

	public boolean isLoggedIn() {
		return prefs.getString(KEY_TOKEN, null) != null;
	}

	/** Opens the sign-in screen; from an activity, it answers that activity with {@link #REQUEST_CODE_OAUTH}. */
	public void authenticate(Context context) {
		Intent intent = new Intent(context, EvernoteOAuthActivity.class);
		if (context instanceof Activity)
			((Activity) context).startActivityForResult(intent, REQUEST_CODE_OAUTH);
		else
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void logOut(Context context) {
		prefs.edit().remove(KEY_TOKEN).commit();
	}

	void persistAuthenticationToken(String token) {
		prefs.edit().putString(KEY_TOKEN, token).commit();
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory(prefs.getString(KEY_TOKEN, null));
	}

	public static final class ClientFactory {
		private final String token;

		ClientFactory(String token) {
			this.token = token;
		}

		public NoteStoreClient createNoteStoreClient() {
			return new NoteStoreClient(token);
		}
	}

	public static final class NoteStoreClient {
		private final String token;

		NoteStoreClient(String token) {
			this.token = token;
		}

		public void createNote(final Note note, final OnClientCallback<Note> callback) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONArray resources = new JSONArray();
						for (Resource r : note.getResources()) {
							resources.put(new JSONObject().put("mime", r.getMime()).put("fileName", r.getAttributes().getFileName())
									.put("data", Base64.encodeToString(read(new FileInputStream(r.getData().getFile())), Base64.NO_WRAP)));
						}
						JSONObject body = new JSONObject().put("title", note.getTitle()).put("content", note.getContent())
								.put("notebookGuid", note.getNotebookGuid()).put("resources", resources);
						note.setGuid(new JSONObject(call("POST", "/notes", body.toString())).getString("guid"));
						answer(callback, note, null);
					} catch (Exception e) {
						answer(callback, null, e);
					}
				}
			}).start();
		}

		public void listNotebooks(final OnClientCallback<List<Notebook>> callback) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONArray array = new JSONArray(call("GET", "/notebooks", null));
						List<Notebook> notebooks = new ArrayList<Notebook>();
						for (int i = 0; i < array.length(); i++) {
							Notebook notebook = new Notebook();
							notebook.setGuid(array.getJSONObject(i).getString("guid"));
							notebook.setName(array.getJSONObject(i).getString("name"));
							notebook.setDefaultNotebook(array.getJSONObject(i).optBoolean("defaultNotebook"));
							notebooks.add(notebook);
						}
						answer(callback, notebooks, null);
					} catch (Exception e) {
						answer(callback, null, e);
					}
				}
			}).start();
		}

		private String call(String method, String path, String body) throws IOException {
			if (token == null)
				throw new IOException("Not signed in to Evernote");
			return EvernoteSession.call(method, path, token, body);
		}
	}

	static String call(String method, String path, String token, String body) throws IOException {
		if (serviceUrl == null)
			throw new IOException("The Evernote service is out of reach");
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + path).openConnection();
		connection.setRequestMethod(method);
		if (token != null)
			connection.setRequestProperty("Authorization", token);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (connection.getResponseCode() / 100 != 2)
			throw new IOException("Evernote answered " + connection.getResponseCode());
		return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
	}

	static byte[] read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}

	static <T> void answer(final OnClientCallback<T> callback, final T result, final Exception error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error != null)
					callback.onException(error);
				else
					callback.onSuccess(result);
			}
		});
	}
}
