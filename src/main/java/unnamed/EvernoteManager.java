/*
 * Lazily builds one shared EvernoteExporter and caches it in a static field. getSession calls
 * getClient first, so either method may be the first call. Once the exporter exists, later calls
 * return it and ignore their context and useProxy arguments.
 */
package unnamed;

import android.content.Context;

import com.evernote.client.android.EvernoteSession;
import com.norletor.kapp.R;

public final class EvernoteManager {
    /**
     * Null until the first getClient call; nothing here clears it.
     */
    private static EvernoteExporter state;

    public static CloudExporter getClient(Context context, boolean useProxy) {
        if (state == null) {
            EvernoteSession.EvernoteService evernoteService = EvernoteSession.EvernoteService.SANDBOX;
            // The production service is used only when the two resource strings are equal; any
            // other configured value keeps the sandbox service.
            if (context.getString(R.string.consumer_service).equals(context.getString(R.string.evernote_service_production))) {
                evernoteService = EvernoteSession.EvernoteService.PRODUCTION;
            }

            EvernoteSession session = EvernoteSession.getInstance(
                    context.getApplicationContext(),
                    context.getString(R.string.consumer_key),
                    context.getString(R.string.consumer_secret), evernoteService,
                    useProxy);


            state = new EvernoteExporter(context, session);
            return state;
        }
        return state;
    }

    public static EvernoteSession getSession(Context context, boolean useProxy) {
        getClient(context, useProxy);
        // getClient has just set state if it was null, so this read sees the cached exporter's
        // session even when useProxy differs from the first call.
        return state.session;
    }
}
