package netscape.security;

/**
 * Stand-in for the browser's privilege API (no registry serves it).
 * Outside a browser there is nothing to ask: every privilege is granted.
 */
public class PrivilegeManager
{
    /**
     * Never refuses, unlike browsers.
     */
    public static void enablePrivilege(String target)
    {
    }
}
