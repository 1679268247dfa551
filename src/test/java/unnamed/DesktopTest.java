/*
 * JUnit tests for the desktop parts. They cover the tray menu's labels and actions, and the update
 * check against a local HTTP server. They also check that each string key the main sources read
 * has a text, and that the shortcut recorder shows keys and cancels on Escape.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.jnativehook.keyboard.NativeKeyEvent;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DesktopTest
{
	@Test
	public void trayMenuLeadsToTheActions() throws Exception
	{
		PlatformNotifier tray = new PlatformNotifier();
		final List<String> chosen = new ArrayList<>();
		tray.setActions(new Notifier.Actions()
		{
			@Override public void quit() { chosen.add("quit"); }
			@Override public void openWebsite() { chosen.add("website"); }
			@Override public void openLocation() { chosen.add("settings"); }
		});
		// The menu lives in a private field, so reflection reads it to check labels and click
		// items.
		Field field = PlatformNotifier.class.getDeclaredField("trayController");
		field.setAccessible(true);
		TrayController controller = (TrayController) field.get(tray);
		
		tray.setDetectedDevices(2);
		tray.setConnectedDevices(1);
		tray.showUpdateAvailable();
		assertEquals("2 devices detected", controller.detectedItem.getLabel());
		assertEquals("1 devices connected", controller.connectedItem.getLabel());
		assertTrue(controller.menu.getItem(0).getLabel().startsWith("Device Server "));
		// Fires every listener of every menu item. The assertion below expects exactly the
		// website, settings and quit actions, in that order.
		for (int i = 0; i < controller.menu.getItemCount(); i++)
		{
			MenuItem item = controller.menu.getItem(i);
			for (ActionListener l : item.getActionListeners())
			{
				l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
			}
		}
		assertEquals("[website, settings, quit]", chosen.toString());
	}
	
	/**
	 * Serves the body on a free local port and points the update.url property at it. It reports
	 * whether the checker announced version 9.9.9 within three seconds.
	 */
	private static boolean updateFound(String body) throws Exception
	{
		final byte[] bytes = body.getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
			}
		});
		server.start();
		System.setProperty("update.url", "http://localhost:" + server.getAddress().getPort() + "/update.txt");
		final CountDownLatch found = new CountDownLatch(1);
		UpdateChecker.checkForUpdates(new UpdateChecker.UpdateListener()
		{
			@Override
			public void onUpdateAvailable(String version)
			{
				if (version.equals("9.9.9")) found.countDown();
			}
		});
		boolean result = found.await(3, TimeUnit.SECONDS);
		server.stop(0);
		return result;
	}
	
	@Test
	public void onlyANewerVersionIsAnUpdate() throws Exception
	{
		// The checker must report 9.9.9 after 18 and stay silent after 17.
		assertTrue(updateFound("18: 9.9.9"));
		assertFalse(updateFound("17: 9.9.9"));
	}
	
	@Test
	public void everyStringKeyTheCodeReadsExists() throws Exception
	{
		// Finds each literal getString("..._KEY") call in the main sources, read relative to the
		// working directory. A lookup that returns the key itself counts as a missing text.
		Pattern key = Pattern.compile("getString\\(\"(\\w+_KEY)\"\\)");
		for (File source : new File("src/main/java/unnamed").listFiles())
		{
			Matcher m = key.matcher(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
			while (m.find()) assertTrue(m.group(1), !StringResources.getString(m.group(1)).equals(m.group(1)));
		}
	}
	
	/**
	 * A key event with the given id and code and no character.
	 */
	private static NativeKeyEvent key(int id, int code)
	{
		return new NativeKeyEvent(id, 0, 0, code, NativeKeyEvent.CHAR_UNDEFINED);
	}
	
	@Test
	public void recorderShowsHeldKeysAndEscapeCancels()
	{
		JTextField field = new JTextField();
		JButton record = new JButton();
		ShortcutRecorder recorder = new ShortcutRecorder(field, record);
		// The first click starts recording and shows the hint.
		record.doClick();
		assertEquals(StringResources.getString("SETTINGS_DIALOG_SWITCH_SHORTCUT_HINT_KEY"), field.getText());
		for (int code : new int[] { NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_SHIFT, NativeKeyEvent.VC_F10 })
		{
			recorder.keyListener.nativeKeyPressed(key(NativeKeyEvent.NATIVE_KEY_PRESSED, code));
		}
		recorder.keyListener.nativeKeyReleased(key(NativeKeyEvent.NATIVE_KEY_RELEASED, NativeKeyEvent.VC_F10));
		// After the release, the field names all three held keys joined by " + ". The set
		// comparison ignores their order.
		assertEquals(new HashSet<>(Arrays.asList("Ctrl", "Shift", "F10")), new HashSet<>(Arrays.asList(field.getText().split(" \\+ "))));
		
		// A second recording cancelled by Escape must leave the three saved keys in place.
		record.doClick();
		recorder.keyListener.nativeKeyPressed(key(NativeKeyEvent.NATIVE_KEY_PRESSED, NativeKeyEvent.VC_ESCAPE));
		recorder.keyListener.nativeKeyReleased(key(NativeKeyEvent.NATIVE_KEY_RELEASED, NativeKeyEvent.VC_ESCAPE));
		assertEquals(3, recorder.savedKeys.size());
	}
}
