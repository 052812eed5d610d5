package unnamed;

/** A mutable pair of two values. */
public class Pair2<A, B> {
	public A first;
	public B second;

	public Pair2(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
