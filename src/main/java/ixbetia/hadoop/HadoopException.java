/*
 * Checked exception for Hadoop job submission failures, such as a wrapped messaging error.
 */
package ixbetia.hadoop;

public class HadoopException extends Exception {

	public HadoopException() {
	}

	public HadoopException(String message) {
		super(message);
	}

	public HadoopException(Throwable cause) {
		super(cause);
	}

	public HadoopException(String message, Throwable cause) {
		super(message, cause);
	}
}
