package quadazo.transfer.gui;

import java.io.File;

public interface FileSink
{
    void filesDropped( File[] files );
    boolean canAccept();
}
