/*
 * Base for the classes that take input meant for the devices and report it to an
 * IntegratorListener. Subclasses supply the lifecycle and device callbacks; typeText pastes text
 * on the PC.
 */
package unnamed;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;

/**
 * Carries the PC's input to the devices and tells the listener what to send them.
 */
public abstract class SystemIntegrator
{
	public interface IntegratorListener
	{
		void showMessage(String title, String message, Runnable onOk);
		void onActivated(Connection connection);
		void onDeactivated(Connection connection);
		void onRange(Connection connection, int x, int y);
		void onMouseButton(Connection connection, int x, int y, int button, boolean isPressed);
		void onMouseMove(Connection connection, int x, int y, int xRel, int yRel);
		void onKeyTyped(Connection connection, int code, char c);
		void onKeyReleased(Connection connection, int code);
		void onNamedValue(Connection connection, String key, boolean value);
		void onBatch(Connection connection, MeasurementBatch batch);
		void onFileBatch(Connection connection, MeasurementBatch batch);
		void onText(String text);
	}
	
	protected final IntegratorListener listener;
	
	public SystemIntegrator(IntegratorListener listener)
	{
		this.listener = listener;
	}
	
	public abstract void start();
	public abstract void stop();
	public abstract void onDeviceAdded(Device device);
	public abstract void onDeviceRemoved(Device device);
	public abstract void onDeviceChanged(Device device);
	
	/**
	 * Types text on the PC by pasting it from the clipboard.
	 */
	public void typeText(String text)
	{
		// The text goes on the clipboard first, because the keys pressed below only paste what it
		// holds.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
		try
		{
			Robot robot = new Robot();
			// Control goes down before V and comes up after it, so the PC sees Control+V. If no
			// Robot can be made, the failure is only logged and the text stays on the clipboard.
			robot.keyPress(KeyEvent.VK_CONTROL);
			robot.keyPress(KeyEvent.VK_V);
			robot.keyRelease(KeyEvent.VK_V);
			robot.keyRelease(KeyEvent.VK_CONTROL);
		}
		catch (AWTException e)
		{
			Logger.log(this, "Could not paste text: " + e);
		}
	}
}
