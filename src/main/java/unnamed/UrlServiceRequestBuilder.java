/*
 * Builds a request URL from the base URL given by ViewerUrls and appends query parameters one at a
 * time.
 */
package unnamed;

import com.norletor.kapp.App;

public abstract class UrlServiceRequestBuilder extends ServiceRequestBuilder {

    protected String url = null;

    public StringBuilder urlBuilder = new StringBuilder(ViewerUrls.buildBaseUrl(App.getInstance()));

    @Override
    public final String getUrl() {
        return urlBuilder.toString();
    }

    @Override
    public final void addParam(String name, String value) {
        String additionSymbol;

        // The first parameter gets ? and later ones get &. From base B, adding (a, 1) and then (b,
        // 2) gives B?a=1&b=2, with names and values appended as given.
        if (urlBuilder.indexOf("?") > 0) {
            additionSymbol = "&";
        } else {
            additionSymbol = "?";
        }

        urlBuilder.append(additionSymbol)
                .append(name)
                .append("=")
                .append(value);
    }
}
