/*
 * Checked exception for failures while connecting to, publishing on or consuming from the message
 * bus.
 */
package ixbetia.messages;

public class MessageException extends Exception {
	
	public MessageException() {
	}

	public MessageException(String message) {
		super(message);
	}

	public MessageException(Throwable cause) {
		super(cause);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}

}
