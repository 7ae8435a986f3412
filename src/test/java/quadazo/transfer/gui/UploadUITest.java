/*
 * Calls UploadUI the way page scripts and the progress window do. URL settings resolve against the
 * page's document base and are refused once the transfer has started. A failed transfer leads to
 * the error page and leaves the transfer idle.
 */
package quadazo.transfer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;

import org.junit.jupiter.api.Test;

import quadazo.transfer.TestPage;
import quadazo.transfer.archive.TransferTask;

/**
 * The upload applet's settings and completion, called as the page's scripts
 * and the progress window call them.
 */
class UploadUITest {
	@Test
	void settingsResolveAgainstThePageAndWaitForAnIdleTransfer() throws Exception {
		TestPage page = new TestPage();
		UploadUI upload = new UploadUI();
		upload.setStub(page);

		// A relative name resolves against the page's document base; true means the setting was
		// taken.
		assertTrue(upload.setErrorURL("error.html"));
		assertEquals(new URL(page.getDocumentBase(), "error.html").toString(), upload.getErrorURL());
		assertTrue(upload.setUploadURL("http://localhost/upload"));

		upload.getTransfer().startOrResume();
		// Once the transfer has started, each setter answers false and the earlier error URL stays
		// in place.
		assertFalse(upload.setErrorURL("other.html"));
		assertFalse(upload.setFinalURL("done.html"));
		assertFalse(upload.setUploadURL("http://localhost/other"));
		assertEquals(new URL(page.getDocumentBase(), "error.html").toString(), upload.getErrorURL());
	}

	@Test
	void aFailedUploadShowsTheErrorPageAndIsReset() throws Exception {
		TestPage page = new TestPage();
		UploadUI upload = new UploadUI();
		upload.setStub(page);
		upload.setErrorURL("error.html");
		TransferTask transfer = upload.getTransfer();
		transfer.startOrResume();
		// the transport's failure, as FileArchiver.execute reports it
		Method fail = TransferTask.class.getDeclaredMethod("fail", String.class);
		fail.setAccessible(true);
		fail.invoke(transfer, "connection refused");

		// onReady sees the failure, asks the page once to show the resolved error URL, and returns
		// the transfer to idle.
		upload.onReady();

		assertEquals(1, page.shownDocuments.size());
		assertEquals(new URL(page.getDocumentBase(), "error.html"), page.shownDocuments.elementAt(0));
		assertTrue(transfer.isIdle());
	}
}
