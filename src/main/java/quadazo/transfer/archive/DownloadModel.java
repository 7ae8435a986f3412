/*
 * Fetches a list of (source address, destination path) pairs one after another on the
 * TransferTask's run, writing each response body to its file and recording the addresses that
 * completed. execute walks the list and calls download for each pair, and calls open only once
 * every pair is saved. A stop ends the run early without calling open, and an exception marks the
 * whole task failed with its text. download reports attempts, byte counts and the current address
 * through the inherited state that the progress window reads.
 */
package quadazo.transfer.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Downloads each entry of its file list (source URL, destination path) into
 * its destination file.
 */
public class DownloadModel extends TransferTask
{

    public DownloadModel()
    {
        files = new Vector();
        downloadedFiles = new Vector();
    }

    public void setFiles(Vector entries)
    {
        // Each element must be a String array with the source address at 0 and the destination
        // path at 1; the vector is kept as given.
        files = entries;
    }

    public Vector getDownloadedFiles()
    {
        return downloadedFiles;
    }

    protected void execute()
    {
        if(waitUntilDone())
        {
            // A fresh vector per run, so the list names only files saved by this run.
            downloadedFiles = new Vector();
            try
            {
                for(Enumeration e = files.elements(); e.hasMoreElements();)
                {
                    String entry[] = (String[])e.nextElement();
                    // A false result means the task was stopped mid-file; the run returns without
                    // calling open and without reporting a failure.
                    if(!download(entry[0], entry[1]))
                        return;
                }
                open();
            }
            catch(Exception ex)
            {
                logError(ex.toString(), ex);
                fail(ex.toString());
            }
        }
    }

    // Returns false when the transfer was stopped before the file was complete.
    private boolean download(String source, String destination)
        throws Exception
    {
        // The attempt count goes up once per file, which is how the progress window notices that a
        // new file has started.
        incrementAttempts();
        setStatusMessage(source);
        setBytesTransferred(0L);
        URLConnection connection = new URL(source).openConnection();
        connection.setUseCaches(false);
        connection.setReadTimeout(getTimeout());
        String hdrPair[];
        // The loop's update clause sets each header pair only after the body has read it into
        // hdrPair.
        for(Enumeration e = getHeaderPairs().elements(); e.hasMoreElements(); connection.setRequestProperty(hdrPair[0], hdrPair[1]))
            hdrPair = (String[])e.nextElement();
        InputStream input = connection.getInputStream();
        // The length is read only after getInputStream has succeeded; an error response there
        // throws before the destination file is created, so no file is left behind.
        setContentLength(connection.getContentLengthLong());
        OutputStream output = null;
        boolean complete = false;
        try
        {
            output = new FileOutputStream(destination);
            byte buffer[] = new byte[getBufferSize()];
            for(int read = 0; read != -1;)
            {
                if(isPaused())
                    waitUntilDone();
                // Returning here still runs the finally block, which deletes the partial file
                // because complete is still false.
                if(!isActive())
                    return false;
                read = input.read(buffer);
                if(read > 0)
                {
                    output.write(buffer, 0, read);
                    addTransferred(read);
                }
            }
            // A short body is an error when the length is known: a declared 10000000 bytes with
            // 4000 received throws, and the partial file is then deleted.
            if(getContentLength() != UNKNOWN_LENGTH && getBytesTransferred() != getContentLength())
                throw new IOException(source + ": " + getBytesTransferred() + " of " + getContentLength() + " bytes");
            complete = true;
        }
        finally
        {
            input.close();
            if(output != null)
            {
                output.close();
                if(!complete)
                    new File(destination).delete();
            }
        }
        downloadedFiles.addElement(source);
        log(source);
        return true;
    }

    private Vector files;
    private Vector downloadedFiles;
}
