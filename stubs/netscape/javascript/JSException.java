package netscape.javascript;

/**
 * Stand-in for the browser plug-in's LiveConnect exception.
 */
public class JSException extends RuntimeException
{
    public JSException(String message)
    {
        super(message);
    }
}
