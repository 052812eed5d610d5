/*
 * Runs one web service GET as an AsyncTask. On the background thread it builds the URI from the
 * first builder and listener pair and executes it with the client from ViewerUrls. On a success
 * status it parses the body with the builder and stores the result in the shared ServiceRequest.
 * Back on the main thread, onPostExecute calls onSuccess only when the request succeeded and
 * parsed info exists, and calls onError otherwise.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public final class WebServiceTask extends AsyncTask<Pair<ServiceRequestBuilder, ServiceRequest.ResultListener>, Void, Boolean> {

    /*package*/final ServiceRequest request;

    ServiceRequestBuilder requestBuilder;

    ServiceRequest.ResultListener callback;

    public WebServiceTask(ServiceRequest request) {
        this.request = request;
    }

    private Boolean performRequest(Pair<ServiceRequestBuilder, ServiceRequest.ResultListener>... responseBuilderPair) {
        boolean res = false;

        // Only the first pair is used. The builder and listener are kept in fields so that
        // onPostExecute can reach the listener later.
        requestBuilder = responseBuilderPair[0].first;
        callback = responseBuilderPair[0].second;

        try {
            request.client = ViewerUrls.createHttpClient();
            request.request = new HttpGet();
            Logger.debug(ServiceRequest.TAG, "request: %s", requestBuilder.getUrl());
            URI uri = new URI(requestBuilder.getUrl());
            request.request.setURI(uri);

            request.response = request.client.execute(request.request);
            if (request.response == null) {
                throw new IOException("response is null");
            }

            int statusCode = request.response.getStatusLine().getStatusCode();

            // A 204 No Content status returns false before the success check, so it is reported as
            // an error.
            if (HttpStatus.SC_NO_CONTENT == statusCode) {
                return false;
            }

            res = ViewerUrls.isSuccessCode(statusCode);

            if (res) {
                final String content = EntityUtils.toString(request.response.getEntity());
                // parse may return null, which still leaves res true; onPostExecute then reports
                // an error because updateInfo is null.
                request.updateInfo = requestBuilder.parse(content);
            }
        } catch (IllegalStateException e) {
            // The caught exceptions are only logged, and res keeps its value, which is false for
            // any failure before the status check.
            Logger.warn(ServiceRequest.TAG, "Unexpected host provided: ", e);
        } catch (URISyntaxException e) {
            Logger.warn(ServiceRequest.TAG, "URISyntaxException: ", e);
        } catch (ClientProtocolException e) {
            Logger.warn(ServiceRequest.TAG, "ClientProtocolException: ", e);
        } catch (IOException e) {
            Logger.warn(ServiceRequest.TAG, "IOException: ", e);
        }

        return res;
    }

    @Override
    protected Boolean doInBackground(Pair<ServiceRequestBuilder, ServiceRequest.ResultListener>... serviceRequestBuilderServiceResultListenerPairs) {
        return performRequest(serviceRequestBuilderServiceResultListenerPairs);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no listener set, the result is dropped without notice.
        if (callback != null) {
            if (result && request.updateInfo != null) {
                callback.onSuccess(request.updateInfo);
            } else {
                callback.onError("Web Service connection error");
            }
        }
    }
}
