/*
 * Tests StorageInterface and the identifier classes with the HDFS base folder set to a temporary
 * directory, reading stored files back through java.io.File. The file operations are checked by
 * their effect on disk. The Hive and Sqoop operations are checked by the tasks the HIVE, SQOOP and
 * SQOOP_EXPORT workers recorded and by what the listener got. Each Sqoop test uses a fresh random
 * JDBC URL to find its own task. Tests that change Configuration or TestWorkers.answer either undo
 * the change or rely on setUp.
 */
package ixbetia.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileSystem;
import org.junit.Before;
import org.junit.Test;

import ixbetia.Configuration;
import ixbetia.TestWorkers;
import ixbetia.TestWorkers.Outcome;
import ixbetia.WorkerMessage;
import ixbetia.storage.RelationalMapping.DATA_TYPE;
import ixbetia.storage.StorageInterface.RAW_TYPE;
import ixbetia.storage.identifier.HdfsIdentifier;
import ixbetia.storage.identifier.HiveIdentifier;
import ixbetia.storage.identifier.RawIdentifier;

public class StorageInterfaceTest {

	/**
	 * The backtick in the second column name tests escaping: na`me is written inside backticks
	 * with its own backtick doubled, giving `na``me`, as COLUMNS shows.
	 */
	private static final RelationalMapping MAPPING = RelationalMapping.create()
			.add(RelationalEntry.init("id", DATA_TYPE.INT)).add(RelationalEntry.init("na`me", DATA_TYPE.STRING));
	private static final String COLUMNS = "(`id` INT,`na``me` STRING)";

	private File folder;

	@Before
	public void setUp() throws Exception {
		TestWorkers.start();
		// Each test writes its input files into a new local folder.
		folder = Files.createTempDirectory("local").toFile();
	}

	private File local(String name, String content) throws Exception {
		File file = new File(folder, name);
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static String hiveQuery(String part) throws Exception {
		// String.valueOf turns a missing hivequery key into "null" instead of failing, so tasks
		// without a query are simply skipped.
		return TestWorkers.task("HIVE", t -> String.valueOf(t.getPayload().get("hivequery")).contains(part)).getPayload().get("hivequery");
	}

	/** An HDFS folder holding part-m-001 "0123456789" and part-m-002 "abcdefghij". */
	private HdfsIdentifier twoParts() throws Exception {
		HdfsIdentifier id = new HdfsIdentifier();
		// The parts are written out of order, so the expected windows in the get test show that
		// part-m-001 is read first, not the file written first.
		StorageInterface.put(local("part-m-002", "abcdefghij"), id);
		StorageInterface.put(local("part-m-001", "0123456789"), id);
		return id;
	}

	@Test
	public void identifiersFollowTheirScheme() {
		// Every identifier path starts with the base folder followed by the HDFS user.
		String user = Configuration.get().getHdfsBaseFolder() + "/" + Configuration.get().getHdfsUser() + "/";
		HdfsIdentifier hdfs = new HdfsIdentifier();
		HiveIdentifier hive = new HiveIdentifier();
		RawIdentifier raw = new RawIdentifier();
		assertEquals("hdfs:/" + user + hdfs.getID() + "/", hdfs.toString());
		assertEquals(user + hdfs.getID() + "/", hdfs.getHDFSFolder());
		assertEquals("hive:/" + user + "hive/warehouse/" + hive.getID() + "/", hive.toString());
		assertEquals("rawf:/" + user + "rawfs/" + raw.getID() + "/", raw.toString());
		// Hive table names are tabl followed by 32 hex digits.
		assertTrue(hive.getFullHiveTable().matches("tabl[0-9a-f]{32}"));
		assertTrue(hive.isRelational());
		assertFalse(hdfs.isRelational() || raw.isRelational());
		for (Identifier id : new Identifier[] {hdfs, hive, raw}) {
			// Parsing the printed form must give back the same class and ID.
			Identifier parsed = Identifier.fromString(id.toString());
			assertEquals(id.getClass(), parsed.getClass());
			assertEquals(id.getID(), parsed.getID());
		}
		try {
			Identifier.fromString("ftp://host/folder/");
			fail("an unknown scheme must be refused");
		} catch (IllegalArgumentException e) {
		}
		// Slashes around the prefix and ID are normalised: "/p/" with "/id" and "p" with "id/"
		// both become p/id/, and a null prefix is left out.
		assertEquals("hdfs:/" + user + "p/id/", hdfs.constructURI("hdfs", "/p/", "/id"));
		assertEquals("hdfs:/" + user + "p/id/", hdfs.constructURI("hdfs", "p", "id/"));
		assertEquals("hdfs:/" + user + "id/", hdfs.constructURI("hdfs", null, "id"));
	}

	@Test
	public void putStoresTheFileInTheFolder() throws Exception {
		// Without an identifier, put makes a new raw folder and stores the file as part-m-001
		// whatever its name. With an identifier, it keeps the file name and returns the identifier
		// it was given.
		RawIdentifier raw = StorageInterface.put(local("rows.csv", "1,a\n"));
		assertEquals("1,a\n", read(new File(raw.getHDFSFolder(), "part-m-001")));
		HdfsIdentifier hdfs = new HdfsIdentifier();
		// FileSystem.get hands out a cached instance. If put closed it, the cache would give a new
		// one and assertSame would fail.
		FileSystem shared = FileSystem.get(new org.apache.hadoop.conf.Configuration());
		assertEquals(hdfs, StorageInterface.put(local("rows.csv", "2,b\n"), hdfs));
		assertEquals("2,b\n", read(new File(hdfs.getHDFSFolder(), "rows.csv")));
		// the file system that other calls share stays open
		assertSame(shared, FileSystem.get(new org.apache.hadoop.conf.Configuration()));
	}

	@Test
	public void getReadsAByteWindowAcrossThePartFiles() throws Exception {
		HdfsIdentifier id = twoParts();
		File out = new File(folder, "out");
		// Offset 3 with length 10 takes 7 bytes, 3456789, from the first part and 3 bytes, abc,
		// from the second. Offset 12 lies 2 bytes into the second part, giving cdefg.
		assertTrue(StorageInterface.get(id, out, 3, 10));
		assertEquals("3456789abc", read(out));
		assertTrue(StorageInterface.get(id, out, 12, 5));
		assertEquals("cdefg", read(out));
	}

	@Test
	public void sizeCountsTheBytesUnderTheFolder() throws Exception {
		// Two parts of 10 bytes each make 20.
		assertEquals(20, StorageInterface.size(twoParts()));
	}

	@Test
	public void aMissingFolderHasNoSizeAndNoBytes() throws Exception {
		HdfsIdentifier missing = new HdfsIdentifier();
		// A folder that was never written gives -1 for size and false from get.
		assertEquals(-1, StorageInterface.size(missing));
		assertFalse(StorageInterface.get(missing, new File(folder, "out"), 0, 10));
	}

	@Test
	public void concatJoinsTheInputsInOrderAndDeletesThem() throws Exception {
		RawIdentifier first = StorageInterface.put(local("a", "first\n"));
		RawIdentifier second = StorageInterface.put(local("b", "second\n"));
		// The inputs are joined in list order into part-m-001, and the true flag deletes the input
		// folders.
		RawIdentifier joined = StorageInterface.concat(Arrays.asList(first, second), true);
		assertEquals("first\nsecond\n", read(new File(joined.getHDFSFolder(), "part-m-001")));
		assertFalse(new File(first.getHDFSFolder()).exists() || new File(second.getHDFSFolder()).exists());
	}

	@Test
	public void deallocateDeletesFoldersAndDropsTables() throws Exception {
		HdfsIdentifier hdfs = twoParts();
		Outcome<Identifier> deleted = new Outcome<>();
		StorageInterface.deallocate(hdfs, deleted);
		// An HDFS identifier is deleted on disk and reported back as a single-item list.
		assertEquals(Collections.singletonList(hdfs), deleted.await().identifiers);
		assertFalse(new File(hdfs.getHDFSFolder()).exists());

		HiveIdentifier hive = new HiveIdentifier();
		Outcome<Identifier> dropped = new Outcome<>();
		StorageInterface.deallocate(hive, dropped);
		assertEquals(Collections.singletonList(hive), dropped.await().identifiers);
		// A Hive identifier becomes a DROP TABLE query on the HIVE worker.
		assertEquals("DROP TABLE " + hive.getFullHiveTable(), hiveQuery(hive.getFullHiveTable()));

		RawIdentifier raw = StorageInterface.put(local("rows.csv", "1,a\n"));
		StorageInterface.deallocateAndLogErrors(raw);
		// The folder is already gone when the call returns, with no listener involved.
		assertFalse(new File(raw.getHDFSFolder()).exists());
	}

	/**
	 * Runs raw2hive to success and returns its query with the temporary table's name as TEMP.
	 */
	private String raw2hive(RAW_TYPE format) throws Exception {
		RawIdentifier raw = StorageInterface.put(local("rows.csv", "1,a\n"));
		Outcome<HiveIdentifier> outcome = new Outcome<>();
		StorageInterface.raw2hive(raw, MAPPING, outcome, format);
		String table = outcome.await().identifiers.get(0).getFullHiveTable();
		// A successful run leaves no raw folder.
		assertFalse(new File(raw.getHDFSFolder()).exists());

		String query = hiveQuery("CREATE TABLE " + table);
		// find takes the first CREATE TABLE, which in every expected form is the temporary table.
		Matcher temporary = Pattern.compile("CREATE TABLE (tabl\\w+) ").matcher(query);
		assertTrue(temporary.find());
		// Waits until the temporary table has also been dropped.
		hiveQuery("DROP TABLE " + temporary.group(1));
		// Replaces the random temporary table with TEMP, the raw folder with RAW/ and the
		// destination table with DST, so the expected strings can be fixed.
		return query.replace(temporary.group(1), "TEMP").replace(raw.getHDFSFolder(), "RAW/").replace(table, "DST");
	}

	@Test
	public void raw2hiveLoadsTheRawFolderInEitherFormat() throws Exception {
		// The temporary table is created as a text file and the raw folder is loaded into it. The
		// destination is then created with the same columns and filled from the temporary table.
		String copy = " CREATE TABLE DST " + COLUMNS + "; INSERT OVERWRITE TABLE DST SELECT * FROM TEMP;";
		String load = " stored as textfile; LOAD DATA INPATH 'RAW/' INTO TABLE TEMP;" + copy;
		assertEquals("CREATE TABLE TEMP " + COLUMNS + " " + load, raw2hive(RAW_TYPE.CSV_WITH_QUOTES));

		// With a serde jar and class set, the query starts with add jar. CSV then uses the serde
		// class, while TSV uses tab-delimited fields.
		Configuration.get().setHiveSerdeJar("/jars/serde.jar");
		Configuration.get().setHiveSerdeFQCN("org.example.CsvSerde");
		try {
			assertEquals(" add jar /jars/serde.jar; CREATE TABLE TEMP " + COLUMNS + "  row format serde 'org.example.CsvSerde' " + load,
					raw2hive(RAW_TYPE.CSV_WITH_QUOTES));
			assertEquals(" add jar /jars/serde.jar; CREATE TABLE TEMP " + COLUMNS + "  row format delimited fields terminated by '\\t' " + load,
					raw2hive(RAW_TYPE.TSV_WITH_QUOTES));
		} finally {
			// Reset in finally, so later tests in the JVM get the query without a serde even if an
			// assertion failed.
			Configuration.get().setHiveSerdeJar(null);
			Configuration.get().setHiveSerdeFQCN(null);
		}
	}

	@Test
	public void aFailedRaw2hiveReportsTheReplyAndKeepsTheRawFolder() throws Exception {
		TestWorkers.answer = t -> t.setStatus(500);
		RawIdentifier raw = StorageInterface.put(local("rows.csv", "1,a\n"));
		Outcome<HiveIdentifier> outcome = new Outcome<>();
		StorageInterface.raw2hive(raw, MAPPING, outcome, RAW_TYPE.TSV_WITH_QUOTES);
		// failure holds the 500 reply as JSON, and its query still names the raw folder. No
		// identifiers are reported and the raw data stays in place.
		WorkerMessage reply = (WorkerMessage) new WorkerMessage().fromJson(outcome.await().failure);
		assertEquals(500, reply.getStatus());
		assertTrue(reply.getPayload().get("hivequery").contains(raw.getHDFSFolder()));
		assertNull(outcome.identifiers);
		assertTrue(new File(raw.getHDFSFolder(), "part-m-001").exists());
	}

	@Test
	public void hive2hdfsCopiesTheTableIntoANewFolder() throws Exception {
		// The table need not exist, since the HIVE worker only records the query.
		HiveIdentifier hive = new HiveIdentifier();
		Outcome<HdfsIdentifier> outcome = new Outcome<>();
		StorageInterface.hive2hdfs(hive, outcome);
		HdfsIdentifier hdfs = outcome.await().identifiers.get(0);
		assertEquals("INSERT OVERWRITE DIRECTORY '" + hdfs.getHDFSFolder() + "' SELECT * FROM " + hive.getFullHiveTable() + ";",
				hiveQuery(hive.getFullHiveTable()));
	}

	@Test
	public void hdfs2hiveCreatesThenLoadsTheTable() throws Exception {
		HdfsIdentifier hdfs = twoParts();
		Outcome<HiveIdentifier> outcome = new Outcome<>();
		StorageInterface.hdfs2hive(MAPPING, hdfs, outcome);
		String table = outcome.await().identifiers.get(0).getFullHiveTable();
		// Creating and loading are two separate HIVE tasks. After the load, the source folder is
		// gone.
		assertEquals("CREATE TABLE " + table + " " + COLUMNS + ";", hiveQuery("CREATE TABLE " + table));
		assertEquals("LOAD DATA INPATH '" + hdfs.getHDFSFolder() + "' INTO TABLE " + table, hiveQuery("INTO TABLE " + table));
		assertFalse(new File(hdfs.getHDFSFolder()).exists());
	}

	/**
	 * Answers the next SQOOP task with the given identifiers as tableidentifierN.
	 */
	private static void answerWith(Identifier... identifiers) {
		// Replaces the hook until the next setUp, so every SQOOP or SQOOP_EXPORT task answered in
		// between gets these identifiers.
		TestWorkers.answer = t -> {
			t.setStatus(200);
			for (int i = 0; i < identifiers.length; i++)
				t.addPayload("tableidentifier" + i, identifiers[i].toString());
		};
	}

	private static WorkerMessage task(String channel, String connectionUrl) throws Exception {
		// Selects the task by its sqoop.--connect value, which url makes unique per call.
		return TestWorkers.task(channel, t -> connectionUrl.equals(t.getPayload().get("sqoop.--connect")));
	}

	private static String url() {
		return "jdbc:mysql://db/" + UUID.randomUUID();
	}

	@Test
	public void sql2hiveImportsEachTable() throws Exception {
		HiveIdentifier orders = new HiveIdentifier(), users = new HiveIdentifier();
		answerWith(orders, users);
		String url = url();
		Outcome<HiveIdentifier> outcome = new Outcome<>();
		StorageInterface.sql2hive(url, Arrays.asList("orders", "users"), outcome);
		List<HiveIdentifier> imported = outcome.await().identifiers;
		// Identifiers are compared by their printed form, in the order the worker listed them.
		assertEquals(Arrays.asList(orders.toString(), users.toString()), Arrays.asList(imported.get(0).toString(), imported.get(1).toString()));

		WorkerMessage task = task("SQOOP", url);
		// --hive-import travels as a key with an empty value, and the tables are numbered table0,
		// table1.
		assertEquals("", task.getPayload().get("sqoop.--hive-import"));
		assertEquals("orders", task.getPayload().get("table0"));
		assertEquals("users", task.getPayload().get("table1"));
	}

	@Test
	public void sql2hdfsImportsTablesWithTheirColumns() throws Exception {
		HdfsIdentifier imported = new HdfsIdentifier();
		answerWith(imported);
		String url = url();
		Outcome<HdfsIdentifier> outcome = new Outcome<>();
		StorageInterface.sql2hdfs(url, Arrays.asList("orders"), outcome);
		assertEquals(imported.toString(), outcome.await().identifiers.get(0).toString());
		WorkerMessage task = task("SQOOP", url);
		assertEquals("orders", task.getPayload().get("table0"));
		// The list form sends no column key.
		assertNull(task.getPayload().get("table0columns"));

		HashMap<String, List<String>> columnsByTable = new HashMap<>();
		columnsByTable.put("users", Arrays.asList("id", "name"));
		url = url();
		outcome = new Outcome<>();
		// The map form joins the columns with commas into table0columns. With null as the third
		// argument, the task carries sqoop.-m set to 20.
		StorageInterface.sql2hdfs(url, columnsByTable, null, outcome);
		assertEquals(imported.toString(), outcome.await().identifiers.get(0).toString());
		task = task("SQOOP", url);
		assertEquals("users", task.getPayload().get("table0"));
		assertEquals("id,name", task.getPayload().get("table0columns"));
		assertEquals("20", task.getPayload().get("sqoop.-m"));
	}

	@Test
	public void hive2sqlExportsTheTables() throws Exception {
		List<HiveIdentifier> tables = Arrays.asList(new HiveIdentifier());
		String url = url();
		Outcome<HiveIdentifier> outcome = new Outcome<>();
		StorageInterface.hive2sql(url, tables, Arrays.asList("orders"), outcome);
		// The listener gets back the identifiers it was given, and table0 is paired by index with
		// identifier0.
		assertEquals(tables, outcome.await().identifiers);
		WorkerMessage task = task("SQOOP_EXPORT", url);
		assertEquals("orders", task.getPayload().get("table0"));
		assertEquals(tables.get(0).toString(), task.getPayload().get("identifier0"));
	}

	@Test
	public void hdfs2sqlExportsTheFolders() throws Exception {
		List<HdfsIdentifier> folders = Arrays.asList(new HdfsIdentifier());
		String url = url();
		Outcome<HdfsIdentifier> outcome = new Outcome<>();
		StorageInterface.hdfs2sql(url, folders, Arrays.asList("orders"), outcome);
		assertEquals(folders, outcome.await().identifiers);
		WorkerMessage task = task("SQOOP_EXPORT", url);
		assertEquals("orders", task.getPayload().get("table0"));
		assertEquals(folders.get(0).toString(), task.getPayload().get("identifier0"));

		url = url();
		outcome = new Outcome<>();
		// The five-argument form with null also sends sqoop.-m set to 20.
		StorageInterface.hdfs2sql(url, folders, Arrays.asList("orders"), null, outcome);
		assertEquals(folders, outcome.await().identifiers);
		assertEquals("20", task("SQOOP_EXPORT", url).getPayload().get("sqoop.-m"));
	}
}
