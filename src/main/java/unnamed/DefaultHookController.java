/*
 * Takes global mouse, wheel and key events once start has registered them, and reports them to the
 * Listener. While not grabbed, moves go out with deltas from the last event, and a point returned
 * by the listener starts a grab there. While grabbed, the robot puts the real pointer back at the
 * screen centre after each move, and each offset from the centre moves the virtual point inside
 * the areas. release puts the real pointer at the virtual point. Files dragged onto the drop
 * window are named with a "server/" prefix, sent as a batch, and the drag is then rejected.
 */
package unnamed;

import java.awt.AWTException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.JWindow;

import org.jnativehook.GlobalScreen;
import org.jnativehook.keyboard.SwingKeyAdapter;
import org.jnativehook.mouse.NativeMouseEvent;
import org.jnativehook.mouse.NativeMouseInputListener;
import org.jnativehook.mouse.NativeMouseWheelEvent;
import org.jnativehook.mouse.NativeMouseWheelListener;

/**
 * Hook on jnativehook's global events. While grabbed, the real pointer is kept at the screen's
 * centre and a virtual pointer inside the display areas moves by each delta. A 1-pixel window on
 * the screen's right edge takes files dragged onto it while a device area exists.
 */
public final class DefaultHookController implements HookController, NativeMouseInputListener, NativeMouseWheelListener
{
	private Listener listener;
	private final Robot robot;
	private final JWindow dropWindow = new JWindow();
	private DisplayArea[] areas = new DisplayArea[0];
	private boolean grabbed;
	private Point last = new Point(), virtual = new Point(), center;
	
	// A key press waits for its typed event, which brings its character
	private final SwingKeyAdapter keys = new SwingKeyAdapter()
	{
		// A press not yet reported, held until a typed, press or release event arrives.
		private KeyEvent pressed;
		
		@Override
		public void keyPressed(KeyEvent e)
		{
			// A second press before any typed event reports the earlier press with no character.
			flush(KeyEvent.CHAR_UNDEFINED);
			pressed = e;
		}
		
		@Override
		public void keyTyped(KeyEvent e)
		{
			// Completes the pending press with its character; with none pending, nothing is
			// reported.
			flush(e.getKeyChar());
		}
		
		@Override
		public void keyReleased(KeyEvent e)
		{
			// The pending press is flushed first, so the listener always hears it before this
			// release.
			flush(KeyEvent.CHAR_UNDEFINED);
			listener.onKeyReleased(e.getKeyCode(), e.getModifiers());
		}
		
		private void flush(char c)
		{
			if (pressed != null) listener.onKeyPressed(pressed.getKeyCode(), pressed.getModifiers(), c);
			pressed = null;
		}
	};
	
	public DefaultHookController()
	{
		try
		{
			robot = new Robot();
		}
		catch (AWTException e)
		{
			// The Robot is needed to move the real pointer, so without one no instance is built.
			throw new IllegalStateException(e);
		}
		dropWindow.setAlwaysOnTop(true);
		new DropTarget(dropWindow, new DropTargetAdapter()
		{
			@Override
			public void dragEnter(DropTargetDragEvent e)
			{
				try
				{
					MeasurementBatch batch = new MeasurementBatch();
					// A drag without a file list throws here and is only logged.
					for (Object file : (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor))
					{
						// DownloadManager.getKeyPrefix takes the text before the first '/', which
						// for these names is "server".
						batch.entries.add(new FileEntry("server/" + ((File) file).getAbsolutePath()));
					}
					listener.onTransfer(batch);
				}
				catch (Exception ex)
				{
					Logger.log(DefaultHookController.this, "No files in drag: " + ex);
				}
				// The batch is reported when the drag enters; the drag itself is always rejected,
				// so nothing lands on the window.
				e.rejectDrag();
			}
			
			@Override
			public void drop(DropTargetDropEvent e)
			{
				e.rejectDrop();
			}
		});
	}
	
	@Override
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void start()
	{
		// If registration fails, no listener is added and no events arrive.
		if (!KeyHook.register()) return;
		GlobalScreen.addNativeMouseListener(this);
		GlobalScreen.addNativeMouseMotionListener(this);
		GlobalScreen.addNativeMouseWheelListener(this);
		KeyHook.addListener(keys);
	}
	
	@Override
	public void stop()
	{
		// Listeners are removed only when KeyHook.register returns true; release, hiding the
		// window and onReset happen either way.
		if (KeyHook.register())
		{
			GlobalScreen.removeNativeMouseListener(this);
			GlobalScreen.removeNativeMouseMotionListener(this);
			GlobalScreen.removeNativeMouseWheelListener(this);
			KeyHook.removeListener(keys);
		}
		release();
		dropWindow.setVisible(false);
		listener.onReset();
	}
	
	@Override
	public void setDisplayAreas(DisplayArea... areas)
	{
		// Null becomes an empty array, so inside needs no null check.
		this.areas = areas == null ? new DisplayArea[0] : areas;
		Rectangle screen = ConnectionHelper.getLocalDisplay().bounds;
		// A column one pixel wide at the screen's rightmost x, spanning its full height.
		dropWindow.setBounds(screen.x + screen.width - 1, screen.y, 1, screen.height);
		dropWindow.setVisible(this.areas.length > 1);
	}
	
	@Override
	public void grab(int x, int y)
	{
		Rectangle screen = ConnectionHelper.getLocalDisplay().bounds;
		// For a 1920 by 1080 screen at the origin, the centre is (960, 540).
		center = new Point((int) screen.getCenterX(), (int) screen.getCenterY());
		virtual = new Point(x, y);
		grabbed = true;
		// From here on, each move is measured as an offset from this centre.
		robot.mouseMove(center.x, center.y);
	}
	
	@Override
	public void release()
	{
		if (!grabbed) return;
		grabbed = false;
		// The real pointer is put at the virtual point, so the next ungrabbed delta is measured
		// from there.
		last = virtual;
		robot.mouseMove(virtual.x, virtual.y);
	}
	
	@Override
	public void nativeMouseMoved(NativeMouseEvent e)
	{
		if (!grabbed)
		{
			// Deltas are taken from the previous event's point, for example from (100, 100) to
			// (103, 98) gives (3, -2).
			Point grab = listener.onMouseMoved(e.getX(), e.getY(), e.getX() - last.x, e.getY() - last.y);
			last = e.getPoint();
			if (grab != null) grab(grab.x, grab.y);
			return;
		}
		int dx = e.getX() - center.x, dy = e.getY() - center.y;
		// The move back to the centre
		if (dx == 0 && dy == 0) return;
		// Recentring after every move keeps the real pointer away from the screen edges.
		robot.mouseMove(center.x, center.y);
		virtual = inside(virtual.x + dx, virtual.y + dy);
		listener.onMouseMoved(virtual.x, virtual.y, dx, dy);
	}
	
	/**
	 * @return the point, or the old one moved along one axis only, that lies in a display area;
	 *         else the old point
	 */
	private Point inside(int x, int y)
	{
		// Tries the full move first, then x alone, then y alone. With one area at (0, 0, 200,
		// 100), virtual (100, 50) and a move of (150, 10), (250, 60) and (250, 50) fail, so (100,
		// 60) is taken.
		for (Point p : new Point[] { new Point(x, y), new Point(x, virtual.y), new Point(virtual.x, y) })
		{
			for (DisplayArea area : areas)
			{
				if (area.bounds.contains(p)) return p;
			}
		}
		return virtual;
	}
	
	@Override
	public void nativeMouseDragged(NativeMouseEvent e)
	{
		// Drags follow the same path as moves.
		nativeMouseMoved(e);
	}
	
	@Override
	public void nativeMousePressed(NativeMouseEvent e)
	{
		// While grabbed, buttons and the wheel report the virtual point rather than the real one.
		Point p = grabbed ? virtual : e.getPoint();
		listener.onMouseButton(p.x, p.y, e.getButton(), true);
	}
	
	@Override
	public void nativeMouseReleased(NativeMouseEvent e)
	{
		Point p = grabbed ? virtual : e.getPoint();
		listener.onMouseButton(p.x, p.y, e.getButton(), false);
	}
	
	@Override
	public void nativeMouseClicked(NativeMouseEvent e) {}
	
	@Override
	public void nativeMouseWheelMoved(NativeMouseWheelEvent e)
	{
		Point p = grabbed ? virtual : e.getPoint();
		listener.onMouseWheel(p.x, p.y, e.getWheelRotation());
	}
}
