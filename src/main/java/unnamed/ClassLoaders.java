package unnamed;

/** The class loaders that classes named at run time are loaded with. */
public final class ClassLoaders
{
	public static ClassLoader getDefault()
	{
		return ClassLoaders.class.getClassLoader();
	}

	public static ClassLoader contextLoader()
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return (loader != null) ? loader : getDefault();
	}
}
