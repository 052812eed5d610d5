package unnamed;

/** The app-wide holder ({@link AppContext}) under the name the session and sharing code use. */
public final class AppInfo extends AppContext {
	AppInfo() { }
}
