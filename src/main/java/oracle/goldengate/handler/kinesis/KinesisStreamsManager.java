/*
 * Keeps a cached list of the account's Kinesis stream names and creates missing streams when
 * stream creation is enabled. init loads the list once after the properties and client are set,
 * and throws GGException if listing fails. checkStream answers from the cache first, relists on a
 * miss, then creates the stream and waits for it to become ACTIVE. With creation disabled, neither
 * init nor checkStream calls Kinesis.
 */
package oracle.goldengate.handler.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.DescribeStreamRequest;
import com.amazonaws.services.kinesis.model.DescribeStreamResult;
import com.amazonaws.services.kinesis.model.ListStreamsRequest;
import com.amazonaws.services.kinesis.model.ListStreamsResult;

import java.util.List;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisStreamsManager {
	private static final Logger logger = LoggerFactory.getLogger(KinesisStreamsManager.class);
	
	private KinesisKPLProperties kinesisProps;
	private AmazonKinesis kinesisClient;
	/**
	 * Names from the last full listing plus streams created since; set only by listStreams, so it
	 * stays null while stream creation is disabled.
	 */
	private List<String> streamList;
	
	public void setKinesisKPLProperties(KinesisKPLProperties props) {
		this.kinesisProps = props;
	}
	
	public void setAmazonKinesis(AmazonKinesis client) {
		this.kinesisClient = client;
	}
	
	public void init() {
		if ( kinesisProps.getEnableStreamCreation() ) {
			Status status = listStreams();
			if ( status != Status.OK ) {
				logger.error("Failed to initialize the Kinesis Streams Manager.");
				throw new GGException("Failed to initialize the Kinesis Streams Manager.");
			}
		}
	}
	
	/**
	 * Replaces the cache with a fresh listing, paging while the result reports more streams; any
	 * exception yields ABEND.
	 */
	private Status listStreams() {
		Status status = Status.OK;
		
		try {
			ListStreamsRequest listStreamsRequest = new ListStreamsRequest();
			ListStreamsResult listStreamsResult = kinesisClient.listStreams(listStreamsRequest);
			streamList = listStreamsResult.getStreamNames();
			while ( listStreamsResult.getHasMoreStreams() ) {
				// Continue the listing after the last stream name already received.
				if ( !streamList.isEmpty() ) {
					listStreamsRequest.setExclusiveStartStreamName(streamList.get(streamList.size() - 1));
				}
				listStreamsResult = kinesisClient.listStreams(listStreamsRequest);
				streamList.addAll(listStreamsResult.getStreamNames());
			}
		} catch ( Exception e ) {
			logger.error("An exception occurred accessing a listing of Kinesis streams.  Listing Kinesis streams requires admin privileges.  To disable Kinesis stream testing and stream auto creation " +
					"set configuration property: gg.handler.{handler name}.enableStreamCreation=false", e);
			status = Status.ABEND;
		}
		return status;
	}
	
	/**
	 * Returns OK at once when creation is disabled or the name is cached; otherwise returns the
	 * relisting status or, if the stream is still absent, the creation status, caching the name
	 * only when creation succeeds.
	 */
	public Status checkStream(String streamName) {
		Status status = Status.OK;
		
		if ( kinesisProps.getEnableStreamCreation() ) {
			if ( streamList.contains(streamName) ) {
				return status;
			} 

			// This time the stream could not be found, pull down a new list again just in case the stream was recently created.
			status = listStreams();
			if ( status == Status.OK  && !streamList.contains(streamName) ) {
				status = createStream(streamName);
				if ( status == Status.OK ) {
					streamList.add(streamName);
				}
			}
		}
		
		return status;
	}
	
	/**
	 * Polls describeStream up to 20 times with sleeps growing by 250 ms (250, 500, up to 5000),
	 * about 52.5 s in all, and returns OK on the first ACTIVE status. Status starts as ABEND, so
	 * running out of polls returns ABEND, as does any exception, including one from createStream
	 * itself.
	 */
	private Status createStream(String streamName) {
		Status status = Status.OK;
		logger.info("Creating Kinesis stream ["+streamName+"] with ["+kinesisProps.getShardCount()+"] shards.");
		try {
			kinesisClient.createStream(streamName, kinesisProps.getShardCount());
			
			DescribeStreamRequest describeStreamRequest = new DescribeStreamRequest();
			describeStreamRequest.setStreamName(streamName);
			
			long waitPeriod =0;
			final long waitIncrement = 250;
			int retries=0;
			status = Status.ABEND;
			while ( retries < 20 ) {
				waitPeriod += waitIncrement;
				retries++;
				
				try {
					Thread.sleep(waitPeriod);
				} catch (InterruptedException e) {
					// Keeps the interrupt, so the next describe aborts and the creation ends in ABEND.
					Thread.currentThread().interrupt();
				}
				
				DescribeStreamResult describeStreamResult = kinesisClient.describeStream(describeStreamRequest);
				String streamStatus = describeStreamResult.getStreamDescription().getStreamStatus();
				if ( streamStatus.equals("ACTIVE") ) {
					status = Status.OK;
					logger.info("Successfully created Kinesis stream ["+streamName+"] with ["+kinesisProps.getShardCount()+"] shards.");
					break;
				}
			}
			
			if (status != Status.OK ) {
				logger.error("Created Kinesis stream ["+streamName+"] failed to transition to an ACTIVE state.");
			}
			return status;
		} catch (Exception e) {
			logger.error("Failed to create Kinesis stream ["+streamName+"].  Kinesis stream creation requires admin privileges.", e);
			status = Status.ABEND;
		}
		return status;
	}
	
}
