/*
 * Moves datasets between local files, HDFS folders, Hive tables and SQL databases, each named by
 * an identifier. The blocking methods work on HDFS directly through a FileSystem built from a
 * default Hadoop Configuration. The ASYNC methods instead build a WorkerMessage holding a Hive
 * query or Sqoop options, submit it to a worker channel, and report to a StorageListener from the
 * completion callback. Cleanup is chained: raw2hive and appendRelational deallocate their sources
 * once a job succeeds, hdfs2hive creates a table and then calls appendRelational, and the list
 * overloads of sql2hdfs and hdfs2sql delegate to their message-taking forms.
 */
package ixbetia.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ixbetia.WorkFinishedCallback;
import ixbetia.WorkerMessage;
import ixbetia.WorkerMessenger;
import ixbetia.messages.MessageChannelEnum;
import ixbetia.messages.MessageException;
import ixbetia.storage.identifier.HdfsIdentifier;
import ixbetia.storage.identifier.HiveIdentifier;
import ixbetia.storage.identifier.RawIdentifier;

/**
 * Every member shown is static, so callers use the class directly rather than through an instance.
 */
public abstract class StorageInterface {
	
   /**
    * Also used from the anonymous completion callbacks, which log after the submitting method has
    * returned.
    */
   static final Logger LOG = LoggerFactory.getLogger(StorageInterface.class);
   
   /**
    * Chooses how raw2hive reads the raw rows: TSV forces tab-delimited fields, while CSV uses the
    * configured serde when one is set.
    */
   public static enum RAW_TYPE { CSV_WITH_QUOTES, TSV_WITH_QUOTES };
	
   
	/* blocking */
   public static RawIdentifier concat(List<RawIdentifier> identifiers, boolean shouldUnallocateRaw){
		// The fresh identifier names the output folder. Each input's part-m-001 file is appended,
		// in list order, to that folder's own part-m-001, so the result has the same one-file
		// layout that put(File) produces.
		RawIdentifier result = new RawIdentifier();
		
		Configuration conf = new Configuration();
		FSDataOutputStream fdos = null;
		try {
			FileSystem fs = FileSystem.get(conf);
			
			fdos = fs.create(new Path(result.getHDFSFolder()+"part-m-001"));
			
			for (RawIdentifier id : identifiers) {
				
				LOG.debug("Mergin in "+id.getHDFSFolder()+"part-m-001");
				FSDataInputStream in = fs.open(new Path(id.getHDFSFolder()+"part-m-001"));
		        try {
		        	// Passing false leaves fdos open so that later inputs keep appending; only the
		        	// input stream is closed after each copy.
		        	IOUtils.copyBytes(in, fdos, conf, false);
		        } finally {
		            in.close();
		        }
			}
			
			// The output is closed before any input is deallocated, so a failure during the merge
			// leaves every source in place.
			fdos.flush();
			fdos.close();
		
			if (shouldUnallocateRaw){
				for (RawIdentifier id : identifiers) {
					// Deletion runs synchronously with no listener. A StorageException thrown here
					// falls into the catch below and makes the call return null, even though the
					// merged file was already written.
					deallocate(id, null);	
				}			
			}
			
			return result;		
		} catch (Exception e) {
			LOG.error("Error concat", e);
			IOUtils.closeStream(fdos);
		}
		// Null signals that some step failed; a partly written output file is not removed.
		return null;
		
	}

	/* blocking */
	public static boolean get(Identifier id, File f, long skipBytes, long limitBytes) {
		OutputStream os = null;
		FSDataInputStream inBuff = null;
		try {
			FileSystem fs = FileSystem.get(new Configuration());
			// All files in the folder are read in sorted path order (FileStatus compares by path)
			// as one combined stream. skipBytes and limitBytes are offsets into that stream.
			FileStatus[] status = fs.listStatus(new Path(id.getHDFSFolder()));
			Arrays.sort(status);

			os = new FileOutputStream(f);

			// 1 MiB buffer; each read may return fewer bytes than this.
			byte[] buffer = new byte[1024*1024];

			for (int i = 0; i < status.length; i++) {

				// A file lying wholly inside the skipped range is passed over and its length is
				// taken off skipBytes. Example: lengths 100 and 200, skipBytes 150, limitBytes 80.
				// The first file leaves skipBytes at 50. The second file is opened at offset 50,
				// and its first read returns 150 bytes. Only 80 bytes are written, limitBytes
				// drops to -70, and the loop ends.
				if (skipBytes >= status[i].getLen()) {
					LOG.debug(skipBytes+" >= "+status[i].getLen());

					skipBytes -= status[i].getLen();

				} else {

					if (skipBytes > 0) {
						LOG.debug("offset > 0");

						inBuff = fs.open(status[i].getPath());
						inBuff.seek(skipBytes);	

						// Reset so that every later file is read from its start.
						skipBytes = 0;

						int dataLen = 0;
						while ((dataLen = inBuff.read(buffer)) > 0 && limitBytes > 0) {
							// From the last read, only the part that fits the remaining limit is
							// written. limitBytes can go negative, which still stops this loop and
							// every later one.
							os.write(buffer, 0, limitBytes > dataLen ? dataLen : (int) limitBytes);
							limitBytes -= dataLen;
						}

						inBuff.close();
					} else if (limitBytes > 0) {
						LOG.debug("length > 0");

						inBuff = fs.open(status[i].getPath());

						int dataLen = 0;
						while ((dataLen = inBuff.read(buffer)) > 0 && limitBytes > 0) {
							os.write(buffer, 0, limitBytes > dataLen ? dataLen : (int) limitBytes);
							limitBytes -= dataLen;
						}

						inBuff.close();
					}
				}
			}
			// Returns true even when skipBytes exceeded the total size; f is then created empty.
			os.close();

			return true;
		} catch (IOException e) {
			LOG.error("Error getting " + id, e);
			IOUtils.closeStream(inBuff);
			IOUtils.closeStream(os);
		}
		// Only IOException is caught, and false means f may be partly written.
		return false;
	}

	/* blocking */
	public static long size(Identifier id) {
		Configuration conf = new Configuration();
		try {
			FileSystem fs = FileSystem.get(conf);

			ContentSummary contentSummary = 
					fs.getContentSummary(new Path(id.getHDFSFolder()));
			// Length sums the bytes of every file under the folder, which matches the combined
			// stream that get reads.
			return contentSummary.getLength();

		} catch (IOException e) {
			LOG.error("Error getting file size from " + id);
		}
		// -1 marks a failure, distinct from an empty folder's 0.
		return -1;
	}

	/* blocking */
	public static RawIdentifier put(File f) {
		RawIdentifier newId = null;
		Configuration conf = new Configuration();
		try {
			FileSystem fs = FileSystem.get(conf);
			// If FileSystem.get or the copy fails, the result is null.
			newId = new RawIdentifier();
			// The file is stored as part-m-001, the single-file name that concat reads.
			fs.mkdirs(new Path(newId.getHDFSFolder()));
			fs.copyFromLocalFile(new Path(f.getAbsolutePath()), new Path(newId.getHDFSFolder()+"part-m-001"));
		} catch (IOException e) {
			LOG.error("Error putting file " + f.getAbsolutePath(), e);
			newId = null;
		}
		return newId;
	}
	
	/* blocking */
	public static Identifier put(File f, Identifier newId) {
		Configuration conf = new Configuration();
		FileSystem fs = null;
		try {
			// An instance of its own, so closing it below leaves the shared cached one open.
			fs = FileSystem.newInstance(conf);
			fs.mkdirs(new Path(newId.getHDFSFolder()));
			// The folder is created first, so the local file is copied into it rather than
			// becoming the folder.
			fs.copyFromLocalFile(new Path(f.getAbsolutePath()), new Path(newId.getHDFSFolder()));
		} catch (IOException e) {
			LOG.error("Error putting file " + f.getAbsolutePath() + " id: " + newId, e);
		} finally {
			try { if (fs != null) fs.close(); } catch (Exception e) { LOG.error("Error closing fs. In put file: " + f.getAbsolutePath() + " id: " + newId, e); }
		}
		// Returns the given identifier whether or not the copy worked; failures appear only in the
		// log.
		return newId;
	}

	/* ASYNC CALL */
	public static void raw2hive(RawIdentifier srcIdentifier, RelationalMapping schema, StorageListener<HiveIdentifier> listener, RAW_TYPE format) throws StorageException {
		// Two new tables are involved. Raw rows are loaded into a text-format temporary table and
		// then copied into the destination table, which has the same columns and no row format or
		// storage clause.
		final HiveIdentifier temporaryIdentifier = new HiveIdentifier();
		final HiveIdentifier dstIdentifier = new HiveIdentifier();
		
		String serdeJar = ixbetia.Configuration.get().getHiveSerdeJar();
		String serdeFQCN = ixbetia.Configuration.get().getHiveSerdeFQCN();
		String add_jar_qry = "";
		String serde_qry = "";
		// The add jar statement and serde clause are used only when both the jar and the class are
		// set and non-empty. Otherwise the temporary table uses Hive's default text row format.
		if( serdeJar != null && !serdeJar.isEmpty() && serdeFQCN != null && !serdeFQCN.isEmpty() ){
			add_jar_qry = " add jar "+serdeJar+"; ";
			serde_qry = " row format serde '"+serdeFQCN+"' ";
		}
		String query = add_jar_qry+"CREATE TABLE " + temporaryIdentifier.getFullHiveTable() + " (";
		String fields = "";
		
		int count = 0;
		// Columns keep the order that schema.getColumns returns. fields is reused for the
		// destination table, so both tables share names and types.
		for (Map.Entry<String, RelationalMapping.DATA_TYPE> field : schema.getColumns()) {
			if (count > 0)
				fields += ",";
			
			fields += quoteIdentifier(field.getKey()) + " " + field.getValue().getValue();
			count++;
		}
		
		query += fields;
		
		// Both formats load the raw folder into the temporary table; the format only chooses how
		// its rows are read.
		if(format == RAW_TYPE.TSV_WITH_QUOTES){
			serde_qry = " row format delimited fields terminated by '\\t' ";
		}
		// All statements go to the worker as one semicolon-separated string, in this order: create
		// the temporary table, load the raw folder, create the destination table, copy the rows.
		query += ") "+serde_qry+" stored as textfile; LOAD DATA INPATH '" + srcIdentifier.getHDFSFolder()+ "' INTO TABLE " + temporaryIdentifier.getFullHiveTable()+";";
		
		query += " CREATE TABLE "+dstIdentifier.getFullHiveTable()+" ("+fields+"); INSERT OVERWRITE TABLE "+dstIdentifier.getFullHiveTable()+" SELECT * FROM "+temporaryIdentifier.getFullHiveTable() + ";";

		WorkerMessage hiveMessage = new WorkerMessage();
		hiveMessage.setContext("");
		hiveMessage.setProgress(0);
		hiveMessage.setStatus(0);
		hiveMessage.addPayload("hivequery", query);

		try {
			WorkerMessenger.submitJob(MessageChannelEnum.HIVE_CHANNEL.getName(), hiveMessage, new WorkFinishedCallback() {
				
				@Override
				public void taskFinished(WorkerMessage response) {
					if (response.isSuccessfulMessage()) {
						// The temporary table and the raw source are dropped only after success.
						// On failure both remain, and the listener just receives the worker's JSON
						// response.
						deallocateAndLogErrors(temporaryIdentifier);
						deallocateAndLogErrors(srcIdentifier);
						
						List<HiveIdentifier> identifiers = new ArrayList<HiveIdentifier>();
						identifiers.add(dstIdentifier);
						listener.storageCompleted(identifiers);
					} else {
						listener.storageFailed(response.toJson());
					}
				}
			}, null, 0);
		} catch (MessageException e) {
			// Only submission errors throw here; job failures arrive later through the listener.
			throw new StorageException(e);
		}
	}

	/**
	 * Relational identifiers are cast to HiveIdentifier and dropped through an async Hive job.
	 * Everything else is deleted from HDFS immediately on the calling thread. The listener may be
	 * null, in which case neither branch reports anything.
	 */
	public static void deallocate(Identifier id, StorageListener<Identifier> listener) throws StorageException {
		if (id.isRelational()) { // hive
			
			WorkerMessage hiveMessage = new WorkerMessage();
			hiveMessage.setContext("");
			hiveMessage.setProgress(0);
			hiveMessage.setStatus(0);
			hiveMessage.addPayload("hivequery", "DROP TABLE "+((HiveIdentifier)id).getFullHiveTable());

			try {
				WorkerMessenger.submitJob(MessageChannelEnum.HIVE_CHANNEL.getName(), hiveMessage, new WorkFinishedCallback() {
					
					@Override
					public void taskFinished(WorkerMessage response) {
						if (response.isSuccessfulMessage()) {
							if (listener != null) {
								List<Identifier> identifiers = new ArrayList<Identifier>();
								identifiers.add(id);
								listener.storageCompleted(identifiers);
							}
						} else {
							if (listener != null)
								listener.storageFailed(response.toJson());
						}
					}
				}, null, 0);
			} catch (MessageException e) {
				throw new StorageException(e);
			}
			
		} else { // hdfs

			Configuration conf = new Configuration();
			try {
				FileSystem hdfs = FileSystem.get(conf);
				// The delete is recursive. A false return from delete, such as for an already
				// missing folder, is reported as a failure.
				if (hdfs.delete(new Path(id.getHDFSFolder()), true)) {// directory and recursively
					if (listener != null) {
						List<Identifier> identifiers = new ArrayList<Identifier>();
						identifiers.add(id);
						listener.storageCompleted(identifiers);
					}
				} else {
					if (listener != null)
						listener.storageFailed("{\"error\":\"Failed to delete: "+new Path(id.getHDFSFolder())+"\"}"); // TODO: improve json escaping :S
				}
			} catch (IOException e) {
				LOG.error("Error deleting "+id, e);
				if (listener != null)
					listener.storageFailed("{\"error\":\"Failed to delete: "+new Path(id.getHDFSFolder())+"\"}");
			}
			
		}
	}

	/**
	 * Wraps a column name in backticks and doubles any backtick inside it, so a`b becomes `a``b`
	 * and the name cannot end the quoted identifier early.
	 */
	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	/**
	 * Cleanup for success paths. Both a failed job and a submission error are only logged, so the
	 * caller's own success report goes ahead regardless.
	 */
	public static void deallocateAndLogErrors(Identifier id) {
		try {
			StorageInterface.deallocate(id, new StorageListener<Identifier>() {

				@Override
				public void storageCompleted(List<Identifier> identifiers) {
					// nothing to do
				}

				@Override
				public void storageFailed(String errorMessage) {
					LOG.error("job was successful, but deallocate failed. msg: " + errorMessage);
				}
			});
		} catch (StorageException e) {
			LOG.error("job was successful, but deallocate failed.", e);
		}
	}

	/* ASYNC CALL */
	public static void hive2hdfs(final HiveIdentifier srcId, final StorageListener<HdfsIdentifier> listener) throws StorageException {

		// The export writes into a fresh HDFS folder, and the overwrite replaces anything already
		// there.
		final HdfsIdentifier dstId = new HdfsIdentifier();
		String query = "INSERT OVERWRITE DIRECTORY '" + dstId.getHDFSFolder() + "' SELECT * FROM " + srcId.getFullHiveTable() + ";";

		WorkerMessage hiveMessage = new WorkerMessage();
		hiveMessage.setContext("");
		hiveMessage.setProgress(0);
		hiveMessage.setStatus(0);
		hiveMessage.addPayload("hivequery", query);

		try {
			WorkerMessenger.submitJob(MessageChannelEnum.HIVE_CHANNEL.getName(), hiveMessage, new WorkFinishedCallback() {
				public void taskFinished(WorkerMessage response) {
					if (response.isSuccessfulMessage()) {
						List<HdfsIdentifier> identifiers = new ArrayList<HdfsIdentifier>();
						identifiers.add(dstId);
						listener.storageCompleted(identifiers);
					} else {
						listener.storageFailed(response.toJson());
					}
				}
			}, null, 0);
		} catch (MessageException e) {
			throw new StorageException(e);
		}
	}

	/* ASYNC CALL */
	public static void hdfs2hive(final RelationalMapping schema, final HdfsIdentifier identifier, final StorageListener<HiveIdentifier> callback) throws StorageException {

		// Only the empty table is created here. The load runs as a second job from the callback,
		// so the listener hears once, either from appendRelational or from a failure path.
		final HiveIdentifier newIdentifier = new HiveIdentifier();
		String query = "CREATE TABLE " + newIdentifier.getFullHiveTable() + " (";

		int count = 0;
		for (Map.Entry<String, RelationalMapping.DATA_TYPE> field : schema.getColumns()) {
			if (count > 0)
				query += ",";
			
			query += quoteIdentifier(field.getKey()) + " " + field.getValue().getValue();
			count++;
		}
		
		query += ");";

		WorkerMessage hiveMessage = new WorkerMessage();
		hiveMessage.setContext("");
		hiveMessage.setProgress(0);
		hiveMessage.setStatus(0);
		hiveMessage.addPayload("hivequery", query);

		try {
			WorkerMessenger.submitJob(MessageChannelEnum.HIVE_CHANNEL.getName(), hiveMessage, new WorkFinishedCallback() {
				public void taskFinished(WorkerMessage response) {
					if (response.isSuccessfulMessage()) {// if ok: append; else fail
						try {
							// appendRelational : delete identifier
							appendRelational(identifier, newIdentifier, callback);
						} catch (StorageException e) {
							LOG.error("hive transfer was successful, but appendRelational failed.", e);
							// The listener gets a failure even though the table was created, and
							// that table is not dropped.
							callback.storageFailed("{\"error\":\"appendRelational failed\"}");
						}
					} else {
						callback.storageFailed(response.toJson());
					}
				}
			}, null, 0);
		} catch (MessageException e) {
			throw new StorageException(e);
		}
	}

	/* ASYNC CALL */
	@Deprecated
	/* Warning!!: NON IDEMPOTENT CALL. Works with the ASSUMPTION that will be called once per HdfsIdentifier.
	 * */
	public static void appendRelational(final HdfsIdentifier src, final HiveIdentifier dst, final StorageListener<HiveIdentifier> callback) throws StorageException {

		WorkerMessage hiveMessage = new WorkerMessage();
		hiveMessage.setContext("");
		hiveMessage.setProgress(0);
		hiveMessage.setStatus(0);
		hiveMessage.addPayload("hivequery", "LOAD DATA INPATH '" + src.getHDFSFolder() + "' INTO TABLE " + dst.getFullHiveTable());

		try {
			WorkerMessenger.submitJob(MessageChannelEnum.HIVE_CHANNEL.getName(), hiveMessage, new WorkFinishedCallback() {
				public void taskFinished(WorkerMessage response) {
					// On success, the HDFS source is deallocated before the listener is told about
					// the loaded table.
					List<HiveIdentifier> identifiers = new ArrayList<HiveIdentifier>();
					identifiers.add(dst);

					if (response.isSuccessfulMessage()) {
						deallocateAndLogErrors(src);

						callback.storageCompleted(identifiers);
					} else {
						callback.storageFailed(response.toJson());
					}
				}
			}, null, 0);
		} catch (MessageException e) {
			throw new StorageException(e);
		}
	}

	/* ASYNC CALL */
	public static void sql2hive(String connectionUrl, List<String> tables, final StorageListener<HiveIdentifier> callback) throws StorageException {

		// Keys prefixed with sqoop. carry Sqoop options and their values. Tables are sent as
		// table0, table1, and so on, in list order.
		WorkerMessage sqoopMessage = new WorkerMessage();
		sqoopMessage.setContext("");
		sqoopMessage.setProgress(0);
		sqoopMessage.setStatus(0);
		sqoopMessage.addPayload("sqoop.--connect", connectionUrl);
		sqoopMessage.addPayload("sqoop.--hive-import", "");
		sqoopMessage.addPayload("sqoop.-m", "20");
		int i = 0;
		for (String table : tables)
			sqoopMessage.addPayload("table" + (i++), table);

		sqoopMessage.setMessageClass("db2hdfs");

		try {
			WorkerMessenger.submitJob(MessageChannelEnum.SQOOP_IMPORT_CHANNEL.getName(), sqoopMessage, new WorkFinishedCallback() {
				public void taskFinished(WorkerMessage response) {
					if (response.isSuccessfulMessage()) {
						List<HiveIdentifier> identifiers = new ArrayList<HiveIdentifier>();
						int i = 0;
						// The reply lists the resulting tables as tableidentifier0,
						// tableidentifier1, and so on. Reading stops at the first missing index,
						// so any entries after a gap are ignored.
						while (response.getPayload().get("tableidentifier" + i) != null)
							identifiers.add(HiveIdentifier.fromString(response.getPayload().get("tableidentifier" + (i++))));

						callback.storageCompleted(identifiers);
					} else {
						callback.storageFailed(response.toJson());
					}
				}
			}, null, 0);
		} catch (MessageException e) {
			throw new StorageException(e);
		}
	}

	/* ASYNC CALL */
	public static void sql2hdfs(String connectionUrl, List<String> tables, final StorageListener<HdfsIdentifier> listener) throws StorageException {

		WorkerMessage sqoopMessage = new WorkerMessage();
		// Because this message is non-null, the other overload skips its defaults (-m 20 and
		// tab-terminated fields), and only the escaping option is set.
		sqoopMessage.addPayload("sqoop.--escaped-by", "\\");
		HashMap<String, List<String>> columnsByTable= new HashMap<String, List<String>>();
		for (String table : tables){
			// A null column list means the whole table is imported, and no columns payload is sent
			// for it.
			columnsByTable.put(table, null);
		}
		sql2hdfs(connectionUrl, columnsByTable, sqoopMessage, listener);

		
	}

	public static void sql2hdfs(String connectionUrl, HashMap<String, List<String>> columnsByTable, WorkerMessage sqoopMessage, final StorageListener<HdfsIdentifier> callback) throws StorageException {
		
		// Defaults apply only when no message is given. A caller-made message keeps its own
		// options and then has the connection, context and class set on top.
		if(null == sqoopMessage){
			sqoopMessage = new WorkerMessage();
			sqoopMessage.addPayload("sqoop.-m", "20");
			sqoopMessage.addPayload("--fields-terminated-by", "\\t"); // default for hive
		}
		
		sqoopMessage.setContext("sql2hdfs");
		sqoopMessage.setProgress(0);
		sqoopMessage.setStatus(0);
		sqoopMessage.addPayload("sqoop.--connect", connectionUrl);
		sqoopMessage.setMessageClass("sql2hdfs");
		
		if(null != columnsByTable){

			int i = 0;
			// Tables follow HashMap iteration order, which is unspecified. The index grows only
			// for non-null keys, so table0, table1 and so on stay contiguous. Example: A with
			// columns [x, y] and B with null give table0=A, table0columns=x,y and table1=B, or the
			// same pairs in the reverse order.
			for (String table : columnsByTable.keySet()){
				
				if(null == table)
					continue;
				
				sqoopMessage.addPayload("table" + (i),table);
				String columnsArg = "";
				List<String> columns = columnsByTable.get(table);
				if(null != columns){
					for(Object columnO :columns){
						String column = columnO.toString();
						if(columnsArg.isEmpty())
							columnsArg = column;
						else
							columnsArg+=","+column;
					}
					sqoopMessage.addPayload("table" + (i) + "columns", columnsArg);
				}
				i++;
			}
		}
		
		try {
			WorkerMessenger.submitJob(MessageChannelEnum.SQOOP_IMPORT_CHANNEL.getName(), sqoopMessage, new WorkFinishedCallback() {
				public void taskFinished(WorkerMessage response) {
					if (response.isSuccessfulMessage()) {
						List<HdfsIdentifier> identifiers = new ArrayList<HdfsIdentifier>();
						int i = 0;
						while (response.getPayload().get("tableidentifier" + i) != null){
							identifiers.add(HdfsIdentifier.fromString(response.getPayload().get("tableidentifier" + (i++))));
						}

						callback.storageCompleted(identifiers);
					} else {
						callback.storageFailed(response.toJson());
					}
				}
			}, null, 0);
		} catch (MessageException e) {
			throw new StorageException(e);
		}
	}

	/* ASYNC CALL */
	public static void hive2sql(String connectionUrl, List<HiveIdentifier> identifiers, List<String> tables, final StorageListener<HiveIdentifier> callback) throws StorageException {

		WorkerMessage sqoopMessage = new WorkerMessage();
		sqoopMessage.setContext("");
		sqoopMessage.setProgress(0);
		sqoopMessage.setStatus(0);
		sqoopMessage.addPayload("sqoop.--connect", connectionUrl);
		// A new random folder under /tmp is created for each call, so concurrent exports do not
		// share a Sqoop output directory.
		sqoopMessage.addPayload("--outdir", "/tmp/"+java.util.UUID.randomUUID().toString());
		int i = 0;
		for (String table : tables)
			sqoopMessage.addPayload("table" + (i++), table);
		i = 0;
		// Identifiers are sent as identifier0, identifier1, and so on, beside table0, table1, and
		// so on, and pair with them by index.
		for (HiveIdentifier identifier : identifiers)
			sqoopMessage.addPayload("identifier" + (i++), identifier.toString());

		sqoopMessage.setMessageClass("hive2sql");

		try {
			WorkerMessenger.submitJob(MessageChannelEnum.SQOOP_EXPORT_CHANNEL.getName(), sqoopMessage, new WorkFinishedCallback() {
				public void taskFinished(WorkerMessage response) {
					if (response.isSuccessfulMessage()) {
						// The listener receives the identifiers it passed in; the reply's payload
						// is not read.
						callback.storageCompleted(identifiers);
					} else {
						callback.storageFailed(response.toJson());
					}
				}
			}, null, 0);
		} catch (MessageException e) {
			throw new StorageException(e);
		}
	}

	/* ASYNC CALL */
	public static void hdfs2sql(String connectionUrl, List<HdfsIdentifier> identifiers, List<String> tables, final StorageListener<HdfsIdentifier> listener) throws StorageException {
		WorkerMessage sqoopMessage = new WorkerMessage();
		// A fresh non-null message means the other overload does not add its default -m and
		// field-delimiter options.
		hdfs2sql(connectionUrl, identifiers, tables, sqoopMessage, listener);
	}

	public static void hdfs2sql(String connectionUrl, List<HdfsIdentifier> identifiers, List<String> tables, WorkerMessage sqoopMessage, final StorageListener<HdfsIdentifier> callback) throws StorageException {
		
		if(null == sqoopMessage){
			sqoopMessage = new WorkerMessage();
			sqoopMessage.addPayload("sqoop.-m", "20");
			sqoopMessage.addPayload("--fields-terminated-by", "\\t"); // default for hive
		}

		sqoopMessage.setContext("hdfs2sql");
		sqoopMessage.setProgress(0);
		sqoopMessage.setStatus(0);
		sqoopMessage.addPayload("sqoop.--connect", connectionUrl);
		sqoopMessage.setMessageClass("hdfs2sql");
		int i = 0;
		for (String table : tables)
			sqoopMessage.addPayload("table" + (i++), table);
		i = 0;
		for (HdfsIdentifier identifier : identifiers)
			sqoopMessage.addPayload("identifier" + (i++), identifier.toString());

		try {
			WorkerMessenger.submitJob(MessageChannelEnum.SQOOP_EXPORT_CHANNEL.getName(), sqoopMessage, new WorkFinishedCallback() {
				public void taskFinished(WorkerMessage response) {
					if (response.isSuccessfulMessage()) {
						callback.storageCompleted(identifiers);
					} else {
						callback.storageFailed(response.toJson());
					}
				}
			}, null, 0);
		} catch (MessageException e) {
			throw new StorageException(e);
		}
	}


}
