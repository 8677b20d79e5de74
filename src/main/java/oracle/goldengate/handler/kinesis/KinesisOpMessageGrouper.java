/*
 * Maps each operation to a Kinesis stream name and partition key through the configured templates
 * and hands the payload straight to the producer, one message per operation.
 */
package oracle.goldengate.handler.kinesis;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisOpMessageGrouper extends KinesisMessageGrouper {
	private static final Logger logger = LoggerFactory.getLogger(KinesisOpMessageGrouper.class);
	
	public KinesisOpMessageGrouper() {
		
	}
	
	/**
	 * Payloads over 1 MiB (1,048,576 bytes) abort, while exactly 1,048,576 passes. With a null op
	 * the table name stays null and both mappings still run; the producer's status is returned as
	 * is.
	 */
	public Status processOp(Tx tx, Op op, byte[] messagePayload, GGTranID tranId, boolean before) {
		
		
		if ( messagePayload.length > MAX_SIZE) {
			logger.error("The size of an individual operation message exceeds 1MB.  Kinesis messages cannot exceed 1MB.");
			return Status.ABEND;
		}
		
		TableName tn = null;
		
		if ( op != null ) {
			tn = op.getTableName();
		}
		String streamName = kinesisProps.getStreamMapping().performMapping(tx, op, tn, before, null);
		String partitionName = kinesisProps.getPartitionMapping().performMapping(tx, op, tn, before, null);
		
		return kinesisKPLProducer.sendMessage(streamName, partitionName, messagePayload, tranId);
	}

	public Status processTx(Tx currentTx) {
		// By definition all messages are send (a flush) with an operation message grouper.
		
		return Status.OK;
	}

}
