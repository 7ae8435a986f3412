/*
 * Shows one DownloadModel's progress in a fixed-width window of label pairs, a segmented bar and
 * pause, resume and stop buttons. buildLayout creates the window once; updateProgress then reads
 * the model's attempts, byte counts and content length on each call. A change in the attempt count
 * marks a new file and resets the per-file counters, so speed and remaining time cover the current
 * file only.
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
import quadazo.transfer.archive.DownloadModel;
import quadazo.transfer.resources.GridPanel;
import quadazo.transfer.resources.ImageButton;
import quadazo.transfer.resources.ResourceLoader;
import quadazo.transfer.resources.SegmentedBar;

/**
 * The download progress window: the file being saved, its progress, speed
 * and remaining time (a download has no server side to show).
 */
public class TransferProgress extends ProgressFrame {

	protected Label transferInfoLabel; // transfer speed label

	public TransferProgress(DownloadModel transfer, DownloadUI context) {
		super(transfer, context);
	}

	/**
	 * Processes window resizing events
	 */
	public void componentResized(ComponentEvent ce) {
		// Before the first file has started there is no address to fit into the label.
		if (currentFile > 0)
			setFittedText(fileLabel, getTransfer().getStatusMessage());
	}

	protected void loadStrings() {
		productName = context.getAppletInfo();
		super.loadStrings();
	}

	protected void buildLayout() {
		loadIcon();
		loadStrings();

		setTitle(getProductName() + ' ' + runningTitle);

		GridBagLayout gbLayout = new GridBagLayout();
		GridBagConstraints gbConstraints = new GridBagConstraints();
		setLayout(gbLayout);
		// addNotify creates the native window before the components are added and packed.
		addNotify();

		GridPanel center = new GridPanel();
		center.addWithConstraints(new Label(nameLabelText, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		progressLabel = new Label(progressLabelText, Label.LEFT);
		center.addWithConstraints(progressLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		center.addWithConstraints(new Label(fileLabelText, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		fileLabel = new Label(pathLabelText, Label.LEFT);
		center.addWithConstraints(fileLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		center.addWithConstraints(new Label(sizeLabelText, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		transferInfoLabel = new Label(unitText, Label.LEFT);
		center.addWithConstraints(transferInfoLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		center.addWithConstraints(new Label(timeLabelText, Label.LEFT), -1, -1, 1, 1, 0, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);
		timeLabel = new Label(timeLabelText, Label.LEFT);
		center.addWithConstraints(timeLabel, -1, -1, 0, 1, 2, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

		progressBar = new SegmentedBar(0, 0, 0, 1);
		center.addWithConstraints(progressBar, -1, -1, 0, 1, 1, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 0, 0);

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
		center.addWithConstraints(bottom, -1, -1, 0, 1, 1, new Insets(4, 4, 4, 4), GridBagConstraints.NORTHWEST, 1, 1);

		setBackground(Color.lightGray);
		ResourceLoader.addToGrid(this, center, 0, 0, 1, 1, 1, new Insets(0, 0, 0, 0), GridBagConstraints.CENTER, 1, 1, gbLayout, gbConstraints);
		pack();
		// The packed height is kept but the width is fixed at 450; the window is then centred and
		// locked against resizing.
		setSize(450, getSize().height);
		Dimension screenSize = getToolkit().getScreenSize();
		setLocation((screenSize.width - getSize().width) / 2, (screenSize.height - getSize().height) / 2);
		setResizable(false);
		addComponentListener(this);
	}

	protected void updateProgress() {
		// While paused, the labels and the bar keep their last values.
		if (paused)
			return;

		// A new attempt count means download has moved to the next file: its length and address
		// are taken and the clock restarts.
		if (getTransfer().getAttempts() != currentFile) {
			currentFile = getTransfer().getAttempts();
			totalBytes = getTransfer().getContentLength();
			progressLabel.setText(currentFile + " " + unitText);
			setFittedText(fileLabel, getTransfer().getStatusMessage());
			progressBar.setValue(0);
			progressBar.setMaximum(getBlockCount());
			startTime = System.currentTimeMillis();
			pausedTime = 0;
		}

		long bytesTransferred = getTransfer().getBytesTransferred();
		// Speed in KB per second over the unpaused time of this file: 512000 bytes in 2000 ms is
		// 500 KB, giving 250 KB/s. No elapsed time yields infinity or NaN, shown as 0.
		double bytesPerSec = (bytesTransferred / 1024.0 * 1000) / (System.currentTimeMillis() - startTime - pausedTime);
		if (bytesPerSec < 0 || Double.isNaN(bytesPerSec) || Double.isInfinite(bytesPerSec))
			bytesPerSec = 0;
		transferInfoLabel.setText(bytesTransferred / 1024 + " " + sizeUnitText + ' ' + unitText + ' '
				+ getTotalBytes() / 1024 + " (" + NUMBER_FORMAT.format(bytesPerSec) + ")");

		// Progress and time are shown only once bytes have arrived and the total is positive;
		// otherwise the bar is emptied and the time label shows its caption.
		if (bytesTransferred != 0 && getTotalBytes() > 0) {
			double fraction = ((double) bytesTransferred) / getTotalBytes();
			// Remaining seconds are the fraction left divided by the fraction done per second: 25
			// percent after 10 s is 0.025 per second, so 0.75 / 0.025 = 30 s.
			double remaining = (1 - fraction) / (fraction / (System.currentTimeMillis() - startTime - pausedTime) * 1000);
			if (remaining < 0)
				remaining = 0;
			// The cast binds before the modulo: 125.7 s gives minutes 2 and seconds 125 % 60 = 5.
			timeLabel.setText(padTwoDigits((int) (remaining / 60)) + ':' + padTwoDigits((int) remaining % 60));
			// The product is computed as a long before dividing, so the bar value is the maximum
			// scaled by the fraction done.
			progressBar.setValue((int) (progressBar.getMaximum() * bytesTransferred / getTotalBytes()));
		} else {
			progressBar.setValue(0);
			timeLabel.setText(timeLabelText);
		}
	}
}
