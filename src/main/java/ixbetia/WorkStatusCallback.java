package ixbetia;

/**
 * Callback for work progress
 */
public interface WorkStatusCallback {

    /**
     * Called for every message with status 10 to 100 whose tag was registered with a status
     * callback.
     */
    void taskProgress(WorkerMessage msg);
}
