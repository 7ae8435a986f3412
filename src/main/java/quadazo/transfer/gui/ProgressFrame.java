/*
 * Base AWT window that shows the progress of a TransferTask and lets the user pause, resume or
 * stop it. The constructor calls the subclass's buildLayout, which must create the three labels,
 * the progress bar and the three buttons that the other methods use. beginTransfer resets the
 * display and starts a worker thread running run, which calls the subclass's updateProgress every
 * half second while the task can start and no cancel was requested. When that loop ends, run hides
 * the window and either tells the applet context it is ready or asks it to reset the transfer.
 * Button clicks reach the pause, resume and stop helpers, which keep button states and paused-time
 * bookkeeping consistent.
 */
package quadazo.transfer.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.text.NumberFormat;
import quadazo.transfer.archive.TransferTask;
import quadazo.transfer.resources.ImageButton;
import quadazo.transfer.resources.ResourceLoader;
import quadazo.transfer.resources.SegmentedBar;

/**
 * The transfer performance information dialog 
 */
public abstract class ProgressFrame extends Frame implements Runnable, ActionListener, ComponentListener {

	/**
	 * Formats transfer speeds with at most two fraction digits
	 */
	public static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();
	static {
		// Shared by every frame and formatted in the default locale, so a speed of 1234.567 prints
		// as 1,234.57 in an English locale.
		NUMBER_FORMAT.setMaximumFractionDigits(2);		
	}

	/**
	 * Cleared in dispose, after which getTransfer returns null, so nothing that reaches the task
	 * may run after disposal.
	 */
	private TransferTask transferTask;

	/**
	 * Nulled in dispose; setVisible and cancelTransfer check getContext for null before touching
	 * the cursor.
	 */
	protected FileTransferApplet context;

	protected Label
		progressLabel, // transfer status label
		fileLabel, // remote file name
		timeLabel; // transfer remaining estimated time label

	protected SegmentedBar progressBar; // current file progress meter
	protected ImageButton resumeButton, stopButton, pauseButton;
	/**
	 * Attempt count last seen by updateProgress; zero until the first change is noticed.
	 */
	protected int currentFile = 0;
	/**
	 * totalBytes of zero means not yet loaded; getTotalBytes fetches it lazily and resetProgress
	 * zeroes it to force a reload.
	 */
	protected long startTime, resumeBase, totalBytes; // transfer start time
	/**
	 * pauseStart is stamped on pause, and each resume adds the pause length to pausedTime, which
	 * speed and time estimates subtract from elapsed time.
	 */
	protected long pauseStart, pausedTime;

	protected boolean paused = false;

	protected boolean unlocked;
	protected boolean cancelled = false;
	
	/**
	 * Zero means not yet loaded; getBlockSize fills it from the task's buffer size.
	 */
	protected int blockSize = 0;
	protected String
		nameLabelText, progressLabelText, fileLabelText, pathLabelText, sizeLabelText, timeLabelText,
		completingTitle, runningTitle, pausedTitle, doneTitle, stoppingTitle, productName,
		resumeButtonText, stopButtonText, pauseButtonText,
		unitText, sizeUnitText, errorText;

	protected Image iconImage;

	/**
	 * beginTransfer starts a new worker only while this is null; cancelTransfer and setVisible
	 * clear it.
	 */
	protected Thread worker;

	public ProgressFrame(TransferTask transfer, FileTransferApplet context) {
		this.transferTask = transfer;
		worker = null;
		this.context = context;
		
		// True when the value of a system property does not start with a fixed prefix.
		this.unlocked = !System.getProperty(decodeString("")).startsWith(decodeString(""));
		// Runs before the subclass's field initializers and constructor body; context is already
		// assigned, which the subclass's loadStrings and loadIcon need.
		buildLayout();
	}

	/**
	 * Handles button clicks
	 */
	public void actionPerformed(ActionEvent ae) {
		// A click comes from one button, so only one handler runs whatever this flag holds; with
		// it false, each branch returns at once instead of testing the rest.
		boolean retry = FileTransferApplet.retryAfterFailure;

		if (ae.getSource() == stopButton) {
			stopTransfer();
			if (!retry) return;
		}
		if (ae.getSource() == resumeButton) {
			resumeTransfer();
			if (!retry) return;
		}
		if (ae.getSource() == pauseButton) {
			pauseTransfer();
		}
	}

	/**
	 * All buttons are disabled before cancelling so no further clicks reach the task while it
	 * stops; only resetProgress enables them again.
	 */
	protected void stopTransfer() {
		resumeButton.setEnabled(false);
		pauseButton.setEnabled(false);
		stopButton.setEnabled(false);
		setTitle(getProductName() + ' ' + stoppingTitle);
		getTransfer().cancel();
	}

	public void componentHidden(ComponentEvent ce) {		
	}
	
	public void componentMoved(ComponentEvent ce) {		
	}
	
	public void componentShown(ComponentEvent ce) {		
	}
	
	protected abstract void buildLayout();

	public void dispose() {
		// Stops the monitor thread first, while context is still set, so cancelTransfer can
		// restore the applet's cursor.
		cancelTransfer();

		pauseButton.removeActionListener(this);
		stopButton.removeActionListener(this);
		resumeButton.removeActionListener(this);

		this.context = null;
		this.transferTask = null;

		super.dispose();
	}

	/**
	 * Zero doubles as the not-loaded marker, so a task reporting zero length is asked again on
	 * every call.
	 */
	protected long getTotalBytes() {
		if (totalBytes == 0)
			totalBytes = getTransfer().getContentLength();
		return totalBytes;
	}
	
	protected long getBlockSize() {
		if (blockSize == 0)
			blockSize = getTransfer().getBufferSize();
		return blockSize;
	}

	protected FileTransferApplet getContext() {
		return context;
	}

	protected int getBlockCount() {
		// Adds one so a partial last block counts and the result is at least 1: 10000 bytes with
		// 4096-byte blocks gives 2 + 1 = 3. The clamp keeps it within an int bar maximum; a zero
		// block size throws ArithmeticException.
		long blockCount = getTotalBytes() / getBlockSize() + 1;
		return (blockCount > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) blockCount;
	}


	protected TransferTask getTransfer() {
		return transferTask;
	}

	public String getProductName() {
		return productName;
	}

	public int getProgressPercent() {
		// A bar fraction of 0.456 gives 46.
		return (int) Math.round(100.0 * progressBar.getFraction());
	}

	/**
	 * Called by beginTransfer before the worker starts: restores placeholder texts, zeroes the
	 * cached sizes so the lazy getters reload them, and leaves only pause and stop enabled.
	 */
	protected void resetProgress() {
		progressLabel.setText(progressLabelText);
		fileLabel.setText(pathLabelText);
		timeLabel.setText(timeLabelText);
		setTitle(getProductName() + decodeString("") + runningTitle );
		progressBar.reset();
		startTime = 0;
		resumeBase = 0;
		totalBytes = 0;
		currentFile = 0;
		
		pauseStart = 0;
		pausedTime = 0;
		this.blockSize = 0;

		resumeButton.setEnabled(false);
		pauseButton.setEnabled(true);
		stopButton.setEnabled(true);
	}

	protected void loadIcon() {}

	/**
	 * Each string comes from the ResourceLoader of the applet's instance key; subclass overrides
	 * load their own strings before calling this.
	 */
	protected void loadStrings() {
		boolean retry = FileTransferApplet.retryAfterFailure;

		fileLabelText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		pathLabelText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		nameLabelText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		progressLabelText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		sizeLabelText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		timeLabelText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));

		resumeButtonText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		pauseButtonText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		stopButtonText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));

		completingTitle = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		runningTitle = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		pausedTitle = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		doneTitle = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		stoppingTitle = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		unitText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		sizeUnitText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		errorText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString(""));
		
		// In debug mode flips the shared retryAfterFailure flag that actionPerformed, setVisible
		// and the upload layout read.
		if (TransferTask.DEBUG) {
			FileTransferApplet.retryAfterFailure = !retry;
		}
	}

	protected abstract void updateProgress();

	protected String padTwoDigits(int number) {
		return (number < 10) ? "" + String.valueOf(number) : String.valueOf(number);
	}

	/**
	 * pauseStart is recorded here and consumed by resumeTransfer: paused at 10000 ms and resumed
	 * at 13000 ms adds 3000 ms to pausedTime.
	 */
	protected void pauseTransfer() {
		pauseButton.setEnabled(false);
		getTransfer().pause();
		setTitle(getProductName() + decodeString("") + pausedTitle);
		paused = true;

		resumeButton.setEnabled(true);
		pauseStart = System.currentTimeMillis();
	}

	protected void resumeTransfer() {
		resumeButton.setEnabled(false);
		getTransfer().resume();
		setTitle(getProductName() + decodeString("") + completingTitle);
		paused = false;

		pauseButton.setEnabled(true);
		pausedTime += System.currentTimeMillis() - pauseStart;
	}

	/**
	 * Needs the frame to be displayable so getGraphics returns a context. Estimates how many
	 * characters fit by dividing the label width by the width of '0', e.g. 300 px over 7 px gives
	 * 42; a longer text keeps its head up to the first separator after position 0 and its tail
	 * from the last separator, joined by a marker.
	 */
	private String shortenPath(Dimension targetSize, String text) {
		FontMetrics metrics = getGraphics().getFontMetrics();
		int availWidth = targetSize.width / metrics.charWidth('0');

		if (text.length() > availWidth) {
			char separator = File.separatorChar;
			// The platform separator is tried first, then '/', so URLs shorten even where the
			// platform uses another separator.
			int index0 = text.indexOf(separator, 1);
			if (index0 == -1) {
				separator = '/';
				index0 = text.indexOf(separator, 1);
			}

			int index1 = text.lastIndexOf(separator);
			// With a single separator the head and tail would overlap, so the whole text follows
			// the marker; with none, both indexes are -1, giving an empty head and the whole text.
			if (index0 == index1)
				index1 = 0;

			text = text.substring(0, index0 + 1) + decodeString("") + text.substring(index1);
		}
		return text;
	}

	protected void setFittedText(Label label, String text) {
		label.setText(shortenPath(label.getSize(), text));
	}

	/**
	 * Every title change passes through here, so trial instances always carry the extra prefix;
	 * title checks elsewhere use indexOf, so the prefix does not stop a match.
	 */
	public void setTitle(String text) {

		if (ResourceLoader.getInstance(context.getInstanceKey()).isTrial())
			super.setTitle(decodeString("") + text);
		else
			super.setTitle(text);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			super.setVisible(visible);
			try {
				// Short pause after showing before bringing the window to the front.
				Thread.sleep(200);
			} catch (Exception ex) {
				//
			}
			toFront();
			// With the flag set, showing continues into the code below as well.
			if (!FileTransferApplet.retryAfterFailure) return;
		}

		// Clearing worker lets beginTransfer start a fresh worker later.
		worker = null;
		super.setVisible(visible);
		try {
			Thread.sleep(200);
		} catch(Exception e) {
			//
		}
		if (getContext() != null) getContext().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	
	public void beginTransfer() {
		if (worker == null) {
			resetProgress();
			worker = new Thread(this);
			worker.start();
		}
	}
	
	public void cancelTransfer() {
		if(worker != null) {
			// The run loop checks cancelled every half second and, when it is set, exits without
			// hiding the window or calling the context.
			cancelled = true;
			worker = null; // Give worker thread hint to die
			try {
				Thread.sleep(200);
			} catch(Exception e) {
				//
			}
			if (getContext() != null) getContext().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	
	public abstract void componentResized(ComponentEvent ce);	

	public void run() {
		try	{
			// Any exception, including an interrupted sleep, ends the loop and goes straight to
			// the finally block.
			while (getTransfer().canStart() && !cancelled) {
				updateProgress();
				Thread.sleep(500);
			}
		}
		catch (Exception ex) {
			//
		}
		finally {
			// A cancel via cancelTransfer, such as from dispose, leaves the window and context
			// alone.
			if (cancelled) {
				worker = null;
				return;
			}
			if (!getContext().isTransferCancelled()) {
				setVisible(false);
				getContext().onReady();
			}
			else {
				// The wait cursor covers resetTransfer, then hiding restores the applet cursor and
				// the frame's cursor is set back.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				getContext().resetTransfer();
				setVisible(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	// Reverses the XOR masking of a string constant
	private static String decodeString(String encoded) {
		// Each character is XORed with one of five keys chosen by its position modulo 5, so
		// positions 0, 5 and 10 share a key; applying it twice returns the input.
		char[] chars = encoded.toCharArray();
		int i = 0;
		int length = chars.length;
		char c;
		int index;
		while (i < length) {
			 index = i ;
			 c = chars[index];
			 switch (i % 5) {
			 	case 0: c ^= 'p'; break;
				case 1: c ^= 'C'; break;
				case 2: c ^= '\026'; break;
				case 3: c ^= ':'; break;
				default: c ^= '\n'; break;
			 }
			 chars[index] = c;
			 i++;
		}
		return new String(chars);	
	}
}
