/*
 * Upload version of the progress window: besides the parent's per-attempt bar it shows a second
 * speed line, remaining time and bar for the server-side total reported by a FileArchiver.
 * buildLayout loads the icon and strings, lays out caption and value labels, both bars and an
 * equal-sized row of pause, resume and stop buttons, then centres a fixed-width window. run
 * records runStartTime before handing control to the parent's polling loop, which calls
 * updateProgress each tick. That method tracks attempt changes, computes KB/s figures, moves the
 * title from running to completing to done, and sets both bars and remaining-time labels through
 * updateRemainingTimes.
 */
package quadazo.transfer.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import quadazo.transfer.archive.FileArchiver;
import quadazo.transfer.archive.TransferTask;
import quadazo.transfer.resources.GridPanel;
import quadazo.transfer.resources.ImageButton;
import quadazo.transfer.resources.ResourceLoader;
import quadazo.transfer.resources.SegmentedBar;

/**
 * The transfer performance information dialog 
 */
public class UploadProgressFrame extends ProgressFrame {

	protected Label
		transferInfoLabel, // Transfer speed label
		serverInfoLabel, // Server-side reception speed label
		serverRemainingLabel; // transfer remaining estimated time label
	protected SegmentedBar serverProgressBar; // server-side progress meter
	/**
	 * Set once in run and never reset per attempt, so server speed and server time are measured
	 * from the worker's start, not from startTime.
	 */
	protected long runStartTime;
	/**
	 * Zero marks not loaded; getServerSize and getFileCount fill these lazily and resetProgress
	 * zeroes them.
	 */
	protected long serverSize = 0;
	protected int fileCount = 0;
	protected String
		sourceLabelText, serverRemainingText, speedLabelText, 
		speedText, serverSpeedLabelText, serverSpeedText;

	/**
	 * Creates an <code>UploadProgressFrame</code>.
	 */
	public UploadProgressFrame(FileArchiver transfer, UploadUI context) {
		// Passing UploadUI as the parent's FileTransferApplet requires it to be a subtype; keeping
		// the FileArchiver type here lets getServerTransfer cast back.
		super(transfer, context);
	}

	/**
	 * Processes window resizing events
	 */
	public void componentResized(ComponentEvent ce) {
		// shortenPath depends on label width, so both labels are re-fitted after a resize; the
		// progress text exists only once an attempt has been seen.
		if (currentFile > 0) {
			setFittedText(progressLabel, getTransfer().getStatusMessage() +
				decodeString3("") +
				currentFile + ' ' + unitText + ' ' + getFileCount() + "");
		}
		if (getServerTransfer().getUploadUrl() != null)
			setFittedText(fileLabel, getServerTransfer().getUploadUrl().toString());
	}


	protected void buildLayout() {

		// Called from the parent constructor, where context is already set, which loadIcon and
		// loadStrings need; strings must load before any label reads them.
		boolean retry = FileTransferApplet.retryAfterFailure;

		loadIcon();
		loadStrings();

		setTitle(getProductName() + decodeString3("") + runningTitle);
		if (iconImage != null)
			setIconImage(iconImage);

		GridBagLayout gbLayout = new GridBagLayout();
		GridBagConstraints gbConstraints = new GridBagConstraints();

		setLayout(gbLayout);

		// Creates the native peer early so the frame is displayable before its components are
		// built and measured.
		addNotify();
	
		GridPanel center = new GridPanel();
		
		Label nameLabel = new Label(nameLabelText, Label.LEFT);
		nameLabel.setBackground(Color.lightGray);
		center.addWithConstraints(nameLabel, -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		progressLabel = new Label(progressLabelText, Label.LEFT);
		center.addWithConstraints(progressLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		center.addWithConstraints(new Label(fileLabelText, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		fileLabel = new Label(pathLabelText, Label.LEFT);
		center.addWithConstraints(fileLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		center.addWithConstraints(new Label(speedLabelText, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		transferInfoLabel = new Label(speedText, Label.LEFT);
		center.addWithConstraints(transferInfoLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		center.addWithConstraints(new Label(serverSpeedLabelText, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		serverInfoLabel = new Label(serverSpeedText, Label.LEFT);
		center.addWithConstraints(serverInfoLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		center.addWithConstraints(new Label(sizeLabelText, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		timeLabel = new Label(timeLabelText, Label.LEFT);
		center.addWithConstraints(timeLabel, -1, -1, 1, 1, 2, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		progressBar = new SegmentedBar(0, 0, 0, 1);
		center.addWithConstraints(progressBar, -1, -1, 0, 1, 1, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		center.addWithConstraints(new Label(sourceLabelText, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		serverRemainingLabel = new Label(serverRemainingText, Label.LEFT);
		center.addWithConstraints(serverRemainingLabel, -1, -1, 1, 1, 2, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		serverProgressBar = new SegmentedBar(0, 0, 0, 1);
		center.addWithConstraints(serverProgressBar, -1, -1, 0, 1, 1, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		
		Panel bottom = new Panel();

		pauseButton = new ImageButton(null, pauseButtonText);
		pauseButton.addActionListener(this);

		resumeButton = new ImageButton(null, resumeButtonText);
		resumeButton.addActionListener(this);
		resumeButton.setEnabled(false);

 		stopButton = new ImageButton(null, stopButtonText);
		stopButton.addActionListener(this);

		bottom.add(pauseButton);
		bottom.add(resumeButton);
		bottom.add(stopButton);

		Dimension stopSize = stopButton.getMinimumSize(),
			   resumeSize = resumeButton.getMinimumSize(), 
			   pauseSize = pauseButton.getMinimumSize();

		// Widths and heights are raised to the largest of the three buttons. Widths stop 80,
		// resume 70, pause 90: resume becomes 80, then pause exceeds 80 so stop and resume become
		// 90, giving 90 for all.
		if (stopSize.width > resumeSize.width) {
			resumeSize.width = stopSize.width;
			if (retry) {
				TransferTask.DEBUG = !TransferTask.DEBUG;
				stopSize.width = resumeSize.width;
			}
		}
		else {
			stopSize.width = resumeSize.width;
		}

		if (pauseSize.width > stopSize.width) {
			stopSize.width = resumeSize.width = pauseSize.width;			
			if (retry) pauseSize.width = stopSize.width;
		}
		else {
			pauseSize.width = stopSize.width;
		}

		if (stopSize.height > resumeSize.height) {
			resumeSize.height = stopSize.height;
			if (retry) stopSize.height = resumeSize.height;
		}
		else {
			stopSize.height = resumeSize.height;
		}
		if (pauseSize.height > stopSize.height) {
			stopSize.height = resumeSize.height = pauseSize.height;
			if (retry) pauseSize.height = stopSize.height;
		}
		else {
			pauseSize.height = stopSize.height;
		}

		// The adjusted sizes take effect only through these calls.
		stopButton.setSize(stopSize);
		resumeButton.setSize(resumeSize);
		pauseButton.setSize(pauseSize);

		center.addWithConstraints(bottom, -1, -1, 0, 1, 1, new Insets(4, 4, 4, 4),
			GridBagConstraints.NORTHWEST, 1, 1);


		setBackground(Color.lightGray);

		ResourceLoader.addToGrid(this, center, 0, 0, 1, 1, 1, new Insets(0, 0, 0, 0), GridBagConstraints.CENTER, 1, 1, gbLayout, gbConstraints);

		// Packing fixes the height from the layout; the width is then forced to 450 pixels.
		pack();

		setSize(450, getSize().height);

		Dimension screenSize = getToolkit().getScreenSize();
		// Centres on screen: a 1920-pixel-wide screen gives x = (1920 - 450) / 2 = 735.
		setLocation((screenSize.width - getSize().width) / 2,
					(screenSize.height - getSize().height) / 2);

		setResizable(false);
		// Registered last, so resize handling runs only once every label exists.
		addComponentListener(this);	
	}

	protected int getServerBlockCount() {
		// Counts blocks over the server total rather than one attempt: 1,000,000 bytes with
		// 8192-byte blocks gives 122 + 1 = 123.
		long blockCount = getServerSize() / getBlockSize() + 1;
		return (blockCount > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) blockCount;
	}

	protected long getServerSize() {
		if (serverSize == 0)
			serverSize = getServerTransfer().getTotalSize();
		return serverSize;
	}
	
	protected int getFileCount() {
		if (fileCount == 0)
			fileCount = getServerTransfer().getFileCount();
		return fileCount;
	}


	/**
	 * Resets the server-side display first, then the parent resets the shared state and buttons;
	 * runStartTime is left for run to set.
	 */
	protected void resetProgress() {
		transferInfoLabel.setText(speedText);
		serverInfoLabel.setText(serverSpeedText);
		serverRemainingLabel.setText(serverRemainingText);
		serverProgressBar.reset();
		serverSize = 0;
		fileCount = 0;

		super.resetProgress();
	}

	protected void loadIcon() {
		iconImage = ResourceLoader.getInstance(context.getInstanceKey()).getImage(decodeString3(""), this);
		super.loadIcon();
	}
	
	/**
	 * Loads productName, which the parent's title code uses, before the parent's strings.
	 */
	protected void loadStrings() {
		sourceLabelText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString3(""));
		serverRemainingText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString3(""));
		productName = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString3(""));
		speedLabelText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString3(""));
		speedText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString3(""));
		serverSpeedLabelText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString3(""));
		serverSpeedText = ResourceLoader.getInstance(context.getInstanceKey()).getString(decodeString3(""));

		super.loadStrings();
	}

	protected void updateProgress()	{
		// While paused the display stays frozen.
		if (paused) return;

		// Once the title has reached the done state, no further updates are made.
		if (getTitle().indexOf(getProductName() + decodeString3("") + doneTitle) != -1)
			return;

		// A changed attempt count starts fresh per-attempt tracking: the length is re-read, the
		// bar is emptied and re-sized, and the clock restarts. pausedTime is zeroed too, which
		// also affects the server speed and time figures.
		if (getTransfer().getAttempts() != currentFile) {
			currentFile = getTransfer().getAttempts();
			totalBytes = getTransfer().getContentLength();
			setFittedText(progressLabel, getTransfer().getStatusMessage() +
				decodeString3("") + currentFile + ' ' + unitText + ' ' +
				getFileCount() + "");
			setFittedText(fileLabel, getServerTransfer().getUploadUrl().toString());
			progressBar.setValue(0);
			progressBar.setMaximum(getBlockCount());
			startTime = System.currentTimeMillis();
			pausedTime = 0;
		}
		
		// A maximum of 1 is treated as not yet sized and re-sized from the current block count on
		// each tick until that changes.
		if (progressBar.getMaximum() == 1) {
			progressBar.setMaximum(getBlockCount());
		}
		if (serverProgressBar.getMaximum() == 1) {
			serverProgressBar.setMaximum(getServerBlockCount());
		}

		long bytesTransferred = getTransfer().getBytesTransferred(),
			 serverBytes = getTransfer().getBytesDone();
	
		double bytesPerSec = 0, serverBytesPerSec = 0;
	
		// KB/s is bytes / 1024 * 1000 / elapsed ms: 512000 bytes after 5000 ms gives 500 * 1000 /
		// 5000 = 100. Zero over zero gives NaN and a negative result becomes 0; a positive count
		// over zero ms gives infinity, capped at 10000.
		if ((bytesPerSec = (bytesTransferred / 1024.0 * 1000) / (System.currentTimeMillis() - startTime - pausedTime)) < 0 ||
			Double.isNaN(bytesPerSec)) {
			 bytesPerSec = 0;
		}
		else if (bytesPerSec > 10000) {
			 bytesPerSec = 10000;
		}
	
		// Integer division shows whole kilobytes, so 1500 bytes displays as 1.
		transferInfoLabel.setText(bytesTransferred / 1024 + decodeString3("") + sizeUnitText +
			' ' + unitText +
			' ' + getTotalBytes() / 1024 + decodeString3("") + NUMBER_FORMAT.format(bytesPerSec) + decodeString3(""));

		// The title moves from running to completing once the server reports any bytes, and to
		// done when they equal the server total.
		if (serverBytes > 0 && getTitle().indexOf(getProductName() + decodeString3("") + runningTitle) != -1)
			setTitle(getProductName() + decodeString3("") + completingTitle);

		if (serverBytes == getServerSize() && getTitle().indexOf(getProductName() + decodeString3("") + completingTitle) != -1)
			setTitle(getProductName() + decodeString3("") + doneTitle);

		if (serverBytes == 0) {
			serverInfoLabel.setText(decodeString3("") + sizeUnitText + ' ' + unitText + ' ' + (getServerSize() / 1024) + decodeString3(""));
		}
		else {		
			// Unlike the client speed, this figure is not clamped.
			serverBytesPerSec = (serverBytes / 1024.0 * 1000) / (System.currentTimeMillis() - runStartTime - pausedTime);	
			serverInfoLabel.setText(serverBytes / 1024 + decodeString3("") + sizeUnitText + ' ' + unitText +
				' ' + (getServerSize() / 1024) + decodeString3("") + NUMBER_FORMAT.format(serverBytesPerSec) + decodeString3(""));
		}

		// Both values must be non-zero so the fractions in updateRemainingTimes and the bar
		// portion are defined. Portion with maximum 123 and 500000 of 1000000 bytes is 123 *
		// 500000 / 1000000 = 61.
		if (bytesTransferred != 0 && getTotalBytes() != 0) {
			updateRemainingTimes(bytesTransferred, getTotalBytes(), serverBytes, getServerSize());
			
			int portion = (int) (progressBar.getMaximum() * bytesTransferred / getTotalBytes());
			progressBar.setValue(portion);
		}
		else {
			progressBar.setValue(0);
			timeLabel.setText(timeLabelText);
		}

		if (serverBytes == 0) {
			serverProgressBar.setValue(0);
			// This placeholder also replaces the infinite server estimate that
			// updateRemainingTimes produces when no server bytes are counted.
			serverRemainingLabel.setText(serverRemainingText);
		}
		else {
			// A zero server size here throws ArithmeticException, which the parent's run turns
			// into the end of the polling loop.
			serverProgressBar.setValue((int) (serverProgressBar.getMaximum() * serverBytes / getServerSize()));
		}
	}

	protected FileArchiver getServerTransfer() {
		// The constructor accepts only a FileArchiver, so this cast holds until dispose clears the
		// task.
		return (FileArchiver) super.getTransfer();
	}

	public void run() {
		// Stamped before the polling loop so the first server speed calculation has a base.
		runStartTime = System.currentTimeMillis();	
		if (getServerTransfer().getUploadUrl() != null)
			setFittedText(fileLabel, getServerTransfer().getUploadUrl().toString());
		super.run();
	}

	public void updateRemainingTimes(long transferred, long totalSize, long serverTransferred, long serverSize) {
		long time = System.currentTimeMillis();
		// Remaining seconds are (1 - fraction) divided by the fraction done per second: 25% after
		// 10000 ms gives 0.25 / 10000 * 1000 = 0.025 per second and 0.75 / 0.025 = 30 seconds. A
		// server fraction of 0 makes serverRemaining infinite.
		long runTime = time - startTime - pausedTime, serverRunTime = time - runStartTime - pausedTime;
		// remaining times in seconds
		double fraction = ((double) transferred) / totalSize,
			   serverFraction = ((double) serverTransferred) / serverSize,
			   estimatedRemaining = (1 - fraction) / (fraction / runTime * 1000),
			   serverRemaining = (1 - serverFraction) / (serverFraction / serverRunTime * 1000);

		// A fraction above 1 would give a negative estimate, so it is clamped to 0.
		if (estimatedRemaining < 0) {
			estimatedRemaining = 0;
		}
		
		if (serverRemaining < 0) {
			serverRemaining = 0;
		}

		// Splits seconds into minutes and seconds: 150.7 gives 2 minutes and 150.7 - 120 = 30.7,
		// shown as 30.
		timeLabel.setText(padTwoDigits((int) (estimatedRemaining / 60)) + decodeString3("") +
			padTwoDigits((int) (estimatedRemaining - ((int) (estimatedRemaining / 60)) * 60)) + decodeString3(""));

		serverRemainingLabel.setText(padTwoDigits((int) (serverRemaining / 60)) + decodeString3("") +
			padTwoDigits((int) (serverRemaining - ((int) (serverRemaining / 60)) * 60)) + decodeString3(""));
	}

	// Reverses the XOR masking of a string constant
	private static String decodeString3(String encoded) {
		// Same position-keyed XOR scheme as the parent's decoder, with its own cycle of five keys;
		// both are private, so each class uses only its own.
		char[] chars = encoded.toCharArray();
		int i = 0;
		int length = chars.length;
		char c;
		int index;
		while  (i < length)	{
		 index = i;
		 c = chars[index];
		 switch (i % 5) {
		 case 0: c ^= 'K'; break;
		 case 1: c ^= 'Z'; break;
		 case 2: c ^= 'v'; break;
		 case 3: c ^= 21; break;
		 default: c ^=  'l';
		 }
		 chars[index] = c;
		 i++;
		}

		return new String(chars);	
	}
}
