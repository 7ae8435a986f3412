package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser plug-in's LiveConnect object, with the members
 * the applets call. Outside a browser page there is no window to reach.
 */
public abstract class JSObject
{
    /**
     * Always throws; LiveConnect returns the window.
     */
    public static JSObject getWindow(Applet applet) throws JSException
    {
        throw new JSException("no browser window holds this applet");
    }

    public abstract Object eval(String script) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;

    public abstract Object call(String method, Object[] args) throws JSException;
}
