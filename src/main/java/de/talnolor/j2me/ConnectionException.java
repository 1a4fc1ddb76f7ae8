/*
 * Carries a server error code, an optional sub-code, the URL and an optional replacement text, and
 * turns them into a translated message or an error dialog.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Screen;

/**
 * A failed server request. The code selects the text INET_ERR_n; downloads declare no throws, so
 * this is unchecked.
 */
public class ConnectionException extends RuntimeException {
	private int errorCode;
	private int subCode = 0;
	private String url;
	private String context = null;

	public ConnectionException(int errorCode, String msg, String url) {
		super(msg);
		this.errorCode = errorCode;
		this.url = url;
	}

	public ConnectionException(int errorCode, Throwable cause, String url) {
		// The message is the cause's text, or "null" for a null cause. initCause is allowed here
		// because super(msg) set no cause.
		this(errorCode, String.valueOf(cause), url);
		initCause(cause);
	}

	public void setSubCode(int subCode) {
		this.subCode = subCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The translated text of the code, with the sub-code in brackets when one is set.
	 */
	public String getErrorMessage() {
		String s = LocalizedTexts.translate("INET_ERR_" + errorCode);
		// Example: code 3 with sub-code 404 gives the INET_ERR_3 text followed by (404); sub-code
		// 0 adds nothing.
		return subCode != 0 ? s + " (" + subCode + ")" : s;
	}

	/**
	 * Replaces the text the error dialog shows.
	 */
	public void addContext(String text) {
		context = text;
	}

	/**
	 * An error dialog that returns to back.
	 */
	public MessageDialog createErrorDialog(Screen back) {
		// The code, raw message and URL go to standard output before the dialog is built.
		System.out.println("error " + errorCode + " " + getMessage() + " " + url);
		return new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
				context != null ? context : getErrorMessage(), back);
	}
}
