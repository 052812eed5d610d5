package unnamed;

/** The assertions of {@link Asserts} under the name some callers use. */
public final class Check extends Asserts {
	private Check() { }
}
