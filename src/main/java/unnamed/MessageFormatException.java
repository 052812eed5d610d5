/*
 * Unchecked IllegalArgumentException subtype that carries only a detail message.
 */
package unnamed;

public final class MessageFormatException extends IllegalArgumentException
{
	public MessageFormatException(String message)
	{
		super(message);
	}
}
