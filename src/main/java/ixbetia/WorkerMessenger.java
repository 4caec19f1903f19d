/*
 * Submits tasks to workers and routes their replies back to caller callbacks. The callback form of
 * submitJob declares the status topic exchange and creates a server-named queue bound to
 * channel.deliveryTag. It records the callbacks under the task's delivery tag and starts consuming
 * with the single shared tasker, and only then sends the task to the worker queue a1-channel-a.
 * When a reply arrives, handleDelivery runs the finish callback, deletes the task's queue and
 * forgets the tag on completion; a status of 10 to 100 goes to the progress callback instead. The
 * static maps are shared state, and after a reconnect resubscribe binds a fresh queue for every
 * pending task.
 */
package ixbetia;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixbetia.messages.MessageException;
import ixbetia.messages.RabbitMQBus;
import ixbetia.messages.RabbitResubscribeListener;

/**
 * Messenger for worker messages
 */
public class WorkerMessenger implements Consumer, RabbitResubscribeListener {

    final static Logger LOG = LoggerFactory.getLogger(WorkerMessenger.class);
    /**
     * One consumer instance serves every task queue and also acts as the resubscribe listener;
     * resubscribe synchronizes on it.
     */
    private static final WorkerMessenger tasker = new WorkerMessenger();
    // one queue per task that this container created
    // map the deliveryTag, to the channel and to the callback
    private static Map<String, Map.Entry<WorkFinishedCallback, Map.Entry<String, String>>> tasks = new ConcurrentHashMap<>();
    /**
     * Maps a delivery tag to its progress callback and queue name. It is filled only when a status
     * callback is given and is cleared together with the task entry on completion.
     */
    private static Map<String, Map.Entry<WorkStatusCallback, String>> progress = new ConcurrentHashMap<>();

    public static void submitJob(String channel, WorkerMessage task) throws MessageException {
        // Sends to the worker's queue name, the same one Worker.startListening consumes, without
        // tracking any reply.
        RabbitMQBus.send("a1-" + channel + "-a", "", task);
    }

    public static boolean submitJob(final String channel, WorkerMessage task, WorkFinishedCallback callback, long timeoutMs) throws MessageException {
        // Completion-only variant; no progress callback is registered.
        return submitJob(channel, task, callback, null, timeoutMs);
    }

    @Override
    public void resubscribe() throws MessageException {
        synchronized (tasker) {
            try {

                String exchangeName = Worker.STATUS_MESSAGE_EXCHANGE;
                // Declaring an existing topic exchange again with the same type succeeds without
                // changing it.
                RabbitMQBus.getChannel().exchangeDeclare(exchangeName, "topic");

                for (Map.Entry<String, Map.Entry<WorkFinishedCallback, Map.Entry<String, String>>> entry : tasks.entrySet()) {

                    // new queue each time
                    String queueName = RabbitMQBus.getChannel().queueDeclare().getQueue();
                    // Stored, so the new queue is the one deleted when the task completes.
                    entry.getValue().setValue(new Entry<>(queueName, entry.getValue().getValue().getValue()));

                    // Binds with the stored channel and the task's delivery tag, e.g. resize.abc,
                    // so replies to tasks submitted before the reconnect still arrive.
                    RabbitMQBus.getChannel().queueBind(queueName, exchangeName, entry.getValue().getValue().getValue() + "." + entry.getKey());

                    LOG.info("Tasker resubscribing " + entry.getValue().getValue().getValue() + "." + entry.getKey());

                    // Auto-ack consumer on the shared tasker; handleDelivery finds the task by the
                    // tag inside the message body, not by queue.
                    RabbitMQBus.getChannel().basicConsume(queueName, true, tasker);
                }

            } catch (IOException e) {
                throw new MessageException("Could not resubscribe to notifications", e);
            }
        }
    }

    public static boolean submitJob(final String channel, WorkerMessage task, WorkFinishedCallback callback, WorkStatusCallback statusCallback, long timeoutMs) throws MessageException {

        // channel to subscribe to status messages
        String exchangeName = Worker.STATUS_MESSAGE_EXCHANGE;


        try {
            // Declared on every submit. A failure here, or in any step before the send, aborts
            // before the task is sent.
            RabbitMQBus.getChannel().exchangeDeclare(exchangeName, "topic");
        } catch (IOException e) {
            throw new MessageException("Exchange declare failed, already created? ", e);
        }

        //declare a queue for us
        String queueName = null;
        try {
            // The no-argument declare creates a server-named, exclusive, auto-delete queue used
            // only for this task's replies.
            queueName = RabbitMQBus.getChannel().queueDeclare().getQueue();
        } catch (IOException e) {
            throw new MessageException("Failed to get Queue", e);
        }


        // bind Q to current channel and deliveryTag
        try {
            // The routing key channel.deliveryTag is the one Worker.publish uses, so only replies
            // for this task reach this queue.
            RabbitMQBus.getChannel().queueBind(queueName, exchangeName, channel + "." + task.getDeliveryTag());
        } catch (IOException e) {
            throw new MessageException("Failed to bind to queue: " + queueName, e);
        }

        // Recorded before consuming starts and before the task is sent, so the entry exists before
        // the worker can reply. A repeated delivery tag replaces the earlier entry.
        tasks.put(task.getDeliveryTag(), new Entry<>(callback, new Entry<>(queueName, channel)));

        if (statusCallback != null)
            progress.put(task.getDeliveryTag(), new Entry<>(statusCallback, queueName));

        try {
            // Replies are auto-acked on delivery.
            RabbitMQBus.getChannel().basicConsume(queueName, true, tasker);
        } catch (IOException e) {
            throw new MessageException("Failed to register consumer", e);
        }

        // Registered so resubscribe can rebuild this task's binding after a reconnect.
        RabbitMQBus.addResubscribeListener(tasker);
        // Send task on delivery tag
        submitJob(channel, task);

        // Returns true once the task has been sent; every failure before that surfaces as
        // MessageException instead.
        return true;
    }

    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

        try {
            // Any parse or callback error is caught at the end and only logged, since this
            // consumer auto-acks.
            WorkerMessage message = (WorkerMessage) new WorkerMessage().fromJsonBytes(body);
            LOG.debug("Received a message " + message.getDeliveryTag() + " " + message.getStatus());
            // Completion means status 200 or higher, e.g. 200 for success or 500 from a failed
            // worker; the status 10 start notice is not a completion.
            if (message.isCompleteMessage())
            {
                Map.Entry<WorkFinishedCallback, Map.Entry<String, String>> callback = tasks.get(message.getDeliveryTag());
                if (callback != null) {
                    LOG.debug("Found complete callback for " + message.getDeliveryTag());
                    // Runs before the queue is deleted and the entries removed. If it throws, the
                    // error is only logged and the cleanup still runs.
                    try {
                        callback.getKey().taskFinished(message);
                    } catch (Exception e) {
                        LOG.error("taskFinished error: ", e);
                    }

                    // Deletes the queue recorded for this task, which after a resubscribe is the
                    // newest one.
                    RabbitMQBus.getChannel().queueDelete(callback.getValue().getKey());
                    tasks.remove(message.getDeliveryTag());
                    progress.remove(message.getDeliveryTag());
                }
            }
            // Checked separately from completion, but the two status ranges do not overlap, so a
            // message takes at most one branch. Progress for an unknown or already finished tag is
            // ignored.
            if (message.isStatusMessage()) {
                Map.Entry<WorkStatusCallback, String> status = progress.get(message.getDeliveryTag());
                if (status != null) {
                    LOG.debug("Found progress callback for " + message.getDeliveryTag());
                    status.getKey().taskProgress(message);
                }
            }

        } catch (Exception e) {
            LOG.error("handleDelivery error: ", e);
        }
    }

    /**
     * Consumer lifecycle callbacks take no action in this class.
     */
    public void handleCancel(String consumerTag) throws IOException {

    }

    public void handleCancelOk(String consumerTag) {

    }

    public void handleConsumeOk(String consumerTag) {

    }

    public void handleRecoverOk(String consumerTag) {

    }

    public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {

    }
}
