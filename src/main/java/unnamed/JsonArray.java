package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Ordered JSON array for the protocol's debug descriptions. */
public class JsonArray {
	public final List<Object> list = new ArrayList<Object>();

	public JsonArray add(Object value) {
		list.add(value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) out.append(',');
			JsonObject.appendValue(out, list.get(i));
		}
		return out.append(']').toString();
	}
}
