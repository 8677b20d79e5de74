/*
 * Tests KinesisAsyncMsgSender against an in-memory client that records the partition keys of each
 * putRecords call and fails the entries the test chooses. Each test queues its entries with
 * sendMsg before startMsgSenderThread, so they are already queued when the sender thread starts. A
 * test then either drains the queue and stops the thread, or polls isRunning until the sender
 * gives up on its own.
 */
package oracle.goldengate.handler.kinesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.kinesis.AbstractAmazonKinesis;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * The async sender's batches and retries, against a Kinesis client that fails the entries it is
 * told to.
 */
public class KinesisAsyncMsgSenderTest {

	/** Records the keys of each putRecords call; fails each key in failOnce once and "bad" always. */
	static class FailingKinesis extends AbstractAmazonKinesis {
		/**
		 * Appended by the sender thread and read by the test thread, hence the synchronized list.
		 */
		final List<List<String>> calls = Collections.synchronizedList(new ArrayList<List<String>>());
		/**
		 * Filled before the sender starts; putRecords removes each key from this set the first
		 * time that key fails.
		 */
		final Set<String> failOnce = new HashSet<String>();
		/**
		 * When set, every call still records its keys but then throws, so the whole call fails
		 * instead of single entries.
		 */
		boolean unreachable = false;

		@Override
		public PutRecordsResult putRecords(PutRecordsRequest request) {
			List<String> keys = new ArrayList<String>();
			List<PutRecordsResultEntry> results = new ArrayList<PutRecordsResultEntry>();
			int failed = 0;
			for (PutRecordsRequestEntry entry : request.getRecords()) {
				keys.add(entry.getPartitionKey());
				PutRecordsResultEntry result = new PutRecordsResultEntry().withSequenceNumber("1").withShardId("shardId-0");
				// remove is true only the first time, so a failOnce key fails once and succeeds on
				// its retry, while "bad" fails on every call.
				if (this.failOnce.remove(entry.getPartitionKey()) || entry.getPartitionKey().equals("bad")) {
					// A failed entry carries an error code and no sequence number, and failed
					// counts it for the result's failed record count.
					result = new PutRecordsResultEntry().withErrorCode("ProvisionedThroughputExceededException").withErrorMessage("slow down");
					failed++;
				}
				results.add(result);
			}
			// Keys are recorded before the unreachable throw, so calls that throw still count; the
			// three-call assertion depends on this.
			this.calls.add(keys);
			if (this.unreachable) {
				throw new SdkClientException("unreachable");
			}
			return new PutRecordsResult().withRecords(results).withFailedRecordCount(failed);
		}
	}

	/**
	 * Queues every key before starting the thread.
	 */
	private static KinesisAsyncMsgSender sender(FailingKinesis kinesis, String... keys) {
		KinesisAsyncMsgSender sender = new KinesisAsyncMsgSender();
		sender.setStreamName("test");
		sender.setKinesisClient(kinesis);
		for (String key : keys) {
			sender.sendMsg(new PutRecordsRequestEntry().withPartitionKey(key).withData(ByteBuffer.wrap(new byte[10])));
		}
		sender.startMsgSenderThread();
		return sender;
	}

	private static void awaitStop(KinesisAsyncMsgSender sender) throws InterruptedException {
		// Polls at most 200 times 100 ms, about 20 seconds, and returns whether or not the sender
		// stopped; callers assert isRunning themselves.
		for (int i = 0; i < 200 && sender.isRunning(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void sendsBatchesOfAtMostOneHundredAndResendsOnlyTheFailedEntries() {
		FailingKinesis kinesis = new FailingKinesis();
		kinesis.failOnce.addAll(Arrays.asList("k5", "k7", "k120"));
		String[] keys = new String[150];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = "k" + i;
		}
		KinesisAsyncMsgSender sender = sender(kinesis, keys);
		// Waits for the queue to drain, then stops the thread and joins it, so calls is complete
		// before the assertions.
		sender.waitUntilEmpty();
		sender.stopRunning();
		sender.join();

		// Trace: 150 keys give k0..k99 (100), then the retry of only the failed k5 and k7, then
		// k100..k149 (50), then the retry of k120. Each retry comes before the next batch.
		assertEquals(4, kinesis.calls.size());
		assertEquals(Arrays.asList(keys).subList(0, 100), kinesis.calls.get(0));
		assertEquals(Arrays.asList("k5", "k7"), kinesis.calls.get(1));
		assertEquals(Arrays.asList(keys).subList(100, 150), kinesis.calls.get(2));
		assertEquals(Arrays.asList("k120"), kinesis.calls.get(3));
	}

	@Test
	public void stopsRunningOnceTheRetriesAreSpent() throws Exception {
		FailingKinesis kinesis = new FailingKinesis();
		KinesisAsyncMsgSender sender = sender(kinesis, "good", "bad");
		awaitStop(sender);
		assertFalse(sender.isRunning());
		// Both keys go in the first call; "good" succeeds and "bad" never does, so the eight calls
		// after it carry only "bad" (index 8 is the ninth call). The sender then stops.
		assertEquals(9, kinesis.calls.size());
		assertEquals(Arrays.asList("bad"), kinesis.calls.get(8));

		kinesis = new FailingKinesis();
		kinesis.unreachable = true;
		sender = sender(kinesis, "good");
		awaitStop(sender);
		assertFalse(sender.isRunning());
		// With every call throwing, the sender stops after three calls.
		assertEquals(3, kinesis.calls.size());
	}

	@Test
	public void waitUntilEmptyReturnsOnlyOnceTheTakenBatchIsPut() throws Exception {
		final CountDownLatch taken = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicBoolean put = new AtomicBoolean(false);
		// Blocks the sender thread inside putRecords until release opens, and sets put only once
		// it is released.
		FailingKinesis kinesis = new FailingKinesis() {
			@Override
			public PutRecordsResult putRecords(PutRecordsRequest request) {
				taken.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				put.set(true);
				return super.putRecords(request);
			}
		};
		KinesisAsyncMsgSender sender = sender(kinesis, "k0");
		// Once taken opens, the entry has left the queue, so an empty queue alone would let
		// waitUntilEmpty return before the put finishes.
		assertTrue(taken.await(10, TimeUnit.SECONDS));
		// Releases the put 300 ms later, so waitUntilEmpty starts while the put is still blocked.
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			release.countDown();
		}).start();
		sender.waitUntilEmpty();
		assertTrue(put.get());
		sender.stopRunning();
		sender.join();
	}
}
