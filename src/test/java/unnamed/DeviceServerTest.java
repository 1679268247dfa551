/*
 * Integration tests that run the device manager with FakeDevice instances and then drive the
 * presenter with pointer and key calls. Each test checks what each device received. One manager
 * serves all tests; devices dev1 and dev2 are added in that order, and the pointer goes back to
 * the PC before each test. Some tests add and remove devices of their own, and settings change by
 * rewriting the settings file and waiting for the program to react.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jnativehook.keyboard.NativeKeyEvent;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.floriandraschbacher.deskdockserver.Main;

/**
 * The server as Main joins it, with stand-in devices behind the adb stand-in.
 */
public class DeviceServerTest
{
	/**
	 * Titles, connected counts and detected counts in the order the notifier got them. It is a
	 * copy-on-write list because the callbacks come from other threads.
	 */
	private static final List<String> notices = new CopyOnWriteArrayList<>();
	private static DeviceManager manager;
	private static FakeDevice one, two;
	private static Rectangle screen;
	
	@BeforeClass
	public static void start() throws Exception
	{
		Path stub = Paths.get(System.getenv("ADB_STUB_DIR"));
		// Deletes the directory tree deepest paths first, so each folder is empty when its turn
		// comes.
		if (stub.toFile().exists()) Files.walk(stub).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		manager = new DeviceManager(new Connector());
		manager.listener = new DeviceManager.ConnectionNotifier()
		{
			@Override public void showMessage(String title, String message, Runnable onClick) { notices.add(title); }
			@Override public void notifyConnectionChanged(int count, boolean connected, Endpoint endpoint) { notices.add("connected " + count); }
			@Override public void updateTrayStatus(int count) { notices.add("detected " + count); }
		};
		DeviceEventSource.getInstance().addListener(manager);
		manager.systemIntegrator.start();
		manager.connectionHelper.start();
		one = new FakeDevice("dev1", "One", 1080, 1920, 192);
		// Each device is awaited before the next is made, so dev1 joins first; the tests expect it
		// to be the device past the PC's right edge.
		await(() -> device("dev1") != null);
		two = new FakeDevice("dev2", "Two", 720, 1280, 96);
		await(() -> device("dev2") != null);
		screen = ConnectionHelper.getLocalDisplay().bounds;
	}
	
	@AfterClass
	public static void stop()
	{
		one.close();
		two.close();
		Platform.execute("adb", "kill-server");
	}
	
	@Before
	public void backOnThePc() throws Exception
	{
		// A leftward move at the screen's top-left corner gives control back to the PC. The pause
		// lets the resulting messages arrive before the lists are cleared.
		presenter().onMouseMoved(screen.x, screen.y, -1, 0);
		Thread.sleep(200);
		one.received.clear();
		two.received.clear();
	}
	
	private static void await(Callable<Boolean> condition) throws Exception
	{
		// Polls every 100 ms up to 100 times, then asserts once more so a timeout fails the test.
		for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
		assertTrue(condition.call());
	}
	
	private static Device device(String id)
	{
		return manager.devicesByName.get(id);
	}
	
	private static MainPresenter presenter()
	{
		return (MainPresenter) manager.systemIntegrator;
	}
	
	/** Waits for a message or packet of the type, and takes it from what the device received. */
	private static <T> T expect(FakeDevice device, Class<T> type) throws Exception
	{
		// Up to 50 rounds of 100 ms. A match is removed, so the next call finds the following
		// message of that type.
		for (int i = 0; i < 50; i++)
		{
			for (Message m : device.received)
			{
				// Packets arrive wrapped in a MessagePacket, so they are unwrapped before the type
				// check.
				Object o = m instanceof MessagePacket ? ((MessagePacket) m).packet : m;
				if (!type.isInstance(o)) continue;
				device.received.remove(m);
				return type.cast(o);
			}
			Thread.sleep(100);
		}
		throw new AssertionError(device.serial + " got no " + type.getSimpleName());
	}
	
	private static void expectNone(FakeDevice device, Class<?> type) throws Exception
	{
		// Gives the program half a second, then checks without removing anything.
		Thread.sleep(500);
		for (Message m : device.received) assertFalse(type.isInstance(m instanceof MessagePacket ? ((MessagePacket) m).packet : m));
	}
	
	private static MeasurementBatch files(String... names)
	{
		MeasurementBatch batch = new MeasurementBatch();
		for (String name : names) batch.entries.add(new FileEntry(name));
		return batch;
	}
	
	private static ControlPacket control(int action, String argument)
	{
		ControlPacket packet = new ControlPacket();
		packet.action = action;
		packet.argument = argument;
		return packet;
	}
	
	private static Point enterFirstDevice() throws Exception
	{
		// A move of 4 to the right from the last column crosses the edge; the returned point is
		// where the pointer is held.
		Point p = presenter().onMouseMoved(screen.x + screen.width - 1, 100, 4, 0);
		assertTrue(expect(one, ActiveMessage.class).active);
		return p;
	}
	
	private static void leave() throws Exception
	{
		// A leftward move of 30 must give control back, with no grab point and an inactive message
		// to device one.
		assertNull(presenter().onMouseMoved(screen.x + screen.width - 20, 100, -30, 0));
		assertFalse(expect(one, ActiveMessage.class).active);
	}
	
	/** Writes the settings file in one step and waits until the program has taken it in. */
	private static void settings(String... lines) throws Exception
	{
		final CountDownLatch changed = new CountDownLatch(1);
		DeviceEventSource.Listener listener = changed::countDown;
		DeviceEventSource.getInstance().addListener(listener);
		// The new file is written in the same folder and moved over the settings file atomically,
		// so a reload never reads it half written. With no lines, only the defaults remain.
		Path temp = Files.write(Files.createTempFile(Main.getLocation().toPath(), "settings", null), Arrays.asList(lines));
		Files.move(temp, new File(Main.getLocation(), "settings.properties").toPath(), StandardCopyOption.ATOMIC_MOVE);
		assertTrue(changed.await(5, TimeUnit.SECONDS));
		DeviceEventSource.getInstance().removeListener(listener);
	}
	
	@Test
	public void devicesAreFoundCountedAndRemovedAndTheCurrentOneIsTold() throws Exception
	{
		assertEquals(new Dimension(1080, 1920), device("dev1").size);
		assertEquals(192, device("dev1").dpi);
		enterFirstDevice();
		FakeDevice three = new FakeDevice("dev3", "Three", 100, 200, 96);
		await(() -> device("dev3") != null);
		// The active device is told by caption when another device joins.
		assertEquals("Device connected: Three", expect(one, NamedValue.class).name);
		assertTrue(notices.contains("detected 3") && notices.contains("connected 3"));
		
		three.send(new BoundsMessage(300, 400, 96, 0));
		await(() -> device("dev3").size.width == 300);
		three.close();
		// The latest connected notice must say 2, not just any earlier one.
		await(() -> device("dev3") == null && "connected 2".equals(notices.stream().filter(n -> n.startsWith("connected")).reduce((a, b) -> b).get()));
		leave();
	}
	
	@Test
	public void aDeviceNamedApartFromItsIdIsRemovedWhenItCloses() throws Exception
	{
		// The connection's endpoint id dev9 differs from the name Nine it reports. After the add
		// and the close, only dev1 and dev2 may remain.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()))
		{
			Connection connection = new Connection(new Transport(socket, new Endpoint("dev9", "Nine")));
			BoundsMessage bounds = new BoundsMessage(100, 200, 96, 0);
			bounds.name = "Nine";
			manager.onDeviceAdded(connection, bounds);
			manager.onDeviceClosed(connection);
			assertEquals(2, manager.getDevices().size());
		}
	}
	
	@Test
	public void pointerButtonsAndWheelGoToTheDeviceBeyondTheRightEdge() throws Exception
	{
		// Moving down along the last column does not cross the edge, so nothing is grabbed.
		assertNull(presenter().onMouseMoved(screen.x + screen.width - 1, 100, 0, 4));
		Point p = enterFirstDevice();
		assertEquals(new Point(screen.x + screen.width, 100), p);
		// The other device is told the id of the device that became active.
		assertEquals("dev1", expect(two, TextPacket.class).text);
		
		// A device position is the PC pixels past the edge times device dpi over screen dpi. At 96
		// screen dpi the scale is 2, so 50 and 110 become 100 and 220.
		float scale = 192f / Toolkit.getDefaultToolkit().getScreenResolution();
		assertEquals(0, expect(one, RangeValue.class).x);
		presenter().onMouseMoved(p.x + 50, 110, 50, 10);
		RangeValue range = expect(one, RangeValue.class);
		assertEquals(new Point((int) (50.0 * scale), (int) (110.0 * scale)), new Point(range.x, range.y));
		presenter().onMouseButton(p.x + 50, 110, 1, true);
		MouseButtonMessage button = expect(one, MouseButtonMessage.class);
		assertTrue(button.button == 1 && button.pressed && button.x == range.x);
		presenter().onMouseWheel(p.x + 50, 110, -1);
		// A wheel step of -1 reaches the device as a relative move with yRel -1.
		assertEquals(-1, expect(one, MouseMoveMessage.class).yRel);
		leave();
	}
	
	@Test
	public void keysReachTheCurrentDevice() throws Exception
	{
		enterFirstDevice();
		presenter().onKeyPressed(KeyEvent.VK_A, InputEvent.SHIFT_MASK, 'A');
		ConfigPacket key = expect(one, ConfigPacket.class);
		// Modifiers sit in the upper 16 bits, so SHIFT_MASK 1 and VK_A 65 give 65601.
		assertTrue(key.code == ((InputEvent.SHIFT_MASK << 16) | KeyEvent.VK_A) && key.character == 'A' && key.pressed);
		presenter().onKeyPressed(KeyEvent.VK_F1, 0, KeyEvent.CHAR_UNDEFINED);
		// An undefined character reaches the device as 0.
		assertEquals(0, expect(one, ConfigPacket.class).character);
		presenter().onKeyReleased(KeyEvent.VK_F1, 0);
		assertFalse(expect(one, ConfigPacket.class).pressed);
		leave();
		presenter().onKeyPressed(KeyEvent.VK_A, 0, 'a');
		// Once control is back on the PC, keys go to no device.
		expectNone(one, ConfigPacket.class);
	}
	
	private static void press(int... codes)
	{
		// Presses every key before releasing any, so the held set equals the whole combination on
		// the last press.
		for (int code : codes) ShortcutManager.getInstance().keyListener.nativeKeyPressed(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 0, code, NativeKeyEvent.CHAR_UNDEFINED));
		for (int code : codes) ShortcutManager.getInstance().keyListener.nativeKeyReleased(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_RELEASED, 0, 0, code, NativeKeyEvent.CHAR_UNDEFINED));
	}
	
	@Test
	public void switchShortcutFollowsTheSettingsFile() throws Exception
	{
		// With default settings, the combination 29, 42, 68 switches to device one and back.
		press(29, 42, 68);
		assertTrue(expect(one, ActiveMessage.class).active);
		press(29, 42, 68);
		assertFalse(expect(one, ActiveMessage.class).active);
		
		// Replacing the shortcut in the file disables the old combination and enables 29, 67; the
		// final empty file restores the default.
		settings("PREF_KEY_SWITCH_SHORTCUT=29,67");
		press(29, 42, 68);
		expectNone(one, ActiveMessage.class);
		press(29, 67);
		assertTrue(expect(one, ActiveMessage.class).active);
		press(29, 67);
		assertFalse(expect(one, ActiveMessage.class).active);
		settings();
	}
	
	@Test
	public void textFromADeviceIsPastedOnThePc() throws Exception
	{
		one.send(new MessagePacket(new TextPacket("from the phone")));
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		await(() -> clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor) && "from the phone".equals(clipboard.getData(DataFlavor.stringFlavor)));
	}
	
	@Test
	public void filesDraggedOntoADeviceAreGrantedAndSent() throws Exception
	{
		File file = File.createTempFile("drag", ".txt");
		Files.write(file.toPath(), "dragged".getBytes("UTF-8"));
		// Offered paths are "server/" plus the PC path: one file and the folder holding it.
		String name = "server/" + file.getAbsolutePath(), folder = "server/" + file.getParent();
		Point p = enterFirstDevice();
		presenter().onTransfer(files(name, folder));
		assertEquals(2, expect(one, BatchPacket.class).batch.entries.size());
		// A request from dev2, which was offered nothing, must stay unanswered, as checked below.
		two.send(new FailureEvent("dev2", "server", name));
		presenter().onMouseButton(p.x, p.y, 1, false);
		
		one.send(new FailureEvent("dev1", "server", name));
		// The small file arrives as one chunk marked both first and last.
		FullMessage data = expect(one, FullMessage.class);
		assertArrayEquals("dragged".getBytes("UTF-8"), data.data);
		assertTrue(data.start && data.finished && data.path.equals(name));
		one.send(new FailureEvent("dev1", "server", folder));
		// The folder cannot be sent, so its request is answered with TRANSFER_FAILED.
		assertEquals(FailureEvent.TRANSFER_FAILED, expect(one, FailureEvent.class).reason);
		one.send(new FailureEvent("dev1", "server", name));
		// A second request for the same file gets nothing.
		expectNone(one, FullMessage.class);
		expectNone(two, FullMessage.class);
		
		presenter().onTransfer(files(name));
		// Escape before the release cancels the offer, so the request gets no data.
		presenter().onKeyPressed(KeyEvent.VK_ESCAPE, 0, KeyEvent.CHAR_UNDEFINED);
		presenter().onMouseButton(p.x, p.y, 1, false);
		one.send(new FailureEvent("dev1", "server", name));
		expectNone(one, FullMessage.class);
		leave();
	}
	
	@Test
	public void filesFromADeviceAreFetchedOneAtATime() throws Exception
	{
		FakeDevice four = new FakeDevice("dev4", "Four", 100, 100, 96);
		await(() -> device("dev4") != null);
		// dev4 offers a file and leaves at once, so nothing of it may be stored.
		four.send(new MessagePacket(new BatchPacket(files("dev4/gone.txt"))));
		four.close();
		await(() -> device("dev4") == null);
		
		Files.write(new File(one.dir, "files/a.txt").toPath(), "from dev1".getBytes("UTF-8"));
		// The missing file listed first must not stop a.txt, which lands under the program's
		// folder as dev1/a.txt.
		one.send(new MessagePacket(new BatchPacket(files("dev1/missing.txt", "dev1/a.txt"))));
		File received = new File(Main.getLocation(), "dev1/a.txt");
		await(() -> received.exists() && new String(Files.readAllBytes(received.toPath()), "UTF-8").equals("from dev1"));
		assertFalse(new File(Main.getLocation(), "dev1/missing.txt").exists());
		assertFalse(new File(Main.getLocation(), "dev4/gone.txt").exists());
	}
	
	@Test
	public void requestsAndDataForAnotherDeviceArePassedOn() throws Exception
	{
		Files.write(new File(two.dir, "files/b.txt").toPath(), "from dev2".getBytes("UTF-8"));
		// dev1 asks dev2 for a file: dev2 must get the request with dev1 as source, and dev1 must
		// get the data.
		one.send(new FailureEvent("dev1", "dev2", "dev2/b.txt"));
		assertEquals("dev1", expect(two, FailureEvent.class).source);
		assertArrayEquals("from dev2".getBytes("UTF-8"), expect(one, FullMessage.class).data);
	}
	
	@Test
	public void controlActionsRunOnTheDevice() throws Exception
	{
		FakeDevice five = new FakeDevice("dev5", "Five", 100, 100, 96);
		await(() -> device("dev5") != null);
		File data = File.createTempFile("data", ".bin");
		// Points the data path setting at a temporary file, which the actions below are expected
		// to push to the device.
		settings("PREF_KEY_DATA_PATH=" + data.getAbsolutePath());
		five.send(control(1, "com.example/.Service"));
		five.send(control(5, null));
		five.send(control(3, "127.0.0.1"));
		await(() -> device("127.0.0.1:5555") != null);
		five.send(control(4, null));
		await(() -> new String(Files.readAllBytes(new File(System.getenv("ADB_STUB_DIR"), "log").toPath())).contains("usb\n"));
		assertTrue(new String(Files.readAllBytes(new File(five.dir, "shell").toPath())).contains("am startservice com.example/.Service"));
		assertTrue(new File(five.dir, "pushed/" + data.getName()).exists());
		five.close();
		settings();
	}
	
	@Test
	public void synergyModeIsSwitchedOnAndOffInTheSettingsFile() throws Exception
	{
		// Enabling this mode swaps in SynergyIntegrator, and since nothing listens on port 1, the
		// failure notice must appear. The empty file brings back MainPresenter, with pointer
		// crossing working again.
		settings("PREF_KEY_SYNERGY_ENABLED=true", "PREF_KEY_SYNERGY_SERVER=localhost:1");
		assertTrue(manager.systemIntegrator instanceof SynergyIntegrator);
		await(() -> notices.contains(StringResources.getString("SYNERGY_CONNECTION_FAILED_KEY")));
		settings();
		assertTrue(manager.systemIntegrator instanceof MainPresenter);
		enterFirstDevice();
		leave();
	}
}
