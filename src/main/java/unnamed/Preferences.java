package unnamed;

import com.floriandraschbacher.deskdockserver.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings: the defaults resource overlaid by the settings file beside the program, which is
 * written from the defaults when missing.
 */
public final class Preferences
{
	public interface Listener
	{
		void onPreferenceChanged(String key);
	}
	
	private static final String DEFAULTS = "defaults.properties";
	private static Preferences instance;
	
	private final File file = new File(Main.getLocation(), "settings.properties");
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private Properties values = new Properties();
	private String text;
	
	public static synchronized Preferences getInstance()
	{
		if (instance == null)
		{
			instance = new Preferences();
			instance.reload();
		}
		return instance;
	}
	
	private Preferences()
	{
		if (!file.exists())
		{
			try (FileOutputStream out = new FileOutputStream(file))
			{
				out.write(ResourceLoader.load(DEFAULTS).getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException e)
			{
				Logger.log(this, "Could not write " + file + ": " + e);
			}
		}
	}
	
	public String getString(String key) { return values.getProperty(key); }
	public boolean getBoolean(String key) { return Boolean.parseBoolean(getString(key)); }
	public void addListener(Listener l) { listeners.add(l); }
	public void removeListener(Listener l) { listeners.remove(l); }
	
	/**
	 * Rereads the settings file and, when its text changed, tells the listeners each key whose
	 * value changed. Comparing the text, not the time stamp, sees a write that was read half done.
	 * 
	 * @return whether the file had changed
	 */
	synchronized boolean reload()
	{
		String text = "";
		Properties next = new Properties();
		try
		{
			next.load(new StringReader(ResourceLoader.load(DEFAULTS)));
			text = ResourceLoader.read(new FileInputStream(file));
			next.load(new StringReader(text));
		}
		catch (IOException e)
		{
			if (!text.equals(this.text)) Logger.log(this, "Could not read " + file + ": " + e);
		}
		if (text.equals(this.text)) return false;
		this.text = text;
		
		Set<String> keys = new HashSet<>(next.stringPropertyNames());
		keys.addAll(values.stringPropertyNames());
		Properties previous = values;
		values = next;
		for (String key : keys)
		{
			if (Objects.equals(previous.getProperty(key), next.getProperty(key))) continue;
			for (Listener l : listeners) l.onPreferenceChanged(key);
		}
		return true;
	}
}
