/*
 * Sends a list of files over a stream as a sequence of text parts and raw file bytes, either as
 * separate parts or packed into one zip body. Each part begins with a header that embeds the
 * session's random name, and sendTerminator closes the body with the same name. Subclasses supply
 * connect, transfer and finish and assign the shared stream, while transferAll drives the walk
 * over the session's files and calls transferFile for each one. Byte counts go into the shared
 * FileArchiver session, and its active, paused, cancelled and failed states steer the copy loop.
 * In sequential mode each file gets its own stream, form entries and terminator, and an error asks
 * the user whether to go on.
 */
package quadazo.transfer.archive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import javax.swing.JOptionPane;

import quadazo.transfer.resources.CompletionDialogs;
import quadazo.transfer.resources.ResourceLoader;

abstract class AbstractFileTransfer {

    /**
     * The header is built once here, so every part that appends it (form entries, zip name, file
     * info) carries the same random name. The stream starts null and every write method
     * dereferences it, so it must be assigned before any of them runs.
     */
    AbstractFileTransfer(FileArchiver session) {
        this.session = session;
        stream = null;
        StringBuffer buffer = new StringBuffer();
        buffer.append(decrypt(""));
        buffer.append(session.getRandomName());
        buffer.append(decrypt(""));
        buffer.append(decrypt(""));
        header = buffer.toString();
    }

    protected abstract void connect(URL url)
            throws Exception;

    public abstract void transfer()
            throws Exception;

    /**
     * Reads a line of the server's answer, retrying up to 30 times on socket errors.
     */
    protected String readLine(BufferedReader bufferedReader) throws Exception {
        String line;
        // Only SocketException is retried; any other exception propagates at once. Each failure
        // sleeps 1 s and then decrements i, so the 30th consecutive failure brings i to 0 and is
        // rethrown after about 30 s of waiting.
        int i = 30;
        do {
            try {
                line = bufferedReader.readLine();
                break;
            } catch (SocketException e) {
                try {
                    // An interrupt only cuts the pause short; the retry count still goes down.
                    Thread.sleep(1000L);
                } catch (InterruptedException interruptedException) {
                }
                i--;
                if (i == 0)
                    throw e;
            }
        } while (true);
        return line;
    }

    /**
     * Closes the output stream, ignoring errors.
     */
    protected void closeStream() {
        try {
            // Any failure is swallowed, including a NullPointerException when no stream was
            // assigned, so error paths can call this freely.
            stream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Counts bytes sent.
     */
    private void updateProgress(long bytes) {
        this.session.addBytesDone(bytes);
    }

    /**
     * Sends the form entries.
     */
    public void sendFormEntries() throws IOException {
        String txt = decrypt("");
        // Each element must be a two-string array of key and value; anything else fails the cast
        // with ClassCastException.
        Enumeration e = this.session.flattenEntries().elements();
        while (e.hasMoreElements()) {
            StringBuffer buffer = new StringBuffer();
            String keyVal[] = (String[]) e.nextElement();
            buffer.append(header);
            buffer.append(keyVal[0]);
            buffer.append(txt);
            buffer.append(keyVal[1]);
            buffer.append(decrypt(""));
            stream.writeText(buffer.toString());
            // Progress counts characters of the text, not encoded bytes.
            updateProgress(buffer.toString().length());
        }
    }

    /**
     * Sends the zip file's name and content type.
     */
    private void sendFileName()
            throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append(header);
        buffer.append(decrypt(""));
        buffer.append("");
        buffer.append(decrypt(""));
        stream.writeText(buffer.toString());
        session.addBytesDone(buffer.toString().length());
        // The charset depends on legacyMode, and the name is counted by its encoded byte length,
        // unlike the surrounding text, which is counted in characters.
        byte[] utf8 = FileArchiver.getZipFileNameOf(session).getBytes(session.legacyMode ? decrypt("") : decrypt(""));
        stream.write(utf8);
        session.log(FileArchiver.getZipFileNameOf(session));
        session.addBytesDone(FileArchiver.getZipFileNameOf(session).getBytes(session.legacyMode ? decrypt("") : decrypt("")).length);
        buffer = new StringBuffer();
        buffer.append("");
        buffer.append(decrypt(""));
        buffer.append(decrypt(""));
        buffer.append(FileArchiver.getMimeType(FileArchiver.getZipFileNameOf(session)));
        buffer.append(decrypt(""));
        buffer.append(decrypt(""));
        stream.writeText(buffer.toString());
        session.addBytesDone(buffer.toString().length());
    }

    /**
     * Sends the file's name, content type and, if enabled, its date.
     */
    private void sendFileInfo(File file, int attempts)
            throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append(header);
        buffer.append(decrypt(""));
        // The attempt number comes from transferAll's per-file counter, so the first file sends 1,
        // the second 2, and so on.
        buffer.append(attempts);
        buffer.append(decrypt(""));
        stream.writeText(buffer.toString());
        session.addBytesDone(buffer.toString().length());
        byte[] utf8 = file.toString().getBytes(session.legacyMode ? decrypt("") : decrypt(""));
        stream.write(utf8);
        session.log(file.toString());
        session.addBytesDone(file.toString().getBytes(session.legacyMode ? decrypt("") : decrypt("")).length);
        buffer = new StringBuffer();
        buffer.append("");
        buffer.append(decrypt(""));
        buffer.append(decrypt(""));
        buffer.append(FileArchiver.getMimeType(file.toString()));
        buffer.append(decrypt(""));
        // The date line is added only when dates are enabled and is formatted from the file's
        // last-modified time.
        if (session.isIncludeDates()) {
            buffer.append(session.getDateHeader());
            buffer.append(FileArchiver.getDateFormat().format(new Date(file.lastModified())));
            buffer.append(decrypt(""));
        }
        buffer.append(decrypt(""));
        stream.writeText(buffer.toString());
        session.addBytesDone(buffer.toString().length());
    }

    /**
     * Transfers all files of the archiver's file list.
     */
    public void transferAll()
            throws Exception {
        // The guard is read once from the shared static FileArchiver.loopGuard, and every branch
        // below takes its usual path when it is 0.
        int guard = FileArchiver.loopGuard;
        Enumeration files = session.getFiles().elements();
        // The counter restarts at 0 and is incremented before each file, so numbering is per call.
        session.setAttempts(0);
        File f = null;
        // In zip mode the name part goes out once, before any file, and every file then becomes an
        // entry of this single zip body.
        if (FileArchiver.isZipMode(session)) {
            sendFileName();
            stream.openZip();
        }
        nextFile:
        while (true) {
            Object current = null;
            boolean exhausted;
            if (!files.hasMoreElements()) {
                exhausted = true;
            } else {
                current = files.nextElement();
                exhausted = false;
            }
            while (true) {
                boolean flag = false;
                boolean ready;
                // At the end of the list, a zip body is closed and trailed by text. A
                // non-sequential transfer sends its single terminator and calls finish only when
                // waitUntilDone returns true, while a sequential one calls session.open instead.
                if (exhausted) {
                    flag = FileArchiver.isZipMode(session);
                    if (guard == 0) {
                        if (flag) {
                            stream.finishZip();
                            stream.writeText(decrypt(""));
                            session.addBytesDone(decrypt("").length());
                        }
                        if (!session.isSequential() && session.waitUntilDone()) {
                            sendTerminator();
                            finish();
                        } else if (session.isSequential() && session.waitUntilDone()) {
                            session.open();
                        }
                        if (TransferTask.DEBUG) {
                            guard++;
                            FileArchiver.loopGuard = guard;
                        }
                        return;
                    }
                    ready = true;
                } else {
                    // The transferred count and content length are reset for each file, so
                    // progress figures are per file.
                    f = (File) current;
                    session.setStatusMessage(f.getAbsolutePath());
                    session.incrementAttempts();
                    session.setBytesTransferred(0L);
                    session.setContentLength(f.length());
                    ready = false;
                }
                try {
                    while (true) {
                        // The first pass only sets flag to the sequential setting. In sequential
                        // mode each file then opens its own connection with transfer() and resends
                        // the form entries before its bytes, and the method returns quietly if the
                        // session is inactive after transfer().
                        if (ready) {
                            if (flag) {
                                transfer();
                                if (!session.isActive())
                                    return;
                                sendFormEntries();
                                if (guard != 0)
                                    return;
                            }
                            // A false result means the copy was cancelled or failed; the break
                            // leads to the end-of-list branch, which skips any remaining files.
                            if (!transferFile(f) && guard == 0)
                                break;
                            // In sequential mode transferFile has already sent this file's
                            // terminator, so the per-file stream is closed before the next file.
                            if (session.isSequential()) {
                                closeStream();
                                if (guard != 0) {
                                    ready = false;
                                    continue;
                                }
                            }
                            continue nextFile;
                        }
                        flag = session.isSequential();
                        ready = true;
                    }
                } catch (Exception exception) {
                    // A non-sequential transfer rethrows the exception. A sequential one asks the
                    // user: YES leaves the inner loop so the outer loop picks the next file, and
                    // any other answer rethrows.
                    session.logError(decrypt(""), exception);
                    if (session.isSequential()) {
                        int response = CompletionDialogs.show(ResourceLoader.getInstance(session.logId).getString(decrypt("")), ResourceLoader.getInstance(session.logId).getString(decrypt("")), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, session.logId);
                        if (response != JOptionPane.YES_OPTION) {
                            current = exception;
                            if (guard == 0) {
                                throw exception;
                            }
                            exhausted = false;
                            continue;
                        }
                        break;
                    }
                    throw exception;
                }
                // Reached only after a cancelled or failed copy, this forces the end-of-list
                // handling on the next pass.
                exhausted = true;
            }
        }
    }

    /**
     * Transfers the current file; false when the transfer was stopped.
     */
    protected boolean transferFile(File file)
            throws Exception {
        // The chunk size comes from the session on every call.
        byte buffer[] = new byte[session.getBufferSize()];
        int bytesread;
        FileInputStream input = null;
        try {
            try {
                input = new FileInputStream(file);
                // In zip mode the file becomes an entry named by its path and stamped with its
                // modification time; otherwise a file-info part precedes the bytes.
                if (FileArchiver.isZipMode(session)) {
                    ZipEntry entry = new ZipEntry(file.toString());
                    entry.setTime(file.lastModified());
                    stream.startEntry(entry);
                } else {
                    sendFileInfo(file, session.getAttempts());
                }
                bytesread = 0;
                // While the session is active, chunks are copied until read returns -1, which ends
                // the loop on the next pass. For example, 10,000 bytes with a 4,096 buffer are
                // written as 4,096, 4,096 and 1,808. A cancelled or failed session closes both
                // streams and returns false, and a paused one blocks in waitUntilDone and then
                // re-checks.
                do {
                    if (bytesread == -1) break;
                    if (session.isActive()) {
                        while (session.isActive() && (bytesread = input.read(buffer)) != -1) {
                            stream.write(buffer, 0, bytesread);
                            session.addTransferred(bytesread);
                        }
                        continue;
                    }
                    if (session.isCancelled() || session.isFailed()) {
                        try {
                            input.close();
                        } catch (Exception exception) {
                        }
                        closeStream();
                        input = null;
                        return false;
                    }
                    if (session.isPaused()) {
                        session.waitUntilDone();
                    }
                } while (true);
                input.close();
                // Plain mode follows the bytes with closing text, while zip mode closes the entry
                // instead.
                if (!FileArchiver.isZipMode(session)) {
                    stream.write(decrypt("").getBytes());
                    session.addBytesDone(decrypt("").length());
                }
                if (FileArchiver.isZipMode(session))
                    stream.endEntry();
                // Sequential files end their own request here, because transferAll sends its
                // terminator only in non-sequential mode.
                if (session.isSequential()) {
                    sendTerminator();
                    finish();
                }
                input = null;
                return true;
            } catch (Exception ex) {
                try {
                    // input is null when opening the file threw, and the resulting
                    // NullPointerException is swallowed here.
                    input.close();
                } catch (Exception exception1) {
                }
                closeStream();
                throw ex;
            }
        } finally {
            input = null;
        }
    }

    /**
     * Sends the end of the transfer to the current connection.
     */
    private void sendTerminator() throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append(decrypt(""));
        // The same random name as the header marks the end of the body.
        buffer.append(this.session.getRandomName());
        buffer.append(decrypt(""));
        buffer.append(decrypt(""));
        this.stream.writeText(buffer.toString());
        this.session.addBytesDone(buffer.toString().length());
        // The stream is flushed before logging so the log line follows the data actually handed to
        // the stream. Outside sequential mode the log line also carries the total byte count.
        this.stream.flush();
        if (this.session.isSequential()) {
            this.session.log(decrypt(""));
        } else {
            this.session.log(new StringBuffer(decrypt("")).append(this.session.getBytesDone()).append(decrypt("")).toString());
        }
    }

    protected abstract void finish()
            throws Exception;

    /**
     * The stream is assigned by subclasses and shared with them; header is fixed at construction.
     */
    protected ZipDataOutputStream stream;
    private String header;
    final FileArchiver session;

    private static String decrypt(String input) {
        // Each character is XORed with one of five keys, chosen by index mod 5: 79, 45, 2, 27, 98.
        // For example, index 7 gives 7 % 5 = 2 and so key 2. Applying the function twice returns
        // the input.
        char[] delta = input.toCharArray();
        for (int i = 0, l = delta.length; i < l; i++) {
            delta[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 98 : 27 : 2 : 45 : 79;
        }
        return new String(delta);
    }
}
