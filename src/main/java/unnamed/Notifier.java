package unnamed;

import com.floriandraschbacher.deskdockserver.Main;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public abstract class Notifier
{
	protected Actions actions;
	public final void setActions(Actions actions) { this.actions = actions; }
	
	public abstract void showConfirmation(String message, String yesButton, Runnable r);
	public abstract void setConnectedDevices(int n);
	public abstract void setDetectedDevices(int n);
	public abstract void showUpdateAvailable();
	public abstract void setTrayVisible(boolean visible);
	public abstract void showMessage(String caption, String text);
	
	public static class Actions
	{
		public void quit()
		{
			// Stop Android server again after it was automatically started
			if (Main.getConnector() != null && Main.getConnector().daemonStarted) {
				Logger.log(this,  "Adb daemon was started, so stop it again now");
				Platform.execute(Connector.command(new int[] { 117, 119, 116 }));
			}
			
			// System.exit does not return, so anything that must happen on quit has to come before
			// this line.
			System.exit(0);
		}

		/**
		 * Opens the website in a browser, using Desktop when supported and otherwise a
		 * per-platform command. Failures are only printed, never thrown.
		 */
		public void openWebsite()
		{
			String url = Main.getWebsiteUrl();
			
			// If possible, open website in default browser
			if (Desktop.isDesktopSupported())
			{
	            Desktop desktop = Desktop.getDesktop();
	            try
	            {
	                desktop.browse(new URI(url));
	            }
	            catch (IOException | URISyntaxException ex)
	            {
	                ex.printStackTrace();
	            }
			}
			// Desktop not supported
			else
			{
		        // On platforms other than Windows, Mac and Linux, nothing is opened.
		        if (Platform.isWindows())
		        {
			        Runtime run = Runtime.getRuntime();
			        try
			        {
			        	run.exec("rundll32 url.dll,FileProtocolHandler " + url);
			        }
			        catch (IOException e)
			        {
			        	e.printStackTrace();
			        }
		        }
		        else if (Platform.isMac())
		        {
		        	Runtime run = Runtime.getRuntime();
		        	try
		        	{
		        		run.exec("open " + url);
		        	}
		        	catch (IOException e)
		        	{
		        		e.printStackTrace();
		        	}
		        }
		        else if (Platform.isLinux())
		        {
		            Runtime runtime = Runtime.getRuntime();
		            String[] browsers = { "epiphany", "firefox", "mozilla", "konqueror", "netscape", "opera", "links", "lynx" };

		            // Builds a command such as: epiphany "url" || firefox "url" || ... With ||, sh
		            // tries each browser in turn until one exits successfully.
		            StringBuffer cmd = new StringBuffer();
		            for (int i = 0; i < browsers.length; i++)
		            	cmd.append( (i == 0  ? "" : " || " ) + browsers[i] +" \"" + url+ "\" ");

		            try
			        {
		            	runtime.exec( new String[] { "sh", "-c", cmd.toString() } );
			        }
			        catch (IOException e)
			        {
			        	e.printStackTrace();
			        }
		        }
			}
		}

		public void openLocation()
		{
			Launcher.open(Main.getLocation());
		}
	}
}
