/*
 * Supplies the default HttpClient for ViewerUrls.createHttpClient, with a 15-second connection
 * timeout and a 10-second socket read timeout, both passed to HttpConnectionParams in
 * milliseconds.
 */
package unnamed;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

final class DefaultHttpClientFactory implements ViewerUrls.HttpClientFactory {
  @Override
  public final HttpClient createClient() {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, 1000 * 15);
    HttpConnectionParams.setSoTimeout(params, 1000 * 10);
    return new DefaultHttpClient(params);
  }
}
