/*
 * Tests WorkerMessenger, Worker and RabbitMQBus against a running broker, with TestWorkers
 * answering on the far side. Every task carries a random payload and its own delivery tag, so a
 * test can find its message among everything the workers have recorded across tests. submit sends
 * to the HIVE channel with one Outcome acting as both finish and status callback. consume attaches
 * a bare AMQP consumer through the bus to check plain delivery. Tests that replace
 * TestWorkers.answer rely on setUp to restore the status-200 answer.
 */
package ixbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import ixbetia.messages.MessageException;
import ixbetia.messages.RabbitMQBus;
import ixbetia.storage.Identifier;

public class WorkerMessengerTest {

    @Before
    public void setUp() throws Exception {
        TestWorkers.start();
    }

    private static WorkerMessage task() {
        WorkerMessage task = new WorkerMessage();
        // A random value makes payloads unequal between tasks, so the payload checks show that the
        // right message arrived.
        task.addPayload("test", UUID.randomUUID().toString());
        return task;
    }

    private static TestWorkers.Outcome<Identifier> submit(WorkerMessage task) throws Exception {
        TestWorkers.Outcome<Identifier> outcome = new TestWorkers.Outcome<>();
        // outcome is passed twice, once for the finish callback and once for progress.
        WorkerMessenger.submitJob("HIVE", task, outcome, outcome, 10000);
        return outcome;
    }

    /**
     * Registers a consumer on the queue through the bus and collects what it gets.
     */
    private static BlockingQueue<WorkerMessage> consume(String queue) throws Exception {
        BlockingQueue<WorkerMessage> received = new LinkedBlockingQueue<>();
        // A random consumer tag lets the same queue be given a new consumer on each call.
        RabbitMQBus.registerConsumer(queue, "plain-" + UUID.randomUUID(), new DefaultConsumer(RabbitMQBus.getChannel()) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                // Parses the body as WorkerMessage JSON, then acknowledges that single delivery by
                // its AMQP delivery tag.
                received.add((WorkerMessage) new WorkerMessage().fromJson(new String(body)));
                try {
                    RabbitMQBus.getChannel().basicAck(envelope.getDeliveryTag(), false);
                } catch (MessageException e) {
                    // handleDelivery may only throw IOException, so the bus exception is wrapped.
                    throw new IOException(e);
                }
            }
        });
        return received;
    }

    private static void sendAndReceive(String queue, BlockingQueue<WorkerMessage> received) throws Exception {
        WorkerMessage sent = task();
        RabbitMQBus.send(queue, sent);
        WorkerMessage got;
        // Skips messages whose tag is not the one sent, such as ones left over on the queue. If
        // nothing matching arrives within 10 seconds, got is null and the next line throws.
        do {
            got = received.poll(10, TimeUnit.SECONDS);
        } while (got != null && !got.getDeliveryTag().equals(sent.getDeliveryTag()));
        assertEquals(sent.getPayload(), got.getPayload());
    }

    @Test
    public void plainBusDeliversJsonToTheQueueConsumer() throws Exception {
        sendAndReceive("ixbetia-plain-bus", consume("ixbetia-plain-bus"));
    }

    @Test
    public void fireAndForgetLandsOnEachChannelQueue() throws Exception {
        // the workers were started one after the other, so each must still consume its queue
        for (String channel : TestWorkers.CHANNELS) {
            WorkerMessage task = task();
            WorkerMessenger.submitJob(channel, task);
            // Waits on that channel's worker for the task with this delivery tag.
            assertEquals(task.getPayload(), TestWorkers.task(channel, t -> t.getDeliveryTag().equals(task.getDeliveryTag())).getPayload());
        }
    }

    @Test
    public void submitJobReportsProgressThenCompletion() throws Exception {
        WorkerMessage task = task();
        TestWorkers.Outcome<Identifier> outcome = submit(task).await();
        // The default answer sets status 200, so the finish carries 200 and the task's own
        // delivery tag.
        assertEquals(200, outcome.finished.getStatus());
        assertEquals(task.getDeliveryTag(), outcome.finished.getDeliveryTag());
        // Exactly one progress message arrives before the finish, with status 10, which
        // statusRangesDecideTheKind puts in the status range.
        assertEquals(1, outcome.progress.size());
        assertEquals(10, outcome.progress.get(0).getStatus());
    }

    @Test
    public void workerSendsOnlyMessagesOfTheRightKind() throws Exception {
        // A hook that changes nothing leaves the reply to this test.
        TestWorkers.answer = t -> { };
        WorkerMessage task = task();
        TestWorkers.Outcome<Identifier> outcome = submit(task);
        TestWorkers worker = TestWorkers.workers.get("HIVE");
        WorkerMessage reply = TestWorkers.task("HIVE", t -> t.getDeliveryTag().equals(task.getDeliveryTag()));

        // 200 counts as complete, so sending it as a status is refused. 100 counts as a status, so
        // sending it as complete is refused. The matching pairs, a status of 100 and a complete of
        // 500, are accepted.
        reply.setStatus(200);
        assertFalse(worker.sendStatusMessage(reply));
        reply.setStatus(100);
        assertFalse(worker.sendCompleteMessage(reply));
        assertTrue(worker.sendStatusMessage(reply));
        reply.setStatus(500);
        assertTrue(worker.sendCompleteMessage(reply));

        outcome.await();
        assertEquals(500, outcome.finished.getStatus());
        // The last progress entry is the 100 sent by hand above.
        assertEquals(100, outcome.progress.get(outcome.progress.size() - 1).getStatus());
    }

    @Test
    public void aTaskTheWorkerFailsOnIsAnsweredAsFailed() throws Exception {
        // The hook throws before the worker can set a status, yet the messenger still gets a
        // finish that is complete but not successful.
        TestWorkers.answer = t -> { throw new IllegalStateException("worker failed"); };
        WorkerMessage finished = submit(task()).await().finished;
        assertTrue(finished.isCompleteMessage());
        assertFalse(finished.isSuccessfulMessage());
    }

    @Test
    public void workerSkipsARepeatOfTheTaskItIsOn() throws Exception {
        WorkerMessage task = task();
        // The same task, with the same delivery tag, is sent twice.
        WorkerMessenger.submitJob("HIVE", task);
        WorkerMessenger.submitJob("HIVE", task);
        // Waiting for a later task gives the repeat time to reach the worker before the count is
        // taken.
        submit(task()).await();
        assertEquals(1, TestWorkers.count("HIVE", task.getDeliveryTag()));
    }

    @Test
    public void tasksFlowAgainAfterTheConnectionIsLost() throws Exception {
        TestWorkers.answer = t -> { };
        WorkerMessage pending = task();
        // The answer does nothing, so this task stays open across the connection loss.
        TestWorkers.Outcome<Identifier> outcome = submit(pending);
        WorkerMessage reply = TestWorkers.task("HIVE", t -> t.getDeliveryTag().equals(pending.getDeliveryTag()));

        BlockingQueue<WorkerMessage> plain = consume("ixbetia-plain-bus-again");

        // Closes the connection under the bus's channel, so the bus sees it closed.
        RabbitMQBus.getChannel().getConnection().close();
        // the bus connects again once it has seen the old connection closed
        for (int i = 0; i < 100 && !RabbitMQBus.getChannel().isOpen(); i++)
            Thread.sleep(50);

        // a consumer registered through the bus consumes again
        sendAndReceive("ixbetia-plain-bus-again", plain);
        // New tasks get answered again with the usual success status.
        TestWorkers.answer = t -> t.setStatus(200);
        assertEquals(200, submit(task()).await().finished.getStatus());
        // a reply sent before the messenger has bound the pending task again is lost: repeat it
        reply.setStatus(200);
        // Resends the saved reply up to 50 times, each followed by a 200 ms wait, until the
        // pending outcome has been released.
        for (int i = 0; i < 50 && !outcome.done(200); i++)
            TestWorkers.workers.get("HIVE").sendCompleteMessage(reply);
        assertEquals(200, outcome.await().finished.getStatus());
    }

    @Test
    public void messagesRoundTripAsJson() {
        WorkerMessage message = task();
        message.setContext("context");
        message.setProgress(0.5F);
        message.setStatus(42);
        message.setMessageClass("kind");
        // Both the text and the byte form of JSON must reproduce the same JSON, payload, message
        // class and creation time.
        for (WorkerMessage copy : new WorkerMessage[] {
                (WorkerMessage) new WorkerMessage().fromJson(message.toJson()),
                (WorkerMessage) new WorkerMessage().fromJsonBytes(message.toJsonBytes())}) {
            assertEquals(message.toJson(), copy.toJson());
            assertEquals(message.getPayload(), copy.getPayload());
            assertEquals("kind", copy.getMessageClass());
            assertEquals(message.getCreated(), copy.getCreated());
        }
    }

    @Test
    public void statusRangesDecideTheKind() {
        WorkerMessage message = new WorkerMessage();
        // The values sit on each side of the range edges: 9 is none, 10 and 100 are status, 101
        // and 199 are none, 200 and 299 are complete and successful, and 300 is complete only.
        int[] statuses = {9, 10, 100, 101, 199, 200, 299, 300};
        String[] kinds = {"", "status", "status", "", "", "complete success", "complete success", "complete"};
        for (int i = 0; i < statuses.length; i++) {
            message.setStatus(statuses[i]);
            String kind = (message.isStatusMessage() ? "status" : "")
                    + (message.isCompleteMessage() ? "complete" : "")
                    + (message.isSuccessfulMessage() ? " success" : "");
            assertEquals("status " + statuses[i], kinds[i], kind);
        }
    }
}
