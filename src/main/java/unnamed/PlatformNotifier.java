package unnamed;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Tray actions go to actions and are ignored until setActions has been called.
 */
public final class PlatformNotifier extends Notifier
{
	private TrayController trayController;
	
	public PlatformNotifier()
	{
		trayController = new TrayController(new TrayController.Callbacks()
		{
			@Override
			public void onQuit()
			{
				if (actions != null) actions.quit();
			}
			
			@Override
			public void onUpdate()
			{
				if (actions != null) actions.openWebsite();
			}
			
			@Override
			public void onSettings()
			{
				if (actions != null) actions.openLocation();
			}
		});
	}
	
	@Override
	public void showConfirmation(final String message, final String yesButton, final Runnable r) {
		JFrame owner = new JFrame();
		// With no yes button, only a warning is shown and r is never run.
		if(yesButton == null) {
			JOptionPane.showMessageDialog(owner, message, StringResources.getString("WARNING_KEY"),
					JOptionPane.WARNING_MESSAGE);
		} else {
			Object[] options = {   yesButton, StringResources.getString("OK_KEY")  };
			int option = JOptionPane.showOptionDialog(owner, message, StringResources.getString("WARNING_KEY"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					null, options, null);
			// r runs only when the first option, yesButton, is chosen. OK, or closing the dialog,
			// which returns -1, skips it.
			if (option == 0) r.run();
		}
		owner.dispose();
	}

	@Override
	public void setConnectedDevices(int n)
	{
		// The count is put directly in front of the resource text, with no separator added.
		trayController.connectedItem.setLabel(n + StringResources.getString("DEVICES_CONNECTED_KEY"));
	}

	@Override
	public void setDetectedDevices(int n)
	{
		trayController.detectedItem.setLabel(n + StringResources.getString("DEVICES_DETECTED_KEY"));
	}

	@Override
	public void showUpdateAvailable()
	{
		MenuItem updateItem = new MenuItem(StringResources.getString("UPDATE_AVAILABLE_KEY"));
		updateItem.setActionCommand("update");
		updateItem.addActionListener(trayController.menuListener);
		// Index 1 places the item just below the disabled title. Each call adds another item.
		trayController.menu.insert(updateItem, 1);
	}

	@Override
	public void setTrayVisible(boolean visible)
	{
		// Add or remove the tray icon if its state changes
		if (SystemTray.isSupported())
		{
			// Only a change of state touches the tray, so repeated calls never add the icon twice.
			// trayShown is updated even if adding fails.
			if (visible != trayController.trayShown)
			{
				SystemTray tray = SystemTray.getSystemTray();
				if (visible)
				{
					try
					{
						tray.add(trayController.trayIcon);
					}
					catch (AWTException e)
					{
						System.err.println(e);
					}
				}
				else
				{
					tray.remove(trayController.trayIcon);
				}
				trayController.trayShown = visible;
			}
		}
		else
		{
			Logger.log(trayController, "No system tray available");
		}
	}
	
	@Override
	public void showMessage(String caption, String text) {
		// Balloon messages are shown only on Windows. On other platforms this does nothing.
		if (trayController.trayIcon != null && Platform.isWindows())
		{
			trayController.trayIcon.displayMessage(caption, text, TrayIcon.MessageType.INFO);
		}
	}
}
