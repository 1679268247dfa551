package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;

/**
 * Records a key combination from the global key hook and shows it in a read-only text field.
 */
public final class ShortcutRecorder
{
	private JTextField shortcutField;
	private JButton recordButton;
	
	public ShortcutRecorder(JTextField shortcutField, JButton recordButton)
	{
		this.shortcutField = shortcutField;
		this.recordButton = recordButton;
		// The field cannot be typed into or focused, so it changes only through recording.
		this.shortcutField.setEditable(false);
		this.shortcutField.setFocusable(false);
		
		this.recordButton.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A fresh, empty set marks recording as active. updateText then shows the hint
				// until a key is pressed.
				pressedKeys = new HashSet<Integer>();
				KeyHook.addListener(keyListener);
				updateText();
			}
		});
	}
	
	Set<Integer> savedKeys = new HashSet<Integer>();
	Set<Integer> pressedKeys;
	
	NativeKeyListener keyListener = new NativeKeyListener()
	{
		@Override
		public void nativeKeyTyped(NativeKeyEvent e) {}
		
		@Override
		public void nativeKeyReleased(NativeKeyEvent e)
		{
			// The first key release ends recording, and the keys pressed so far become the saved
			// shortcut. After Escape, pressedKeys is null, so a release does nothing.
			if (pressedKeys != null)
			{
				KeyHook.removeListener(this);
				savedKeys = pressedKeys;
				pressedKeys = null;
				updateText();
			}
		}
		
		@Override
		public void nativeKeyPressed(NativeKeyEvent e)
		{
			// Escape cancels recording and shows the previously saved keys again.
			if (e.getKeyCode() == NativeKeyEvent.VC_ESCAPE)
			{
				pressedKeys = null;
				KeyHook.removeListener(this);
				updateText();
				return;
			}
			
			pressedKeys.add(e.getKeyCode());
			updateText();
		}
	};
	
	void updateText()
	{
		Set<Integer> keys = savedKeys;
		// While recording, the keys pressed so far are shown instead of the saved ones.
		if (pressedKeys != null) keys = pressedKeys;
		
		String s = "";
		
		for (Integer i : keys)
		{
			if (s.length() > 0) s += " + ";
			s += NativeKeyEvent.getKeyText(i);
		}
		
		if (pressedKeys != null && pressedKeys.size() == 0) s = StringResources.getString("SETTINGS_DIALOG_SWITCH_SHORTCUT_HINT_KEY");
		
		shortcutField.setText(s);
	}
}
