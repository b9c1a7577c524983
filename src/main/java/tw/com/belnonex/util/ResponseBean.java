package tw.com.belnonex.util;

/**
 * The result of a web request: the HTTP status (9998 time-out, 9999 other failure), the failure's
 * message and the body.
 */
public class ResponseBean {

	private final int statusCode;
	private final String message;
	private final String content;

	public ResponseBean(int statusCode, String message, String content) {
		this.statusCode = statusCode;
		this.message = message;
		this.content = content;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public String getContent() {
		return content;
	}
}
