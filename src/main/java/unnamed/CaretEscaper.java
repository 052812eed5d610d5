package unnamed;

/**
 * This escaper escapes specific characters with a caret ("^") prefix.
 */
final class CaretEscaper extends KeyValueMap.Style.Escaper
{
	// ---- methods ----

	/**
	 * Checks whether a character needs escaping or not.
	 * @param c The character to check.
	 * @return true if it has to be escaped, false otherwise.
	 */
	@Override
	protected final boolean needsEscape(final char c)
	{ 
		switch (c)
		{
			case '^':
			case '&':
			case '|':
			case '(':
			case ')':
				return true;
			
			default:
				return false;
		}
	}	
	
	
	/**
	 * Escapes a single character. The characters &, |, ( and ) are
	 * prepended by a caret for the windows console.
	 * @param escapedString The escaped string to append the escape character sequence.
	 * @param c             The character to escape.
	 * @return The escaped character.
	 */
	@Override
	protected final char escapeChar(final StringBuffer escapedString, final char c)
	{
		switch (c)
		{
			case '&':
			case '|':
			case '(':
			case ')':
				escapedString.append('^');
		}
		
		return c;
	}
}
