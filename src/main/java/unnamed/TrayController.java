package unnamed;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Holds the system tray icon and menu for the PlatformNotifier
 */
public final class TrayController
{
	TrayIcon trayIcon;
	PopupMenu menu;
	MenuItem detectedItem;
	MenuItem connectedItem;
	
	TrayController.Callbacks callbacks;
	
	/**
	 * Loads the icon, tints it when required, and builds the tray icon with its menu.
	 */
	public TrayController(Callbacks callbacks)
	{
		this.callbacks = callbacks;
		
		Image icon = ResourceLoader.loadImage("system_tray_icon.png");
		
		// Recolor the icon on Mac OS X outside dark mode or if the dark tray icon preference is enabled
		if ((Platform.isMac() && !Platform.isDarkMode()) || Preferences.getInstance().getBoolean("PREF_KEY_DARK_TRAY_ICON"))
		{
			icon = ConnectionHelper.tint(icon, 0, 0, 0);
		}

		// On every platform except Mac, this icon and menu are replaced below. buildMenu then runs
		// twice, and menu ends up as the second popup.
		trayIcon = new TrayIcon(icon, StringResources.getString("PROGRAM_NAME_KEY"), buildMenu());
		if (!Platform.isMac()) // Do not auto-size icon on Mac OS X
		{
			PopupMenu popup = buildMenu();
			// Scales to the width a plain TrayIcon reports. A height of -1 keeps the aspect ratio.
			trayIcon = new TrayIcon(icon.getScaledInstance(new TrayIcon(icon).getSize().width, -1, Image.SCALE_SMOOTH), trayIcon.getToolTip(), popup);
		}
		
		// Events from the icon itself go to the same listener, which ignores any without an action
		// command.
		trayIcon.addActionListener(menuListener);
	}
	
	ActionListener menuListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Commands match the strings set in buildMenu and in
			// PlatformNotifier.showUpdateAvailable.
			if (e == null || e.getActionCommand() == null) return;
			
			if (e.getActionCommand().equals("quit"))
			{
				callbacks.onQuit();
			}
			else if (e.getActionCommand().equals("update"))
			{
				callbacks.onUpdate();
			}
			else if (e.getActionCommand().equals("settings"))
			{
				callbacks.onSettings();
			}
		}
	};
	
	/**
	 * Replaces menu as a side effect. The two status items are created only once, so their labels
	 * survive a rebuild.
	 */
	private PopupMenu buildMenu()
	{
		menu = new PopupMenu();
		
		MenuItem titleItem = new MenuItem(UpdateChecker.getProgramNameWithVersion());
		titleItem.setEnabled(false);
		menu.add(titleItem);
		menu.addSeparator();
		
		if (detectedItem == null) detectedItem = new MenuItem("");
		menu.add(detectedItem);
		if (connectedItem == null) connectedItem = new MenuItem("");
		menu.add(connectedItem);

		menu.addSeparator();
		
		MenuItem settingsItem = new MenuItem(StringResources.getString("SETTINGS_KEY"));
		settingsItem.setActionCommand("settings");
		menu.add(settingsItem);
		settingsItem.addActionListener(menuListener);

		menu.addSeparator();
		
		MenuItem quitItem = new MenuItem(StringResources.getString("QUIT_KEY"));
		quitItem.setActionCommand("quit");
		menu.add(quitItem);
		quitItem.addActionListener(menuListener);
		
		return menu;
	}

	public interface Callbacks
	{
		void onQuit();
		void onUpdate();
		void onSettings();
	}

	/**
	 * Whether the icon is currently in the system tray. PlatformNotifier keeps this in step.
	 */
	boolean trayShown = false;
}
