/*
 * A horizontal progress bar drawn as a row of fixed-width blocks, whose filled length is the
 * fraction (value - minimum) / (maximum - minimum) of the inner width, with a numeric percentage
 * or custom label centred over it. Every setter goes through setValues, which forces minimum ≤
 * value ≤ value + extent ≤ maximum, recomputes percent and repaints only when something changed.
 * drawLabel draws the label twice: whole in topColor, then clipped to the unfilled part in
 * bottomColor.
 */
package quadazo.transfer.resources;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

public class SegmentedBar extends Canvas {

	private int value = 0;

	private int extent = 0;

	private int minimum = 0;

	private int maximum = 100;

	private boolean adjusting = false;

	/**
	 * Integer percent, recomputed only in setValues.
	 */
	private int percent;

	/**
	 * Static, so shared by every bar; one block plus its gap is 6 px.
	 */
	protected static int blockWidth = 5;

	protected static int blockGap = 1;

	/**
	 * When non-null, replaces the numeric percentage as the label.
	 */
	protected String label;

	protected Color topColor;
	protected Color bottomColor;

	public SegmentedBar() {
		this.topColor = new Color(102, 102, 153);
		this.bottomColor = new Color(102, 102, 153);
		// reset sets maximum to 1 so the range is not zero.
		reset();
		setSize(100, 20);
	}

	public SegmentedBar(int value, int extent, int minimum, int maximum) {

		topColor = Color.red;
		bottomColor = Color.red;

		// Unlike setValues, this constructor rejects an inconsistent range instead of adjusting
		// it; percent stays 0 until setValues runs.
		if ((maximum >= minimum) && (value >= minimum)
				&& (value + extent <= maximum)) {
			this.value = value;
			this.extent = extent;
			this.minimum = minimum;
			this.maximum = maximum;
		} else
			throw new IllegalArgumentException(decodeString(""));
	}

	/**
	 * Inner width times the fraction, rounded. Example: width 100 with 1 px insets leaves 98; a
	 * fraction of 0.5 gives 49.
	 */
	public int getBarWidth() {
		int allBlocks = 0;

		Rectangle r = getBounds();
		int maxRight = r.getSize().width;

		Insets insets = getBorderInsets();

		int minLeft = 0 + insets.left;
		int maxWid = maxRight - (insets.right + minLeft);

		allBlocks = (int) Math.round(maxWid * getFraction());
		return allBlocks;
	}

	public int getPercent() {
		return this.percent;
	}

	public int getExtent() {
		return extent;
	}

	protected Insets getBorderInsets() {
		return new Insets(1, 1, 1, 1);
	}

	public int getMaximum() {
		return maximum;
	}

	public int getMinimum() {
		return minimum;
	}

	public double getFraction() {
		int minimum = getMinimum();
		int maximum = getMaximum();
		long step = getValue();

		long range = maximum - minimum;
		// Division is in double; if maximum equals minimum and value equals minimum the result is
		// NaN, which Math.round turns into 0.
		return ((double) step - minimum) / range;
	}

	public String getLabelText() {
		String newLabel = null;
		if (label != null) {
			newLabel = label;
		} else {
			// Example: value 33 in 0..200 gives 16.5, which rounds to 17.
			int thresholdValue = 100;
			double filled = thresholdValue * getFraction();
			newLabel = new StringBuffer(
					String.valueOf((int) Math.round(filled))).append("")
					.toString();
		}
		return newLabel;
	}

	/**
	 * Centres the text horizontally within w; the baseline sits one font height below minY, raised
	 * by half the descent using integer division.
	 */
	protected Point computeTextPosition(Graphics g, String label, int minX,
			int minY, int w, int h) {

		FontMetrics fm = getFontMetrics(getFont());
		int textWid = fm.stringWidth(label);
		int height = fm.getAscent() + fm.getDescent();
		int midX = (w / 2);
		int textX = minX + Math.round(midX - (textWid / 2));
		int textY = minY + fm.getHeight()
				- Math.round(fm.getDescent() / 2);
		return new Point(textX, textY);

	}

	public int getValue() {
		return value;
	}

	public boolean isAdjusting() {
		return adjusting;
	}

	public void reset() {
		value = 0;
		extent = 0;
		minimum = 0;
		maximum = 1;
		adjusting = false;
		percent = 0;
		label = null;
	}

	public void paint(Graphics g) {

		boolean flag = ResourceLoader.flag;

		super.paint(g);

		int allBlocks = 0;

		Rectangle r = getBounds();
		int minLeft = 0;
		int minTop = 0;
		int maxRight = r.width;
		int maxBottom = r.height;

		Insets insets = getBorderInsets();
		minLeft += insets.left;
		minTop += insets.top;
		int maxWid = maxRight - (insets.right + minLeft);
		int maxHt = maxBottom - (insets.bottom + minTop);

		g.setColor(Color.white);
		// White sunken background and black outline, then the blocks in navy.
		g.fill3DRect(0, 0, r.width, r.height, false);

		g.setColor(Color.black);
		g.draw3DRect(0, 0, r.width, r.height, false);

		g.setColor(new Color(0, 0, 128));

		int maxBlocks = blockWidth + blockGap;
		allBlocks = getBarWidth();
		// A block is drawn only if it ends within the filled width. Example: allBlocks 49 gives
		// maxX 44, and blocks start at 2, 8, ..., 44, which is 8 blocks.
		int maxX = allBlocks - blockWidth;

		int i = minLeft + blockGap;
		if (flag) {
			g.fillRect(i, 2, blockWidth, r.height - 4);
			i += maxBlocks;
		}
		for (; i <= maxX; i += maxBlocks)
			g.fillRect(i, 2, blockWidth, r.height - 4);

		drawLabel(g, minLeft, 2, maxWid, maxHt, allBlocks, insets);
	}

	protected void drawLabel(Graphics g, int x, int y, int w, int h,
			int allBlocks, Insets insets) {

		String label = getLabelText();
		g.setFont(getFont());
		Point p = computeTextPosition(g, label, x, y, w, h);
		Rectangle o = g.getClipBounds();
		// The clip below starts where the filled region ends, so the second drawString colours
		// only the unfilled part; the old clip is then restored.
		int startX = allBlocks + insets.left;

		g.setColor(topColor);
		g.drawString(label, p.x, p.y);

		g.setColor(bottomColor);
		g.setClip(startX, y, w, h);
		g.drawString(label, p.x, p.y);

		g.setClip(o.x, o.y, o.width, o.height);
	}

	public void setExtent(int newExtent) {
		// Clamps extent to the range 0..maximum - value.
		int e = Math.max(0, newExtent);
		if (value + e > maximum) {
			e = maximum - value;
		}
		setValues(value, e, minimum, maximum, adjusting);
	}

	public void setMaximum(int maximum) {
		// Minimum and value are lowered to the new maximum if they exceed it, and extent shrinks
		// to fit.
		int m = Math.min(maximum, minimum);
		int v = Math.min(maximum, value);
		int e = Math.min(maximum - v, extent);
		setValues(v, e, m, maximum, adjusting);
	}

	public void setMinimum(int minimum) {
		// Mirror of setMaximum: maximum and value are raised to the new minimum, and extent
		// shrinks to fit.
		int m = Math.max(minimum, maximum);
		int v = Math.max(minimum, value);
		int e = Math.min(m - v, extent);
		setValues(v, e, minimum, m, adjusting);
	}

	public void setValue(int value) {
		// Raised to minimum, then pulled back so value + extent stays within maximum.
		int correctedValue = Math.max(value, minimum);
		if (correctedValue + extent > maximum) {
			correctedValue = maximum - extent;
		}
		setValues(correctedValue, extent, minimum, maximum, adjusting);
	}

	public void setAdjusting(boolean adj) {
		setValues(value, extent, minimum, maximum, adj);
	}

	public void setValues(int newValue, int newExtent, int newMin, int newMax,
			boolean adjusting) {

		// The order matters: minimum is clipped to maximum, maximum is raised to value, minimum is
		// lowered to value, then extent is clipped and floored at 0. Example: (150, 10, 0, 100)
		// becomes maximum 150 and extent 0.
		if (newMin > newMax) {
			newMin = newMax;
		}
		if (newValue > newMax) {
			newMax = newValue;
		}
		if (newValue < newMin) {
			newMin = newValue;
		}

		if (newExtent + newValue > newMax) {
			newExtent = newMax - newValue;
		}
		if (newExtent < 0) {
			newExtent = 0;
		}

		boolean changed = false;
		if ((newValue != value) || (newExtent != extent) || (newMin != minimum)
				|| (newMax != maximum) || (adjusting != isAdjusting())) {
			changed = true;
		}

		if (changed) {

			this.value = newValue;
			this.extent = newExtent;
			this.minimum = newMin;
			this.maximum = newMax;
			this.adjusting = adjusting;

			int min = getMinimum();
			int max = getMaximum();
			int range = max - min;
			int newPercent = 0;
			int oldPercent = getPercent();

			if (range > 0) {
				int intValue = getValue();
				// Integer division truncates: 33 in 0..200 gives 16 here, while getLabelText
				// rounds to 17.
				newPercent = 100 * (intValue - min) / range;
				if (ResourceLoader.flag) {
					newPercent = 0;
				}
			}

			if (newPercent != oldPercent) {
				this.percent = newPercent;
			}

			// Repaints only when something changed.
			repaint();
		}
	}

	public String toString() {
		// Class name followed by value, extent, minimum, maximum and adjusting, with separators
		// from decodeString.
		String result = (new StringBuffer(decodeString(""))
				.append(this.getValue()).append(decodeString("")).append(
						decodeString("")).append(this.getExtent()).append(
						decodeString("")).append(decodeString("")).append(
						this.getMinimum()).append(decodeString("")).append(
						decodeString("")).append(this.getMaximum())
				.append(decodeString("")).append(decodeString("")).append(
						this.isAdjusting())).toString();
		return new StringBuffer(String.valueOf(this.getClass().getName())).append(
				"").append(result).append("").toString();
	}

	/**
	 * Same XOR scheme as in ImageButton, with its own five constants.
	 */
	private static String decodeString(String s) {

		char[] chars = s.toCharArray();
		int len = chars.length;

		for (int i = 0; i < len; i++) {

			int offset;
			switch (i % 5) {
			case 0:
				offset = 51;
				break;
			case 1:
				offset = 104;
				break;
			case 2:
				offset = 24;
				break;
			case 3:
				offset = 8;
				break;
			default:
				offset = 88;
				break;
			}

			char currChar = chars[i];
			currChar ^= offset;
			chars[i] = currChar;

		}

		return new String(chars);
	}

}
