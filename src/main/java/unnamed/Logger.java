package unnamed;

/**
 * Writes log lines to standard output.
 */
public final class Logger
{
	/**
	 * @param tag	a String, a class or an object whose class names the line
	 */
	public static void log(Object tag, String message)
	{
		String name = String.valueOf(tag);
		if (!(tag instanceof String))
		{
			name = (tag instanceof Class ? (Class<?>) tag : tag.getClass()).getName();
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		System.out.println(name + ": " + message);
	}
}
