package oracle.goldengate.handler.kinesis;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.goldengate.datasource.GGDataSource.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Queues messages for one Kinesis stream and sends them in batches of at most
// 100 messages totalling less than 5 megabytes.
public class KinesisAsyncMsgSender
{
	/**
	 * Filled by callers in sendMsg and drained only by the sender thread. The lock-free queue lets
	 * both sides work without a shared lock.
	 */
	private final static Logger logger = LoggerFactory.getLogger(KinesisAsyncMsgSender.class);
	private AmazonKinesis kinesisClient;
	private ConcurrentLinkedQueue<PutRecordsRequestEntry> queue;
	private String streamName;
	private KinesisMsgSenderThread msgSenderThread;
	
	
	public KinesisAsyncMsgSender()
	{
		super();
		queue = new ConcurrentLinkedQueue<PutRecordsRequestEntry>();
		msgSenderThread = new KinesisMsgSenderThread();
	}

	public void setKinesisClient(AmazonKinesis client) {
		this.kinesisClient = client;
	}

	public void setStreamName(String name) {
		this.streamName = name;
	}
	
	public String getStreamName() {
		return this.streamName;
	}

	public void startMsgSenderThread() {
		logger.info("Starting the message sending thread for Kinesis stream [" + streamName + "].");
		msgSenderThread.start();
	}
	
	/**
	 * The entry is queued before the thread is woken, so the thread's empty-queue check sees it.
	 */
	public void sendMsg(PutRecordsRequestEntry requestEntry) {
		queue.offer(requestEntry);
		msgSenderThread.releaseBlock();
	}
	
	public boolean isRunning() {
		return msgSenderThread.isRunning();
	}
	
	/**
	 * The flag is cleared before the wakeup so the thread does not wait again. It exits after any
	 * batch already in progress.
	 */
	public void stopRunning() {
		msgSenderThread.stopRunning();
		msgSenderThread.releaseBlock();
	}
	
	/**
	 * Waits at most 10 seconds for the thread. An interrupt ends the wait early and is ignored.
	 */
	public void join() {
		try {
			msgSenderThread.join(10000);
		} catch (java.lang.InterruptedException e) {
		}
	}
	
	public boolean isEmpty() {
		return queue.isEmpty();
	}
	
	/**
	 * Waits on this sender's monitor, which notifyEmpty signals. The 10-second timed wait
	 * re-checks the queue even if the notify came before this wait began. The loop also ends once
	 * the sender thread stops.
	 */
	public synchronized void waitUntilEmpty() {
		while (!queue.isEmpty() && msgSenderThread.isRunning()) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Waiting on [" + streamName + "] to process [" + queue.size() + "] messages.");
				}
				this.wait(10000);
			} catch (java.lang.InterruptedException e) {
				
			}
		}
	}
	
	private synchronized void notifyEmpty() {
		this.notify();
	}
	
	// This is the thread that sends messages to Kinesis
	private class KinesisMsgSenderThread
		extends Thread
	{
		private AtomicBoolean running;
		
		public KinesisMsgSenderThread() {
			super();
			running = new AtomicBoolean(true);
		}
		
		/**
		 * Each pass sends one batch. block returns at once while entries remain, so a backlog
		 * drains batch after batch. Any exception ends the thread, and running is cleared so
		 * producers see it stopped.
		 */
		public void run() {
			logger.info("Starting thread for stream [" + streamName + "].");
			try {
				do {
					sendKinesisMessages();
					
					// Wakes a flush waiting in waitUntilEmpty.
					if (queue.isEmpty()) {
						notifyEmpty();
					}
					
					block();
				} while (this.running.get());
			} catch (Exception e) {
				// There was a fatal exception.
				logger.error("The Kinesis message sender for stream [" + streamName + "] thread encountered a fatal exception.", e);
			} finally {
				logger.info("The Kinesis message sender thread is exiting for stream [" + streamName + "].");
				this.running.set(false);
			}
		}
		
		private void sendKinesisMessages() {
			// Send at most 100 messages at a time and keep the total size
			// of the batch under 5MB.
			int msgCount = 0;
			int totalMsgSize = 0;
			List<PutRecordsRequestEntry> requestEntryList = null;
			// Entries are only read here and stay queued until their batch is put, so a flush
			// waits for the put, and one that would overflow the batch waits for the next pass.
			Iterator<PutRecordsRequestEntry> entries = queue.iterator();
			PutRecordsRequestEntry requestEntry = entries.hasNext() ? entries.next() : null;
			while (requestEntry != null) {
				// The list is created only once an entry exists, so an empty queue sends no
				// request.
				if (requestEntryList == null) {
					requestEntryList = new LinkedList<PutRecordsRequestEntry>();
				}
				
				if (msgCount >= 100) {
					// Exceeded the maximum number of messages.
					break;
				}
				
				// Example: a 1,000-byte payload with key "order-7" adds 1,000 + 14 = 1,014 bytes
				// to the running total.
				int payloadSize = requestEntry.getData().array().length;
				
				// Add two bytes for each character of the 
				// partition name as the partition name is UTF16
				// encoded.
				int partitionNameSize = requestEntry.getPartitionKey().length() * 2;
				
				// Stop before the batch would reach the 5MB total size.
				if (totalMsgSize + payloadSize + partitionNameSize >= (1024*1024*5)) {
					break; // Exceeded the total message size.
				}
				
				// Only entries passing both tests reach here. A batch therefore holds at most 100
				// entries and under 5,242,880 counted bytes.
				msgCount += 1;
				totalMsgSize += payloadSize + partitionNameSize;
				requestEntryList.add(requestEntry);
				
				requestEntry = entries.hasNext() ? entries.next() : null;
			}
			
			if (requestEntryList != null) {
				PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
				putRecordsRequest.setStreamName(streamName);
				putRecordsRequest.setRecords(requestEntryList);
				// A failed batch stops the thread. Its entries, and later ones, stay queued.
				Status status = putRecordsToKinesis(putRecordsRequest);
				if (status != Status.OK) {
					// Problem sending messages to Kinesis.
					this.running.set(false);
				} else {
					// Only this thread removes entries, so the batch is the head of the queue.
					for (int i = 0; i < msgCount; i++) {
						queue.poll();
					}
				}
			}
		}
		
		private synchronized void block() {
			try {
				// The check runs under the lock that releaseBlock takes. A notify sent after the
				// check therefore waits until wait has released the lock and cannot be lost.
				if (this.running.get() && queue.isEmpty()) {
					this.wait();
				}
			} catch (InterruptedException e) {
				
			}
		}
		
		public synchronized void releaseBlock() {
			this.notify();
		}
		
		public void stopRunning() {
			this.running.set(false);
		}
		
		public boolean isRunning() {
			return this.running.get();
		}
		
		// Puts the records to Kinesis and resends the failed ones up to
		// 8 times with increasing waits in between.
		private Status putRecordsToKinesis(PutRecordsRequest putRecordsRequest) {
			Status status = Status.OK;
			PutRecordsResult putRecordsResult;
			String streamName = putRecordsRequest.getStreamName();
			int retries = 0;
			
			try {	
				List<PutRecordsRequestEntry> putRecordsRequestEntryList = putRecordsRequest.getRecords();
				
				// Combined with the wrapper's tries, one batch can take up to 27 putRecords calls:
				// 9 sends of 3 tries each.
				putRecordsResult = putRecordsWrapper(putRecordsRequest);
				
				int failedCount = putRecordsResult.getFailedRecordCount();
				
				// while there were failed records and the number of retries is less then 8

				while (failedCount > 0 && retries < 8 )
				{
					retries++;
					
					long periodToWait = 0;
					// Retry 1 resends at once. Later retries wait 50, 100, 250, 500, 1000, 2000
					// and 3000 ms, 6,900 ms in all.
					switch(retries) {
						case 2: periodToWait = 50;
							break;
						case 3: periodToWait = 100;
							break;
						case 4: periodToWait = 250;
							break;
						case 5: periodToWait = 500;
							break;
						case 6: periodToWait = 1000;
							break;
						case 7: periodToWait = 2000;
							break;
						case 8: periodToWait = 3000;
							break;
						default: periodToWait = 0;
							break;
					}
					
					try {
						if (logger.isDebugEnabled()) {
							logger.debug("Send to Kinesis stream ["
								+ streamName 
								+ "] retry [" 
								+ failedCount 
								+ "] records, retry number ["
								+ retries 
								+ "], after waiting [" 
								+ periodToWait 
								+ "] ms.");
						}
						Thread.sleep(periodToWait);
					}
					catch(java.lang.InterruptedException e)
					{
						// Do nothing.
					}
					
					List<PutRecordsRequestEntry> failedRecordsList = new LinkedList<PutRecordsRequestEntry>();

					// Get the request entries and the result entries.
					List<PutRecordsResultEntry> putRecordsResultEntryList = putRecordsResult.getRecords();

					// Kinesis returns result entries in request order, so index i pairs each
					// result with the entry that produced it.
					for(int i = 0; i < putRecordsResultEntryList.size(); i++) {
						PutRecordsRequestEntry putRecordRequestEntry = putRecordsRequestEntryList.get(i);
						PutRecordsResultEntry putRecordsResultEntry = putRecordsResultEntryList.get(i);
						// If exists, add the failed record to the request entry list
						if (putRecordsResultEntry.getErrorCode() != null) {
							failedRecordsList.add(putRecordRequestEntry);
						}
					}

					// The failed records now become the request.
					putRecordsRequestEntryList = failedRecordsList;
					// Replacing the list keeps the next pass's indices aligned with the smaller
					// request.
					putRecordsRequest.setRecords(putRecordsRequestEntryList);

					putRecordsResult = putRecordsWrapper(putRecordsRequest);
					failedCount = putRecordsResult.getFailedRecordCount();
				}
				
				// Only the last attempt's per-record errors are logged.
				if (failedCount > 0) {
					// There were one or more failures.
					status = Status.ABEND;
					
					List<PutRecordsResultEntry> putRecordsResultEntryList = putRecordsResult.getRecords();
					int i = 0;
					while(i < putRecordsResultEntryList.size()) {
						PutRecordsResultEntry putRecordsResultEntry = putRecordsResultEntryList.get(i);
						if (putRecordsResultEntry.getErrorCode() != null) {
							logger.error("Kinesis message failed to send to stream ["
								+ streamName
								+ "] with error code ["
								+ putRecordsResultEntry.getErrorCode()
								+ "] error message ["
								+ putRecordsResultEntry.getErrorMessage()
								+ "].");
						}				
						i++;
					}				
				}
			} catch(Exception e) {
				// Any exception, including an SdkClientException rethrown after three tries,
				// becomes ABEND instead of escaping the thread.
				logger.error("Error sending messages to Kinesis stream ["
					+ streamName
					+ "].", e);
				status = Status.ABEND;
			}

			return status;
		}
		
		// This method wraps putRecords to retry it up to three times
		// in total when an SDK client exception is thrown.
		private PutRecordsResult putRecordsWrapper(PutRecordsRequest prr) {
			// Counts calls, not retries: the third failed call rethrows. Tries follow each other
			// with no wait. Exceptions other than SdkClientException escape on the first failure.
			int putTries = 1;
			boolean retry = false;
			PutRecordsResult result = null;
			
			do {
				try {
					retry = false;
					result = kinesisClient.putRecords(prr);
					
					if (logger.isDebugEnabled()) {
						List<PutRecordsResultEntry> putRecordsResultEntryList = result.getRecords();
						for (PutRecordsResultEntry resultEntry : putRecordsResultEntryList) {
							if (resultEntry.getErrorCode() == null) {
								String seqNo = resultEntry.getSequenceNumber();
								String shardId = resultEntry.getShardId();
								
								logger.debug("Successfully sent message to Kinesis stream ["
									+ streamName
									+ "] sequence no ["
									+ seqNo
									+ "] shard id ["
									+ shardId
									+ "].");
							}
						}
					}
				} catch (SdkClientException sce) {
					if (putTries >= 3) {
						// We have exceeded the number of retries.
						logger.error("Kinesis put records retries exhaused.", sce);
						throw sce;
					}
					
					logger.warn("Kinesis put records failed with an SDK Client Exception.  Going to retry.", sce);
					putTries++;
					retry = true;
				}
			} while (retry);
			
			return result;
		}
	}
}
