package unnamed;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * This class contains various String comparators.
 */
public final class Comparators 
{
	public static final Comparator<String> natural = new ComparatorImpls.NaturalComparator();
	public static final Comparator<String> ignoreCase = new ComparatorImpls.IgnoreCaseComparator();
	public static final Comparator<String> collated = new ComparatorImpls.CollatorComparator();
	public static final Comparator<String> localized = new ComparatorImpls.LocaleComparator();

	public static final class ComparatorImpls
	{
	 /**
	 * An alternative case insensitive comparator by using Collators.
	 */
	public static final class LocaleComparator implements Comparator
	{
		// ---- constructors ----
	
		/**
		 * This constructor uses the default locale to compare with.
		 */
		public LocaleComparator()
	 	{
			this(Locale.getDefault());
		}
		
		  
		/**
		 * This constructor allows to specify for which locale to compare.
		 */
		private LocaleComparator(final Collator collator, final Locale locale)
		{
			this.collator = collator;
			this.locale = locale;
		}

	
		
		/**
		 * This constructor allows to specify for which locale to compare.
		 * @param locale The locale to use for character comparison.
		 */
		private LocaleComparator(final Locale locale)
		{
			this(Collator.getInstance(locale), locale);
		}

		// ---- fields ----

		private final Collator collator;
		private final Locale locale;
		  

		// --- methods ----

		
		/**
		 * Compares two strings by their lower cased forms using the collator.
		 */
		public final int compare(Object paramObject1, Object paramObject2)
		{
			final String paramString1 = (String)paramObject1;
			final String paramString2 = (String)paramObject2;
			
			return 
			(
				StringUtils.isEmpty(paramString1) 			// 1st empty?
				? (StringUtils.isEmpty(paramString2) 		// => true, then 2nd empty too?
				? 0 								// 		=> yes, then they are equals
				: -1)								// 		=> no, so 1st is lesser than 2nd
				: (StringUtils.isEmpty(paramString2) 		// => no, 1st is not empty, then is 2nd empty?
				? 1									// 		=> yes, 1st is larger than 2nd
				: (collator.compare								// 		=> no, both not empty so start a locale aware 
				(											//				comparison
				paramString1.toLowerCase(locale),				// 				=> solely on lower cased items.		
				paramString2.toLowerCase(locale)))));	//											
		}
	 }
	
	
		/**
		 * A Standard collator comparator that more or less works like the
		 * default String comparator but can handle locale specific character
		 * sorting.
		 */
		public static final class CollatorComparator implements Comparator
		{
			// ---- constructors ----
		
			/**
			 * This constructor uses the default locale to compare with.
			 */
			public CollatorComparator()
		 	{
				this(Locale.getDefault());
			}
			
			  
			/**
			 * This constructor allows to specify which collator to compare with.
			 */
			private CollatorComparator(final Collator collator)
			{
				this.collator = collator;
			}
	
			
			
			/**
			 * This constructor allows to specify for which locale to compare.
			 * @param locale The locale to use for character comparison.
			 */
			private CollatorComparator(final Locale locale)
			{
				this(Collator.getInstance(locale));
			}

			// ---- fields ----

			private final Collator collator;
			  

			// --- methods ----

			/**
			 * Compares two objects.
			 */
			public final int compare(Object paramObject1, Object paramObject2)
			{
				String str1 = (String)paramObject1;
				String str2 = (String)paramObject2;
				
				return
				(
					StringUtils.isEmpty(str1) 	// 1st empty?
					? (StringUtils.isEmpty(str2) 			// => true, then 2nd empty too?
					? 0 								// 		=> yes, then they are equals
					: -1)								// 		=> no, so 1st is lesser than 2nd
					: (StringUtils.isEmpty(str2) 	    // => no, 1st is not empty, then is 2nd empty?
					? 1									// 		=> yes, 1st is larger than 2nd
					: (collator.compare(				// 		=> no, both not empty so start a locale aware comparison
					str1, str2))));			
			}
		}
		
		
		/**
		 * Compares two string ignoring their case.
		 */
		public static final class IgnoreCaseComparator implements Comparator
		{
			// ---- methods ----
			
			/**
			 * Compares two objects.
			 */
			public final int compare(Object paramObject1, Object paramObject2)
			{
				String str1 = (String)paramObject1;
				String str2 = (String)paramObject2;
				
				return 
				(
					StringUtils.isEmpty(str1) 		// 1st empty?
					? (StringUtils.isEmpty(str2) 				// => true, then 2nd empty too?
					? 0 									// 		=> yes, then they are equals
					: -1)									// 		=> no, so 1st is lesser than 2nd
					: (StringUtils.isEmpty(str2) 		// => no, 1st is not empty, then is 2nd empty?
					? 1										// 		=> yes, 1st is larger than 2nd
					: str1.compareToIgnoreCase(str2))); 		// 		=> no, both not empty so only ignore case comparison
			}
		}
		
		
		/**
		 * Compares two strings in their natural order.
		 */
		public static final class NaturalComparator implements Comparator
		{
			// ---- methods ----
			
			/**
			 * Compares two objects.
			 */
			public final int compare(Object paramObject1, Object paramObject2)
			{
				String paramString1 = (String)paramObject1;
				String paramString2 = (String)paramObject2;
				
				return 
				(
					StringUtils.isEmpty(paramString1) 		// 1st empty?
					? (StringUtils.isEmpty(paramString2) 				// => true, then 2nd empty too?
					? 0 									// 		=> yes, then they are equals
					: -1)									// 		=> no, so 1st is lesser than 2nd
					: (StringUtils.isEmpty(paramString2) 		// => no, 1st is not empty, then is 2nd empty?
					? 1										// 		=> yes, 1st is larger than 2nd
					: paramString1.compareTo(paramString2))); 		// 		=> no, both not empty so natural comparison
			}
		}
	}
	
}
