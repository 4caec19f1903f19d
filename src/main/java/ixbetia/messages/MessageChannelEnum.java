package ixbetia.messages;

/**
 * Returns the necessary channel the message needs to go in order
 * to be processed by the corresponding worker
 *
 */
public enum MessageChannelEnum {
	/**
	 * The quoted string, not the constant name, is what submitters pass as the channel. It must
	 * match what the workers consume.
	 */
	SQOOP_IMPORT_CHANNEL("SQOOP"),
	SQOOP_EXPORT_CHANNEL("SQOOP_EXPORT"),
	HIVE_CHANNEL("HIVE"),
	HADOOP_CHANNEL("HADOOP"),
	JARFILE_CHANNEL("JARFILE"),
	NOTIFY_V2_CHANNEL("NOTIFY_V2"),
	R_CHANNEL("R_CODE"),
	S3WS_CHANNEL("S3WS"),
	SILVERPOP_IMPORT("SILVERPOPIMPORT"),
	SILVERPOP_EXPORT("SILVERPOPEXPORT"),
	PIG("PIG");
	
	private String name;
	
	MessageChannelEnum(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
}
