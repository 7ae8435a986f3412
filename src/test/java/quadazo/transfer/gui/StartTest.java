package quadazo.transfer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import quadazo.transfer.TestPage;

/**
 * Both applets start in their base class's init(), which reads a VM property
 * whose name is a hidden string and stops there (README); until an applet is
 * initialized, the page's queries answer that it is not ready.
 */
class StartTest {
	@Test
	void bothAppletsStopInInitAndAnswerNotReady() throws Exception {
		FileTransferApplet[] applets = { new UploadUI(), new DownloadUI() };
		for (int i = 0; i < applets.length; i++) {
			applets[i].setStub(new TestPage());

			// init() throws before it finishes, so the applet stays uninitialized and its file
			// dialog was never opened.
			assertThrows(IllegalArgumentException.class, applets[i]::init);

			assertFalse(applets[i].isInitialized());
			assertFalse(applets[i].isFileDialogOpen());
		}
		// The count is -1, not 0, while the applet is not ready.
		assertEquals(-1, ((UploadUI) applets[0]).getFileCount());
		assertEquals(-1, ((DownloadUI) applets[1]).getFileCount());

		// the browser still stops and destroys an applet whose init did not finish
		for (int i = 0; i < applets.length; i++) {
			applets[i].stop();
			applets[i].destroy();
			// stop() and destroy() still work, and destroy() is recorded, after a failed init().
			assertTrue(applets[i].isDestroyed());
		}
	}

	@Test
	void theColorKeywordPaintsTheAppletWhite() throws Exception {
		UploadUI upload = new UploadUI();
		upload.setStub(new TestPage() {{ parameters.put("", ""); }});
		// the step of init after its stop; the color parameter's name and keyword are hidden strings
		upload.loadParameters();
		assertEquals(Color.white, upload.getBackground());
	}
}
