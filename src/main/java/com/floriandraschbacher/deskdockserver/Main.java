package com.floriandraschbacher.deskdockserver;

import java.io.File;

import unnamed.Connector;
import unnamed.DeviceEventSource;
import unnamed.DeviceManager;
import unnamed.Logger;
import unnamed.Notifier;
import unnamed.Platform;
import unnamed.PlatformNotifier;
import unnamed.UpdateChecker;

/**
 * Starts the server: tray, adb host, device manager, input integration and the update check.
 */
public final class Main
{
	private static final String WEBSITE_URL = "https://updates.example/";
	
	private static Notifier tray;
	private static Connector connector;
	
	public static void main(String[] args)
	{
		tray = new PlatformNotifier();
		tray.setActions(new Notifier.Actions());
		connector = new Connector();
		
		DeviceManager manager = new DeviceManager(connector);
		manager.listener = new DeviceManager.ConnectionNotifier();
		DeviceEventSource.getInstance().addListener(manager);
		manager.systemIntegrator.start();
		manager.connectionHelper.start();
		
		// On Linux the tray shows only while devices are connected
		if (!isOsLinux()) tray.setTrayVisible(true);
		UpdateChecker.checkForUpdates(new UpdateChecker.UpdateListener());
	}
	
	public static Notifier getTray() { return tray; }
	public static Connector getConnector() { return connector; }
	public static boolean isOsLinux() { return Platform.isLinux(); }
	public static String getWebsiteUrl() { return WEBSITE_URL; }
	
	/**
	 * The folder of the program's jar, which holds the settings file and received files.
	 */
	public static File getLocation()
	{
		return UpdateChecker.getJarFile().getParentFile();
	}
	
	public static void onUpdateAvailable(String version)
	{
		Logger.log(Main.class, "Update available: " + version);
	}
}
