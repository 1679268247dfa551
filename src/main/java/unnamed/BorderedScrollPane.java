package unnamed;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * A JScrollPane with a colored border around all sides.
 */
public final class BorderedScrollPane extends JScrollPane
{
	private Color borderColor = Color.GRAY;
	
	public BorderedScrollPane()
	{
		// The viewport border is cleared so only the gray line around the whole pane shows.
		this.setViewportBorder(null);
		Border border = BorderFactory.createLineBorder(borderColor);
		this.setBorder(border);
	}
}
