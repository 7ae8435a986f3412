/*
 * Holds the settings, counters and state of one transfer and runs it on a worker thread, while
 * subclasses do the transfer itself in execute. Most settings, such as proxy, timeout, buffer
 * size, error URL and headers, are taken only while the state is idle, and each change is logged
 * through ResourceLoader under logId. State changes go through the synchronized setState, which
 * wakes every thread waiting on this object; both waitUntilDone and awaitWork depend on that
 * wake-up. startWorker starts a thread whose run calls execute, then sleeps in awaitWork until
 * reset sets wakeUp or stopWorker asks it to end.
 */
package quadazo.transfer.archive;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

import quadazo.transfer.resources.ResourceLoader;

public abstract class TransferTask
    implements Runnable
{

    /**
     * The state codes 0 to 5 are instance finals, so compare states through these fields. A new
     * task is idle with a 2048-byte buffer.
     */
    public TransferTask()
    {
        STATE_IDLE = 0;
        STATE_OPENING = 1;
        STATE_FAILED = 2;
        STATE_ACTIVE = 3;
        STATE_PAUSED = 4;
        STATE_CANCELLED = 5;
        state = STATE_IDLE;
        bytesDone = 0L;
        pendingHeaders = new Hashtable();
        cookies = new Hashtable();
        history = new Vector();
        contentLength = 0L;
        statusMessage = null;
        bytesTransferred = 0L;
        bufferSize = 2048;
    }

    /**
     * A null name or value is logged and dropped. A repeated name keeps every value, in order, in
     * one Vector. Unlike addPendingHeader, this is accepted in any state.
     */
    public void addCookie(String name, String value)
    {
        if(name == null || value == null)
        {
            log(decode(""));
            return;
        }
        Hashtable cookieTable = getCookies();
        if(!cookieTable.containsKey(name))
            cookieTable.put(name, new Vector());
        ((Vector)cookieTable.get(name)).addElement(value);
        log((new StringBuffer(decode(""))).append(name).append(decode("")).append(value).toString());
    }

    /**
     * Outside the idle state the header is dropped without a log entry.
     */
    public void addPendingHeader(String name, String value)
    {
        if(!isIdle())
            return;
        if(name == null || value == null)
        {
            log(decode(""));
            return;
        }
        Hashtable ph = getPendingHeaders();
        if(!ph.containsKey(name))
            ph.put(name, new Vector());
        ((Vector)ph.get(name)).addElement(value);
        log((new StringBuffer(decode(""))).append(name).append(decode("")).append(value).toString());
    }

    /**
     * bytesDone counts both kinds of progress, but bytesTransferred counts only this kind.
     * Example: addTransferred(100) followed by addBytesDone(50) gives bytesDone 150 and
     * bytesTransferred 100.
     */
    protected void addTransferred(long count)
    {
        addBytesDone(count);
        bytesTransferred += count;
    }

    protected void addBytesDone(long count)
    {
        bytesDone += count;
    }

    public void cancel()
    {
        setState(STATE_CANCELLED);
        log(decode(""));
    }

    /**
     * Once cancelled, a task ignores failures so that it stays cancelled. When an error URL is
     * set, lastError holds that URL instead of the reason. A null reason still sets the failed
     * state but leaves lastError unchanged.
     */
    protected void fail(String reason)
    {
        if(isCancelled())
            return;
        if(reason != null)
        {
            log(reason);
            setLastError(getErrorUrl() != null ? getErrorUrl().toString() : reason);
        }
        setState(STATE_FAILED);
    }

    /**
     * Only idle or paused tasks become active; from opening, failed or cancelled nothing happens.
     * resume and startOrResume make the same transition.
     */
    protected void start()
    {
        if(getState() == STATE_PAUSED || getState() == STATE_IDLE)
        {
            setState(STATE_ACTIVE);
            log(decode(""));
        }
    }

    protected void open()
    {
        setState(STATE_OPENING);
        log(decode(""));
    }

    /**
     * Each value becomes its own name-value pair, with the separator placed only between pairs.
     * Example: a holding [1, 2] and b holding [3] give three pairs. The order of names follows
     * Hashtable enumeration, which is unspecified. The capacity is only a size hint.
     */
    protected String buildCookieString()
    {
        Hashtable ht = getCookies();
        Enumeration en = ht.keys();
        StringBuffer sb = new StringBuffer(ht.size() * 20);
        boolean firstCookie = true;
        while(en.hasMoreElements()) 
        {
            String key = (String)en.nextElement();
            Enumeration em = ((Vector)getCookies().get(key)).elements();
            while(em.hasMoreElements()) 
            {
                if(!firstCookie)
                    sb.append(decode(""));
                else
                    firstCookie = false;
                sb.append(key);
                sb.append("");
                sb.append((String)em.nextElement());
            }
        }
        return sb.toString();
    }

    public long getBytesTransferred()
    {
        return bytesTransferred;
    }

    private Hashtable getCookies()
    {
        return cookies;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public int getAttempts()
    {
        return attempts;
    }

    public long getContentLength()
    {
        return contentLength;
    }

    public URL getErrorUrl()
    {
        return errorUrl;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public String getFinalUrl()
    {
        return finalUrl;
    }

    public boolean isResumable()
    {
        return resumable;
    }

    private Hashtable getPendingHeaders()
    {
        return pendingHeaders;
    }

    public boolean isUseProxy()
    {
        return useProxy;
    }

    public boolean isUrlTransfer()
    {
        return urlTransfer;
    }

    /**
     * The host requires useProxy, but getProxyPort does not, so the port can be set while the host
     * is null.
     */
    protected String getProxyHost()
    {
        if(isUseProxy() && getProxyUrl() != null)
            return getProxyUrl().getHost();
        else
            return null;
    }

    protected int getProxyPort()
    {
        if(getProxyUrl() == null)
            return -1;
        int port = getProxyUrl().getPort();
        // A proxy URL with no explicit port falls back to 80, whatever its scheme.
        if(port == -1)
            port = 80;
        return port;
    }

    public URL getProxyUrl()
    {
        return proxyUrl;
    }

    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Returns the live Vector; reset swaps in a new one, so references taken earlier keep the old
     * contents.
     */
    public Vector getHistory()
    {
        return history;
    }

    public String getLastError()
    {
        return lastError;
    }

    protected synchronized int getState()
    {
        return state;
    }

    public long getBytesDone()
    {
        return bytesDone;
    }

    /**
     * Counts bytes in the modified UTF-8 form: one byte for characters 1 to 127, two for character
     * 0 and for 0x80 to 0x7FF, three above that. Example: "aé€" gives 1 + 2 + 3 = 6. Each half of
     * a surrogate pair counts 3.
     */
    public int utf8Length(String value)
    {
        int count = 0;
        int maxLen = value.length();
        for(int i = 0; i < maxLen; i++)
        {
            char tempChar = value.charAt(i);
            if(tempChar >= '\001' && tempChar <= '\177')
                count++;
            else
            if(tempChar > '\u07FF')
                count += 3;
            else
                count += 2;
        }

        return count;
    }

    protected JSObject getJsObject()
    {
        return jsObject;
    }

    /**
     * Flattens the headers into String[2] elements of name then value, one element for each value
     * of a repeated name.
     */
    protected Vector getHeaderPairs()
    {
        Enumeration enkeys = getPendingHeaders().keys();
        Vector pairs = new Vector();
        while(enkeys.hasMoreElements())
        {
            String key = (String)enkeys.nextElement();
            Enumeration em = ((Vector)getPendingHeaders().get(key)).elements();
            while(em.hasMoreElements())
                pairs.addElement(new String[] {
                    key, (String)em.nextElement()
                });
        }

        return pairs;
    }

    protected void incrementAttempts()
    {
        attempts++;
    }

    /**
     * Reads state without taking the lock, unlike the is methods, which go through getState.
     */
    public boolean canStart()
    {
        return state == STATE_ACTIVE || state == STATE_PAUSED || state == STATE_IDLE;
    }

    public boolean isIdle()
    {
        return getState() == STATE_IDLE;
    }

    public boolean isCancelled()
    {
        return getState() == STATE_CANCELLED;
    }

    public boolean isFailed()
    {
        return getState() == STATE_FAILED;
    }

    public boolean isActive()
    {
        return getState() == STATE_ACTIVE;
    }

    public boolean isPaused()
    {
        return getState() == STATE_PAUSED;
    }

    public boolean isOpening()
    {
        return getState() == STATE_OPENING;
    }

    /**
     * Requires useProxy and a proxy URL, then compares the URL's protocol with a decoded name.
     */
    protected boolean isSecure()
    {
        return isUseProxy() && getProxyUrl() != null && getProxyUrl().getProtocol().equals(decode(""));
    }

    private synchronized void wakeWaiters()
    {
        notifyAll();
    }

    /**
     * Only an active task can pause.
     */
    public void pause()
    {
        if(getState() == STATE_ACTIVE)
        {
            setState(STATE_PAUSED);
            log(decode(""));
        }
    }

    public void log(String msg)
    {
        ResourceLoader.getInstance(logId).debugLog(msg);
    }

    public void logError(String msg, Exception ex)
    {
        ResourceLoader.getInstance(logId).logError(msg, ex);
    }

    /**
     * wakeUp is set before setState, so the notifyAll inside setState finds the flag already true;
     * a worker in awaitWork then returns and run calls execute again. Proxy, headers, cookies and
     * URLs are kept.
     */
    public void reset()
    {
        statusMessage = null;
        attempts = 0;
        contentLength = 0L;
        bytesDone = 0L;
        bytesTransferred = 0L;
        history = new Vector();
        wakeUp = true;
        setState(STATE_IDLE);
        log(decode(""));
    }

    public void resume()
    {
        if(getState() == STATE_PAUSED || getState() == STATE_IDLE)
        {
            setState(STATE_ACTIVE);
            log(decode(""));
        }
    }

    /**
     * execute runs first and awaitWork after it. The loop ends when a stop is requested or when a
     * newer worker has taken this thread's place.
     */
    public final void run()
    {
        for(; !stopRequested && !isReplaced(); awaitWork())
            execute();

        // The field is cleared only if it still points at this thread or is null, so a newer
        // worker started meanwhile is not lost.
        if(!isReplaced())
            worker = null;
    }

    // True in a worker thread that stopWorker let go and startWorker has since replaced
    private boolean isReplaced()
    {
        return worker != null && worker != Thread.currentThread();
    }

    public void setLogId(Integer id)
    {
        logId = id;
    }

    /**
     * The text is stored only while idle; both branches write a log entry.
     */
    public void setStatusText(String status)
    {
        if(isIdle())
        {
            statusText = status;
            log(decode(""));
        } else
        {
            log(decode(""));
        }
    }

    protected void setBytesTransferred(long value)
    {
        bytesTransferred = value;
    }

    protected void setLastError(String msg)
    {
        lastError = msg;
        if(msg != null)
        {
            log(decode(""));
            log(msg);
        }
    }

    protected void setStatusMessage(String msg)
    {
        statusMessage = msg;
    }

    protected void setAttempts(int value)
    {
        attempts = value;
    }

    protected void setContentLength(long value)
    {
        contentLength = value;
    }

    public void setBaseUrl(URL value)
    {
        baseUrl = value;
    }

    public boolean setErrorUrl(URL value)
    {
        if(isIdle())
        {
            errorUrl = value;
            log((new StringBuffer(decode(""))).append(value).toString());
            return true;
        } else
        {
            log(decode(""));
            return false;
        }
    }

    public void setBufferSize(int size)
    {
        if(!isIdle())
            return;
        // Both bounds are exclusive: 1008 is rejected, 1009 is accepted, and the highest value
        // accepted is 1048575.
        if(size <= 1008 || size >= 0x100000)
        {
            log(decode(""));
            return;
        } else
        {
            bufferSize = size;
            log((new StringBuffer(decode(""))).append(size).toString());
            return;
        }
    }

    public boolean setFinalUrl(String finalUrl)
    {
        if(isIdle())
        {
            this.finalUrl = finalUrl;
            log((new StringBuffer(decode(""))).append(finalUrl).toString());
            return true;
        } else
        {
            log(decode(""));
            return false;
        }
    }

    public void setUrlTransfer(boolean value)
    {
        urlTransfer = value;
        log(value ? decode("") : decode(""));
    }

    public void setUseProxy(boolean value)
    {
        useProxy = value;
        log(value ? decode("") : decode(""));
    }

    public void markLegacyMode()
    {
        legacyMode = true;
    }

    public void setVerbose(boolean mode)
    {
        verbose = mode;
    }

    public void setProxyUrl(URL url)
    {
        if(isIdle())
        {
            proxyUrl = url;
            log((new StringBuffer(decode(""))).append(url).toString());
        }
    }

    public boolean setTimeout(int milliseconds)
    {
        if(isIdle())
        {
            timeout = milliseconds;
            log((new StringBuffer(decode(""))).append(milliseconds).append(decode("")).toString());
            return true;
        } else
        {
            log(decode(""));
            return false;
        }
    }

    public boolean setResumable(boolean resumable)
    {
        if(isIdle())
        {
            this.resumable = resumable;
            log((new StringBuffer(decode(""))).append(resumable).toString());
            return true;
        } else
        {
            log(decode(""));
            return false;
        }
    }

    /**
     * Synchronized because notifyAll needs the monitor; every waiter wakes and rechecks its own
     * condition.
     */
    protected synchronized void setState(int value)
    {
        state = value;
        wakeWaiters();
    }

    public void setReferrer(String referrer)
    {
        this.referrer = referrer;
    }

    public void setJsObject(JSObject js)
    {
        if(isIdle())
        {
            jsObject = js;
            log(decode(""));
        }
    }

    /**
     * True only while the state is idle, opening or paused, no stop is requested and this thread
     * has not been replaced. waitUntilDone uses it as its wait condition.
     */
    protected boolean shouldContinue()
    {
        if(state == STATE_ACTIVE || state == STATE_FAILED || state == STATE_CANCELLED || stopRequested || isReplaced())
            return false;
        else
            return true;
    }

    public synchronized void startOrResume()
    {
        if(getState() == STATE_IDLE || getState() == STATE_PAUSED)
        {
            setState(STATE_ACTIVE);
            log(decode(""));
        }
    }

    /**
     * Nothing happens if a worker already exists. The flags are cleared before the thread starts,
     * so the new thread does not see a stop left over from stopWorker.
     */
    public synchronized void startWorker()
    {
        if(worker == null)
        {
            stopRequested = false;
            wakeUp = false;
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * worker is cleared first, so the old thread's isReplaced is false and its loop ends on
     * stopRequested. wait(200) gives up the lock for up to 200 ms so the thread can leave
     * awaitWork. The notifyAll that follows wakes waitUntilDone callers.
     */
    public synchronized void stopWorker()
    {
        stopRequested = true;
        wakeUp = true;
        jsObject = null;
        if(worker != null)
        {
            worker = null;
            try
            {
                wait(200L);
            }
            catch(Exception exception) { }
            wakeWaiters();
        }
    }

    protected abstract void execute();

    /**
     * If jsObject is null, for example after stopWorker, the exception is caught and logged and
     * the method returns false. Tokens are split on whitespace, and tokens without a separator are
     * skipped. The method returns true whenever cookie text was read, even if no cookie was added.
     */
    protected boolean parseCookies()
    {
        String cookieText = null;
        try
        {
            JSObject jsDocument = (JSObject)jsObject.getMember(decode(""));
            cookieText = (String)jsDocument.getMember(decode(""));
        }
        catch(Exception e)
        {
            logError(decode(""), e);
        }
        if(cookieText == null)
            return false;
        StringTokenizer st = new StringTokenizer(cookieText);
        while(st.hasMoreTokens())
        {
            String nextToken = st.nextToken();
            int separatorPosition = nextToken.indexOf("");
            if(separatorPosition != -1)
            {
                String key = nextToken.substring(0, separatorPosition);
                boolean hasMoreTokens = st.hasMoreTokens();
                String value;
                // Every token except the last one carries a trailing separator character
                if(hasMoreTokens)
                    value = nextToken.substring(separatorPosition + 1, nextToken.length() - 1);
                else
                    value = nextToken.substring(separatorPosition + 1, nextToken.length());
                addCookie(key, value);
            }
        }

        return true;
    }

    /**
     * On failure only errorDescription is set, taken from the resource text; state and lastError
     * are left unchanged.
     */
    protected boolean validateProxy()
    {
        if(isUseProxy() && getProxyUrl() == null)
        {
            errorDescription = ResourceLoader.getInstance(logId).getString(decode(""));
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Interrupts are ignored and the wait goes on. A replaced thread leaves wakeUp set for the
     * thread that replaced it.
     */
    protected synchronized void awaitWork()
    {
        while(!stopRequested && !wakeUp && !isReplaced()) 
            try
            {
                wait();
            }
            catch(InterruptedException interruptedexception) { }
        if(!isReplaced())
            wakeUp = false;
    }

    /**
     * Interrupts are logged and the wait goes on. isReplaced compares worker with the calling
     * thread, so while a worker runs, a call from any other thread finds shouldContinue false at
     * once. The result is true only for an active state with no replacement.
     */
    public synchronized boolean waitUntilDone()
    {
        while(shouldContinue())
            try
            {
                wait();
            }
            catch(InterruptedException ex)
            {
                logError(decode(""), ex);
            }

        if(getState() == STATE_ACTIVE && !isReplaced())
            return true;
        else
            return false;
    }

    // Reverses the XOR masking applied to this class's string literals
    private static String decode(String s)
    {
        char cs[] = s.toCharArray();
        int length = cs.length;
        for(int i = 0; i < length; i++)
        {
            char c = cs[i];
            int key;
            // Example: index 3 gives 3 % 5 = 3 and key 84.
            switch(i % 5)
            {
            case 0:
                key = 81;
                break;
            case 1:
                key = 46;
                break;
            case 2:
                key = 73;
                break;
            case 3:
                key = 84;
                break;
            default:
                key = 104;
                break;
            }
            cs[i] = (char)(c ^ key);
        }
        return new String(cs);
    }

    public static final String EMPTY = "";
    public static final long UNKNOWN_LENGTH = -1L;
    public static final String CRLF = "\r\n";
    public static final String BOUNDARY = "--------";
    public static final String SEPARATOR = "";
    /**
     * A mutable static, shared by every instance.
     */
    public static boolean DEBUG = false;
    private boolean useProxy;
    private URL proxyUrl;
    private URL errorUrl;
    private Hashtable cookies;
    private Hashtable pendingHeaders;
    private long bytesDone;
    private boolean urlTransfer;
    private long contentLength;
    public final int STATE_IDLE;
    public final int STATE_OPENING;
    public final int STATE_FAILED;
    public final int STATE_ACTIVE;
    public final int STATE_PAUSED;
    public final int STATE_CANCELLED;
    private int state;
    private int bufferSize;
    private String statusMessage;
    private int attempts;
    private long bytesTransferred;
    private String lastError;
    private String finalUrl;
    private Vector history;
    /**
     * The current worker thread, or null; isReplaced compares it with the running thread.
     */
    protected Thread worker;
    protected String errorDescription;
    private boolean resumable;
    protected String statusText;
    protected String referrer;
    private JSObject jsObject;
    protected URL baseUrl;
    protected boolean legacyMode;
    protected boolean verbose;
    private boolean stopRequested;
    private boolean wakeUp;
    protected Integer logId;
    private int timeout;
}
