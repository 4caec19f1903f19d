/*
 * Runs one pass through the library against live workers: it sets the broker and HDFS settings,
 * stores a two-row CSV, prints its size and a byte window of it, then turns it into a Hive table,
 * copies that table into an HDFS folder and asks for a jar run. The first three storage calls
 * return at once, while raw2hive, hive2hdfs and jarRunner answer through a Printer listener. Each
 * Printer holds a one-count latch, so main blocks on await before the next step. hive2hdfs needs
 * the table identifier that raw2hive reports, so the steps must run in this order.
 */
package ixbetia.example;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ixbetia.Configuration;
import ixbetia.hadoop.HadoopAPI;
import ixbetia.hadoop.HadoopInterfaceListener;
import ixbetia.storage.Identifier;
import ixbetia.storage.RelationalEntry;
import ixbetia.storage.RelationalMapping;
import ixbetia.storage.RelationalMapping.DATA_TYPE;
import ixbetia.storage.StorageInterface;
import ixbetia.storage.StorageInterface.RAW_TYPE;
import ixbetia.storage.StorageListener;
import ixbetia.storage.identifier.HdfsIdentifier;
import ixbetia.storage.identifier.HiveIdentifier;
import ixbetia.storage.identifier.RawIdentifier;

/**
 * A caller of the library: uploads a small CSV, reads it back, makes a Hive table of it, copies the
 * table into an HDFS folder and runs a jar that is not there. RabbitMQ and the workers (or the
 * stand-ins in stubs/) must be running.
 */
public class Example {

    /**
     * The local broker, and an HDFS base folder under the temporary folder.
     */
    public static void configure() {
        Configuration.get().setRmqAmqpUserName("guest");
        Configuration.get().setRmqAmqpPassword("guest");
        Configuration.get().setRmqAmqpVHost("/");
        Configuration.get().setRmqAmqpHost("localhost");
        Configuration.get().setRmqAmqpPort("5672");
        Configuration.get().setHdfsUser(System.getProperty("user.name"));
        // TestWorkers.start calls configure and then replaces this base folder, so that override
        // only holds if it comes after this line.
        Configuration.get().setHdfsBaseFolder(new File(System.getProperty("java.io.tmpdir"), "ixbetia").getPath());
    }

    /**
     * Prints what a listener is told.
     */
    static class Printer<T extends Identifier> implements StorageListener<T>, HadoopInterfaceListener {
        /**
         * Whichever callback comes first opens the latch, success or failure. A second countDown
         * at zero does nothing.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private final String job;
        /**
         * Set only by storageCompleted, so after storageFailed, jobCompleted or jobFailed, await
         * returns null.
         */
        private T identifier;

        Printer(String job) {
            this.job = job;
        }

        public void storageCompleted(List<T> identifiers) {
            System.out.println(job + " completed: " + identifiers);
            // Keeps only the first identifier, which is the one await hands back.
            identifier = identifiers.get(0);
            done.countDown();
        }

        public void storageFailed(String errorMsg) {
            System.out.println(job + " failed: " + errorMsg);
            done.countDown();
        }

        public void jobCompleted() {
            System.out.println(job + " jobCompleted");
            done.countDown();
        }

        public void jobFailed(String reason) {
            System.out.println(job + " jobFailed: " + reason);
            done.countDown();
        }

        T await() throws InterruptedException {
            // A false result means no callback arrived within 30 seconds. Throwing here stops main
            // instead of leaving it blocked.
            if (!done.await(30, TimeUnit.SECONDS))
                throw new IllegalStateException(job + " got no answer: are the workers running?");
            return identifier;
        }
    }

    public static void main(String[] args) throws Exception {
        configure();
        File csv = File.createTempFile("rows", ".csv");
        // The first row is 10 bytes and the second 11, so the file holds 21 bytes.
        Files.write(csv.toPath(), "1,\"first\"\n2,\"second\"\n".getBytes());

        RawIdentifier raw = StorageInterface.put(csv);
        System.out.println("put: " + raw);
        System.out.println("size: " + StorageInterface.size(raw));
        File window = File.createTempFile("window", ".csv");
        // Reads 7 bytes starting at byte 2. Byte 2 is the opening quote, so the window is the word
        // first together with both quotes.
        StorageInterface.get(raw, window, 2, 7);
        System.out.println("get, 7 bytes from byte 2: " + new String(Files.readAllBytes(window.toPath())));

        RelationalMapping mapping = RelationalMapping.create()
                .add(RelationalEntry.init("id", DATA_TYPE.INT)).add(RelationalEntry.init("name", DATA_TYPE.STRING));
        Printer<HiveIdentifier> table = new Printer<>("raw2hive");
        // Returns without waiting; the new table's identifier arrives in table.storageCompleted.
        // StorageInterfaceTest checks that the raw folder is gone after a successful run.
        StorageInterface.raw2hive(raw, mapping, table, RAW_TYPE.CSV_WITH_QUOTES);

        Printer<HdfsIdentifier> folder = new Printer<>("hive2hdfs");
        // table.await() blocks until raw2hive has answered, and its identifier becomes the input
        // of hive2hdfs.
        StorageInterface.hive2hdfs(table.await(), folder);
        folder.await();

        Printer<Identifier> jar = new Printer<>("jarRunner");
        // The two nulls leave the output and temporary folders unset. The Printer acts here as a
        // HadoopInterfaceListener, so jobCompleted or jobFailed releases jar.await().
        HadoopAPI.jarRunner(new File(System.getProperty("java.io.tmpdir"), "missing.jar").getPath(), Arrays.asList("in", "out"), null, null, jar);
        jar.await();
        // the bus keeps its connection open, and would connect again if it were closed
        System.exit(0);
    }
}
