package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Evernote's sign-in and note store, as the Evernote SDK stand-in (stubs/java) speaks to it:
 * {@code POST /evernote/oauth} gives a token for the account signing in ({@link #signingIn}), {@code GET
 * /evernote/notebooks} lists that account's notebooks, {@code POST /evernote/notes} keeps a note with its files.
 * Loopback only, state in memory.
 */
public final class EvernoteService implements HttpHandler {
    /** An Evernote account: its notebooks (the first is the default) and the notes created in it. */
    public static final class Account {
        public final List<JSONObject> notebooks = new ArrayList<>();
        public final List<JSONObject> notes = new ArrayList<>();
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    /** The account whose owner is signing in at the sign-in page (none: sign-in is refused). */
    public volatile String signingIn;

    /** Opens an account with notebooks of these names; the first is its default notebook. */
    public Account addAccount(String name, String... notebookNames) throws JSONException {
        Account account = new Account();
        for (int i = 0; i < notebookNames.length; i++)
            account.notebooks.add(new JSONObject().put("guid", UUID.randomUUID().toString())
                    .put("name", notebookNames[i]).put("defaultNotebook", i == 0));
        accounts.put(name, account);
        return account;
    }

    /** Serves the Evernote requests on the given server; the stand-in's base URL is {@code http://host:port/evernote}. */
    public EvernoteService register(HttpServer server) {
        server.createContext("/evernote/", this);
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/evernote".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            Account account = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            if ("/oauth".equals(path) && signingIn != null && accounts.containsKey(signingIn)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, accounts.get(signingIn));
                answer = new JSONObject().put("authToken", token).toString();
            } else if (account == null) {
                status = 401;
                answer = "{}";
            } else if ("/notebooks".equals(path)) {
                answer = new JSONArray(account.notebooks).toString();
            } else if ("/notes".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                JSONObject note = new JSONObject(body).put("guid", UUID.randomUUID().toString());
                if (note.optString("notebookGuid", "").isEmpty())
                    note.put("notebookGuid", account.notebooks.get(0).getString("guid"));
                account.notes.add(note);
                answer = note.toString();
            } else {
                status = 404;
                answer = "{}";
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
