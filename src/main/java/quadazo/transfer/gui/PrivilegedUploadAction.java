/*
 * Runs TransferPanel.addPath as a PrivilegedAction. Because run must return an Object, the boolean
 * outcome goes into a one-element array the caller supplies.
 */
package quadazo.transfer.gui;

import java.security.PrivilegedAction;

final class PrivilegedUploadAction implements PrivilegedAction
{
    final FileUploadHelper owner;
    /**
     * The caller reads result[0] after run, so the array must have at least one element.
     */
    private final boolean[] result;
    private final TransferPanel fileList;
    private final String path;
    private final boolean recursive;

    PrivilegedUploadAction( FileUploadHelper owner, boolean[] result, TransferPanel fileList, String path, boolean recursive )
    {
        this.owner = owner;
        this.result = result;
        this.fileList = fileList;
        this.path = path;
        this.recursive = recursive;
    }

    public Object run()
    {
        result[0] = fileList.addPath( path, recursive );
        return null;
    }
}
