package unnamed;

import java.util.HashMap;
import java.util.Locale;

/**
 * String resources in different languages.
 */
public final class StringResources {
	
	private static HashMap<String, String> cache = new HashMap<>();
	
	/**
	 * Loads and returns the string for a given key. If no such key exists, the key itself is 
	 * returned.
	 * 
	 * @param key	key corresponding to string
	 * @return		the string for the key if it exists; otherwise the key
	 */
	public static String getString(final String key){
		if (cache.size() == 0){
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			String file = "strings-" + language;
			String content = "";
			if (ResourceLoader.exists(file))
				content = ResourceLoader.load(file);
			else content = ResourceLoader.load("strings");
			if (content == null)
			{
				System.out.println("Could not get string resources!\n");
				System.err.println("Could not get string resources!\n");
				System.exit(-1);
			}
			else
			{
				for (String c : content.split(";")){
					c = c.trim();
					
					if (c.startsWith("//")){
						// Remove comment
						String[] lines = c.split("\n", 2);
						c = lines.length > 1 ? lines[1] : "";
					}
					
					if (c.trim().length() != 0) {
						if (!c.contains(": "))
							throw new IllegalStateException("String resource has invalid format: \"" 
								+ c + "\"");
						int index = c.indexOf(": ");
						String k = c.substring(0, index).trim();
						// Skip the separator and the opening quote, drop the closing quote
						String v = c.substring(index + 3, c.length() - 1);
						cache.put(k, v);
					}
				}
			}
		}
		if (cache.containsKey(key)) return cache.get(key);
		System.out.println("Could not find string for key: " + key);
		return key;
	}
	
}
