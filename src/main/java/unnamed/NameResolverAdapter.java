/*
 * Implements SharedSessionConnection.NameResolver by passing each board URL and current name to
 * the session's preferences.resolveLink.
 */
package unnamed;

public final class NameResolverAdapter implements SharedSessionConnection.NameResolver {
    final Session2 session;

    public NameResolverAdapter(Session2 session) {
        this.session = session;
    }

    @Override
    public String resolve(String boardUrl, String currentName) {
        return session.preferences.resolveLink(boardUrl, currentName);
    }
}
