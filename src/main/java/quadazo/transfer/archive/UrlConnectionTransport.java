/*
 * Sends an upload through java.net.URLConnection instead of a hand-built request. transfer() opens
 * the connection to the session's upload URL, sets session headers, cookies and the size as
 * request properties, then wraps the connection's output stream in a ZipDataOutputStream. Headers
 * must be set before getOutputStream, since URLConnection rejects request properties once it is
 * connected. finish reads one response header and the body into the session's last error.
 */
package quadazo.transfer.archive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

class UrlConnectionTransport extends AbstractFileTransfer
{
	private URLConnection connection;
	final FileArchiver session;

	UrlConnectionTransport(FileArchiver session)
	{
		super(session);
		this.session = session;
		connection = null;
	}

	protected void connect(URL url)
		throws IOException
	{
		try
		{
			// Both directions are enabled, so the connection can send a body and read the reply,
			// and caching and user interaction are turned off.
			connection = url.openConnection();
			connection.setAllowUserInteraction(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
		}
		catch (IOException ioe)
		{
			session.logError(decrypt3(""), ioe);
			throw ioe;
		}
	}

	private void writeExtraHeaders()
	{
		Enumeration e;
		for (e = session.getHeaderPairs().elements(); e.hasMoreElements();)
		{
			String hdrPair[] = (String[])e.nextElement();
			// Each element must be a String[] holding a name then a value, and a repeated name
			// replaces the earlier value.
			connection.setRequestProperty(hdrPair[0], hdrPair[1]);
		}

	}

	private void setCookies()
	{
		String cookies = session.buildCookieString();
		// Cookies are skipped when empty; otherwise the same string is passed to two
		// setRequestProperty calls.
		if (cookies.length() > 0)
		{
			connection.setRequestProperty(decrypt3(""), cookies);
			connection.setRequestProperty(decrypt3(""), cookies);
		}
	}

	private void setRequestHeaders()
		throws IOException
	{
		writeExtraHeaders();
		setCookies();
		connection.setRequestProperty(decrypt3(""), (new StringBuffer()).append(decrypt3("")).append(session.getRandomName()).toString());
		// Sequential sessions send FileArchiver.estimateSize, and others send the total size.
		connection.setRequestProperty(decrypt3(""), session.isSequential() ? Long.toString(FileArchiver.estimateSize(session, session.getStatusMessage())) : Long.toString(session.getTotalSize()));
		connection.setRequestProperty(decrypt3(""), session.baseUrl.toString());
	}

	public void transfer()
		throws IOException
	{
		URL url = session.getUploadUrl();
		connect(url);
		setRequestHeaders();
		try
		{
			stream = new ZipDataOutputStream(session, connection.getOutputStream());
		}
		catch (IOException ioe)
		{
			session.logError(decrypt3(""), ioe);
			throw ioe;
		}
	}

	protected void finish()
		throws Exception
	{
		BufferedReader br = null;

		// For secure sessions the request stream is closed before the response is read, and a
		// failure to close is only logged.
		if (session.isSecure())
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				session.logError(decrypt3(""), e);
			}

		try
		{
			br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String str = null;
			String header = connection.getHeaderField(decrypt3(""));
			// A missing header adds nothing, and a present one goes into sb after a prefix.
			if (header != null)
			{
				sb.append(decrypt3(""));
				sb.append(header);
			}

			// Lines are appended while waitUntilDone holds, which is rechecked for each line.
			for (str = readLine(br); str != null && session.waitUntilDone();)
			{
				sb.append(str);
				sb.append(decrypt3(""));
				str = readLine(br);
			}

			if (session.waitUntilDone())
				session.setLastError(sb.toString().trim());
		}
		catch (Exception e)
		{
			session.logError(decrypt3(""), e);
			try
			{
				if (br != null)
					br.close();
			}
			catch (Exception e2)
			{ }
			// Only sequential sessions get the exception, and the finally block runs either way.
			if (session.isSequential())
				throw e;
		}
		finally
		{
			if (!session.isSequential() && session.waitUntilDone())
				session.open();
		}
	}

	protected void closeStream()
	{
		// The connection reference is dropped before the base stream closes.
		connection = null;
		super.closeStream();
	}

	/**
	 * Same XOR scheme keyed by index mod 5, with indexes 1 and 2 sharing one key char.
	 */
	private static String decrypt3(String s)
	{
		char ac[] = s.toCharArray();
		for (int i = 0; i < ac.length; i++)
		{
			char c0;
			switch (i % 5)
			{
			case 0: // '\0'
				c0 = '*';
				break;

			case 1: // '\001'
				c0 = '{';
				break;

			case 2: // '\002'
				c0 = '{';
				break;

			case 3: // '\003'
				c0 = '\001';
				break;

			default:
				c0 = 'r';
				break;
			}
			ac[i] = (char)(ac[i] ^ c0);
		}

		return new String(ac);
	}
}
