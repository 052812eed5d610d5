package unnamed;

import java.util.Locale;

public final class Numbers
{
	// ---- static method ----

	/**
	 * Converts an Object to a double. Returns the default value, if the given Object can not 
	 * be converted to a double, or throws a NumberFormatException, if no default value is given.
	 * Conversion succeeds, if the Object is a Number, a String starting with "0x" followed by a
	 * hexadecimal integer, the String "Infinity", "+Infinity", "-Infinity" or "NaN" (ignoring case),
	 * or a String that can be parsed by the system double parser.
	 * 
	 * @param value The object.
	 * @param defaultValue A default value.
	 * @return The double.
	 */
	public static double parseDouble(Object value, Double defaultValue)
	{
		double doubleValue;
		
		// null?
		if (value == null)
		{
			// Throw an exception?
			if (defaultValue == null)
			{
				throw new NumberFormatException("null");
			}
			
			// Return the default value.
			doubleValue = defaultValue;
		}
		
		// Is a number?
		else if (value instanceof Number)
		{
			doubleValue = ((Number)value).doubleValue();
		}
		
		// Is something else
		else
		{
			String stringValue = value.toString();
			
			// Starts with "0x"?
			if (stringValue.startsWith("0x"))
			{
				try
				{
					// Parse as hexadecimal number.
					doubleValue = Long.parseLong(stringValue.substring(2), 16);
				}
				
				// Parse error?
				catch (Exception e2)
				{
					// Throw an exception?
					if (defaultValue == null)
					{
						throw new NumberFormatException(stringValue);
					}
					
					// Return the default value.
					doubleValue = defaultValue;
				}
			}
			
			// Equal "Infinity" or "+Infinity"?
			else if (Comparators.ignoreCase.compare("Infinity", stringValue) == 0 || Comparators.ignoreCase.compare("+Infinity", stringValue) == 0)
			{
				doubleValue = Double.POSITIVE_INFINITY;
			}
			
			// Equal "-Infinity"?
			else if (Comparators.ignoreCase.compare("-Infinity", stringValue) == 0)
			{
				doubleValue = Double.NEGATIVE_INFINITY;
			}
			
			// Equal "NaN"?
			else if (Comparators.ignoreCase.compare("NaN", stringValue) == 0)
			{
				doubleValue = Double.NaN;
			}
			
			else
			{
				try
				{
					// Parse the double.
					doubleValue = Double.parseDouble(stringValue);
				}
				
				// Parse error?
				catch (Exception e3)
				{
					// Throw an exception?
					if (defaultValue == null)
					{
						throw new NumberFormatException(stringValue);
					}
					
					// Return the default value.
					doubleValue = defaultValue;
				}
			}
		}

		return doubleValue;
	}
	
	
	/**
	 * Converts an Object to an integer. Returns 0, if the given Object can not 
	 * be converted. Conversion succeeds, if the Object is a Number, a 
	 * String that can be parsed as long or double, or a String starting with "0x" followed by a
	 * hexadecimal integer. The result is clamped to the integer range.
	 * 
	 * @param value The object.
	 * @return The integer.
	 */
	public static int toInt(Object value)
	{
		return (int)Math.min(2147483647L, Math.max(-2147483648L, parseLong(value, Long.valueOf(Integer.valueOf(0).longValue()))));
	}
	
	
	/**
	 * Converts an Object to a long. Returns the default value, if the given Object can not 
	 * be converted to a long, or throws a NumberFormatException, if no default value is given.
	 * Conversion succeeds, if the Object is a Number, a String starting with "0x" followed by a
	 * hexadecimal integer, or a String that can be parsed by the system long or double parser.
	 * 
	 * @param value The object.
	 * @param defaultValue A default value.
	 * @return The long.
	 */
	private static long parseLong(Object value, Long defaultValue)
	{
		long longValue;
		
		// null?
		if (value == null)
		{
			// Throw an exception?
			if (defaultValue == null)
			{
				throw new NumberFormatException("null");
			}
			
			// Return the default value.
			longValue = defaultValue;
		}
		
		// Is a number?
		else if (value instanceof Number)
		{
			longValue = ((Number)value).longValue();
		}
		
		// Is something else
		else
		{
			String stringValue = value.toString();
			
			// Starts with "0x"?
			if (stringValue.startsWith("0x"))
			{
				try
				{
					// Parse as hexadecimal number.
					longValue = Long.parseLong(stringValue.substring(2), 16);
				}
				
				// Parse error?
				catch (Exception e2)
				{
					// Throw an exception?
					if (defaultValue == null)
					{
						throw new NumberFormatException(stringValue);
					}
					
					// Return the default value.
					longValue = defaultValue;
				}
			}
			
			else
			{
				try
				{
					// Parse as decimal long.
					longValue = Long.parseLong(stringValue);
				}
				
				catch (NumberFormatException e3)
				{
					try
					{
						// Parse the double.
						double doubleValue = Double.parseDouble(stringValue);
						
						if (doubleValue < -9223372036854775807D)
						{
							longValue = Long.MIN_VALUE;
						}
						
						else if (doubleValue > 9223372036854775807D)
						{
							longValue = Long.MAX_VALUE;
						}
						
						else
						{
							longValue = (long)doubleValue;
							
						}
					}
					
					// Parse error?
					catch (Exception e2)
					{
						// Throw an exception?
						if (defaultValue == null)
						{
							throw new NumberFormatException(stringValue);
						}
						
						// Return the default value.
						longValue = defaultValue;
					}
				}
			}
		}

		return longValue;
	}
	
	
	/**
	 * Formats a double. Applies the least number of fraction digits up to at most 11 digits. 
	 * Returns "NaN", "Infinity" or "-Infinity" for values that are not finite.
	 * 
	 * @param value The double to format.
	 * @return The formatted double.
	 */
	public static String format(double value)
	{
		String valueString;
		
		// Is not a number?
		if (Double.isNaN(value))
		{
			valueString = "NaN";
		}

		// Is infinite?
		else if (Double.isInfinite(value))
		{
			valueString =  (value < 0D) ? "-Infinity" : "Infinity";
		}
		else
		{
			// Find the least number of fraction digits that represents the value within a small tolerance.
			int fractionDigits;
		
			search:
			
			// Is finite?
			if (!Double.isInfinite(value) && !Double.isNaN(value))
			{
				for (fractionDigits = 0; fractionDigits < 11; fractionDigits++)
				{
					double multiplier = Math.pow(10D, fractionDigits);
					double multipliedValue = value * multiplier;
					double result = Math.abs((multipliedValue - (double)Math.round(multipliedValue))) / multiplier;
					
					if (result <= 0.00000000011641532182693481D)
					{
						break search;
					}
				}
				
				fractionDigits = 11;
			}
			
			else
			{
				fractionDigits = 0;
			}
			
			// No fraction digits needed?
			if (fractionDigits <= 0)
			{
				valueString = Long.toString(Math.round(value));
			}
			
			else
			{
				valueString = String.format(Locale.ROOT, String.format(Locale.ROOT, "%%.%df", Integer.valueOf(fractionDigits)), Double.valueOf(value));
			}
		}
		
		return valueString;
	}
	
	
	/**
	 * Calculates a robust mean: the mean of the values within two standard deviations of the
	 * plain mean, if more than half of the values lie in that range. The values are always
	 * read from the start of the array; the offset is not used.
	 */
	public static double robustMean(double[] data, int offset, int length)
	{
		double mean = mean(data, 0, length);
		
		// Calculate the variance.
		double deviation;
		
		// Ensure at least two values.
		if (length < 2)
		{
			deviation = 0D;
		}
		
		else
		{
			double squaredDeviationSum = 0D;

			for (int i = 0; i < length; i++)
			{
				double diff = data[i] - mean;
				squaredDeviationSum += diff * diff;
			}
			
			deviation = squaredDeviationSum / length;
		}
		
		// Standard deviation.
		double root;
		
		if (deviation == 0D)
		{
			root = 0D;
		}
		
		else
		{
			root = Math.sqrt(deviation);
		}
			
		// Calculate clipping range.
		double min = mean - 2D * root;
		double max = mean + 2D * root;
		
		double robustMeanValue;
		
		if (length == 0)
		{
			robustMeanValue = 0D;
		}
		
		// Too few values or empty range? => Use the plain mean.
		else if (length < 3 || min >= max)
		{
			robustMeanValue = mean(data, 0, length);
		}
		
		// Calculate the robust mean.
		else
		{
			double robustMeanSum = 0D;
			int robustMeanCount = 0;
			
			for (int i = 0; i < length; i++)
			{
				// Is in clipping range?
				if (data[i] >= min && data[i] <= max)
				{
					robustMeanSum += data[i];
					robustMeanCount++;
				}
			}
			
			if (robustMeanCount > length / 2)
			{
				robustMeanValue = robustMeanSum / robustMeanCount;
			}
			
			else
			{
				robustMeanValue = mean(data, 0, length);
			}
		}
		
		return robustMeanValue;
	}
	
	
	/**
	 * Calculates a mean value.
	 */
	private static double mean(double[] data, int offset, int length)
	{
		double meanValue = 0.0D;
		
		if (length != 0)
		{
			for (int i = 0; i < length; i++)
			{
				meanValue += data[offset + i];
			}
			
			meanValue /= length;
		}
		
		return meanValue;
	}
	
	
	/**
	 * Converts an Object to a long. Returns 0, if the given Object can not 
	 * be converted to a long. Conversion succeeds, if the Object is a Number, a 
	 * String starting with "0x" followed by a hexadecimal integer, or a String that
	 * can be parsed by the system long or double parser.
	 * 
	 * @param value The object.
	 * @return The long.
	 */
	public static long toLong(Object value)
	{
		return parseLong(value, new Long(0L));
	}
}
