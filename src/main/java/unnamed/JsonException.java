package unnamed;

/** Unchecked error of JsonObject/JsonArray. */
public class JsonException extends RuntimeException {
	public JsonException(String message) { super(message); }
}
