package unnamed;

public final class Holder<T>
{
	// ---- fields ----

	public T value;

	// ---- methods ----

	/**
	 * Tests this holder for equality.
	 */
	@SuppressWarnings("unchecked")
	public final boolean equals(final Object holderOrValue)
	{
		// Unpack nested holders.
		Object elseValue = holderOrValue;

		while (elseValue instanceof Holder==true)
		{
			elseValue = ((Holder<Object>)elseValue).value;
		}

		return (elseValue != null)
		       ? elseValue.equals(value)
		       : (value == null || value.equals(null));
	}


	/**
	 * Computes the hash code for this holder.
	 */
	public final int hashCode()
	{
		return (value == null) ? 0 : value.hashCode();
	}
	
		
	/**
	 * Writes a string representation for this holder
	 */
	public final String toString()
	{
		return (value == null) ? "null" : value.toString();
	}	
}
