package unnamed;

import java.util.logging.Level;

import org.jnativehook.GlobalScreen;
import org.jnativehook.keyboard.NativeKeyListener;

/**
 * The global key hook, registered once. Where its native library cannot load, it stays off.
 */
public final class KeyHook
{
	private static Boolean available;
	
	/**
	 * @return whether the global hook is registered
	 */
	static synchronized boolean register()
	{
		if (available == null)
		{
			java.util.logging.Logger.getLogger("org.jnativehook").setLevel(Level.OFF);
			try
			{
				GlobalScreen.registerNativeHook();
				available = true;
			}
			catch (Throwable e)
			{
				Logger.log(KeyHook.class, "The global input hook is unavailable: " + e);
				available = false;
			}
		}
		return available;
	}
	
	public static void addListener(NativeKeyListener listener)
	{
		if (register()) GlobalScreen.addNativeKeyListener(listener);
	}
	
	public static void removeListener(NativeKeyListener listener)
	{
		if (register()) GlobalScreen.removeNativeKeyListener(listener);
	}
}
