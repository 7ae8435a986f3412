/*
 * Opens TLS sockets, either straight to a host or over a plain socket whose first exchange asks
 * the far side to relay the connection. Both paths build a fresh SSLContext whose only trust
 * manager is a LoggingTrustManager bound to this handler, then turn on HTTPS host-name checking,
 * then force the handshake by reading the peer certificates. A failed peer check appends the peer
 * host and a message to errorLog, which lasts across calls and can be read through getErrorLog or
 * the package-level static accessors.
 */
package quadazo.transfer.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import sun.net.www.protocol.http.HttpURLConnection;

public class SSLDownloadTransferHandler
    implements SocketConnector
{

    /**
     * The secure flag starts off; setSecure changes it, and inside this class it is read only
     * through the static isEnabled.
     */
    public SSLDownloadTransferHandler()
    {
        errorLog = "";
        enabled = false;
    }

    public String getErrorLog()
    {
        return errorLog;
    }

    public void setSecure(boolean flag)
    {
        enabled = flag;
    }

    public Socket connect(String host, int port)
        throws Exception
    {
        SSLSocketFactory factory = createSocketFactory();
        // Host-name checking is set after the socket is created but before the handshake, which
        // only starts when verifyPeer calls getSession.
        SSLSocket socket = (SSLSocket)factory.createSocket(host, port);
        enableHostnameCheck(socket);
        verifyPeer(socket);
        return socket;
    }

    public Socket connectVia(String host, int port, String proxyHost, int proxyPort)
        throws Exception
    {
        // The plain socket dials host and port, while the relay request and the TLS layer both
        // name proxyHost and proxyPort, so swapping the arguments changes both the endpoint and
        // the name the certificate is checked against.
        Socket tunneledSocket = new Socket(host, port);
        sendConnectRequest(tunneledSocket, proxyHost, proxyPort);
        SSLSocketFactory factory = createSocketFactory();
        // With autoClose set to true, closing the returned SSL socket also closes tunneledSocket.
        SSLSocket result = (SSLSocket)factory.createSocket(tunneledSocket, proxyHost, proxyPort, true);
        enableHostnameCheck(result);
        verifyPeer(result);
        return result;
    }

    private static void enableHostnameCheck(SSLSocket sslSocket)
    {
        SSLParameters params = sslSocket.getSSLParameters();
        // With this algorithm set, the handshake checks the certificate's names against the host
        // given to createSocket.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(params);
    }

    private void verifyPeer(SSLSocket sslSocket)
        throws Exception
    {
        // getSession starts the handshake and blocks until it ends; if the handshake fails, the
        // session it returns makes getPeerCertificates throw SSLPeerUnverifiedException.
        SSLSession session = sslSocket.getSession();
        try
        {
            session.getPeerCertificates();
        }
        catch(SSLPeerUnverifiedException sslPeerUnverifiedException)
        {
            String peerHost = session.getPeerHost() != null ? session.getPeerHost() : decode("");
            String termLog = decode("");
            // The entry is appended, so one handler's log grows with every failed peer check.
            errorLog = (new StringBuffer(String.valueOf(errorLog))).append(peerHost).append(termLog).toString();
            // The exception is rethrown, so connect and connectVia return no socket when the peer
            // is unverified.
            throw sslPeerUnverifiedException;
        }
    }

    private void sendConnectRequest(Socket socket, String proxyHost, int proxyPort)
        throws IOException
    {
        OutputStream ostm = socket.getOutputStream();
        // The request is built from decoded fragments around proxyHost, proxyPort and
        // HttpURLConnection.userAgent.
        String connectCmd = (new StringBuffer(decode(""))).append(proxyHost).append("").append(proxyPort).append(decode("")).append(decode("")).append(HttpURLConnection.userAgent).append(decode("")).toString();
        byte buf[];
        try
        {
            // If the named charset is unsupported, the platform default charset encodes the
            // request instead.
            buf = connectCmd.getBytes(decode(""));
        }
        catch(UnsupportedEncodingException unsupportedEncodingException)
        {
            buf = connectCmd.getBytes();
        }
        ostm.write(buf);
        ostm.flush();
        // The first reply line is cut at 200 bytes, but the loop still reads and drops the rest of
        // the reply up to the blank line.
        byte responseBuf[] = new byte[200];
        int responseIdx = 0;
        int consecutiveEol = 0;
        boolean eol = false;
        InputStream istm = socket.getInputStream();
        // Read the proxy reply up to the blank line; only the first line is kept, CR bytes are skipped
        do
        {
            // Example: the bytes A, CR, LF, CR, LF store A, raise the count to 1 at the first LF,
            // skip the CR, and reach 2 at the second LF, which ends the loop.
            if(consecutiveEol >= 2)
                break;
            int tempByte = istm.read();
            // An end of stream before the blank line is an error, so a connection that closes
            // early never passes the check.
            if(tempByte < 0)
                throw new IOException(decode(""));
            if(tempByte == 10)
            {
                eol = true;
                consecutiveEol++;
            } else
            if(tempByte != 13)
            {
                consecutiveEol = 0;
                if(!eol && responseIdx < responseBuf.length)
                    responseBuf[responseIdx++] = (byte)tempByte;
            }
        } while(true);
        String reply;
        try
        {
            reply = new String(responseBuf, 0, responseIdx, decode(""));
        }
        catch(UnsupportedEncodingException unsupportedEncodingException1)
        {
            reply = new String(responseBuf, 0, responseIdx);
        }
        String lowerCaseReply = reply.toLowerCase();
        // The reply was lower-cased first, so matching ignores case, and any one of the three
        // fragments found anywhere in the first line counts as success.
        boolean isValidSuccessCondition = lowerCaseReply.indexOf(decode("")) != -1 || lowerCaseReply.indexOf(decode("")) != -1 || lowerCaseReply.indexOf(decode("")) != -1;
        if(!isValidSuccessCondition)
            throw new IOException((new StringBuffer(decode(""))).append(reply).append("").toString());
        else
            return;
    }

    private SSLSocketFactory createSocketFactory()
        throws Exception
    {
        TrustManager trustManagers[] = {
            new LoggingTrustManager(this)
        };
        // Each connection gets its own context, and so its own LoggingTrustManager bound to this
        // handler.
        SSLContext sslContext = SSLContext.getInstance(decode(""));
        // Passing null key managers means no client certificate is offered.
        sslContext.init(null, trustManagers, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * These package-level static accessors give other classes in the package access to the private
     * errorLog and enabled fields.
     */
    static String getErrorLog(SSLDownloadTransferHandler sslDownloadTransferHandler)
    {
        return sslDownloadTransferHandler.errorLog;
    }

    static void setErrorLog(SSLDownloadTransferHandler sslDownloadTransferHandler, String s)
    {
        sslDownloadTransferHandler.errorLog = s;
    }

    static boolean isEnabled(SSLDownloadTransferHandler sslDownloadTransferHandler)
    {
        return sslDownloadTransferHandler.enabled;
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
            // The key depends on the index modulo 5; for example, index 7 gives 7 % 5 = 2 and key
            // 73. XOR undoes itself, so running decode twice returns the input, and the length
            // never changes.
            switch(i % 5)
            {
            case 0:
                key = 94;
                break;
            case 1:
                key = 109;
                break;
            case 2:
                key = 73;
                break;
            case 3:
                key = 63;
                break;
            default:
                key = 114;
                break;
            }
            cs[i] = (char)(c ^ key);
        }
        return new String(cs);
    }

    private String errorLog;
    private boolean enabled;
}
