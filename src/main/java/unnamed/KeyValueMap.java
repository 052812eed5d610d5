package unnamed;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A class describing a key value map.
 */
public final class KeyValueMap extends TreeMap<String,String> implements Cloneable
{
	// ---- constructors ----

	/**
	 * Constructs a new key/value map.
	 */
	public KeyValueMap()
	{
		super(Comparators.ignoreCase);
	}
	
	/**
	 * Constructs a key/value map by parsing the given string
	 * using default parsing rules.
	 * @param paramString The parameter string to parse.
	 */
	public KeyValueMap(final String paramString)
	{
		this(paramString, true);
	}	
	
	/**
	 * Constructs a key/value map by parsing the given string
	 * using default parsing rules. Keys without a value always map to themselves.
	 * @param paramString The parameter string to parse.
	 * @param checkKeys Not used.
	 */
	private KeyValueMap(final String paramString, final boolean checkKeys)
	{
		this(paramString, true, (byte)0);
	}
	
	/**
	 * Constructs a key/value map by parsing the given string.
	 * Pairs are separated by semicolons, key and value by '=' or ':'.
	 * @param paramString The parameter string to parse.
	 * @param checkKeys Whether a key without a value maps to itself (otherwise to null).
	 * @param unused Not used.
	 */
	private KeyValueMap(final String paramString, final boolean checkKeys, final byte unused)
	{
		this();
	
		// Blank string?
		if (! StringUtils.isBlank(paramString))
		{
			int start = 0;
			
			while (start < paramString.length())
			{
				int end = paramString.indexOf(';', start);
	
				// No further semicolon found? => The pair extends to the end of the string.
				if (end < 0)
				{
					end = paramString.length();
				}
				
				// Empty pair? => Skip the semicolon.
				else if (end == start)
				{
					start += 1;
					continue;
				}
				
				String pair = paramString.substring(start, end).trim();
						
				int separator = pair.indexOf('=');
				
				// No equals sign found? => try to find a colon sign.
				if (separator <= 0)
				{
					separator = pair.indexOf(':');
				
					// Also no colon sign found? => Save the lower-cased key alone.
					if (separator <= 0)
					{
						String key = pair.toLowerCase(Locale.ROOT).trim();
						
						put(key, checkKeys ? key : null);
					}
					
					// Save key-value-pair.
					else
					{
						String key = pair.substring(0, separator).trim();
						
						put(key, pair.substring(separator + 1).trim());
					}
				}
				
				// Save key-value-pair.
				else
				{
					String key = pair.substring(0, separator).trim();
					
					put(key, pair.substring(separator + 1).trim());
				}
	
				start = end + 1; // Start from the character after the semicolon.
			}
		}
	}
	
	
	// ---- methods ----
	
	/**
	 * Clones this key/value map.
	 */
	public final Object clone()
	{
		// Construct a new key/value map.
		KeyValueMap clone = new KeyValueMap();
		
		// Copy all key-value-pairs over to it.
		for (Iterator<Map.Entry<String,String>> i = entrySet().iterator(); i.hasNext();)
		{
			@SuppressWarnings("unchecked")
			Map.Entry<String,String> entry = i.next();
			
			clone.put(entry.getKey(), entry.getValue());
		}
		
		return clone;
	}	
	
	
	/**
	 * Writes this key/value map to a string.
	 */
	public final String toString()
	{
		Style style = Style.cookieStyle;
		
		boolean first = false;
		StringBuffer buffer = new StringBuffer();
		
		// Write each key-value-pair to string.
		for (Iterator<Map.Entry<String,String>> i = entrySet().iterator(); i.hasNext();)
		{
			if (first)
			{
				buffer.append(style.pairSeparator);
			}
			
			else
			{
				first = true;
			}
			
			// Get next key-value-pair.
			@SuppressWarnings("unchecked")
			Map.Entry<String,String> entry = i.next();
			
			// Return the key.
			String key = (String)entry.getKey();
			
			// Return the optional value.
			String value = (String)entry.getValue();
			
			if (style.keyPrefix != null)
			{
				buffer.append(style.keyPrefix);
			}
			
			if (style.keyEscaper != null)
			{
				key = style.keyEscaper.encode(key);
			}
			
			buffer.append(key);
		
			if (style.keySuffix != null)
			{
				buffer.append(style.keySuffix);
			}
			
			if (style.valueEscaper != null)
			{
				value = style.valueEscaper.encode(value);
			}
			
			// Has value?
			if (value != null)
			{
				buffer.append(style.keyValueSeparator);
				
				if (style.valuePrefix != null)
				{
					buffer.append(style.valuePrefix);
				}
				
				buffer.append(value);
				
				if (style.valueSuffix != null)
				{
					buffer.append(style.valueSuffix);
				}
			}
		}
		
		// Construct a string and return it.
		return buffer.toString();
	}	
	
	// ---- nested types ----
	
	public static final class Style
	{
		// ---- static fields ----
		
		/**
		 * This escaper uses the caret character to escape problematic characters.
		 * The characters '&', '|', '(' and ')' are prepended by a caret "^";
		 * values with whitespace are surrounded by double quotes.
		 */
		public static final KeyValueMap.Style.Escaper windowsEscaper = new CaretEscaper();
		
		
		/**
		 * The escaper used on systems other than Windows.
		 */
		public static final KeyValueMap.Style.Escaper plainEscaper = new BackslashEscaper();
		
		
		/**
		 * The style using ": " and "; " as separators, as in headers.
		 */
		public static final KeyValueMap.Style headerStyle = new Style(": ", "; ");
		
		
		/**
		 * The style as used in cookies.
		 */
		public static final KeyValueMap.Style cookieStyle = new Style("=", ";");
		
		
		/**
		 * The platform specific style as used in the commandline.
		 */
		public static final KeyValueMap.Style platformStyle;
		
		
		// Select platform specific escaper.
		static
		{
			Escaper escaper;
			
			String osName = System.getProperty("os.name");
			
			// Is windows system?
			if ((osName == null ? "" : osName).toLowerCase().indexOf("windows") != -1)
			{
				escaper = windowsEscaper;
			}
			
			// Is other system.
			else
			{
				escaper = plainEscaper;
			}
			
			platformStyle = new Style(
					" ",	// keyValueSeparator
					" ", 	// pairSeparator
					"--", 	// keyPrefix
					null, 	// keySuffix
					null, 	// keyEscaper
					null, 	// valuePrefix
					null, 	// valueSuffix
					escaper); // valueEscaper
		}
		
		
		// ---- fields ----
				
		public final String keyValueSeparator;
		public final String pairSeparator;
		public final String keyPrefix;
		public final String keySuffix;
		public final Encoder keyEscaper;
		public final String valuePrefix;
		public final String valueSuffix;
		public final Encoder valueEscaper;		
		
		
		// ---- constructor ----
	
		/**
		 * Constructs a new formatting options instance.
		 */
		private Style(final String keyValueSeparator, final String pairSeparator)
		{
			this.keyValueSeparator = keyValueSeparator;
			this.pairSeparator = pairSeparator;
			this.keyPrefix = null;
			this.keySuffix = null;
			this.keyEscaper = null;
			this.valuePrefix = null;
			this.valueSuffix = null;
			this.valueEscaper = null;
		}		
		
	
		/**
		 * Constructs a new formatting options instance. Only the separators, the key prefix
		 * and the value escaper are taken over.
		 */	
	
		private Style(
				  final String keyValueSeparator, 
				  final String pairSeparator,
				  final String keyPrefix,
				  final String keySuffix,
				  final Encoder keyEscaper,
				  final String valuePrefix,
				  final String valueSuffix,
				  final Encoder valueEscaper)
		{
			this.keyValueSeparator = keyValueSeparator;
			this.pairSeparator = pairSeparator;
			this.keyPrefix = keyPrefix;
			this.keySuffix = null;
			this.keyEscaper = null;
			this.valuePrefix = null;
			this.valueSuffix = null;
			this.valueEscaper = valueEscaper;
		}
			
		
		// ---- nested types ----
		
		
		public abstract static class Escaper implements Encoder
		{
			// ---- members ----
			
			protected abstract char escapeChar(final StringBuffer stringBuffer, final char c);			
			protected abstract boolean needsEscape(final char c);
					
					
			// ---- methods ----
			
			
			/**
			 * Escapes the given string in a specified manner.
			 * If the string contains characters that need escaping, each character is passed
			 * to the escaping method. If it contains whitespace, the string is surrounded by
			 * double quotes. 
			 * @param uncookedString The string which may contain characters that must be escaped.
			 * @return The cooked string to use, or null for null.
			 */
			public final String encode(final String uncookedString)
			{
				StringBuffer tempBuffer;
				String cookedString = uncookedString; // default
				
				if (cookedString != null)
				{
					tempBuffer = new StringBuffer();
					
					// See if we have white spaces and special chars.
					final int l = cookedString.length();
					boolean hasSpecial = false;
					boolean hasWhite = false;
					
					for (int p = 0; p < l; p++)
					{
						final char ch = cookedString.charAt(p);
						
						if (needsEscape(ch))
							hasSpecial = true;
						else if (StringUtils.isWhitespace(ch))
							hasWhite = true;
					}
					
					// Any special whitespaces or escape characters?
					if (hasSpecial || hasWhite)
					{
						// Yes, so escape using appropriate escape char.
						if (hasWhite) tempBuffer.append('"');								
						for (int p = 0; p < l; p++)
						{
							final char c = escapeChar(tempBuffer, cookedString.charAt(p));						
							if (c != 0) tempBuffer.append(c);
						}
						if (hasWhite) tempBuffer.append('"');
						
						cookedString = tempBuffer.toString();
					}
				}
				
				return cookedString;
			}
			
					
		}
	
		
		/**
		 * Converts a string into an encoded form.
		 */
		public static interface Encoder
		{
			// ---- methods -----
			
			/**
			 * Encodes the given string.
			 * @param input The string to encode.
			 * @return The encoded string.
			 */		
			public String encode(String input);
			
		}
	
	} // Style
	
}
