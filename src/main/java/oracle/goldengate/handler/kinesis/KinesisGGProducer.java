/*
 * Contract for a Kinesis producer: configure, initialize, send per stream and partition, flush,
 * report checkpoints and then destroy, with Status results.
 */
package oracle.goldengate.handler.kinesis;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;

public interface KinesisGGProducer {
	public void setKinesisKPLProperties(KinesisKPLProperties props);
	public void initKinesisProducer();
	
	public Status sendMessage(String streamName, String partitionName, byte[] payload, GGTranID tranId);
	
	public Status flush();
	
	/**
	 * Tells the caller whether getTargetCheckpoint has a checkpoint to report.
	 */
	public boolean doesTargetCheckpointNeedReporting();
	
	public GGTranID getTargetCheckpoint();
	
	public void destroy();
}
