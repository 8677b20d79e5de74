package oracle.goldengate.handler.kinesis;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;

/**
 * The Kinesis Message Grouper converts a GoldenGate message to one or more message payloads
 * to be send to Kinesis.
 */
public abstract class KinesisMessageGrouper {

	protected KinesisKPLProperties kinesisProps;
	protected KinesisGGProducer kinesisKPLProducer;
	
	/**
	 * 1 MiB (1,048,576 bytes), the per-message limit that subclasses enforce.
	 */
	protected final int MAX_SIZE= 1024*1024;
	
	public void setKinesisKPLProperties(KinesisKPLProperties props) {
		this.kinesisProps = props;
	}
	
	public void setKinesisKPLProducer(KinesisGGProducer producer) {
		this.kinesisKPLProducer = producer;
	}
	
	/**
	 * Turns one operation's payload into messages for the producer.
	 */
	public abstract Status processOp(Tx tx, Op op, byte[] messagePayload, GGTranID tranId, boolean before);
	
	public abstract Status processTx(Tx currentTx);
	
	
}
