/*
 * Carries an HTTP status code and message separately, and joins them as "code: message" for the
 * exception text.
 */
package fm.gigbeat.android.net;

public class HttpResponseException extends Exception {

	private int mCode;
	private String mMessage;

	public HttpResponseException(int code, String message) {
		super(String.valueOf(code) + ": " + message);
		mMessage = message;
		mCode = code;
	}

	public String getResponseMessage() {
		return mMessage;
	}

	public int getResponseCode() {
		return mCode;
	}

}
