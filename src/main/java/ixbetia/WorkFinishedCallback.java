package ixbetia;

/**
 * Callback for work completed
 */
public interface WorkFinishedCallback {

    /**
     * Called on the consumer thread when a status of 200 or more arrives for a registered tag.
     */
    void taskFinished(WorkerMessage msg);
}
