/*
 * Base class for a queue consumer. startListening declares a durable queue named from getChannelID
 * and consumes it with manual acks. handleDelivery parses each body into a WorkerMessage,
 * publishes a status 10 notice, runs the subclass's receiveMessage and then acks the delivery
 * whatever the outcome. Progress and completion reports go out through sendStatusMessage and
 * sendCompleteMessage, which check the status range and publish to the status topic exchange under
 * the routing key channel.deliveryTag, the key a submitter's private queue is bound to. After a
 * broker reconnect, resubscribe runs startListening again.
 */
package ixbetia;

import com.newrelic.api.agent.Trace;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixbetia.messages.MessageException;
import ixbetia.messages.RabbitMQBus;
import ixbetia.messages.RabbitResubscribeListener;

/**
 * Worker interface for message queue messages<br>
 * <i>Needs to implement what worker to listen to and what to do when a message is received</i>
 */
public abstract class Worker implements Consumer, RabbitResubscribeListener {

    final static Logger LOG = LoggerFactory.getLogger(Worker.class);
    /**
     * Topic exchange for all progress and completion reports; WorkerMessenger declares and binds
     * to it under this same name.
     */
    public static final String STATUS_MESSAGE_EXCHANGE = "a1status.a1-jobs";
    /**
     * Delivery tag of the last message accepted for processing, starting empty. Only one tag is
     * kept, so only a redelivery of that most recent message is treated as a duplicate.
     */
    private String currentDeliveryTag = "";

    public abstract String getChannelID();

        /**
         * Called once for each accepted message from handleDelivery; if it throws, the worker
         * publishes a status 500 completion under the same delivery tag.
         */
        @Trace(dispatcher = true)
    public abstract void receiveMessage(WorkerMessage msg) throws MessageException;

    /**
     * Publishes only messages whose status is 200 or higher; any other message is logged and gets
     * false. A publish failure is also logged and returns false rather than propagating.
     */
    public boolean sendCompleteMessage(String queue, WorkerMessage message) throws MessageException {
        LOG.debug("Sending taskComplete message " + message.toJson());
        if (!message.isCompleteMessage()) {
            LOG.error("Message was no taskComplete message " + message.toJson());
            return false;
        }

        try {
            LOG.debug("Sending taskComplete message on  " + STATUS_MESSAGE_EXCHANGE + ", deliveryTag:" + message.getDeliveryTag() + ", body:" + message.toJson());
            publish(queue, message);
            LOG.debug("taskComplete messages sent " + message.toJson());
            return true;

        } catch (Exception e) {
            LOG.error("taskComplete message send failed ", e);
        }

        return false;
    }

    /**
     * Resubscribe on channel disconnection
     * @throws MessageException
     */
    @Override
    public void resubscribe() throws MessageException {
            LOG.debug("Resubscribing " + getChannelID());
        // Goes through the same declare, consume and register path as the first start.
        this.startListening();
    }

    /**
     * Accepts status 10 through 100 only. For example, a progress report with status 50 is
     * published, while status 200 is refused with false. Publish errors are logged and return
     * false.
     */
    public boolean sendStatusMessage(String queue, WorkerMessage message) throws MessageException {
        LOG.debug("Sending status message " + message.toJson());
        if (!message.isStatusMessage()) {
            LOG.error("Message was no status message " + message.toJson());
            return false;
        }

        try {
            LOG.debug("Sending status message on  " + STATUS_MESSAGE_EXCHANGE + ", deliveryTag:" + message.getDeliveryTag() + ", body:" + message.toJson());
            publish(queue, message);
            LOG.debug("Status messages sent " + message.toJson());
            return true;

        } catch (Exception e) {
            LOG.error("status message send failed ", e);
        }

        return false;
    }

    protected void publish(String channel, WorkerMessage message) throws IOException, MessageException {
        // The routing key joins the channel name and the message's delivery tag, e.g. channel
        // resize and tag abc give resize.abc, which matches the binding WorkerMessenger makes for
        // that task. Messages are sent as persistent plain text.
        RabbitMQBus.getChannel().basicPublish(STATUS_MESSAGE_EXCHANGE,
            channel + "." + message.getDeliveryTag(),
            MessageProperties.PERSISTENT_TEXT_PLAIN, message.toJsonBytes());
    }

    public boolean sendStatusMessage(WorkerMessage message) throws MessageException {
        return sendStatusMessage(this.getChannelID(), message);
    }

    public boolean sendCompleteMessage(WorkerMessage message) throws MessageException {
        return sendCompleteMessage(this.getChannelID(), message);
    }

    public void startListening() throws MessageException {
            // The same queue name WorkerMessenger.submitJob sends tasks to, e.g. channel id resize
            // gives a1-resize-a.
            final String queueName = "a1-" + getChannelID() + "-a";
            // Acks are sent by handleDelivery after processing rather than by the broker on
            // delivery.
            final boolean autoAck = false;
        try {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("x-ha-policy", "all");

            // Durable, not exclusive and not auto-deleted, so the queue and the tasks waiting in
            // it outlive this consumer; the x-ha-policy argument is passed as given.
            RabbitMQBus.getChannel().queueDeclare(queueName, true, false, false, args);

            LOG.debug("Listening on channel " + queueName);
            // listen for messages to consume
            RabbitMQBus.getChannel().basicConsume(queueName, autoAck, "consumer-" + getChannelID() + "-" + System.currentTimeMillis(), this);

            // Registered only after consuming has started, so a failed declare or consume leaves
            // the worker unregistered and surfaces as MessageException.
            RabbitMQBus.addResubscribeListener(this);
            LOG.debug("Listening hook done " + queueName);
        } catch (IOException e) {
            throw new MessageException("Error init of handler", e);
        }
    }

    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
        try {
            LOG.debug("Received message: " + new String(body));

            // A body that fails to parse throws here and falls to the outer catch, so it is logged
            // and still acked, which removes it from the queue.
            WorkerMessage message = (WorkerMessage) new WorkerMessage().fromJsonBytes(body);

            LOG.debug("Successful message parse: " + message.toJson());

            // skip a redelivery of the message currently handled
            if(!message.getDeliveryTag().equalsIgnoreCase(currentDeliveryTag)) {
                // The status is set to 10 for a moment so sendStatusMessage accepts it and
                // announces that work has started. It is then restored, so receiveMessage sees the
                // value as it was sent.
                int status = message.getStatus();
                message.setStatus(10);
                sendStatusMessage(message);
                message.setStatus(status);

                // Recorded before processing, so a later redelivery with the same tag is skipped
                // even if processing fails.
                currentDeliveryTag = message.getDeliveryTag();

                try {
                    receiveMessage(message);
                } catch (Exception e) {
                    // The submitter is answered with a failed completion instead of waiting forever.
                    message.setStatus(500);
                    sendCompleteMessage(message);
                    throw e;
                }
            }else{
                LOG.info("Duplicate message "+message+", possibly due to recover form rabbitmq failing");
            }

        } catch (Exception e) {
            // Errors are logged and the message is still acked; a failed receiveMessage has been
            // answered with status 500 above.
            LOG.error("Error in message format ", e);
        } finally {
            LOG.debug("Sending message ack: " + new String(body));
            try {
                // Acks only this one delivery (multiple is false). Because it runs in finally,
                // every delivery is acked, whether it was processed, skipped as a duplicate or
                // unparseable.
                RabbitMQBus.getChannel().basicAck(envelope.getDeliveryTag(), false);
            } catch (Exception e1) {
            }
            LOG.debug("Message ack sent: " + new String(body));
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
