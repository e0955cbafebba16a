// Stands in for the network route to the store's two hosts: a URLStreamHandlerFactory that sends
// http://api.bookstore.example/... and https://wap.cmread.com/... to StoreServer on 127.0.0.1 and
// leaves every other URL to the JDK's own handlers. The code's URLs stay as they are.
package store;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;

/**
 * Sends http and https requests for the two HOSTS to a loopback server on the port in
 * store.server.port, unlike the JDK's handlers, which connect to the named host; every other URL
 * goes through the JDK handlers bound in the constructor.
 */
class StoreUrls implements URLStreamHandlerFactory {

	private static final String INSTALLED = "store.server.urls";
	private static final String[] HOSTS = {"api.bookstore.example", "wap.cmread.com"};

	// Bound to the JDK's handlers before the factory is set; new URL(context, spec) keeps the
	// context's handler when the protocol matches.
	private final URL jdkHttp;
	private final URL jdkHttps;

	private StoreUrls() throws MalformedURLException {
		jdkHttp = new URL("http://127.0.0.1/");
		jdkHttps = new URL("https://127.0.0.1/");
	}

	/** Sets the factory once per JVM; a factory that is already set is left as it is. */
	static void install() {
		if (System.getProperty(INSTALLED) != null) {
			return;
		}
		try {
			URL.setURLStreamHandlerFactory(new StoreUrls());
		} catch (Error alreadySet) {
			// another copy of this class (another class loader) set it first
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty(INSTALLED, "1");
	}

	public URLStreamHandler createURLStreamHandler(String protocol) {
		if ("http".equals(protocol) || "https".equals(protocol)) {
			return new Handler("https".equals(protocol) ? 443 : 80);
		}
		return null;
	}

	/** The store server's connection for the two hosts; the JDK's own for any other URL. */
	private URLConnection open(URL u, Proxy p) throws IOException {
		for (String host : HOSTS) {
			if (host.equalsIgnoreCase(u.getHost())) {
				// With the StoreServer.DOWN property set, both hosts refuse every connection
				// instead of being reached.
				if (System.getProperty(StoreServer.DOWN) != null) {
					return new Refused(u);
				}
				URL local = new URL(jdkHttp, "http://127.0.0.1:" + System.getProperty("store.server.port")
						+ escape(u.getFile()));
				// Proxy.NO_PROXY ignores any proxy the caller passed, unlike the JDK's handler,
				// which uses it.
				return new Connection(u, (HttpURLConnection) local.openConnection(Proxy.NO_PROXY));
			}
		}
		URL same = new URL("https".equals(u.getProtocol()) ? jdkHttps : jdkHttp, u.toExternalForm());
		return p == null ? same.openConnection() : same.openConnection(p);
	}

	/**
	 * Chars that can't stand in a request line as they are become %XX: a char up to 0xFF as that
	 * byte (SearchActivity sends a keyword's UTF-8 bytes one char each), a wider char as its UTF-8.
	 */
	private static String escape(String file) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < file.length(); i++) {
			char c = file.charAt(i);
			if (c > 0x20 && c < 0x7F && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append(c);
			} else {
				byte[] bytes = c <= 0xFF ? new byte[] {(byte) c} : String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				for (byte b : bytes) {
					sb.append(String.format("%%%02X", b & 0xFF));
				}
			}
		}
		return sb.toString();
	}

	private class Handler extends URLStreamHandler {
		private final int defaultPort;

		Handler(int defaultPort) {
			this.defaultPort = defaultPort;
		}

		protected URLConnection openConnection(URL u) throws IOException {
			return open(u, null);
		}

		protected URLConnection openConnection(URL u, Proxy p) throws IOException {
			return open(u, p);
		}

		protected int getDefaultPort() {
			return defaultPort;
		}
	}

	/** A host that is down, as a device sees it: the connection is refused. */
	private static class Refused extends HttpURLConnection {
		Refused(URL u) {
			super(u);
		}

		public void connect() throws IOException { throw new ConnectException("Connection refused"); }
		public InputStream getInputStream() throws IOException { connect(); return null; }
		public OutputStream getOutputStream() throws IOException { connect(); return null; }
		public void disconnect() { }
		public boolean usingProxy() { return false; }
	}

	/**
	 * The loopback connection under the code's own URL. com.sun.net.httpserver sends header names
	 * as "Set-cookie"; a site sends "Set-Cookie", and that is the name the code looks for, so the
	 * names are handed on in that usual case.
	 */
	private static class Connection extends HttpURLConnection {
		private final HttpURLConnection c;

		Connection(URL u, HttpURLConnection c) {
			super(u);
			this.c = c;
		}

		/**
		 * Unlike the JDK's connection, which gives header names as the server sent them, this
		 * capitalizes the first letter and each letter after a hyphen, so Set-cookie becomes
		 * Set-Cookie.
		 */
		public String getHeaderFieldKey(int n) {
			String key = c.getHeaderFieldKey(n);
			if (key == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder(key);
			for (int i = 0; i < sb.length(); i++) {
				if (i == 0 || sb.charAt(i - 1) == '-') {
					sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
				}
			}
			return sb.toString();
		}

		public String getHeaderField(int n) { return c.getHeaderField(n); }
		public String getHeaderField(String name) { return c.getHeaderField(name); }
		public void connect() throws IOException { c.connect(); }
		public void disconnect() { c.disconnect(); }
		public boolean usingProxy() { return false; }
		public InputStream getInputStream() throws IOException { return c.getInputStream(); }
		public InputStream getErrorStream() { return c.getErrorStream(); }
		public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
		public int getResponseCode() throws IOException { return c.getResponseCode(); }
		public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
		public void setRequestMethod(String method) throws java.net.ProtocolException { c.setRequestMethod(method); }
		public void setInstanceFollowRedirects(boolean follow) { c.setInstanceFollowRedirects(follow); }
		public void setDoInput(boolean in) { c.setDoInput(in); }
		public void setDoOutput(boolean out) { c.setDoOutput(out); }
		public void setUseCaches(boolean use) { c.setUseCaches(use); }
		public void setConnectTimeout(int ms) { c.setConnectTimeout(ms); }
		public void setReadTimeout(int ms) { c.setReadTimeout(ms); }
		public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
		public void addRequestProperty(String key, String value) { c.addRequestProperty(key, value); }
	}
}
