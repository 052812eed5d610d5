/*
 * Holds the HTTP client, request, response and parsed update info of one web service call, filled
 * in by WebServiceTask, plus the listener interface that receives the outcome.
 */
package unnamed;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ServiceRequest {

    protected static final String TAG = ServiceRequest.class.getSimpleName();

    HttpResponse response = null;

    HttpClient client = null;

    HttpGet request = null;

    UpdateInfo updateInfo;

    public interface ResultListener {
        void onSuccess(UpdateInfo updateInfo);
        void onError(String error);
    }
}
