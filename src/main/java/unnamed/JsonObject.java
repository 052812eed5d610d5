package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Ordered JSON object for the protocol's debug descriptions; a description given with a value is kept beside it as "key#". */
public class JsonObject {
	public static final Object NULL = new Object() {
		@Override
		public String toString() { return "null"; }
	};

	public final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JsonObject put(String key, Object value) {
		if (key == null) throw new JsonException("Null key.");
		map.put(key, value == null ? NULL : value);
		return this;
	}

	public JsonObject put(String key, Object value, String description) {
		put(key, value);
		if (description != null) map.put(key + "#", description);
		return this;
	}

	public JsonObject putInt(String key, int value) { return put(key, Integer.valueOf(value)); }

	@Override
	public String toString() { return format(-1); }

	/** JSON text; a negative indent writes it on one line. */
	public String format(int indent) {
		StringBuilder out = new StringBuilder();
		write(out, indent);
		return out.toString();
	}

	private void write(StringBuilder out, int indent) {
		out.append('{');
		boolean first = true;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (!first) out.append(',');
			first = false;
			if (indent >= 0) newLine(out, indent + 1);
			out.append(quote(entry.getKey())).append(':');
			Object value = entry.getValue();
			if (value instanceof JsonObject && indent >= 0) ((JsonObject) value).write(out, indent + 1);
			else appendValue(out, value);
		}
		if (indent >= 0 && !first) newLine(out, indent);
		out.append('}');
	}

	private static void newLine(StringBuilder out, int indent) {
		out.append('\n');
		for (int i = 0; i < indent; i++) out.append("  ");
	}

	static void appendValue(StringBuilder out, Object value) {
		if (value == null || value == NULL || value instanceof Number || value instanceof Boolean
				|| value instanceof JsonObject || value instanceof JsonArray) out.append(value);
		else out.append(quote(value.toString()));
	}

	public static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') out.append('\\').append(c);
			else if (c == '\n') out.append("\\n");
			else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
			else out.append(c);
		}
		return out.append('"').toString();
	}
}
