package unnamed;

import android.os.Handler;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Base of the web-service clients: runs a request on the caller's thread (through {@link HttpErrorSimulator}
 * first) and turns a request that got no HTTP answer into an {@link HttpFailure}.
 */
public class BaseClient {

    /** What every request carries: the service's base URL, and whether its task was closed. */
    public static class RequestBase {
        public String serverUrl;
        public volatile boolean aborted;
    }

    public static final class HttpFailure extends Exception {

        public enum HttpFailureType {
            NO_RESPONSE,
            SERVICE_NOT_FOUND,
            INTERNAL_ERROR
        }

        public final HttpFailureType reason;

        public HttpFailure(HttpFailureType reason, Throwable cause) {
            super(String.valueOf(reason), cause);
            this.reason = reason;
        }
    }

    private final HttpClient client;

    protected BaseClient(Handler handler, HttpClient client) {
        this.client = client != null ? client : ViewerUrls.createHttpClient();
    }

    /**
     * Sends the request and reads the whole answer, which frees the connection for the next request.
     * An aborted request is not sent. Host unknown or refusing: SERVICE_NOT_FOUND; no valid request or
     * answer: INTERNAL_ERROR; any other I/O failure (timeout, dropped connection): NO_RESPONSE.
     */
    protected final HttpResponse execute(RequestBase request, HttpUriRequest httpRequest) throws HttpFailure {
        if (request.aborted)
            throw new HttpFailure(HttpFailure.HttpFailureType.NO_RESPONSE, null);
        HttpResponse response = HttpErrorSimulator.InstanceHolder.getInstance().simulate(httpRequest);
        if (response != null)
            return response;
        try {
            response = client.execute(httpRequest);
            HttpEntity entity = response.getEntity();
            if (entity != null)
                response.setEntity(new BufferedHttpEntity(entity));
            return response;
        } catch (UnknownHostException | ConnectException e) {
            throw new HttpFailure(HttpFailure.HttpFailureType.SERVICE_NOT_FOUND, e);
        } catch (ClientProtocolException | RuntimeException e) {
            throw new HttpFailure(HttpFailure.HttpFailureType.INTERNAL_ERROR, e);
        } catch (IOException e) {
            throw new HttpFailure(HttpFailure.HttpFailureType.NO_RESPONSE, e);
        }
    }

    /** The response body as UTF-8 text (unless it names another charset); null when there is none. */
    protected final String readContent(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
    }

    protected final String readBody(HttpResponse response) throws IOException {
        return readContent(response);
    }

    protected final void setJsonBody(HttpEntityEnclosingRequest request, String json) {
        request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
    }
}
