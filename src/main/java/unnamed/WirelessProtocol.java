/*
 * A Message2.Protocol built from the given names, adding nothing.
 */
package unnamed;

final class WirelessProtocol extends Message2.Protocol {
	WirelessProtocol(String... names) {
		super(names);
	}
}
