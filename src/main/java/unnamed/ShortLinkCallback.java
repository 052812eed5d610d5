/*
 * On a successful refresh, passes the service URL and the response, used as the session id, to
 * resolveLink so that a missing static link gets saved. Every failure callback ignores the error.
 */
package unnamed;

final class ShortLinkCallback implements BoardRefreshTask.RefreshCallback {
    final unnamed.StaticLinkToggleListener owner;

    final String link;

    ShortLinkCallback(unnamed.StaticLinkToggleListener owner, String link) {
        this.owner = owner;
        this.link = link;
    }

    @Override
    public final void onSuccess(String response) {
        unnamed.SessionManager.SessionManagerHolder.getInstance().resolveLink(link, response);
    }

    @Override
    public final void onInternalError() {
    }

    @Override
    public final void onServiceNotFound() {
    }

    @Override
    public final void onNoResponse() {
    }
}
