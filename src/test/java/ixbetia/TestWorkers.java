/*
 * Plays the far side of the bus in the tests, with one Worker subclass per name in CHANNELS,
 * started once per JVM and kept in a static map. Each delivery is copied into the worker's task
 * list under the worker's own monitor, and any waiting thread is woken. The shared answer hook
 * then edits the received message, and sendCompleteMessage replies with it. Tests call task or
 * count to look at what a channel received, and Outcome records what a listener or callback was
 * told, with a latch to wait on. start resets answer on every call, so a test's own hook lasts
 * only until the next setUp.
 */
package ixbetia;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import ixbetia.example.Example;
import ixbetia.hadoop.HadoopInterfaceListener;
import ixbetia.messages.MessageException;
import ixbetia.storage.Identifier;
import ixbetia.storage.StorageListener;

/**
 * The workers on the other side of the bus, for the tests: one per channel the library sends to.
 * Each keeps the tasks it got and answers each on its delivery tag as {@link #answer} says.
 */
public class TestWorkers extends Worker {

    /**
     * getChannelID returns these names, and tests use them as keys into workers.
     */
    public static final String[] CHANNELS = {"HIVE", "SQOOP", "SQOOP_EXPORT", "JARFILE"};
    /**
     * An empty map means the workers have not started yet; start uses this as its run-once check.
     */
    public static final Map<String, TestWorkers> workers = new HashMap<>();
    /**
     * Sets the reply's status and payload; a status under 200 leaves the task unanswered.
     */
    public static volatile Consumer<WorkerMessage> answer;

    private final String channel;
    /**
     * Read and written only while holding this worker's monitor. receiveMessage adds to it and
     * notifies; task and count read it.
     */
    private final List<WorkerMessage> tasks = new ArrayList<>();

    private TestWorkers(String channel) {
        this.channel = channel;
    }

    /**
     * Points Configuration at the local broker and a fresh HDFS base folder, then starts the
     * workers once.
     */
    public static synchronized void start() throws Exception {
        // Set before the run-once check, so every test begins with a status-200 answer even when
        // the workers are already running.
        answer = task -> task.setStatus(200);
        if (!workers.isEmpty())
            return;
        Example.configure();
        // A new temporary base folder, made only on the first start, so every test in the JVM
        // shares it.
        Configuration.get().setHdfsBaseFolder(Files.createTempDirectory("ixbetia").toString());
        for (String channel : CHANNELS) {
            TestWorkers worker = new TestWorkers(channel);
            worker.startListening();
            workers.put(channel, worker);
        }
    }

    @Override
    public String getChannelID() {
        return channel;
    }

    @Override
    public void receiveMessage(WorkerMessage msg) throws MessageException {
        synchronized (this) {
            // Stores a copy rebuilt from JSON, so the changes answer makes to msg below do not
            // alter the recorded task.
            tasks.add((WorkerMessage) new WorkerMessage().fromJson(msg.toJson()));
            notifyAll();
        }
        // Runs outside the lock, so a slow hook does not block task(). If the hook throws, the
        // exception leaves receiveMessage before the reply on the next line is sent.
        answer.accept(msg);
        sendCompleteMessage(msg);
    }

    /**
     * Waits, at most ten seconds, for a task on the channel that matches.
     */
    public static WorkerMessage task(String channel, Predicate<WorkerMessage> match) throws InterruptedException {
        TestWorkers worker = workers.get(channel);
        // The deadline is fixed once, so all wake-ups share one 10-second budget.
        long end = System.currentTimeMillis() + 10000;
        synchronized (worker) {
            while (true) {
                // Tasks from earlier tests stay in the list, so the predicate should select a
                // unique value such as a delivery tag.
                for (WorkerMessage task : worker.tasks)
                    if (match.test(task))
                        return task;
                long left = end - System.currentTimeMillis();
                // Checked before waiting because wait(0) would block with no time limit.
                assertTrue("no matching task on " + channel, left > 0);
                // Releases the monitor until receiveMessage calls notifyAll or the remaining time
                // runs out, then scans the whole list again.
                worker.wait(left);
            }
        }
    }

    /**
     * Counts recorded tasks that carry this delivery tag. Tests use it to see whether a repeat was
     * delivered.
     */
    public static long count(String channel, String deliveryTag) {
        TestWorkers worker = workers.get(channel);
        synchronized (worker) {
            return worker.tasks.stream().filter(t -> t.getDeliveryTag().equals(deliveryTag)).count();
        }
    }

    /**
     * What a storage or jar-runner listener was told.
     */
    public static class Outcome<T extends Identifier> implements StorageListener<T>, HadoopInterfaceListener, WorkFinishedCallback, WorkStatusCallback {
        /**
         * Released by the first storage, job or taskFinished callback. taskProgress does not
         * release it, so progress can keep growing until the finish.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        public final List<WorkerMessage> progress = new ArrayList<>();
        public List<T> identifiers;
        public String failure;
        public WorkerMessage finished;
        /**
         * Set only by storageCompleted and jobCompleted; failures leave it false.
         */
        public boolean completed;

        public void storageCompleted(List<T> identifiers) {
            this.identifiers = identifiers;
            completed = true;
            latch.countDown();
        }

        public void storageFailed(String errorMsg) {
            failure = errorMsg;
            latch.countDown();
        }

        public void jobCompleted() {
            completed = true;
            latch.countDown();
        }

        public void jobFailed(String reason) {
            failure = reason;
            latch.countDown();
        }

        public void taskFinished(WorkerMessage msg) {
            finished = msg;
            latch.countDown();
        }

        /**
         * Synchronized because progress replies may arrive on another thread while the test is
         * reading the list.
         */
        public synchronized void taskProgress(WorkerMessage msg) {
            progress.add(msg);
        }

        /**
         * Returns false on timeout instead of failing, so tests can poll with it in a loop.
         */
        public boolean done(long millis) throws InterruptedException {
            return latch.await(millis, TimeUnit.MILLISECONDS);
        }

        public Outcome<T> await() throws InterruptedException {
            // Fails the test after 10 seconds. It returns this so a call chain can read a field
            // directly.
            assertTrue("no outcome in time", done(10000));
            return this;
        }
    }
}
