/*
 * Builds a window with a 20-column text field and a Record button, hands both to a
 * ShortcutRecorder, and shows them in a flow-layout panel inside a BorderedScrollPane.
 */
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import unnamed.BorderedScrollPane;
import unnamed.ShortcutRecorder;

/**
 * Example of ShortcutRecorder: a text field and a Record button inside a BorderedScrollPane.
 */
public class ShortcutRecorderExample
{
	public static void main(String[] args)
	{
		JTextField field = new JTextField(20);
		JButton record = new JButton("Record");
		// The recorder is not kept in a variable, and nothing here uses it again.
		new ShortcutRecorder(field, record);
		
		JPanel panel = new JPanel(new FlowLayout());
		panel.add(field);
		panel.add(record);
		BorderedScrollPane pane = new BorderedScrollPane();
		pane.setViewportView(panel);
		
		JFrame frame = new JFrame("Shortcut recorder");
		frame.add(pane);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// pack sizes the frame to the scroll pane's preferred size before it becomes visible.
		frame.pack();
		frame.setVisible(true);
	}
}
