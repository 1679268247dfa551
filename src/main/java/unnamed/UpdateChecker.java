/*
 * Locates the running jar, builds the displayed program name and, on a background thread, reads a
 * remote text file to see whether a newer release exists, passing any newer version name to an
 * UpdateListener.
 */
package unnamed;

import com.floriandraschbacher.deskdockserver.Main;

import java.io.File;
import java.net.URLDecoder;

public class UpdateChecker {
	
	public static File getJarFile(){
		String codeSourcePath = 
				Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		File currentFile = null;
		try {
			// The code source path is URL-encoded, so "/opt/My%20Apps/app.jar" decodes to "/opt/My
			// Apps/app.jar"; URLDecoder also turns "+" into a space. On failure null is returned.
			currentFile = new File(URLDecoder.decode(codeSourcePath, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (currentFile==null)
			Logger.log(UpdateChecker.class, "Could not get jar file");
		return currentFile;
	}
	
	public static String getProgramNameWithVersion(){
		return StringResources.getString("PROGRAM_NAME_KEY") + " 1.2.2";
	}
	
	/**
	 * Starts a thread to check for updates.
	 * @param listener	called if a newer version is found
	 */
	public static void checkForUpdates(final UpdateListener listener) {
		new UpdateCheckThread(listener).start();
	}
	
	static final class UpdateCheckThread extends Thread {

		private UpdateListener listener;
		
		public UpdateCheckThread(final UpdateListener listener) {
			this.listener = listener;
		}
		
		@Override
		public final void run() {
			try {
				// The address can be replaced with the update.url system property.
				String url = System.getProperty("update.url", "https://updates.example/DeskDockServer_Update.txt?dl=1");
				String updateInfo = ConnectionHelper.fetch(url);
				// The reply is expected as "code:name", e.g. "18: 1.3.0" gives code 18 and name
				// "1.3.0". A reply without a colon makes substring throw and the check ends
				// silently.
				int index = updateInfo.indexOf(":");
				int versionCode = Integer.parseInt(updateInfo.substring(0, index));
				String versionName = updateInfo.substring(index + 1).trim();
				// Only a code above 17 reaches the listener, which runs on this background thread.
				if (versionCode > 17) listener.onUpdateAvailable(versionName);
			} catch (Exception e) {
				// failed update checks are ignored
			}
		}
		
	}
	
	public static class UpdateListener{

		/**
		 * Called when an update is available.
		 * 
		 * @param version name of new version, e.g. "2.4.7"
		 */
		public void onUpdateAvailable(String version){
			Main.getTray().showUpdateAvailable();
			Main.onUpdateAvailable(version);
		}

	}
}
