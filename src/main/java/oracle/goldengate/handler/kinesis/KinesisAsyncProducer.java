/*
 * Sends payloads to Kinesis without waiting for them. Each stream gets its own background sender,
 * which is created on first use and queues the message after the partition key and the stream have
 * been checked. flush waits for every sender with queued messages to empty its queue. Only when
 * all of them emptied and are still running does it mark a checkpoint as due. getTargetCheckpoint
 * then hands back the latest transaction id and clears that mark. Call setKinesisKPLProperties,
 * then initKinesisProducer, before any send, and call destroy last.
 */
package oracle.goldengate.handler.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisAsyncProducer implements KinesisGGProducer {
	private static final Logger logger = LoggerFactory.getLogger(KinesisAsyncProducer.class);
	// General properties at the global configuration level.
	private KinesisKPLProperties kinesisProps;
	private AmazonKinesis kinesisClient;
	private Map<String, KinesisAsyncMsgSender> msgSenders;
	/**
	 * Last non-null transaction id given to sendMessage. It stays null until one arrives and is
	 * what getTargetCheckpoint returns.
	 */
	private GGTranID latestTranId = null;
	/**
	 * Set only by a fully successful flush and cleared by getTargetCheckpoint.
	 */
	private boolean needCheckpoint = false;
	private KinesisStreamsManager kinesisStreamsManager;
	
	public KinesisAsyncProducer() {
		this.msgSenders = new HashMap<String, KinesisAsyncMsgSender>();
	}
	
	public void setKinesisKPLProperties(KinesisKPLProperties props) {
		this.kinesisProps = props;
	}
	
	/**
	 * Needs the properties set first, since both the client factory and the stream manager read
	 * them. It must also run before the first send, because each sender copies kinesisClient when
	 * it is created.
	 */
	public void initKinesisProducer() {
		// Instantiate the Kinesis client.
		this.kinesisClient = KinesisClientFactory.instatiateKinesisClient(this.kinesisProps);
		
		this.kinesisStreamsManager = new KinesisStreamsManager();
		this.kinesisStreamsManager.setKinesisKPLProperties(this.kinesisProps);
		this.kinesisStreamsManager.setAmazonKinesis(this.kinesisClient);
		this.kinesisStreamsManager.init();
		
	}
	
	public Status sendMessage(String streamName, String partitionName, byte[] payload, GGTranID tranId) {
		Status status = Status.OK;
		if (logger.isDebugEnabled()) {
			logger.debug("Sending a message to Kinesis stream ["
					+ streamName
					+ "] using partition name ["
					+ partitionName
					+ "].  Message size ["
					+ payload.length
					+ "].");
		}
		
		// The key is rejected before the stream check and before the sent count, so a bad key
		// changes no counters.
		if (partitionName == null || partitionName.isEmpty()) {
			logger.error("The message sent to Kinesis stream ["
					+ streamName
					+ "] has a null or empty partition key.  Kinesis does not allow null or empty partition keys.");
			status = Status.ABEND;
			
			return status;
		}
		
		// A stream check that fails is returned as is, and nothing is counted or queued.
		status = this.kinesisStreamsManager.checkStream(streamName);
		if (status != Status.OK) {
			return status;
		}
		
		this.kinesisProps.incrementSentMessageCount();
		
		PutRecordsRequestEntry request = new PutRecordsRequestEntry();
		request.setData(ByteBuffer.wrap(payload));
		request.setPartitionKey(partitionName);
		
		KinesisAsyncMsgSender msgSender = this.getKinesisAsycMsgSender(streamName);
		// A sender's thread stops after a batch fails for good and keeps its unsent queue. A new
		// message is then not queued and ABEND is returned.
		if (!msgSender.isRunning()) {
			logger.error("Message sender for Kinesis stream ["
					+ streamName
					+ "] is no longer running.");
			status = Status.ABEND;
		} else {
			// Only queues the entry and wakes the sender thread. OK here means queued, not
			// acknowledged by Kinesis.
			msgSender.sendMsg(request);
		}
		
		if (tranId != null) {
			// Keep a reference of the latest transaction for when the
			// asycnhronous methods are returning a checkpoint.
			this.latestTranId = tranId;
		}
		
		return status;
	}
	
	public Status flush() {
		Status status = Status.OK;
		this.kinesisProps.incrementFlushCount();
		
		// Only senders holding messages are waited on. Finding any stopped sender ends the scan
		// with ABEND before any waiting.
		List<KinesisAsyncMsgSender> workList = new LinkedList<KinesisAsyncMsgSender>();
		for (KinesisAsyncMsgSender msgSender : this.msgSenders.values()) {
			if (!msgSender.isRunning()) {
				logger.error("Message sender for Kinesis stream ["
						+ msgSender.getStreamName()
						+ "] is no longer running.");
				status = Status.ABEND;
				break;
			}
			
			if (!msgSender.isEmpty()) {
				workList.add(msgSender);
			}
		}
		
		if (status == Status.OK) {
			// Wait for every sender with pending messages to drain its queue.
			for (KinesisAsyncMsgSender msgSender : workList) {
				// waitUntilEmpty returns once the queue is empty or the thread has stopped,
				// rechecking at least every 10 seconds. The next loop tells those two cases apart.
				msgSender.waitUntilEmpty();
			}
			
			for (KinesisAsyncMsgSender msgSender : workList) {
				// A queue still holding entries after the wait means the thread stopped with
				// messages unsent.
				if (!msgSender.isEmpty()) {
					logger.error("Flushing failed for Kinesis stream ["
							+ msgSender.getStreamName()
							+ "].");
					status = Status.ABEND;
					break;
				}
				
				if (!msgSender.isRunning()) {
					logger.error("Message sender for Kinesis stream ["
							+ msgSender.getStreamName()
							+ "] is no longer running.");
					status = Status.ABEND;
					break;
				}
			}
		}
		
		// At this point the checkpoint can be advanced.
		// All the messages that have been sent have been shipped and acknowledged by Kinesis.
		// It is possible more messages have been sent after. Doesn't matter.
		// The checkpoint can only advance conservatively in the async world.
		if (status == Status.OK) {
			this.needCheckpoint = true;
		}
		
		return status;
	}
	
	public void destroy() {
		// Tell all of the sender threads to stop running.
		for (KinesisAsyncMsgSender msgSender: this.msgSenders.values()) {
			// All senders are told to stop before any is joined, so their threads wind down
			// together. Each join then waits at most 10 seconds.
			msgSender.stopRunning();
		}
		
		// Now join each of the threads.
		for (KinesisAsyncMsgSender msgSender: this.msgSenders.values()) {
			msgSender.join();
		}
		
		this.msgSenders.clear();
		
		// Shutdown the Kinesis client.
		if (this.kinesisClient != null) {
			this.kinesisClient.shutdown();
			this.kinesisClient = null;
		}
	}
	
	/**
	 * Creates one sender and one thread per stream name on first use. The thread is started before
	 * the sender is stored in the map.
	 */
	private KinesisAsyncMsgSender getKinesisAsycMsgSender(String streamName) {
		KinesisAsyncMsgSender msgSender = this.msgSenders.get(streamName);
		if (msgSender == null) {
			msgSender = new KinesisAsyncMsgSender();
			msgSender.setStreamName(streamName);
			msgSender.setKinesisClient(this.kinesisClient);
			msgSender.startMsgSenderThread();
			
			this.msgSenders.put(streamName, msgSender);
		}
		
		return msgSender;
	}
	
	public boolean doesTargetCheckpointNeedReporting() {
		return this.needCheckpoint;
	}
	
	/**
	 * Returns the latest id even if it is null, and clears the due flag either way.
	 */
	public GGTranID getTargetCheckpoint() {
		this.needCheckpoint = false;
		return this.latestTranId;
	}
}
