/*
 * Runs KinesisKPLHandler end to end against a Kinesis endpoint for region local-1. Each test
 * declares its tables in the instance's DsMetaData, builds the handler through
 * KinesisKPLHandlerFactory and its setters, calls init and replays transactions with commit. It
 * then calls destroy and reads the stream back with a separate client. Records are read only after
 * destroy, and each test writes to streams of its own. The static position counter gives every
 * operation in the class run a distinct GGTranID.
 */
package oracle.goldengate.handler.kinesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.Record;
import com.amazonaws.services.kinesis.model.Shard;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.junit.Test;

/**
 * Drives the handler as the host does, against kinesalite and the STS stand-in (run through
 * stubs/local), and reads the records back after destroy.
 */
public class KinesisKPLHandlerTest {

	/**
	 * Uses the same region name that handler sets. KinesisKPLProducerTest also reads its stream
	 * through this client.
	 */
	static final AmazonKinesis KINESIS = AmazonKinesisClientBuilder.standard().withRegion("local-1").build();
	private static final DsEvent EVENT = new DsEvent();
	/**
	 * 600 * 1024 = 614,400 'x' characters, one byte each in UTF-8. One fits under 1 MiB (1,048,576
	 * bytes) but two, 1,228,800, do not. new String(char[]) holds NUL characters until replace
	 * turns them into 'x'.
	 */
	private static final String BIG = new String(new char[600 * 1024]).replace('\0', 'x');
	/**
	 * Static, so IDs keep rising across test methods: "1", "2", and so on.
	 */
	private static int position = 0;
	/**
	 * JUnit creates a new instance for each test method, so each test starts with an empty
	 * DsMetaData.
	 */
	private final DsMetaData metaData = new DsMetaData();

	/** Every record of the stream, shard by shard. */
	static List<Record> records(String stream) {
		List<Record> records = new ArrayList<Record>();
		// Reads one getRecords page per shard from TRIM_HORIZON and adds the shards one after
		// another, so records stay in stream order within each shard.
		for (Shard shard : KINESIS.describeStream(stream).getStreamDescription().getShards()) {
			String iterator = KINESIS.getShardIterator(stream, shard.getShardId(), "TRIM_HORIZON").getShardIterator();
			records.addAll(KINESIS.getRecords(new GetRecordsRequest().withShardIterator(iterator)).getRecords());
		}
		return records;
	}

	static String text(Record record) {
		// decode advances the record's ByteBuffer to its end, so a second text call on the same
		// Record gives an empty string.
		return StandardCharsets.UTF_8.decode(record.getData()).toString();
	}

	/** A table of the test's metadata; a column ending in * is a key column. */
	private TableMetaData table(String name, String... columns) {
		List<String> keys = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		for (String column : columns) {
			// "ID*" adds ID as a column and as a key; "AMOUNT" adds a column only.
			names.add(column.replace("*", ""));
			if (column.endsWith("*")) {
				keys.add(column.replace("*", ""));
			}
		}
		TableMetaData table = new TableMetaData(new TableName(name), names, keys);
		this.metaData.addTableMetaData(table);
		return table;
	}

	/** An operation with values NAME=value, its before image for a delete, its after image otherwise. */
	private static DsOperation op(TableMetaData table, OpType type, String... values) {
		Map<String, String> image = new LinkedHashMap<String, String>();
		for (String value : values) {
			// The limit of 2 keeps any later '=' in the value: "NOTE=a=b" maps NOTE to "a=b".
			image.put(value.split("=", 2)[0], value.split("=", 2)[1]);
		}
		// A delete gets only a before image, and an insert or update only an after image.
		return new DsOperation(table, type, new GGTranID(Integer.toString(++position)), Instant.now().toString(),
				type.isDelete() ? image : null, type.isDelete() ? null : image);
	}

	/** The handler as the factory creates it, with the host's properties set through its setters. */
	private static KinesisKPLHandler handler(String format, String mode, String streamTemplate, String partitionTemplate) {
		// The factory sees only the format property. The handler's other settings go through
		// setters, the way Runner's reflection sets them.
		KinesisKPLHandlerFactory factory = new KinesisKPLHandlerFactory();
		Properties props = new Properties();
		props.setProperty("format", format);
		factory.setHandlerProps(props);
		KinesisKPLHandler handler = (KinesisKPLHandler) factory.instantiateHandler();
		handler.setFormat(format);
		handler.setMode(mode);
		handler.setRegion("local-1");
		handler.setStreamMappingTemplate(streamTemplate);
		handler.setPartitionMappingTemplate(partitionTemplate);
		return handler;
	}

	private KinesisKPLHandler init(KinesisKPLHandler handler) {
		handler.init(new DsConfiguration(), this.metaData);
		return handler;
	}

	/** One transaction as the host replays it; the first status that is not OK ends it. */
	private static Status commit(KinesisKPLHandler handler, DsOperation... ops) {
		DsTransaction tx = new DsTransaction(Instant.now().toString());
		Status status = handler.transactionBegin(EVENT, tx);
		// The operation is added to tx before operationAdded, so the transaction already holds it
		// when the handler is called.
		for (DsOperation op : ops) {
			tx.addOperation(op);
			status = handler.operationAdded(EVENT, tx, op);
			// Any status other than OK, CHKPT included, ends the transaction here without a
			// transactionCommit call.
			if (status != Status.OK) {
				return status;
			}
		}
		return handler.transactionCommit(EVENT, tx);
	}

	@Test
	public void factoryGivesTheHandlerForListedAndCustomFormatsAndRefusesUnknownOnes() {
		// An empty format and a class name are accepted as well as json; json2 must throw
		// ConfigException from the factory.
		for (String format : Arrays.asList("json", "", "com.example.CustomFormatter")) {
			assertTrue(handler(format, "op", null, null) instanceof KinesisKPLHandler);
		}
		try {
			handler("json2", "op", null, null);
			fail("json2 is no format");
		} catch (ConfigException expected) {
		}
	}

	@Test(expected = GGException.class)
	public void initWithoutRegionThrows() {
		KinesisKPLHandler handler = handler("json", "op", "${tableName}", "${primaryKeys}");
		// Clears the region that handler set, so init must throw GGException.
		handler.setRegion(null);
		init(handler);
	}

	@Test
	public void operationModeSendsEachOperationToItsTableStreamKeyedByItsKeys() throws Exception {
		TableMetaData orders = table("QASOURCE.OP_ORDERS", "ID*", "AMOUNT");
		TableMetaData lines = table("QASOURCE.OP_LINES", "ORDER_ID*", "LINE*", "NAME");
		// ${tableName} names the stream after the table without its schema (OP_ORDERS).
		// ${primaryKeys} joins the key values with '_': ORDER_ID=7, LINE=1 gives 7_1.
		KinesisKPLHandler handler = init(handler("json", "op", "${tableName}", "${primaryKeys}"));
		assertEquals(Status.OK, commit(handler, op(orders, OpType.INSERT, "ID=7", "AMOUNT=10"),
				op(lines, OpType.INSERT, "ORDER_ID=7", "LINE=1", "NAME=pen")));
		assertEquals(Status.OK, commit(handler, op(orders, OpType.UPDATE, "ID=7", "AMOUNT=12"),
				op(lines, OpType.DELETE, "ORDER_ID=7", "LINE=1")));
		assertEquals(Status.OK, handler.flush(EVENT));
		// Four operations give four messages.
		assertEquals("Count of messages sent to Kinesis: 4 flush count: 2 interim flush count: 0", handler.reportStatus());
		handler.destroy();

		List<Record> orderRecords = records("OP_ORDERS");
		assertEquals(2, orderRecords.size());
		// Index 1 is the update, keyed "7" from its only key column.
		assertEquals("7", orderRecords.get(1).getPartitionKey());
		assertEquals("12", new ObjectMapper().readTree(text(orderRecords.get(1))).get("after").get("AMOUNT").asText());
		List<Record> lineRecords = records("OP_LINES");
		assertEquals(2, lineRecords.size());
		assertEquals("7_1", lineRecords.get(0).getPartitionKey());
		assertEquals("7_1", lineRecords.get(1).getPartitionKey());
		// Both line records share the key 7_1; the second is the delete.
		assertEquals("DELETE", new ObjectMapper().readTree(text(lineRecords.get(1))).get("op_type").asText());
	}

	@Test
	public void transactionModeSendsOneRecordPerTransactionUntilItPassesOneMiB() {
		TableMetaData table = table("QASOURCE.TX_ORDERS", "ID*", "NOTE");
		// Transaction mode with delimited text. Every transaction goes to the one stream
		// tx_grouped, keyed by ${transactionId}.
		KinesisKPLHandler handler = handler("delimitedtext", "tx", "tx_grouped", "${transactionId}");
		handler.setFormatPerOp("false");
		init(handler);
		assertEquals(Status.OK, commit(handler, op(table, OpType.INSERT, "ID=1", "NOTE=first"),
				op(table, OpType.INSERT, "ID=2", "NOTE=second")));
		assertEquals(Status.OK, commit(handler, op(table, OpType.INSERT, "ID=3", "NOTE=" + BIG),
				op(table, OpType.INSERT, "ID=4", "NOTE=" + BIG)));
		handler.destroy();

		List<Record> records = records("tx_grouped");
		// Trace: the small transaction fits in one record with one line per operation. The big one
		// is 2 × 614,400 bytes plus its other fields, over 1 MiB, so each of its operations goes
		// in a record of its own: three records.
		assertEquals(3, records.size());
		String first = text(records.get(0));
		// Fields are separated by ';' and every operation line ends in '\n'. The '.*' parts match
		// fields that change from run to run, such as the timestamp.
		assertTrue(first.matches("INSERT;QASOURCE.TX_ORDERS;.*;1;first\nINSERT;QASOURCE.TX_ORDERS;.*;2;second\n"));
		assertTrue(text(records.get(1)).endsWith(";3;" + BIG + "\n"));
		assertTrue(text(records.get(2)).endsWith(";4;" + BIG + "\n"));
	}

	@Test
	public void jsonGrouperSendsTransactionsAsJsonPartsOfAtMostOneMiB() throws Exception {
		TableMetaData table = table("QASOURCE.JSON_ORDERS", "ID*", "NOTE");
		KinesisKPLHandler handler = handler("json", "op", "json_grouped", "${transactionId}");
		// The grouper is named by its class name.
		handler.setCustomMessageGrouper("oracle.goldengate.handler.kinesis.KinesisJsonTxMessageGrouper");
		init(handler);
		DsOperation last = op(table, OpType.UPDATE, "ID=2", "NOTE=b");
		assertEquals(Status.OK, commit(handler, op(table, OpType.INSERT, "ID=1", "NOTE=a"), last));
		assertEquals(Status.OK, commit(handler, op(table, OpType.INSERT, "ID=3", "NOTE=" + BIG),
				op(table, OpType.INSERT, "ID=4", "NOTE=" + BIG)));
		handler.destroy();

		List<Record> records = records("json_grouped");
		assertEquals(3, records.size());
		JsonNode tx = new ObjectMapper().readTree(text(records.get(0)));
		// pos is the position of the transaction's last operation, and part/parts 1 of 1 shows
		// that the small transaction fits in one record.
		assertEquals(last.getPosition(), tx.get("pos").asText());
		assertEquals(1, tx.get("part").asInt());
		assertEquals(1, tx.get("parts").asInt());
		assertTrue(tx.hasNonNull("tx_ts"));
		assertEquals("a", tx.get("operations").get(0).get("after").get("NOTE").asText());
		assertEquals("b", tx.get("operations").get(1).get("after").get("NOTE").asText());
		// Index 2 is the second of the two parts that the big transaction is split into.
		JsonNode second = new ObjectMapper().readTree(text(records.get(2)));
		assertEquals(2, second.get("part").asInt());
		assertEquals(2, second.get("parts").asInt());
		// The ${transactionId} key of the first record is the position of that transaction's last
		// operation.
		assertEquals(last.getPosition(), records.get(0).getPartitionKey());
	}

	@Test
	public void deferredFlushWaitsForTheOperationCountThenReportsTheCheckpoint() {
		TableMetaData table = table("QASOURCE.DEFER_ORDERS", "ID*");
		KinesisKPLHandler handler = handler("json", "op", "${tableName}", "${primaryKeys}");
		handler.setDeferFlushAtTxCommit(true);
		// Defers the flush at commit until three operations have been sent.
		handler.setDeferFlushOpCount("3");
		init(handler);
		assertEquals(Status.OK, commit(handler, op(table, OpType.INSERT, "ID=1")));
		// One operation is below the count of three, so no flush has happened yet.
		assertTrue(handler.reportStatus().contains("flush count: 0"));
		DsOperation third = op(table, OpType.INSERT, "ID=3");
		// The second call brings the total to three operations and returns CHKPT. The checkpoint
		// is the third operation's ID.
		assertEquals(Status.CHKPT, commit(handler, op(table, OpType.INSERT, "ID=2"), third));
		assertSame(third.getTranID(), handler.getTargetCheckpoint());
		DsOperation fourth = op(table, OpType.INSERT, "ID=4");
		// The fourth operation alone is below the count, so it stays pending until the explicit
		// flush, which returns CHKPT with its ID.
		assertEquals(Status.OK, commit(handler, fourth));
		assertEquals(Status.CHKPT, handler.flush(EVENT));
		assertSame(fourth.getTranID(), handler.getTargetCheckpoint());
		assertTrue(handler.reportStatus().contains("flush count: 2"));
		handler.destroy();
		assertEquals(4, records("DEFER_ORDERS").size());
	}

	@Test
	public void missingStreamIsCreatedWithTheShardCountOrElseItsSenderStops() {
		TableMetaData created = table("QASOURCE.CREATED_ORDERS", "ID*");
		KinesisKPLHandler handler = handler("json", "op", "${tableName}", "${primaryKeys}");
		// The stream does not exist yet, so the handler creates it with two shards.
		handler.setShardCount(2);
		init(handler);
		assertEquals(Status.OK, commit(handler, op(created, OpType.INSERT, "ID=1")));
		handler.destroy();
		assertEquals(2, KINESIS.describeStream("CREATED_ORDERS").getStreamDescription().getShards().size());

		TableMetaData missing = table("QASOURCE.MISSING_ORDERS", "ID*");
		handler = handler("json", "op", "${tableName}", "${primaryKeys}");
		// With creation off, the missing stream makes the handler return ABEND, and no stream is
		// created.
		handler.setEnableStreamCreation(false);
		init(handler);
		assertEquals(Status.ABEND, commit(handler, op(missing, OpType.INSERT, "ID=1")));
		handler.destroy();
		assertFalse(KINESIS.listStreams().getStreamNames().contains("MISSING_ORDERS"));
	}

	@Test
	public void stsCredentialsDeliverTheRecords() {
		TableMetaData table = table("QASOURCE.STS_ORDERS", "ID*");
		KinesisKPLHandler handler = handler("json", "op", "${tableName}", "${primaryKeys}");
		handler.setEnableSTS(true);
		// Points the handler at an STS endpoint on the local machine for its credentials.
		handler.setSTSURL("http://localhost:4568");
		init(handler);
		assertEquals(Status.OK, commit(handler, op(table, OpType.INSERT, "ID=1")));
		handler.destroy();
		assertEquals(1, records("STS_ORDERS").size());
	}

	@Test
	public void groupersRefuseAPayloadOverOneMiBAndAnEmptyPartitionKey() {
		TableMetaData table = table("QASOURCE.REFUSED_ORDERS", "ID*", "NOTE");
		// 1,228,800 bytes in one value, over 1 MiB before any other field.
		String overOneMiB = "NOTE=" + BIG + BIG;
		// The empty name selects the default grouper. The grouper name passed to assertEquals
		// identifies which one failed.
		for (String grouper : Arrays.asList("", "oracle.goldengate.handler.kinesis.KinesisTxMessageGrouper",
				"oracle.goldengate.handler.kinesis.KinesisJsonTxMessageGrouper")) {
			KinesisKPLHandler handler = handler("json", "op", "${tableName}", "${primaryKeys}");
			handler.setCustomMessageGrouper(grouper);
			init(handler);
			assertEquals(grouper, Status.ABEND, commit(handler, op(table, OpType.INSERT, "ID=1", overOneMiB)));
			handler.destroy();
		}
		// A null partition template gives an empty key, which must also end in ABEND.
		KinesisKPLHandler handler = init(handler("json", "op", "${tableName}", null));
		assertEquals(Status.ABEND, commit(handler, op(table, OpType.INSERT, "ID=1", "NOTE=a")));
		handler.destroy();
	}
}
