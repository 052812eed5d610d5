package unnamed;

/**
 * This escaper escapes specific characters with a backslash ("\") prefix.
 */
final class BackslashEscaper extends KeyValueMap.Style.Escaper
{
	@Override
	protected final boolean needsEscape(final char c)
	{
		switch (c)
		{
			case '\\':
			case '"':
			case '$':
			case '`':
				return true;

			default:
				return false;
		}
	}

	@Override
	protected final char escapeChar(final StringBuffer escapedString, final char c)
	{
		if (needsEscape(c))
			escapedString.append('\\');

		return c;
	}
}
