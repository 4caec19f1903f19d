package ixbetia.stubs;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import ixbetia.Worker;
import ixbetia.WorkerMessage;
import ixbetia.example.Example;
import ixbetia.messages.MessageChannelEnum;
import ixbetia.messages.MessageException;
import ixbetia.storage.identifier.HdfsIdentifier;
import ixbetia.storage.identifier.HiveIdentifier;

/**
 * STAND-IN, not part of the library: it takes the place of the Hive, Sqoop import, Sqoop export and
 * jar-runner workers, which run queries and jobs on a cluster. It runs none of them: it prints each
 * task and answers it as done, naming new identifiers for the tables a Sqoop import asks for, and
 * fails a jar that is not on the file system. It runs until it is stopped.
 */
public class StandInWorkers extends Worker {

    private final String channel;

    private StandInWorkers(String channel) {
        this.channel = channel;
    }

    @Override
    public String getChannelID() {
        return channel;
    }

    @Override
    public void receiveMessage(WorkerMessage task) throws MessageException {
        System.out.println(channel + " " + task.getDeliveryTag() + " " + task.getPayload());
        task.setStatus(200);
        if (channel.equals(MessageChannelEnum.SQOOP_IMPORT_CHANNEL.getName())) {
            boolean hive = task.getPayload().containsKey("sqoop.--hive-import");
            for (int i = 0; task.getPayload().containsKey("table" + i); i++)
                task.addPayload("tableidentifier" + i, (hive ? new HiveIdentifier() : new HdfsIdentifier()).toString());
        } else if (channel.equals(MessageChannelEnum.JARFILE_CHANNEL.getName())) {
            String jar = task.getPayload().get("jarfile");
            try {
                if (!FileSystem.get(new org.apache.hadoop.conf.Configuration()).exists(new Path(jar))) {
                    task.setStatus(500);
                    task.addPayload("reason", "no such jar: " + jar);
                }
            } catch (Exception e) {
                task.setStatus(500);
                task.addPayload("reason", e.toString());
            }
        }
        sendCompleteMessage(task);
    }

    public static void main(String[] args) throws Exception {
        Example.configure();
        for (MessageChannelEnum channel : new MessageChannelEnum[] {MessageChannelEnum.HIVE_CHANNEL,
                MessageChannelEnum.SQOOP_IMPORT_CHANNEL, MessageChannelEnum.SQOOP_EXPORT_CHANNEL, MessageChannelEnum.JARFILE_CHANNEL})
            new StandInWorkers(channel.getName()).startListening();
        System.out.println("Stand-in workers listening; stop them with Ctrl-C");
    }
}
