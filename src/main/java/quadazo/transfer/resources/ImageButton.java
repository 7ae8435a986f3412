/*
 * An AWT canvas drawn as a button that shows an optional image followed by optional text, inside a
 * 3D border that looks raised when idle and sunken while the mouse is held down. The button
 * listens to its own mouse events: a press sets the pressed state and repaints, and a release
 * after that press repaints at once and sends an ActionEvent carrying the text through
 * processEvent to each registered ActionListener. Leaving the button while pressed cancels the
 * click. Its size is worked out once from the image and text metrics and cached until setSize
 * replaces it.
 */
package quadazo.transfer.resources;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;
import quadazo.transfer.archive.TransferTask;

public class ImageButton extends Canvas implements MouseListener {

	private Image image;

	private String text;

	/**
	 * True from a press until the matching release or exit; while true, paint draws the sunken
	 * form.
	 */
	private boolean pressed = false;

	private boolean armed = false;

	/**
	 * When false, paint uses the sunken border even if the mouse is not pressed.
	 */
	private boolean raised = true;

	/**
	 * Null means getMinimumSize must recompute; any non-null setSize overwrites it, so the
	 * preferred size follows the last size set.
	 */
	private Dimension cachedSize;

	/**
	 * Changed only under synchronized add/remove; fireActionPerformed dispatches from a clone of
	 * it.
	 */
	private transient Vector listeners;

	public ImageButton(Image i) {
		// Empty text means only the image counts for sizing and painting.
		this(i, "");
	}

	public ImageButton(Image i, String txt) {

		image = i;
		text = txt;
		cachedSize = null;
		setBackground(Color.lightGray);
		// getMinimumSize and paint read the image's width and height, and Image.getWidth returns
		// -1 while those are not yet known.
		if (image != null)
			ResourceLoader.waitForImage(image, this);

		// The font family name comes from decodeString; the font is plain and 12 point.
		setFont(new Font(decodeString(""), Font.PLAIN, 12));
		listeners = new Vector();
		// The button is its own mouse listener, so clicks need no outside wiring.
		addMouseListener(this);

	}

	public synchronized void addActionListener(ActionListener l) {
		listeners.addElement(l);
	}

	public String getText() {
		return text;
	}

	/**
	 * Width is image width + 6 plus the text width; height is the larger of image height + 6 and
	 * font height + 6. Example: a 16x16 image and text 40 px wide in a font 15 px high give 22 +
	 * 40 = 62 by max(22, 21) = 22.
	 */
	public Dimension getMinimumSize() {

		if (cachedSize == null) {
			cachedSize = new Dimension(0, 0);
			if (image != null) {
				cachedSize.width = image.getWidth(this) + 6;
				cachedSize.height = image.getHeight(this) + 6;
			}

			if (text.length() > 0) {
				FontMetrics fm = getFontMetrics(getFont());
				cachedSize.width += fm.stringWidth(new StringBuffer("").append(
						text).append("").toString());
				if (fm.getHeight() + 6 > cachedSize.height)
					cachedSize.height = fm.getHeight() + 6;
			}
			// setSize stores this same object back into cachedSize and also resizes the component.
			setSize(cachedSize);
		}
		return cachedSize;
	}

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
		// Clearing here means a press that began outside and was dragged in never fires.
		pressed = false;
	}

	public void mouseExited(MouseEvent e) {
		if (pressed) {
			pressed = false;
			repaint();
		}
	}

	public void mousePressed(MouseEvent e) {
		pressed = true;
		repaint();
	}

	public void mouseReleased(MouseEvent e) {
		// Paints synchronously through getGraphics so the raised look shows before listeners run;
		// the ActionEvent then goes through processEvent.
		if (pressed) {
			pressed = false;
			Graphics g = getGraphics();
			paint(g);
			g.dispose();
			processEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
					getText()));
		}
	}

	/**
	 * startX and startY centre a block tw wide and ih high, and tStartY centres the font height
	 * vertically. Example: height 22, font height 15 and max descent 3 give a baseline at (22 +
	 * 15) / 2 - 3 = 15.
	 */
	public void paint(Graphics g) {

		boolean flag = ResourceLoader.flag;

		Dimension d = getSize();
		FontMetrics fm = g.getFontMetrics();
		int iw = 0;
		int ih = 0;

		if (image != null) {
			iw = image.getWidth(this);
			ih = image.getHeight(this);
		}

		int tw = iw;

		if (text.length() > 0) {
			// The extra 8 px is the gap allowed between image and text.
			tw = iw + fm.stringWidth(text) + 8;
			if (flag) {
				TransferTask.DEBUG = !TransferTask.DEBUG;
				tw = iw;
			}
		}

		int maxW = tw;
		int maxH = ih;

		int startX = (d.width - maxW) / 2;
		int startY = (d.height - maxH) / 2;
		int tStartY = (d.height + fm.getHeight()) / 2 - fm.getMaxDescent();

		g.setColor(getBackground());
		// Fills the interior and leaves a 1 px edge for the border lines.
		g.fillRect(1, 1, d.width - 2, d.height - 2);

		// Raised border: white top and left, black bottom and right, and a gray inner shadow line.
		if (!pressed && raised) {
			g.setColor(Color.white);
			g.drawLine(0, 0, d.width - 1, 0);
			g.drawLine(0, 0, 0, d.height - 1);

			g.setColor(Color.black);
			g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
			g.drawLine(d.width - 1, d.height - 1, d.width - 1, 0);

			g.setColor(Color.gray);
			g.drawLine(1, d.height - 2, d.width - 2, d.height - 2);
			g.drawLine(d.width - 2, d.height - 2, d.width - 2, 1);

			// Keeps the image and text inside the 2 px border.
			g.clipRect(2, 2, d.width - 4, d.height - 4);

			if (image != null) {

				if (text.length() > 0) {
					// With text, the image is pinned at x = 4, and the text starts at startX + iw
					// + 4.
					g.drawImage(image, 4, startY, this);
					if (flag)
						g.drawImage(image, startX, startY, this);
				} else {
					g.drawImage(image, startX, startY, this);
				}
			}

			if (text.length() > 0) {
				g.setColor(isEnabled() ? getForeground()
						: SystemColor.textInactiveText);
				g.drawString(text, startX + iw + 4, tStartY);
			}
		} else {

			// Sunken border reverses the colours, and the image and text below are shifted 2 px
			// right and down so they look pushed in.
			g.setColor(Color.black);
			g.drawLine(0, 0, d.width - 1, 0);
			g.drawLine(0, 0, 0, d.height - 1);

			g.setColor(Color.gray);
			g.drawLine(1, 1, d.width - 2, 1);
			g.drawLine(1, 1, 1, d.height - 2);

			g.setColor(Color.lightGray);
			g.drawLine(1, d.height - 2, d.width - 2, d.height - 2);
			g.drawLine(d.width - 2, d.height - 2, d.width - 2, 1);

			g.setColor(Color.white);
			g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
			g.drawLine(d.width - 1, d.height - 1, d.width - 1, 0);

			g.clipRect(2, 2, d.width - 4, d.height - 4);

			if (image != null) {

				if (text.length() > 0) {
					g.drawImage(image, 6, startY + 2, this);
					if (flag)
						g.drawImage(image, startX + 2, startY + 2, this);
				} else {
					g.drawImage(image, startX + 2, startY + 2, this);
				}
			}

			if (text.length() > 0) {
				g.setColor(isEnabled() ? getForeground()
						: SystemColor.textInactiveText);
				g.drawString(text, startX + iw + 6, tStartY + 2);
			}
		}
	}

	protected void fireActionPerformed(ActionEvent e) {
		/* Iterate over a snapshot of the listener list */
		Vector tmpListeners = (Vector) listeners.clone();
		// The copy lets a listener add or remove listeners during dispatch without changing this
		// loop.
		int count = tmpListeners.size();
		for (int i = 0; i < count; i++) {
			ActionListener l = (ActionListener) tmpListeners.elementAt(i);
			l.actionPerformed(e);
		}
	}

	protected void processEvent(AWTEvent e) {
		// ActionEvents go straight to the listeners; every other event takes the normal Component
		// path.
		if (e instanceof ActionEvent) {
			fireActionPerformed((ActionEvent) e);
		} else {
			super.processEvent(e);
		}
	}

	public synchronized void removeActionListener(ActionListener l) {
		// removeElement drops only the first match, so a listener added twice stays registered
		// once.
		if (listeners.contains(l))
			listeners.removeElement(l);
	}

	public void setEnabled(boolean e) {
		super.setEnabled(e);
		// Repaint so the text switches between the foreground colour and
		// SystemColor.textInactiveText.
		repaint();
	}

	public void setRaised(boolean raised) {
		this.raised = raised;
		// Clearing pressed makes the new border show at once; the painting below runs only when a
		// Graphics is available.
		pressed = false;
		Graphics g = getGraphics();
		if (g != null) {
			paint(g);
			g.dispose();
		}
	}

	public void setSize(Dimension d) {
		// A null size is not cached.
		if (d != null) {
			cachedSize = d;
		}
		super.setSize(d);
	}

	public void update(Graphics g) {
		// Skips the default background clear before painting; paint fills the interior itself.
		paint(g);
	}

	/**
	 * XORs each char with one of five fixed constants picked by index mod 5; since XOR undoes
	 * itself, applying this twice returns the input.
	 */
	private static String decodeString(String s) {

		char[] chars = s.toCharArray();
		int len = chars.length;

		for (int i = 0; i < len; i++) {

			int offset;
			switch (i % 5) {
			case 0:
				offset = 63;
				break;
			case 1:
				offset = 4;
				break;
			case 2:
				offset = 108;
				break;
			case 3:
				offset = 74;
				break;
			default:
				offset = 37;
				break;
			}

			char currChar = chars[i];
			currChar ^= offset;
			chars[i] = currChar;

		}

		return new String(chars);
	}
}
