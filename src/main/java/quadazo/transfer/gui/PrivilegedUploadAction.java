package quadazo.transfer.gui;

import java.security.PrivilegedAction;

final class PrivilegedUploadAction implements PrivilegedAction
{
    final FileUploadHelper owner;
    private final boolean[] result;
    private final TransferPanel worker;
    private final String path;
    private final boolean flag;

    PrivilegedUploadAction( FileUploadHelper owner, boolean[] result, TransferPanel worker, String path, boolean flag )
    {
        this.owner = owner;
        this.result = result;
        this.worker = worker;
        this.path = path;
        this.flag = flag;
    }

    public Object run()
    {
        result[0] = worker.addPath( path, flag );
        return null;
    }
}
