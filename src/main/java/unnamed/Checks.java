package unnamed;

/** The assertions of {@link Asserts} under the name some callers use. */
public final class Checks extends Asserts {
	private Checks() { }
}
