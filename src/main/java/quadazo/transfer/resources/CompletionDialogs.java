package quadazo.transfer.resources;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * The message and question boxes the applets show, centred on the applet
 * that the instance key names.
 */
public class CompletionDialogs {

	/**
	 * The applet of the instance key is the parent, so the box is centred on it and blocks until
	 * dismissed.
	 */
	public static void showMessage(String title, String message, Integer instanceKey) {
		JOptionPane.showMessageDialog(ResourceLoader.getInstance(instanceKey).applet, message, title,
				JOptionPane.INFORMATION_MESSAGE);
	}

	public static int show(String title, String message, int optionType, int messageType, Icon icon,
			Integer instanceKey) {
		// Returns the option chosen, or JOptionPane.CLOSED_OPTION when the box is closed.
		return JOptionPane.showConfirmDialog(ResourceLoader.getInstance(instanceKey).applet, message, title,
				optionType, messageType, icon);
	}
}
