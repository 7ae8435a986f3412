/*
 * Wraps a stream for a FileArchiver so it can switch to writing a zip archive at the highest
 * compression level over the same output. Call openZip first, then startEntry and endEntry around
 * each entry's bytes, then finishZip; before openZip these calls throw NullPointerException. Once
 * the zip is open, block writes also reach the raw stream only when FileArchiver.loopGuard is
 * nonzero.
 */
package quadazo.transfer.archive;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ZipDataOutputStream extends DataOutputStream
{

    public ZipDataOutputStream(FileArchiver archiver, OutputStream ostm)
    {
        super(ostm);
        owner = archiver;
    }

    public void writeText(String text)
        throws IOException
    {
        owner.log(text);
        // writeBytes keeps only the low byte of each character and writes to the underlying
        // stream, not into the zip entry.
        super.writeBytes(text);
    }

    public void openZip()
    {
        zipStream = new ZipOutputStream(out);
        zipStream.setLevel(9);
    }

    public void startEntry(ZipEntry ze)
        throws IOException
    {
        zipStream.putNextEntry(ze);
    }

    public void endEntry()
        throws IOException
    {
        zipStream.closeEntry();
    }

    public void finishZip()
        throws IOException
    {
        zipStream.finish();
    }

    public void write(byte buf[], int ofs, int len)
        throws IOException
    {
        if(zipStream != null)
        {
            zipStream.write(buf, ofs, len);
            if(FileArchiver.loopGuard == 0)
                return;
        }
        super.write(buf, ofs, len);
    }

    public void close()
        throws IOException
    {
        if(zipStream != null)
            zipStream.close();
        super.close();
    }

    final FileArchiver owner;
    private ZipOutputStream zipStream;
}
