/*
 * Uses KinesisKPLProducer without a handler: set properties, initKinesisProducer, sendMessage with
 * a checkpoint per record, flush and destroy. The stream is read back through the handler test's
 * records helper.
 */
package oracle.goldengate.handler.kinesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;

import org.junit.Test;

/**
 * KinesisKPLProducer used directly by a caller, against kinesalite.
 */
public class KinesisKPLProducerTest {

	@Test
	public void buffersUpToFourHundredNinetyNineRecordsPerStreamAndReportsTheLatestCheckpoint() {
		KinesisKPLProperties props = new KinesisKPLProperties();
		props.setRegion("local-1");
		KinesisKPLProducer producer = new KinesisKPLProducer();
		producer.setKinesisKPLProperties(props);
		producer.initKinesisProducer();

		GGTranID latest = null;
		for (int i = 1; i <= 500; i++) {
			latest = new GGTranID(Integer.toString(i));
			assertEquals(Status.OK, producer.sendMessage("kpl_orders", "key" + i, ("record " + i).getBytes(), latest));
			// Sends 1 to 499 stay buffered. The 500th triggers one interim flush that puts those
			// 499, and it waits for flush() itself.
			assertEquals(i < 500 ? 0 : 1, props.getInterimFlushCount());
		}
		assertEquals(499, KinesisKPLHandlerTest.records("kpl_orders").size());
		assertEquals(Status.OK, producer.flush());
		assertEquals(500, KinesisKPLHandlerTest.records("kpl_orders").size());
		assertEquals(500, props.getSentMessageCount());

		// Reading the checkpoint with getTargetCheckpoint clears the need to report it.
		assertTrue(producer.doesTargetCheckpointNeedReporting());
		assertSame(latest, producer.getTargetCheckpoint());
		assertFalse(producer.doesTargetCheckpointNeedReporting());
		producer.destroy();
	}
}
