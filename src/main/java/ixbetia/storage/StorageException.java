package ixbetia.storage;

/**
 * Represents an error when handling some kind of storage operation
 *
 */
@SuppressWarnings("serial")
public class StorageException extends Exception {
	/**
	 * Checked exception, so storage callers must catch or declare it.
	 */
	public StorageException() {
		
	}

	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}

}
