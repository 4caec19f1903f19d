/*
 * Holds process-wide settings for the message broker connection and for the HDFS and Hive worker
 * side, all in one shared instance reached through get(). Every field starts as null and changes
 * only through its setter, so a value read before it has been set comes back as null. Nothing here
 * validates or parses values, and the port is kept as text.
 */
package ixbetia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {

    final static Logger LOG = LoggerFactory.getLogger(Configuration.class);
    /**
     * Created during class initialization, so get() never returns null and every caller reads and
     * mutates the same object. Setters are plain field writes with no synchronization, so a value
     * written on one thread is not guaranteed to be visible on another without outside ordering.
     */
    private static Configuration instance = new Configuration();

    // amqp configuration
    private String rmqAmqpUserName;
    private String rmqAmqpPassword;
    private String rmqAmqpVHost;
    private String rmqAmqpHost;
    /**
     * Kept as a string; this class does no numeric conversion or range check on it.
     */
    private String rmqAmqpPort;

    // worker configuration
    private String hdfsUser;
    private String hdfsBaseFolder;

    private String hiveCmd;

    private String hiveSerdeJar;
    private String hiveSerdeFQCN;

    /**
     * Private, so the instance held in the static field is the only one that exists.
     */
    private Configuration() {
    }

    public static Configuration get() {
        return instance;
    }

    public String getRmqAmqpUserName() {
        return rmqAmqpUserName;
    }

    public void setRmqAmqpUserName(String rmqAmqpUserName) {
        this.rmqAmqpUserName = rmqAmqpUserName;
    }

    public String getRmqAmqpPassword() {
        return rmqAmqpPassword;
    }

    public void setRmqAmqpPassword(String rmqAmqpPassword) {
        this.rmqAmqpPassword = rmqAmqpPassword;
    }

    public String getRmqAmqpVHost() {
        return rmqAmqpVHost;
    }

    public void setRmqAmqpVHost(String rmqAmqpVHost) {
        this.rmqAmqpVHost = rmqAmqpVHost;
    }

    public String getRmqAmqpHost() {
        return rmqAmqpHost;
    }

    public void setRmqAmqpHost(String rmqAmqpHost) {
        this.rmqAmqpHost = rmqAmqpHost;
    }

    public String getRmqAmqpPort() {
        return rmqAmqpPort;
    }

    public void setRmqAmqpPort(String rmqAmqpPort) {
        this.rmqAmqpPort = rmqAmqpPort;
    }

    public String getHdfsUser() {
        return hdfsUser;
    }

    public void setHdfsUser(String hdfsUser) {
        this.hdfsUser = hdfsUser;
    }

    public String getHdfsBaseFolder() {
        return hdfsBaseFolder;
    }

    public void setHdfsBaseFolder(String hdfsBaseFolder) {
        this.hdfsBaseFolder = hdfsBaseFolder;
    }

    public String getHiveCmd() {
        return hiveCmd;
    }

    public void setHiveCmd(String hiveCmd) {
        this.hiveCmd = hiveCmd;
    }

    public String getHiveSerdeJar() {
        return hiveSerdeJar;
    }

    public void setHiveSerdeJar(String hiveSerdeJar) {
        this.hiveSerdeJar = hiveSerdeJar;
    }

    public String getHiveSerdeFQCN() {
        return hiveSerdeFQCN;
    }

    public void setHiveSerdeFQCN(String hiveSerdeFQCN) {
        this.hiveSerdeFQCN = hiveSerdeFQCN;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, each value wrapped in single quotes; an unset
        // field prints as 'null' because string concatenation of null yields that text.
        return "Configuration{" +
                "rmqAmqpUserName='" + rmqAmqpUserName + '\'' +
                ", rmqAmqpPassword='" + rmqAmqpPassword + '\'' +
                ", rmqAmqpVHost='" + rmqAmqpVHost + '\'' +
                ", rmqAmqpHost='" + rmqAmqpHost + '\'' +
                ", rmqAmqpPort='" + rmqAmqpPort + '\'' +
                ", hdfsUser='" + hdfsUser + '\'' +
                ", hdfsBaseFolder='" + hdfsBaseFolder + '\'' +
                ", hiveCmd='" + hiveCmd + '\'' +
                ", hiveSerdeJar='" + hiveSerdeJar + '\'' +
                ", hiveSerdeFQCN='" + hiveSerdeFQCN + '\'' +
                '}';
    }
}
