/*
 * Sends an upload request over a raw socket and writes the request line and every header as text
 * itself. transfer() first calls connect, which picks plain or secure mode, opens the socket
 * directly or through the session's proxy and writes the request line. It then calls writeRequest,
 * which adds cookies, session headers and the size. Secure sockets come from a SocketConnector
 * loaded by class name, plain ones from java.net.Socket. finish parses the response into the
 * session's history and last error, and closeStream closes the socket after the base stream.
 */
package quadazo.transfer.archive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

class SocketTransport extends AbstractFileTransfer
{
	private Socket socket;
	private boolean secure;
	private SocketConnector factory;
	final FileArchiver session;

	SocketTransport(FileArchiver session)
	{
		super(session);
		this.session = session;
		socket = null;
		secure = false;
		factory = null;
	}

	protected void connect(URL url) throws Exception
	{
		factory = null;
		// Secure mode follows the URL's protocol, but a nonzero FileArchiver.loopGuard flips
		// TransferTask.DEBUG and forces plain mode.
		if (url.getProtocol().equalsIgnoreCase(decrypt2("")))
		{
			secure = true;
			if (FileArchiver.loopGuard != 0)
			{
				TransferTask.DEBUG = !TransferTask.DEBUG;
				secure = false;
			}
		}
		else
			secure = false;

		int port;
		String host;
		String file;

		// Through a proxy, the socket goes to the proxy and the request target is the full URL.
		// Otherwise host, port and path come from the session's upload URL, not from the url
		// argument, and the ref is appended when present.
		if (session.isUseProxy())
		{
			port = session.getProxyPort();
			host = session.getProxyHost();
			file = url.toString();
		}
		else
		{
			URL webServerUrl = session.getUploadUrl();
			port = webServerUrl.getPort();
			host = webServerUrl.getHost();
			file = webServerUrl.getFile();
			String ref = webServerUrl.getRef();
			if (ref != null)
				file = file + "" + webServerUrl.getRef();
		}

		// Rejoin the space-separated parts of the request target with a separator
		StringTokenizer st = new StringTokenizer(file, " ");
		StringBuffer sb = new StringBuffer();

		// StringTokenizer skips empty tokens, so runs of spaces collapse: "a  b c" yields a, b and
		// c joined by two separators.
		while (st.hasMoreTokens())
		{
			sb.append(st.nextToken());
			if (st.hasMoreTokens())
				sb.append(decrypt2(""));
		}

		String hdr = decrypt2("") + sb.toString() + decrypt2("");

		// A port of -1 means none was given. Plain sockets then use 80, a direct secure connection
		// uses 443, and a proxied secure one uses proxy port 80 and target port 443.
		if (secure)
		{
			factory = (SocketConnector) Class.forName(decrypt2("")).newInstance();
			factory.setSecure(session.isResumable());

			try
			{
				session.log(decrypt2(""));
				if (session.isUseProxy())
				{
					socket = factory.connectVia(host, port == -1 ? 80 : port, url.getHost(), url.getPort() == -1 ? 443 : url.getPort());
				}
				else
					socket = factory.connect(host, port == -1 ? 443 : port);
			}
			catch (Exception e)
			{
				// When a secure connect fails, the connector's error log is written before the
				// exception is rethrown.
				session.log(factory.getErrorLog());
				throw e;
			}
			session.log(decrypt2(""));
		}
		else
		{
			socket = new Socket(host, port == -1 ? 80 : port);
			session.log(decrypt2(""));
		}

		// The session timeout is set before anything is written, so the reads in finish are
		// bounded by it.
		socket.setSoTimeout(session.getTimeout());
		try
		{
			// The request line built above is the first text written on the new stream.
			stream = new ZipDataOutputStream(session, socket.getOutputStream());
			stream.writeText(hdr);
		}
		catch (IOException ioe)
		{
			session.logError(decrypt2(""), ioe);
			throw ioe;
		}
	}

	private void writeExtraHeaders() throws IOException
	{
		String[] hdrPair;
		// The update clause writes a pair only after the body has fetched it, so every element
		// must be a String[] of at least two entries, name then value.
		for (Enumeration e = session.getHeaderPairs().elements(); e.hasMoreElements(); stream.writeText(new StringBuffer(String.valueOf(hdrPair[0])).append(decrypt2("")).append(hdrPair[1]).append(decrypt2("")).toString()))
			hdrPair = (String[]) e.nextElement();
	}

	private void writeCookies() throws IOException
	{
		String cookies = session.buildCookieString();
		// An empty cookie string writes no line.
		if (cookies.length() > 0)
			stream.writeText(decrypt2("") + cookies + decrypt2(""));
	}

	private void writeRequest() throws IOException
	{
		writeCookies();
		// Referrer and statusText lines are written only when non-null, and the host line carries
		// a port only when the upload URL names one.
		if (session.referrer != null)
			stream.writeText(decrypt2("") + session.referrer + decrypt2(""));
		if (session.statusText != null)
			stream.writeText(decrypt2("") + session.statusText + decrypt2(""));

		URL url = session.getUploadUrl();
		stream.writeText(decrypt2("") + url.getHost() + (url.getPort() != -1 ? "" + url.getPort() : "") + decrypt2(""));
		stream.writeText(decrypt2("") + session.baseUrl.toString() + decrypt2(""));
		stream.writeText(decrypt2("") + session.getRandomName() + decrypt2(""));

		// Sequential sessions report an estimate from FileArchiver.estimateSize, and others report
		// the known total size.
		String size = session.isSequential() ? Long.toString(FileArchiver.estimateSize(session, session.getStatusMessage())) : Long.toString(session.getTotalSize());

		stream.writeText(decrypt2("") + size + decrypt2(""));
		writeExtraHeaders();
		stream.writeText(decrypt2(""));
	}

	public void transfer() throws Exception
	{
		URL url = session.getUploadUrl();
		connect(url);
		// connect must run first because it creates the stream that writeRequest writes to.
		writeRequest();
	}

	protected void finish() throws Exception
	{
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String str = null;
			boolean flag = false;
			// Reading stops at end of stream or at the first empty line. Lines with the first
			// marker add the value after the colon to the history, and lines with the second
			// append their value to sb and set flag.
			for (; (str = readLine(br)) != null && str.length() != 0;)
			{
				if (str.indexOf(decrypt2("")) != -1)
				{
					int pos = str.indexOf(':');
					if (pos != -1)
					{
						String value = str.substring(pos + 1, str.length()).trim();
						session.getHistory().addElement(value);
					}
				}
				if (str.indexOf(decrypt2("")) != -1)
				{
					int pos = str.indexOf(':');
					if (pos != -1)
					{
						sb.append(decrypt2(""));
						sb.append(str.substring(pos + 1, str.length()).trim());
						flag = true;
					}
				}
			}

			// Body lines are collected only if no header set flag, and only while waitUntilDone
			// holds, which is rechecked for each line.
			for (str = readLine(br); str != null && session.waitUntilDone() && !flag;)
			{
				sb.append(str);
				sb.append(decrypt2(""));
				str = readLine(br);
			}

			// sb is trimmed and stored as the last error only if waitUntilDone still holds.
			if (session.waitUntilDone())
				session.setLastError(sb.toString().trim());
		}
		catch (Exception e)
		{
			session.logError(decrypt2(""), e);
			try
			{
				if (br != null)
					br.close();
			}
			catch (Exception e2)
			{
			}
			// On failure the reader is closed quietly, and only sequential sessions get the
			// exception rethrown.
			if (session.isSequential())
				throw e;
		}
		finally
		{
			// Runs on success and on failure: for a non-sequential session whose waitUntilDone
			// holds, session.open() is called.
			if (!session.isSequential() && session.waitUntilDone())
				session.open();
		}
	}

	protected void closeStream()
	{
		// The base stream closes first, and a failure closing the socket is ignored.
		super.closeStream();
		try
		{
			socket.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Each char is XORed with a key char chosen by its index mod 5, with indexes 0 and 1 sharing
	 * one; applying it twice gives back the input.
	 */
	private static String decrypt2(String s)
	{
		char ac[] = s.toCharArray();
		for (int i = 0; i < ac.length; i++)
		{
			char c0;
			switch (i % 5)
			{
			case 0: // '\0'
			case 1: // '\001'
				c0 = '(';
				break;

			case 2: // '\002'
				c0 = 'N';
				break;

			case 3: // '\003'
				c0 = '\023';
				break;

			default:
				c0 = 'h';
				break;
			}
			ac[i] = (char)(ac[i] ^ c0);
		}
		return new String(ac);
	}


}
