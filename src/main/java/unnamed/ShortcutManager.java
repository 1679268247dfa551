package unnamed;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jnativehook.keyboard.NativeKeyAdapter;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;

/**
 * Runs an action when the keys held equal a shortcut's keys.
 */
public final class ShortcutManager
{
	public interface Action
	{
		void onTriggered();
	}
	
	private static final ShortcutManager instance = new ShortcutManager();
	
	public final Map<Shortcut, Action> shortcuts = new ConcurrentHashMap<>();
	public boolean listening;
	private final Set<Integer> held = new HashSet<>();
	
	public final NativeKeyListener keyListener = new NativeKeyAdapter()
	{
		@Override
		public void nativeKeyPressed(NativeKeyEvent e)
		{
			// A key repeating while held does not trigger again
			if (!held.add(e.getKeyCode())) return;
			Action action = shortcuts.get(new Shortcut(held));
			if (action != null) action.onTriggered();
		}
		
		@Override
		public void nativeKeyReleased(NativeKeyEvent e)
		{
			held.remove(e.getKeyCode());
		}
	};
	
	public static ShortcutManager getInstance() { return instance; }
	
	public void clear()
	{
		shortcuts.clear();
	}
	
	/**
	 * A set of jnativehook key codes.
	 */
	public static final class Shortcut
	{
		private final Set<Integer> keys;
		
		public Shortcut(int... keys)
		{
			this.keys = new HashSet<>();
			for (int key : keys) this.keys.add(key);
		}
		
		private Shortcut(Set<Integer> keys)
		{
			this.keys = new HashSet<>(keys);
		}
		
		/**
		 * @param s	key codes separated by commas, such as "68,29,42"
		 * @return the shortcut, or null for null or what does not parse
		 */
		public static Shortcut parse(String s)
		{
			if (s == null) return null;
			Set<Integer> keys = new HashSet<>();
			try
			{
				for (String key : s.split(",")) keys.add(Integer.parseInt(key.trim()));
			}
			catch (NumberFormatException e)
			{
				return null;
			}
			return new Shortcut(keys);
		}
		
		@Override
		public boolean equals(Object o)
		{
			return o instanceof Shortcut && ((Shortcut) o).keys.equals(keys);
		}
		
		@Override
		public int hashCode() { return keys.hashCode(); }
	}
}
