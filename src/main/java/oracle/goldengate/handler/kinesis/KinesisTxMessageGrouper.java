package oracle.goldengate.handler.kinesis;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows for the grouping of individual operation messages into a single
 * message.  In this case it buffers all of the operation in a transaction and sends them in
 * one message.
 */
public class KinesisTxMessageGrouper extends KinesisMessageGrouper {
  
  private static final Logger logger = LoggerFactory.getLogger(KinesisTxMessageGrouper.class);

  private GGTranID latestTranId;
  private List<byte[]> payloadMessages = new LinkedList<>();
  
  @Override
  public GGDataSource.Status processOp(Tx currentTx, Op op, byte[] payload, GGTranID tranId, boolean before) {
    
    // If the individual message is larger then 1MB we are not going to be able to send it in a message.
    if (payload.length > MAX_SIZE) {
      // A payload of exactly 1048576 bytes is still accepted.
      logger.error("The size of an individual operation message exceeds 1MB.  Kinesis messages cannot exceed 1MB.");
      return GGDataSource.Status.ABEND;
    }
    // Only the last operation's ID is kept, so every chunk of this transaction is sent with the ID
    // of its final operation.
    latestTranId = tranId;

    payloadMessages.add(payload);
    return GGDataSource.Status.OK;
  }

  @Override
  public GGDataSource.Status processTx(Tx tx) {
    GGDataSource.Status status = GGDataSource.Status.OK;
    // The finally block empties the buffer even after a failed send or an exception, so a later
    // transaction never resends these operations.
    try {
      if(!payloadMessages.isEmpty()) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Loop through the pending message payloads and write into transaction message.
        for(byte payload[] : payloadMessages) {
          // Determine if we need to break the Tx into chunks.  This happens if the Tx size
          // is larger than the maximum.  In this case we need to send a message at the max
          // size then start over again.
          if (payload.length + baos.size() > MAX_SIZE) {
            // Since processOp caps each payload at 1048576 bytes, no chunk exceeds the limit. For
            // example, payloads of 600000 and 500000 bytes total 1100000, so the first is sent
            // alone and the second starts a new chunk.
            byte txMsg[] = baos.toByteArray();

            String streamName = kinesisProps.getStreamMapping().performMapping(tx, null, null, false, null);
            String partitionName = kinesisProps.getPartitionMapping().performMapping(tx, null, null, false, null);
            status = kinesisKPLProducer.sendMessage(streamName, partitionName, txMsg, latestTranId);

            // Reset the output stream.
            baos = new ByteArrayOutputStream();
          }

          baos.write(payload);

          // The current payload is already buffered, but after a failed send nothing more is sent
          // for this transaction.
          if (status != GGDataSource.Status.OK) {
            break;
          }
        }

        if (status != GGDataSource.Status.OK) {
          return status;
        }

        byte txMsg[] = baos.toByteArray();

        String streamName = kinesisProps.getStreamMapping().performMapping(tx, null, null, false, null);
        String partitionName = kinesisProps.getPartitionMapping().performMapping(tx, null, null, false, null);
        status = kinesisKPLProducer.sendMessage(streamName, partitionName, txMsg, latestTranId);
      }
        
    } catch (Exception e) {
      logger.error("An exception occurred processing the transaction in the default TX message grouper.", e);
      status = GGDataSource.Status.ABEND;
    } finally {

      // Clear the pending messages.
      payloadMessages.clear();
    }
    return status;
  }
  
}
