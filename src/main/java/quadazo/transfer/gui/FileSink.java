/*
 * Takes files through addFiles, and reports through canAddFiles whether it will accept more.
 */
package quadazo.transfer.gui;

import java.io.File;

public interface FileSink
{
    void addFiles( File[] files );
    boolean canAddFiles();
}
