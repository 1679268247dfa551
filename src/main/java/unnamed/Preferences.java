package unnamed;

import com.floriandraschbacher.deskdockserver.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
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
	private long modified = -1;
	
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
	 * Rereads the settings file when its time stamp changed and tells the listeners each key whose
	 * value changed.
	 * 
	 * @return whether the file had changed
	 */
	synchronized boolean reload()
	{
		if (file.lastModified() == modified) return false;
		modified = file.lastModified();
		
		Properties next = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
		{
			next.load(new StringReader(ResourceLoader.load(DEFAULTS)));
			next.load(in);
		}
		catch (IOException e)
		{
			Logger.log(this, "Could not read " + file + ": " + e);
		}
		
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
