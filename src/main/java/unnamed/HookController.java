package unnamed;

import java.awt.Point;

/**
 * Watches the PC's pointer and keys and can hold the pointer while a device has control.
 */
public interface HookController
{
	interface Listener
	{
		/**
		 * @return the point to grab the pointer at, or null to leave it free
		 */
		Point onMouseMoved(int x, int y, int dx, int dy);
		void onMouseButton(int x, int y, int button, boolean down);
		void onMouseWheel(int x, int y, int button);
		void onKeyPressed(int keycode, int modifiers, char character);
		void onKeyReleased(int keycode, int modifiers);
		void onTransfer(MeasurementBatch batch);
		void onReset();
	}
	
	void setListener(Listener listener);
	void start();
	void stop();
	void setDisplayAreas(DisplayArea... areas);
	void grab(int x, int y);
	void release();
}
