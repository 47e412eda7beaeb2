package edu.iastate.jtm.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.swing.JLabel;

import com.Ostermiller.util.Browser;

/**
 * A label that, while a URL is set, looks like a link (blue, underlined, hand cursor) and opens
 * the URL in the browser when clicked. getText stays the plain text.
 */
public class HyperlinkLabel extends JLabel {
	private URL url;
	private Color plainColor;
	private Font plainFont;

	public HyperlinkLabel(String text, String toolTip) {
		super(text);
		setToolTipText(toolTip);
		plainColor = getForeground();
		plainFont = getFont();
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (url != null) {
					try {
						Browser.displayURL(url.toString());
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	/** null removes the link. */
	public void setURL(URL u) {
		url = u;
		if (url == null) {
			setForeground(plainColor);
			setFont(plainFont);
			setCursor(Cursor.getDefaultCursor());
		} else {
			Map attributes = plainFont.getAttributes();
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			setForeground(Color.BLUE);
			setFont(plainFont.deriveFont(attributes));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}
}
