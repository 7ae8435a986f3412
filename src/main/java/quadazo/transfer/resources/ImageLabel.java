/*
 * A canvas that paints an optional image and optional black text, sized to the image when one is
 * given; setText changes the text and repaints.
 */
package quadazo.transfer.resources;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public class ImageLabel extends Canvas {

	private Image image;
	private String text = null;

	public ImageLabel(Image i) {
		image = i;
		if (i != null) {
			ResourceLoader.waitForImage(i, this);
			// Size comes from the image; with no image the size is left to the layout.
			setSize(i.getWidth(this), i.getHeight(this));
		}
	}

	public ImageLabel(Image i, String txt) {
		this(i);
		text = txt;
	}

	public void setText(String txt) {
		text = txt;
		repaint();
	}

	public void paint(Graphics g) {

		Dimension d = getSize();
		FontMetrics fm = g.getFontMetrics();
		int iw = 0;
		int ih = 0;
		// The baseline centres the font height vertically, as in ImageButton.
		int tStartY = (d.height + fm.getHeight()) / 2 - fm.getMaxDescent();

		if (image != null) {
			iw = image.getWidth(this);
			ih = image.getHeight(this);
		}

		// The 8 px allows a gap after the image; with null text the image alone is centred.
		int tw = text != null ? fm.stringWidth(text) + 8 : 0;

		int maxW = iw + tw;
		int maxH = ih;

		int startX = (d.width - maxW) / 2;
		int startY = (d.height - maxH) / 2;

		if (image != null) {
			if (text != null) {
				// With text, the image is pinned at x = 4, and the text goes after startX + iw +
				// 4.
				g.drawImage(image, 4, startY, this);
				if (ResourceLoader.flag)
					g.drawImage(image, startX, startY, this);
			} else {
				g.drawImage(image, startX, startY, this);
			}
		}

		if (text != null) {
			g.setColor(Color.black);
			g.drawString(text, startX + iw + 4, tStartY);
		}
	}

	/**
	 * Paints without the default background clear.
	 */
	public void update(Graphics g) {
		paint(g);
	}

}
