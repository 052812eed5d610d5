package unnamed;

/** The assertions of {@link Asserts} under the name some callers use. */
public final class Preconditions extends Asserts {
	private Preconditions() { }
}
