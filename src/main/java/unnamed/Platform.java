package unnamed;

import java.util.Arrays;
import java.util.Locale;

/**
 * Operating system checks and command execution.
 */
public final class Platform
{
	private static final String OS = System.getProperty("os.name").toLowerCase(Locale.ROOT);
	
	public static boolean isWindows() { return OS.startsWith("windows"); }
	public static boolean isMac() { return OS.startsWith("mac"); }
	public static boolean isLinux() { return OS.contains("linux"); }
	
	public static boolean isDarkMode()
	{
		if (!isMac()) return false;
		String style = execute("defaults", "read", "-g", "AppleInterfaceStyle");
		return style != null && style.contains("Dark");
	}
	
	/**
	 * Runs a command and waits for it.
	 * 
	 * @return its output, standard error included, or null when it could not be run
	 */
	public static String execute(String... command)
	{
		try
		{
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = ResourceLoader.read(process.getInputStream());
			process.waitFor();
			return output;
		}
		catch (Exception e)
		{
			Logger.log(Platform.class, "Could not run " + Arrays.toString(command) + ": " + e);
			return null;
		}
	}
}
