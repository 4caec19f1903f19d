package ixbetia;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ixbetia.messages.Message;

/**
 * Message between worker nodes
 */
public class WorkerMessage extends Message {

    // contexts of what the message belongs to
    private String context = "";

    // the individual delivery Tag (to send the message to the correct embedded container in a single MQ)
    private String deliveryTag = "";

    private float progress = 0;
    /**
     * Statuses 10 to 100 are status updates and 200 or more mean completion; only 200 to 299
     * counts as success. A status of 0 or of 101 to 199 is neither.
     */
    private int status = 0;

    // additional information about the task
    private Map<String, String> payload = new HashMap<String, String>();

    public WorkerMessage() {
        this.setMessageClass("WorkerMessage");
        // Each new instance gets a random UUID tag. A reply must carry the task's tag to reach the
        // submitter's binding.
        this.deliveryTag = UUID.randomUUID().toString();
    }

    /**
     * Message represents completion of a task
     */
    public boolean isCompleteMessage() {
        // Also true for 300 and above, which are complete but not successful.
        return status >= 200;
    }

    /**
     * Message is status update
     */
    public boolean isStatusMessage() {
        return status >= 10 && status <= 100;
    }

    public boolean isSuccessfulMessage() {
        return status >= 200 && status < 300;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getDeliveryTag() {
        return deliveryTag;
    }

    public void setDeliveryTag(String deliveryTag) {
        this.deliveryTag = deliveryTag;
    }

    public Map<String, String> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, String> payload) {
        // Replaces the map outright. Passing null makes addPayload and removePayload throw
        // NullPointerException.
        this.payload = payload;
    }

    public void addPayload(String name, String value) {
        this.payload.put(name, value);
    }

    public void removePayload(String name) {
        this.payload.remove(name);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
