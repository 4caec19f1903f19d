/*
 * Receives a submitted jar job's outcome: completion or a failure reason.
 */
package ixbetia.hadoop;

public interface HadoopInterfaceListener {
	public void jobCompleted();
	public void jobFailed(String reason);
}
