package unnamed;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import org.jnativehook.keyboard.NativeKeyEvent;

/**
 * Connects device events, display tracking and the input hook, and forwards input to the current device.
 */
public final class MainPresenter extends SystemIntegrator implements ConnectionManager.Listener, HookController.Listener, DeviceTracker.Listener, DeviceEventSource.Listener
{
	// Default switch shortcut key codes
	public static final ShortcutManager.Shortcut DEFAULT_SHORTCUT = new ShortcutManager.Shortcut(
			NativeKeyEvent.VC_F10, NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_SHIFT);
	
	private DeviceTracker deviceTracker;
	private HookController hookController;
	
	private Preferences.Listener prefListener = new Preferences.Listener()
	{
		@Override
		public void onPreferenceChanged(String key)
		{
			// Re-registering here makes a changed shortcut take effect immediately.
			if ("PREF_KEY_SWITCH_SHORTCUT".equals(key))
			{
				registerShortcut();
			}
		}
	};
	
	/**
	 * The hook controller reports input back to this presenter, and the tracker reports display
	 * changes to it.
	 */
	public MainPresenter(IntegratorListener listener)
	{
		super(listener);

		hookController = new DefaultHookController();
		hookController.setListener(this);
		
		deviceTracker = new DeviceTracker(this);
	}
	
	/**
	 * Registers every listener and the shortcut. stop removes the same set.
	 */
	@Override
	public void start()
	{
		hookController.start();
		ConnectionManager.addListener(this);
		DeviceEventSource.getInstance().addListener(this);
		Preferences.getInstance().addListener(prefListener);
		
		registerShortcut();
	}

	@Override
	public void stop()
	{
		hookController.stop();
		
		ConnectionManager.removeListener(this);
		DeviceEventSource.getInstance().removeListener(this);
		Preferences.getInstance().removeListener(prefListener);
		
		// Clears every shortcut in the shared manager, not only the one added by this presenter.
		ShortcutManager.getInstance().clear();
	}
	
	@Override
	public void onDeviceAdded(Device device)
	{
		deviceTracker.addDevice(device);
		// Every device change pushes the recomputed display areas to the hook so it matches the
		// tracker.
		hookController.setDisplayAreas(deviceTracker.getDisplayAreas());
	}
	
	@Override
	public void onDeviceRemoved(Device device)
	{
		deviceTracker.removeDevice(device);
		hookController.setDisplayAreas(deviceTracker.getDisplayAreas());
	}
	

	@Override
	public void onDeviceChanged(Device device)
	{
		deviceTracker.updateDevice(device);
		hookController.setDisplayAreas(deviceTracker.getDisplayAreas());
	}
	
	/**
	 * Returns the connection of the current device display, or null when there is no current
	 * display.
	 */
	private Connection getCurrentDevice()
	{
		if (deviceTracker.getCurrentDisplay() != null)
		{
			return deviceTracker.getCurrentDisplay().device.connection;
		}
		
		return null;
	}
	
	private MeasurementBatch pendingTransfer;
	
	@Override
	public void onConnectRequested(String id)
	{
		ConnectionManager.connect(id);
	}

	// Register a key listener which reacts to a key shortcut that can be set by the user
	private void registerShortcut()
	{
		ShortcutManager.Shortcut shortcut;
		String shortcutStr = Preferences.getInstance().getString("PREF_KEY_SWITCH_SHORTCUT");
		shortcut = ShortcutManager.Shortcut.parse(shortcutStr);
		// A missing or unparseable preference falls back to DEFAULT_SHORTCUT.
		if (shortcut == null) shortcut = DEFAULT_SHORTCUT;
		
		// Only one shortcut is kept. Clearing first stops the previous combination from still
		// triggering.
		ShortcutManager.getInstance().clear();
		
		ShortcutManager manager = ShortcutManager.getInstance();
		manager.shortcuts.put(shortcut, new ShortcutManager.Action()
		{
			@Override
			public void onTriggered()
			{
				Display target = deviceTracker.getTargetDisplay();
				// With no target from the tracker, the local display is used, which takes the
				// release branch below.
				if (target == null) target = ConnectionHelper.getLocalDisplay();
				
				if (target.isLocal())
				{
					// Currently controlling
					hookController.release();
					deviceTracker.setSwitching(true);
					deviceTracker.reset();
					
					// onDisplayChanged also accepts a null previous display.
					onDisplayChanged(deviceTracker.getCurrentDisplay(), target);
				}
				else
				{
					// Currently not controlling; start
					Point center = new Point(target.bounds.width / 2, target.bounds.height / 2);
					hookController.grab(target.bounds.x + center.x, target.bounds.y + center.y);
					deviceTracker.setSwitching(true);
					deviceTracker.move(target.bounds.x + center.x, target.bounds.y + center.y, 0, 0);
					deviceTracker.setSwitching(false);
				}
			}
		});
		// The key listener is added at most once. Later calls only replace the shortcut in the
		// map.
		if (!manager.listening)
		{
			KeyHook.addListener(manager.keyListener);
			manager.listening = true;
		}
	}
	
	/**
	 * Converts a global point to coordinates on the current device, scaled by the device dpi over
	 * the screen dpi. For example, (2020, 100) on a display at x=1920, y=0, with device dpi 192
	 * and screen dpi 96, gives offset (100, 100), scale 2 and result (200, 200). Returns null when
	 * there is no current display.
	 */
	private Point toScreenPoint(Point point)
	{
		if (deviceTracker.getCurrentDisplay() == null) return null;
		
		DeviceDisplay display = deviceTracker.getCurrentDisplay();
        Point p = new Point(point.x - display.bounds.x, point.y - display.bounds.y);
        
        float scale = (float) display.device.dpi / Toolkit.getDefaultToolkit().getScreenResolution();
        p = new Point((int) (p.getX() * scale), (int) (p.getY() * scale));
        return p;
	}
	
	@Override
	public void onConfigChanged()
	{
		Logger.log(this, "Config changed");
		deviceTracker.reload();
		hookController.setDisplayAreas((DisplayArea[]) null);
		hookController.setDisplayAreas(deviceTracker.getDisplayAreas());
	}

	@Override
	public void onDeviceSelected(String id)
	{
		listener.onText(id);
	}

	@Override
	public void onDisplayChanged(Display previous, Display current)
	{
		// previous may be null. Only non-local displays get deactivate and activate calls.
		if (previous != null && !previous.isLocal())
		{
			DeviceDisplay display = (DeviceDisplay) previous;
			listener.onDeactivated(display.device.connection);
		}
		
		if (!current.isLocal())
		{
			DeviceDisplay display = (DeviceDisplay) current;
			listener.onActivated(display.device.connection);
			
			// pendingTransfer stays set until a button is released, so a transfer in progress is
			// sent again to each device the pointer enters.
			if (pendingTransfer != null)
			{
				listener.onBatch(display.device.connection, pendingTransfer);
			}
		}
	}

	@Override
	public void onReleaseRequested()
	{
		hookController.release();
	}

	@Override
	public Point onMouseMoved(int x, int y, int dx, int dy)
	{
		// A null from the tracker is returned to the hook unchanged.
		Point translated = deviceTracker.move(x, y, dx, dy);
		if (translated != null)
		{
			// Active, use device movement
			Point point = toScreenPoint(translated);
			Connection connection = getCurrentDevice();
			if (point != null && connection != null)
			{
				listener.onRange(connection, point.x, point.y);
			}
			
			return translated;
		}
		else
		{
			// Inactive? Device is probably set to free control
			return null;
		}
	}

	@Override
	public void onMouseButton(int x, int y, int button, boolean down)
	{
		// Releasing any button finishes a pending transfer on the current device. The transfer is
		// cleared even when no device is current.
		if (!down && pendingTransfer != null)
		{
			Connection connection = getCurrentDevice();
			if (connection != null) listener.onFileBatch(connection, pendingTransfer);
			pendingTransfer = null;
		}
		
		// The button event is still forwarded after any transfer is finished.
		Point point = toScreenPoint(new Point(x, y));
		Connection connection = getCurrentDevice();
		if (point != null && connection != null)
		{
			listener.onMouseButton(connection, point.x, point.y, button, down);
		}
	}

	@Override
	public void onMouseWheel(int x, int y, int button)
	{
		Point point = toScreenPoint(new Point(x, y));
		Connection connection = getCurrentDevice();
		if (point != null && connection != null)
		{
			// The wheel value goes in the last argument, with 0 in the one before it.
			listener.onMouseMove(connection, point.x, point.y, 0, button);
		}
	}

	@Override
	public void onKeyPressed(int keycode, int modifiers, char character)
	{
		// Escape cancels a pending transfer but is still forwarded to the device below.
		if (keycode == KeyEvent.VK_ESCAPE)
		{
			pendingTransfer = null;
		}
		
		Connection connection = getCurrentDevice();
		if (connection != null)
		{
			listener.onKeyTyped(connection, ConnectionHelper.toKeyCode(keycode, modifiers), character);
		}
	}
	
	@Override
	public void onKeyReleased(int keycode, int modifiers)
	{
		Connection connection = getCurrentDevice();
		if (connection != null)
		{
			listener.onKeyReleased(connection, ConnectionHelper.toKeyCode(keycode, modifiers));
		}
	}

	@Override
	public void onText(String captionStr, boolean pinned)
	{
		Connection connection = getCurrentDevice();
		if (connection != null)
		{
			listener.onNamedValue(connection, captionStr, pinned);
		}
	}

	@Override
	public void onTransfer(MeasurementBatch batch)
	{
		Connection connection = getCurrentDevice();
		if (connection != null)
		{
			listener.onBatch(connection, batch);
		}
		// The transfer stays pending after sending, so a display change can resend it and a button
		// release can finish it.
		pendingTransfer = batch;
	}

	@Override
	public void onReset()
	{
		// Stop active connections
		Connection connection = getCurrentDevice();
		if (connection != null) listener.onDeactivated(connection);

		deviceTracker.reset();
		// After reset, the tracker is left in switching mode.
		deviceTracker.setSwitching(true);	
	}
}
