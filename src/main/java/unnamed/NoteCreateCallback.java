/*
 * Relays the outcome of creating an Evernote note to the exporter's export listener: a failure
 * passes on the exception, and success signals completion without using the created note.
 */
package unnamed;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Note;

final class NoteCreateCallback extends OnClientCallback<Note> {
    final EvernoteExporter exporter;
    NoteCreateCallback(EvernoteExporter exporter)  {
        this.exporter = exporter;
    }

    public final void onException(Exception e) {
        this.exporter.listener.onError(e);
    }

    public final void onSuccess(Note result) {
        this.exporter.listener.onSuccess();
    }
}
