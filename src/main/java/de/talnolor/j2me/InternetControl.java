/*
 * Downloads a URL over HttpURLConnection on a worker thread while the calling thread blocks, and
 * either returns the body as bytes or feeds it byte by byte to a parser. One shared instance,
 * swapped under icLock, carries the request fields and the outcome (result or exception) between
 * caller and worker, and requestLock lets one download run at a time. The worker's run calls
 * runRequest, which follows redirects through openConnection, writePostBody and resolveRedirect,
 * then calls readResponse, and finally notifies the waiting caller. kill and failed attempts mark
 * the instance cancelled and start a thread that closes its streams; prepare installs a fresh
 * instance after kill.
 */
package de.talnolor.j2me;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;


public final class InternetControl extends java.lang.Object implements java.lang.Runnable {

	/**
	 * useUtf8 is read from the "useUTF8" config entry once, on the first download after config is
	 * set; useUtf8Checked records that this read has happened.
	 */
	private static boolean useUtf8Checked = false;
	private static boolean useUtf8 = false;

	private HttpURLConnection con = null;
	private OutputStream os = null;
	private InputStream is = null;
	/**
	 * Set by runRequest's failure on the worker thread and read by the caller after it wakes;
	 * non-null means the attempt failed.
	 */
	private Exception e = null;
	private byte[] result = null;
	/**
	 * Once set, run only wakes the waiter and closes streams, and runRequest aborts right after
	 * opening a connection.
	 */
	private boolean cancelled = false;

	/**
	 * Closes each stream and the connection separately, ignoring failures, so an error on one
	 * still lets the others close. run calls it when it finds the instance cancelled, possibly
	 * while the worker is blocked in I/O on the same streams.
	 */
	public void closeStreams() {
		try {
			if (os != null) {
				os.close();
			}
		} catch (Exception ignored) {
		}
		os = null;
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception ignored) {
		}
		is = null;
		try {
			if (con != null) {
				con.disconnect();
			}
		} catch (Exception ignored) {
		}
		con = null;
	}

	/**
	 * The instance the next download uses. It is null after kill, which makes every download fail
	 * with code 8 until prepare recreates it. icLock guards reads and swaps of ic, and requestLock
	 * serializes whole downloads.
	 */
	private static InternetControl ic = new InternetControl();
    private static Object icLock = new Object();
	private static Object requestLock = new Object();

	private InternetControl() {
	}

	/**
	 * Creates an instance only when kill has cleared ic; otherwise the current one is kept.
	 */
	public static void prepare() {
		synchronized (icLock) {
			android.util.Log.d("testuser", "prepareInternetAccess");
			if (ic == null) {
				ic = new InternetControl();
			}
		}
	}

	public static byte[] downloadBytes(String url, ListEditor lc)
	 {

		return downloadBytesWithHeaders(url, lc, null);
	}

	public static byte[] downloadBytesWithHeaders(String url, ListEditor lc, Hashtable header)
	 {
		return downloadBytesStreamed(url, lc, header, null);
	}

	/**
	 * Blocks until the worker finishes. It returns the body, or null when streamParser is given,
	 * because the data then goes to the parser. Failures leave as ConnectionException or
	 * IllegalArgumentException, unchecked through rethrow.
	 */
	public static byte[] downloadBytesStreamed(String url, ListEditor lc, Hashtable header, XmlParser streamParser)
	 {
		try {
			if (!Talnolor.isNetworkAvailable()) {
				throw new ConnectionException(18,
						"offline", url);
			}

			if (!useUtf8Checked && Talnolor.config != null) {
				useUtf8Checked = true;
				String val = (String) Talnolor.config.get("useUTF8");
				if (val != null && val.equals("1")) {
					useUtf8 = true;
				}
			}

			InternetControl io = null;
			synchronized (requestLock) {

				byte[] result = null;
				// i counts attempts. result stays null until an attempt yields bytes; the loop
				// otherwise ends through break, return or throw.
				for (int i = 0; result == null; i++) {

					synchronized (icLock) {
						if (ic == null) {
							throw new ConnectionException(
									8, "cancel", url);
						}

						io = ic;
					}
					// The thread is started while io's monitor is held. The worker's closing
					// notify needs the same monitor, so it can only run after wait has released
					// it, and the wakeup cannot be lost.
					synchronized (io) {
						io.lc = lc;
						io.url = url;
						io.header = header;
						io.byteSink = streamParser;

						// A cancelled instance gets no worker and no wait; the checks below decide
						// the outcome.
						if (!io.cancelled) {
							new Thread(io).start();
							try {
								io.wait();

							} catch (Exception ignored) {
							}
						}
					}
					// The outcome is read from ic, not io. If kill cleared ic during the wait, the
					// download ends as cancelled with code 8.
					synchronized (icLock) {
						if (ic == null) {
							throw new ConnectionException(
									8, "cancel", url);
						} else if (ic.e != null) {
                            android.util.Log.d("testuser", "internetControl.exception!=null");
							ConnectionException ce = null;
							IllegalArgumentException ie = null;

							// ConnectionException and IllegalArgumentException pass through
							// unchanged. Any other exception becomes an IllegalArgumentException
							// whose message is "error:" plus its message, or plus its toString
							// when the message is null.
							if (ic.e instanceof ConnectionException) {
								ce = (ConnectionException) ic.e;
							} else if (ic.e instanceof IllegalArgumentException) {
								ie = (IllegalArgumentException) ic.e;
							} else {
								String errorMsg = ic.e.getMessage();
								if (errorMsg == null) {
									errorMsg = ic.e.toString();
								}

								ie = new IllegalArgumentException("error:" +
										errorMsg);
							}

							// The failed instance is retired: the started thread closes its
							// streams, and a fresh instance serves the next attempt.
							ic.cancelled = true;
							new Thread(ic).start();
							ic = new InternetControl();

							// With i starting at 0, the first failure retries after one second and
							// the second failure throws. Streamed downloads never retry, since the
							// parser would be fed the body again from the start.
							if (i == 1 || streamParser != null) {
								if (ce != null) {
									throw ce;
								} else {
									throw ie;
								}
							} else {
								try {
									Thread.sleep(1000);
								} catch (Exception ignored) {
								}
								continue;
							}
						} else if (ic.result != null) {
							result = ic.result;
							ic.result = null;
							ic.lc = null;
						}

						else {
							// A streamed download delivers its data to the parser, not as a result.
							if (ic.byteSink != null) {

								ic.lc = null;
								ic.byteSink = null;
								return null;
							}


							// With no result, no exception and no parser, the instance is replaced
							// and the download retried once; a second such outcome fails with code
							// 15.
							ic.cancelled = true;
							new Thread(ic).start();
							ic = new InternetControl();

							if (i == 1) {
								throw new ConnectionException(
										15,
										"unknown state", url);
							} else {
								try {
									Thread.sleep(1000);
								} catch (Exception ignored) {
								}
								continue;
							}
						}
					}

					break;
				}
				return result;
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}

	}

	private String url;

	private XmlParser byteSink;

	private ListEditor lc;

	private Hashtable header;

	/**
	 * Splits the query off the URL to send as a POST body, follows redirects and returns the
	 * response bytes. The finally block always sets lc to six dots and releases the output stream
	 * and connection, even on failure. Example: with GETPARAMS "a", "base?a=1&b=2" opens
	 * "base?a=1" and posts "b=2".
	 */
	private byte[] runRequest(String url) throws ConnectionException
	 {
		String get = null;
		String post = null;
		String baseUrl = url;

		// Only a '?' after the first character splits the URL; without a query, post stays null
		// and the request is a GET.
		int get_ = url.indexOf('?');
		if (get_ > 0) {
			get = url.substring(get_ + 1);
			baseUrl = url.substring(0, get_);
		}
		// Parameters listed in GETPARAMS stay in the URL, the others are posted.
		if (get != null && !get.startsWith("<")) {
			// A query starting with "<" skips this split and is posted whole, as is any query when
			// GETPARAMS is absent.
			String gp = (String) Talnolor.config.get("GETPARAMS");
			if (gp != null) {
				Vector v = new Vector();
				String[] names = TextCodec.split(gp, ",");
				for (int i = 0; i < names.length; i++) {
					v.addElement(names[i].trim());
				}
				names = TextCodec.split(get, "&");
				StringBuffer p = new StringBuffer();
				StringBuffer g = new StringBuffer();
				for (int i = 0; i < names.length; i++) {
					String name = names[i];
					// Blank segments, such as the one in "a=1&&b=2", are dropped. A parameter's
					// name is the text before its first '=', or the whole segment when there is
					// none.
					if (name.trim().length() != 0) {
						int eq = name.indexOf('=');
						if (eq >= 0) {
							name = name.substring(0, eq);
						}
						if (v.contains(name)) {
							g.append(names[i]).append('&');
						} else {
							p.append(names[i]).append('&');
						}
					}
				}
				// The trailing '&' is removed. If every parameter stayed in the URL, post becomes
				// null and the request is a GET.
				if (p.length() > 0) {
					p.setLength(p.length() - 1);
					get = p.toString();
				} else {
					get = null;
				}
				if (g.length() > 0) {
					g.setLength(g.length() - 1);
					baseUrl += "?" + g.toString();
				}
			}

		}
		post = get;
		System.out.println("get " + baseUrl);
		System.out.println("post " + post);
		String nextUrl = baseUrl;
		try {
			// Each hop opens a new connection and sends the same body again. resolveRedirect
			// returns null for a non-redirect status, which ends the loop with con still open for
			// readResponse.
			while (nextUrl != null) {

				openConnection(nextUrl);

				// A kill during connection setup is caught here, before any body is sent.
				if (cancelled) {
					throw new ConnectionException(
							8, "cancel", url);
				}

				os = writePostBody(post);

				nextUrl = resolveRedirect();
			}
			return readResponse();
		} finally {
			lc.setText("......");

			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception ignored) {
			}
			os = null;
			try {
				if (con != null) {
					con.disconnect();
				}
			} catch (Exception ignored) {
			}
			con = null;
		}

	}

	private void openConnection(String url) throws ConnectionException
	 {
		try {

			lc.setText(".");

			con = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are followed below, so the body is posted again.
			con.setInstanceFollowRedirects(false);
		} catch (Exception e) {
			// Any failure to parse the URL or open the connection becomes code 1.
			throw new ConnectionException(1, e, url);
		}
	}

	/**
	 * Applies request headers and, when post is non-null, makes the request a POST and writes the
	 * encoded body. It returns the output stream, which stays open until runRequest's finally
	 * closes it. Caller-supplied headers replace the UTF-8 Content-Type default entirely.
	 */
	private OutputStream writePostBody(String post) throws ConnectionException
	 {
		try {
			if (header != null) {
				Enumeration keys = header.keys();
				while (keys.hasMoreElements()) {
					String field = (String) keys.nextElement();
					String value = (String) header.get(field);
					con.setRequestProperty(field, value);
				}
			} else if (useUtf8) {
				con.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
			}
		} catch (Exception e) {
			throw new ConnectionException(11, e, url);
		}

		if (post != null) {
			try {

				lc.setText("..");

				con.setRequestMethod("POST");

				con.setDoInput(true);
				con.setDoOutput(true);

				os = con.getOutputStream();
				byte[] b;
				// With custom headers the body is UTF-8, falling back to TextCodec.encodeText if
				// that encoding fails. Without them TextCodec.encodeText is used, whatever useUtf8
				// says.
				if (header != null) {
					try {
						b = post.getBytes("UTF-8");
					} catch (Exception ex) {
						b = TextCodec.encodeText(post);
					}

				} else {
					b = TextCodec.encodeText(post);

				}

				os.write(b);
			} catch (Exception e) {
				// TLS failures while sending get code 17; other failures get code 2.
				if (e instanceof SSLException) {
					throw new ConnectionException(
							17, e, url);
				}
				throw new ConnectionException(2, e, url);
			}
		}

		return os;
	}

	/**
	 * getResponseCode sends the request and waits for the status. A 301, 302, 303 or 307 returns
	 * the Location value after disconnecting; any other status returns null. Exceptions leave
	 * unchecked through rethrow.
	 */
	private String resolveRedirect()
	 {
		try {
			lc.setText("...");

			String urltmp = null;
			int responseCode;
			try {
				responseCode = con.getResponseCode();
			} catch (Exception e) {
				// An exception whose message mentions "certificate" becomes code 17 with sub-code
				// 8. Other exceptions become code 10, and non-Exception throwables are reported by
				// their toString.
				if (e.getMessage() != null && e.getMessage().indexOf("certificate") != -1) {
					ConnectionException ce = new ConnectionException(17, e, url);
					ce.setSubCode(8);
					throw ce;
				}
				throw new ConnectionException(10, e, url);
			} catch (Throwable e) {
				throw new ConnectionException(10, e.toString(), url);
			}
			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
				responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
				responseCode == 307 ||
				responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				lc.setText("....");
				try {
					urltmp = con.getHeaderField("Location");

					if (urltmp == null) {
						throw new ConnectionException(9, "redirect is null", url);
					}
					// A path-only Location is resolved against the current URL's scheme, host and port.
					if (urltmp.startsWith("/")) {
						urltmp = new URL(con.getURL(), urltmp).toString();
					}

					con.disconnect();
				} catch (Exception e1) {
					throw new ConnectionException(9, e1, url);
				}
			}
			return urltmp;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Returns the whole body, or null when a parser is set; the input stream is closed afterwards
	 * in every case.
	 */
	private byte[] readResponse() throws ConnectionException
	 {
		lc.setText(".....");

		byte[] res = null;
		try {
			try {
				is = con.getInputStream();
			} catch (Exception e) {
				// HttpURLConnection throws FileNotFoundException for error statuses such as 404.
				// The error stream is then read instead, so the error body is returned like a
				// normal result.
				if (e instanceof FileNotFoundException) {
					try {
						is = con.getErrorStream();
					} catch (Exception e7) {
						throw new ConnectionException(3, e, url);
					}
				} else {
					throw new ConnectionException(3, e, url);
				}
			}

			if (byteSink == null) {


				int length = 0;
				try {
					length = con.getContentLength();

				} catch (Exception e) {
					throw new ConnectionException(4, e, url);
				}

				// A transparently decompressed gzip body is longer than Content-Length, which
				// counts compressed bytes. The length is therefore ignored and the stream is read
				// to its end.
				if (is instanceof GZIPInputStream) {

					length = 0;

				}
				// An unknown length (-1) or zero also reads to the end, in 1 KiB chunks, reporting
				// each chunk size to lc.advance.
				if (length <= 0) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try {
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							bos.write(buffer, 0, len);
							lc.advance(len);
						}
						res = bos.toByteArray();
						bos.close();
					} catch (OutOfMemoryError oome) {
						throw new ConnectionException(
								16, oome.toString(),
								url);
					} catch (Exception e) {
						throw new ConnectionException(7, e, url);
					}
				} else {
					// With a known length, exactly that many bytes are read one at a time, calling
					// lc.step per byte. An early end of stream throws with the counts received and
					// expected.
					try {
						res = new byte[length];
						for (int i = 0; i < length; i++) {

							int aktByte = is.read();
							if (aktByte == -1) {
								throw new ConnectionException(
										6,
										"Wrong download length: got " + i +
										", expected " + length, url);
							}

							res[i] = (byte) aktByte;
							lc.step();
						}
					} catch (OutOfMemoryError oome) {
						throw new ConnectionException(
								16, oome.toString(),
								url);
					} catch (Exception e) {
						throw new ConnectionException(5, e, url);
					}
				}

			} else {
				// Every byte goes to byteSink.feedByte and nothing is kept, so res stays null. A
				// parser's IllegalArgumentException passes through, other runtime exceptions
				// become IllegalArgumentException, read failures give code 7 and running out of
				// memory gives code 16.
				try {
					byte[] buffer = new byte[1024];
					int ll = 0;
					for (int len; (len = is.read(buffer)) != -1; ) {
						for (int i = 0; i < len; i++) {
							byteSink.feedByte(buffer[i]);
							ll++;
						}
						lc.advance(len);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					throw e;
				} catch (RuntimeException e) {
					throw new IllegalArgumentException(e.getMessage());
				} catch (OutOfMemoryError oome) {
					oome.printStackTrace();
					throw new ConnectionException(
							16, oome.toString(),
							url);
				} catch (Exception e) {
					e.printStackTrace();
					throw new ConnectionException(7, e, url);
				}
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ignored) {
			}
			is = null;
		}
		return res;
	}

	/**
	 * The started thread closes the current instance's streams, which can make a blocked worker
	 * fail. Its notify also wakes a caller waiting on that instance, who then finds ic null and
	 * throws code 8. Later downloads fail the same way until prepare runs.
	 */
	public static void kill() {
		synchronized (icLock) {
			if (ic != null) {
				android.util.Log.d("testuser", "kill");
				ic.cancelled = true;
				new Thread(ic).start();
				ic = null;
			}
		}
	}



	/**
	 * On a cancelled instance, wakes any waiter and then closes the streams. Otherwise stores
	 * either result or e before notifying, so the caller sees the outcome as soon as wait returns.
	 */
	@Override
	public void run() {
		if (cancelled) {
			synchronized (this) {
				notify();
			}
			closeStreams();
			return;

		}
		try {
			android.util.Log.d("testuser", "downloadByteArrayHTTP1");
			result = runRequest(url);
			android.util.Log.d("testuser", "downloadByteArrayHTTP2");
		} catch (Exception e) {
			this.e = e;

		}


		synchronized (this) {
			notify();
		}

	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the throwable is thrown unchanged. The
		// RuntimeException return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
