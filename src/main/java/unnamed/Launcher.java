/*
 * Opens a file through the Desktop API where it supports opening. It falls back on the system's
 * opener command when the API lacks support or opening fails.
 */
package unnamed;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Opens files and folders with the desktop's default application.
 */
public final class Launcher
{
	public static void open(File file)
	{
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
		{
			try
			{
				Desktop.getDesktop().open(file);
				return;
			}
			catch (IOException e)
			{
				Logger.log(Launcher.class, "Desktop could not open " + file + ": " + e);
			}
		}
		// Reached when Desktop cannot open or threw.
		String opener = Platform.isWindows() ? "explorer" : Platform.isMac() ? "open" : "xdg-open";
		Platform.execute(opener, file.getPath());
	}
}
