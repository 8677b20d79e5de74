/*
 * Buffers change messages per Kinesis stream and sends them with PutRecords calls, retrying
 * records that fail. sendMessage validates the partition key, asks KinesisStreamsManager to
 * confirm or create the stream, notes the transaction id and appends the record to that stream's
 * RecordsToSend batch. A full batch is sent at once by interimFlush, while flush sends every
 * pending batch and empties the map; both paths go through putRecordsToKinesis. Callers must run
 * setKinesisKPLProperties, then initKinesisProducer, before sending, and destroy shuts the client
 * down. The checkpoint fields let the caller poll for the latest transaction id seen.
 */
package oracle.goldengate.handler.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisKPLProducer implements KinesisGGProducer {
	private static final Logger logger = LoggerFactory.getLogger(KinesisKPLProducer.class);
	
	private KinesisKPLProperties kinesisProps;
	private AmazonKinesis kinesisClient;
	private GGTranID latestTranId=null;
	private boolean tranIdNeedsReporting=false;
	
	/**
	 * Pending batches keyed by stream name, at most one per stream; flush clears them all and
	 * interimFlush removes one.
	 */
	private Map<String, RecordsToSend> putRecordsRequests;
	
	private KinesisStreamsManager kinesisStreamsManager;
	
	/**
	 * One stream's pending entries plus a running count and estimated byte size, used to keep a
	 * batch under the limits tested in doesRecordFit.
	 */
	public class RecordsToSend {
		private List<PutRecordsRequestEntry> putRecordsRequests;
		private String streamName;
		private int recordCnt=0;
		private int recordSize=0;
		
		public RecordsToSend(String name) {
			streamName = name;
			putRecordsRequests = new LinkedList<PutRecordsRequestEntry>();
		}
		
		public String getStreamName() {
			return streamName;
		}
		
		public PutRecordsRequest getPutRecordsRequest() {
			PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
			putRecordsRequest.setStreamName(streamName);
			putRecordsRequest.setRecords(putRecordsRequests);
			return putRecordsRequest;
		}
		
		/**
		 * Refuses a record once the batch would reach 500 entries or the size estimate would reach
		 * 5 MiB (5,242,880), so a batch holds at most 499 records: with 498 held, 499 < 500 fits;
		 * with 499 held, 500 is refused. The key counts two bytes per character, so a 10-char key
		 * with a 1,000-byte payload adds 1,020.
		 */
		public boolean doesRecordFit(String key, byte[] payload) {
			if ( (recordCnt+1) >= 500 ) {
				return false;
			}
			
			if ( (recordSize + payload.length + key.length()*2) >= 5*1024*1024 ) {
				return false;
			}
			
			return true;
		}
		
		public void addRecord(String key, byte[] payload) {
			PutRecordsRequestEntry putRecordsRequestEntry = new PutRecordsRequestEntry();
			putRecordsRequestEntry.setPartitionKey(key);
			putRecordsRequestEntry.setData(ByteBuffer.wrap(payload));
			putRecordsRequests.add(putRecordsRequestEntry);
			recordCnt++;
			// Adds the same amounts doesRecordFit tests, so the size check stays in step with the
			// batch.
			recordSize += payload.length;
			recordSize += key.length()*2;
		}
		
	}
	
	public KinesisKPLProducer() {
		
	}
	
	public void setKinesisKPLProperties(KinesisKPLProperties props) {
		this.kinesisProps = props;
		putRecordsRequests = new HashMap<String, RecordsToSend>();
	}
	
	public void initKinesisProducer() {
		
		this.kinesisClient = KinesisClientFactory.instatiateKinesisClient(kinesisProps);
		
		kinesisStreamsManager = new KinesisStreamsManager();
		kinesisStreamsManager.setKinesisKPLProperties(this.kinesisProps);
		kinesisStreamsManager.setAmazonKinesis(this.kinesisClient);
		kinesisStreamsManager.init();
	}
	
	/**
	 * Returns ABEND on a null or empty key, the stream check's status if it is not OK, or the
	 * status of an interim flush; the message is only buffered unless its batch was full.
	 */
	public Status sendMessage(String streamName, String partitionName, byte[] payload, GGTranID tranId) { 
		Status status = Status.OK;
		
		if ( logger.isDebugEnabled() ) {
			logger.debug("Sending a message to Kinesis stream ["+streamName+"] using partition name ["+partitionName+"].  Message size ["+payload.length+"].");
		}
		
		if ( partitionName != null && !partitionName.isEmpty() ) {
		} else {
			logger.error("The message sent to Kinesis stream ["+streamName+"] has a null or empty partition key.  Kinesis does not allow null or empty partition keys.");
			return Status.ABEND;
		}
		
		status = kinesisStreamsManager.checkStream(streamName);
		if ( status != Status.OK ) {
			return status;
		}
		
		// Counted only after the key and stream checks pass, even if the interim flush below then
		// fails.
		kinesisProps.incrementSentMessageCount();
		
		// The checkpoint moves to this id when the record is buffered; a null id keeps the
		// previous one.
		updateLatestCheckpoint(tranId);
		
		RecordsToSend rts = getRecordsToSend(streamName);
		if ( rts.doesRecordFit(partitionName, payload) ) {
			rts.addRecord(partitionName, payload);
		} else {
			// The batch is full, so it is sent and dropped, then a new batch takes this record; if
			// that send fails, this record is not buffered and the failing status is returned.
			status = interimFlush(streamName);
			
			if ( status == Status.OK ) {
				rts = getRecordsToSend(streamName);
				rts.addRecord(partitionName, payload);
			}
		}
		
		return status;
	}
	
	private void updateLatestCheckpoint(GGTranID tranId) {
		if (tranId != null) {
			
			this.latestTranId = tranId;
			this.tranIdNeedsReporting = true;
		}
	}
	
	private RecordsToSend getRecordsToSend(String streamName) {
		RecordsToSend recordsToSend = putRecordsRequests.get(streamName);
		if (recordsToSend == null) {
			recordsToSend = new RecordsToSend(streamName);
			putRecordsRequests.put(streamName, recordsToSend);
		}
		return recordsToSend;
	}
	
	/**
	 * Sends each stream's batch in map order and stops at the first non-OK status; the finally
	 * block clears every batch, sent or not, and counts the flush even when an exception yields
	 * ABEND.
	 */
	public Status flush() {
		Status status = Status.OK;
		try {
			for ( RecordsToSend rts : putRecordsRequests.values() ) {
				PutRecordsRequest prr = rts.getPutRecordsRequest();
				status = putRecordsToKinesis(prr);
				if ( status != Status.OK ) {
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Failed to send messages to Kinesis.", e);
			return Status.ABEND;
		} finally {
			putRecordsRequests.clear();
			kinesisProps.incrementFlushCount();
		}
		
		return status;
	}
	
	/**
	 * Removes the stream's batch before sending it, so the next getRecordsToSend creates an empty
	 * one whatever the send returns.
	 */
	private Status interimFlush(String streamName) {
		Status status = Status.OK;
		RecordsToSend rts = putRecordsRequests.remove(streamName);
		PutRecordsRequest prr = rts.getPutRecordsRequest();
		
		status = putRecordsToKinesis(prr);
		
		kinesisProps.incrementInterimFlushCount();
		return status;
	}
	
	/**
	 * Sends the batch, then resends only failed entries up to six more times, waiting 0, 50, 100,
	 * 250, 500 and 1000 ms before retries 1 to 6. Result entry i matches request entry i, so each
	 * round rebuilds the list from entries whose result carries an error code. Any exception, or
	 * failures left after the sixth retry, yields ABEND.
	 */
	private Status putRecordsToKinesis(PutRecordsRequest putRecordsRequest) {
		Status status = Status.OK;
		String streamName = putRecordsRequest.getStreamName();

		int retries=0;
		
		try {
			List<PutRecordsRequestEntry> putRecordsRequestEntryList = putRecordsRequest.getRecords();
			PutRecordsResult putRecordsResult  = kinesisClient.putRecords(putRecordsRequest);
			int failedCount = putRecordsResult.getFailedRecordCount();
			while ( failedCount > 0 && retries < 6 ) {
				retries++;
				long periodToWait = 0;
				switch ( retries ) {
					case 2:
						periodToWait = 50;
						break;
					case 3:
						periodToWait = 100;
						break;
					case 4:
						periodToWait = 250;
						break;
					case 5:
						periodToWait = 500;
						break;
					case 6:
						periodToWait = 1000;
						break;
					default:
						periodToWait = 0;
						break;
				}
						
				try {
					if ( logger.isDebugEnabled() ) {
						logger.debug("Send to Kinesis stream ["+streamName+"] retry ["+failedCount+"] records, retry number ["+retries+"], after waiting ["+periodToWait+"] ms.");
					}
						Thread.sleep(periodToWait);
				} catch (InterruptedException e) {
					// Keeps the interrupt, so the next put aborts and the send ends in ABEND.
					Thread.currentThread().interrupt();
				}
				
				
				List<PutRecordsRequestEntry> failedRecordsList = new LinkedList<PutRecordsRequestEntry>();
				List<PutRecordsResultEntry> putRecordsResultEntryList = putRecordsResult.getRecords();
				for (int i=0; i < putRecordsResultEntryList.size(); i++ ) {
					PutRecordsRequestEntry putRecordRequestEntry = putRecordsRequestEntryList.get(i);
					PutRecordsResultEntry putRecordsResultEntry = putRecordsResultEntryList.get(i);
					if (putRecordsResultEntry.getErrorCode() != null) {
						failedRecordsList.add(putRecordRequestEntry);
					}
				}
				putRecordsRequestEntryList = failedRecordsList;
				
				// The same request object is reused, so after retries it holds only the last
				// round's failed entries.
				putRecordsRequest.setRecords(putRecordsRequestEntryList);
				putRecordsResult  = kinesisClient.putRecords(putRecordsRequest);
				
				failedCount = putRecordsResult.getFailedRecordCount();
			}
	
			// Every still-failing entry's error code and message are logged before ABEND is
			// returned.
			if ( failedCount > 0 ) {
				status = Status.ABEND;

				List<PutRecordsResultEntry> putRecordsResultEntryList = putRecordsResult.getRecords();
				
				for (int i=0; i < putRecordsResultEntryList.size(); i++) {
					PutRecordsResultEntry putRecordsResultEntry = putRecordsResultEntryList.get(i);
					if ( putRecordsResultEntry.getErrorCode() != null ) {
						logger.error("Kinesis message failed to send to stream ["+streamName+"] with error code ["+putRecordsResultEntry.getErrorCode()
								+"] error message ["+putRecordsResultEntry.getErrorMessage()+"].");
					}
				}
			} 
		} catch (Exception e) {
			logger.error("Error sending messages to Kinesis stream.", e);
			status = Status.ABEND;
		}
		return status;
	}
	
	public boolean doesTargetCheckpointNeedReporting() {
		return this.tranIdNeedsReporting;
	}
	
	/**
	 * Reading the checkpoint clears the reporting flag until sendMessage sees a new non-null id.
	 */
	public GGTranID getTargetCheckpoint() {
		this.tranIdNeedsReporting=false;
		return this.latestTranId;
	}
	
	/**
	 * Nulls the client after shutdown, so a second call does nothing.
	 */
	public void destroy() {
		if ( kinesisClient != null ) {
			kinesisClient.shutdown();
			kinesisClient = null;
		}
	}
	
	
}
