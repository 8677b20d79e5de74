/*
 * Groups the formatted operation payloads of one transaction into one or more JSON envelope
 * messages and sends them at commit. processOp is called once per payload. It adds the payload to
 * the newest group, or starts a new group when the estimated envelope would exceed the inherited
 * MAX_SIZE. It also records the latest transaction ID and operation position. processTx then walks
 * the groups in order as parts 1..n, and sendMessage wraps each group in a header and footer
 * before handing it to the producer. Only the final part carries the transaction ID, and the group
 * list is emptied after every processTx, whether or not sending succeeded.
 */
package oracle.goldengate.handler.kinesis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisJsonTxMessageGrouper extends KinesisMessageGrouper {
	
	private final static Logger logger = LoggerFactory.getLogger(KinesisJsonTxMessageGrouper.class);
		 	
	/**
	 * Transaction ID of the most recent payload. It is handed to the producer only with the last
	 * part of a transaction.
	 */
	private GGTranID latestTranId;
	/**
	 * Groups in arrival order. Each group becomes one Kinesis message.
	 */
	private List<GroupedPayloadMessages> listOfAllMessages;
	/**
	 * Fixed byte allowance for the header and footer in size estimates. It is a constant, not the
	 * measured length of the header actually written.
	 */
	private final int JSON_WRAPPER_SIZE = 120;
	/**
	 * Position of the last operation seen. Every part of a transaction gets this same value in its
	 * header, because the header is written only in processTx.
	 */
	private String position;
	
	/**
	 * Payloads that will be joined into a single message, with a running byte total kept for the
	 * fit check.
	 */
	public class GroupedPayloadMessages {

		private List<byte[]> payloadMessages;
		private int totalBytes;
		
		public GroupedPayloadMessages() {
			this.payloadMessages = new LinkedList<byte[]>();
			this.totalBytes = 0;
		}
			
		public void add(byte[] payload)	{
			// totalBytes counts payload bytes only. Commas and the wrapper are added in
			// doesNewMessageFit.
			this.totalBytes = this.totalBytes + payload.length;
			this.payloadMessages.add(payload);
		}
		
		/**
		 * With two payloads totalling 900 bytes and a new 100-byte payload, the estimate is 120 +
		 * 900 + 2 commas + 100 = 1122. It fits only if that is not above MAX_SIZE; an exact match
		 * still fits.
		 */
		public boolean doesNewMessageFit(byte[] payload) {
			int commaCount = this.payloadMessages.size();			
			int estRequiredBytes = JSON_WRAPPER_SIZE + this.totalBytes + commaCount + payload.length;
			boolean messageFits;
			if (estRequiredBytes > MAX_SIZE) { 
				messageFits = false;
			} else {
				messageFits = true;
			}
			return messageFits;
		}
		
		public List<byte[]> getPayloadMessages() {
			return this.payloadMessages;
		}
		
	}
		
	/**
	 * <p>Constructor for KinesisJsonTxMessageGrouper.</p>
	 */
	public  KinesisJsonTxMessageGrouper() {
				
		// A LinkedList keeps append and access to the last group cheap, which processOp relies on.
		this.listOfAllMessages = new LinkedList<GroupedPayloadMessages>();
	}
	
	/** {@inheritDoc} */
	@Override
	public Status processOp(Tx tx, Op op, byte[] payload, GGTranID tranId, boolean before) {
		
		// A single operation message must fit into one Kinesis message.
		if(payload.length + JSON_WRAPPER_SIZE> MAX_SIZE ) {
			// Returning before any state changes leaves the groups, latestTranId and position
			// untouched. Passing this check also guarantees a fresh group can always take the
			// payload.
			logger.error("The size of an individual operation message exceeds 1MB.  Kinesis messages cannot exceed 1MB.");
			return Status.ABEND;
		}
		
		// Always update the latest transaction ID.
		this.latestTranId = tranId;
		
		// The first payload starts a group with no fit check, because the size guard above already
		// passed.
		if(this.listOfAllMessages.isEmpty()) {
			GroupedPayloadMessages gpm = new GroupedPayloadMessages();
			gpm.add(payload);
			this.listOfAllMessages.add(gpm);
		} else {
			// Only the newest group is tried, so earlier groups are never reopened and payload
			// order is kept across parts.
			GroupedPayloadMessages gpm = this.listOfAllMessages.get(this.listOfAllMessages.size() - 1);
			if(gpm.doesNewMessageFit(payload)) {
				gpm.add(payload);
			} else {
				GroupedPayloadMessages newgpm = new GroupedPayloadMessages();
				newgpm.add(payload);
				this.listOfAllMessages.add(newgpm);
			}
		}
		
		this.position = op.getPosition();
		
		return Status.OK;
	}
	
	@Override
	public Status processTx(Tx tx) {
		
		Status status = Status.OK;
		
		try {
			
			if(!this.listOfAllMessages.isEmpty()) {

				// Parts are numbered from 1, so three groups are sent as 1 of 3, 2 of 3 and 3 of
				// 3.
				int part = 1;
				int parts = this.listOfAllMessages.size();
				
				// Send all the messages we have collected.
				Iterator<GroupedPayloadMessages> meIter = this.listOfAllMessages.iterator();
				while(meIter.hasNext()) {
					
					GroupedPayloadMessages gpm = meIter.next();
					
					status = this.sendMessage(tx, part, parts, gpm);
					if(status!= Status.OK) {
						// Sending stops at the first failing part, and later parts are not sent.
						// The finally block still discards every group.
						return status;
					}

					part++;
				}						
			}
		} catch (Exception e) {
			logger.error("An exception occurred processing the transaction in the JSON message grouper.", e);
			status = Status.ABEND;
		} finally {
			// Clean up
			this.listOfAllMessages.clear();
		}
		
		return status;
	}
	
	public Status sendMessage(Tx tx, int part, int parts, GroupedPayloadMessages gpm) {
		
		Status status = Status.OK;
		
		List<byte[]> payloadMessages = gpm.getPayloadMessages();
		
		try {
			
			// A comma goes before every payload except the first, so the payloads form the body of
			// the JSON array opened by writeHeader.
			boolean firstPass = true;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// Write the header for the transaction message (JSON)
			this.writeHeader(tx, baos, part, parts);
									
			// Now add all the operation messages
			Iterator<byte[]> iterator = payloadMessages.iterator();
			while(iterator.hasNext()) {
				byte[] payload = iterator.next();
				if(firstPass) {
					// Mark the first pass as done
					firstPass = false;
				} else {
					// Internal delimiter is a comma
					baos.write(",".getBytes());
				}		
				baos.write(payload);
			}
			
			// Write the footer for the transaction message
			this.writeFooter(baos);
			
			// Now get the bytes representing the full transaction message.
			byte txMsg[] = baos.toByteArray();
					
			// Get the stream name for this message.
			String streamName = this.kinesisProps.getStreamMapping().performMapping(
					tx, // tx
					null, // meta 
					null, // op
					false, // includeTokens
					null); // tokenMapParam
			
			// We also need a partitionKey for this message.
			String partitionName  = this.kinesisProps.getPartitionMapping().performMapping(
					tx, // tx
					null, // meta 
					null, // op
					false, // includeTokens
					null); // tokenMapParam
			
			// Only the final part passes latestTranId. Earlier parts pass null, so the producer
			// sees the transaction ID once, with the last part.
			if(part == parts) {
				status = this.kinesisKPLProducer.sendMessage(streamName, partitionName, txMsg, this.latestTranId);
			} else {
				status = this.kinesisKPLProducer.sendMessage(streamName, partitionName, txMsg, null);
			}
		} catch(Exception e) {
			logger.error("An exception occurred processing the transaction in the JSON message grouper.", e);
			status = Status.ABEND;
		} 		
		
		return status;
	}
	
	
	/**
	 * Writes, for example, {"tx_ts":"<ts>","pos":"<pos>","part":2,"parts":3,"operations":[ .
	 * Values are written as they are, using the platform default charset of String.getBytes().
	 */
	private void writeHeader(Tx tx, ByteArrayOutputStream baos, int part, int parts) throws IOException {
		
		String thePart = Integer.toString(part);
		String theParts = Integer.toString(parts);
		
		// Write the header for the message
		baos.write("{\"tx_ts\":\"".getBytes());
		baos.write(tx.getTimestamp().getBytes());
		baos.write("\",\"pos\":\"".getBytes());
		baos.write(this.position.getBytes());
		baos.write("\",\"part\":".getBytes());
		baos.write(thePart.getBytes());
		baos.write(",\"parts\":".getBytes());
		baos.write(theParts.getBytes());
		baos.write(",\"operations\":[".getBytes());
		
	}
	
	/**
	 * Closes the array and object that writeHeader opened.
	 */
	private void writeFooter(ByteArrayOutputStream baos) throws IOException {
		// Write the footer for the message
		baos.write("]}".getBytes());
	}

}
