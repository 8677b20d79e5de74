/*
 * Receives replicated transactions, formats each operation with the inherited formatter, passes
 * the payloads to a message grouper and flushes a Kinesis producer. init checks the region,
 * optionally logs a configuration summary, and then creates the producer and grouper, so it must
 * run before any operation arrives. In operation mode each operation is processed as it is added;
 * otherwise all operations are processed at commit. At commit the grouper sends its messages. The
 * producer is then flushed either on every commit or, when deferral is set, once opCount reaches a
 * threshold, which can return CHKPT. The setters only store values in a properties object that is
 * shared with the producer and grouper.
 */
package oracle.goldengate.handler.kinesis;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.handler.NgFormattedOutputHandler;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.format.NgFormattedData;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisKPLHandler extends NgFormattedOutputHandler {
	
	private final static Logger logger = LoggerFactory.getLogger(KinesisKPLHandler.class);
	
	/**
	 * Filled by the setters, then handed to both the producer and the grouper in
	 * initKinesisKPLProducer.
	 */
	private KinesisKPLProperties kinesisProps;
	/**
	 * Created in initKinesisKPLProducer, so it is null until init completes.
	 */
	private KinesisGGProducer kinesisKPLProducer;
	private KinesisMessageGrouper kinesisMessageGrouper;
	/**
	 * Counts operations, not payloads, since the last flush. It is reset to 0 by every flush path.
	 */
	private int opCount = 0;	
	
	/**
	 * <p>Constructor for KinesisKPLHandler.</p>
	 */
	public KinesisKPLHandler() {
		super(TxOpMode.op);

		// Format per operation is the default.
		this.setFormatPerOp("true");
		// Created in the constructor so the setters below have somewhere to store values before
		// init runs.
		this.kinesisProps = new KinesisKPLProperties();
	}
	
	/** {@inheritDoc} */
	@Override
	public void init(DsConfiguration conf, DsMetaData metadata) {

		super.init(conf, metadata);

		this.kinesisProps.getStreamMapping();
		this.kinesisProps.getPartitionMapping();
		
		// Some basic configuration checks.
		// Throwing here stops init before the producer and grouper are created, whatever the log level.
		if (kinesisProps.getRegion() == null) {
			String str = "The Kinesis region name is a required config property and is not set.";
			logger.error(str);
			throw new GGException(str);
		}
		
		// The summary is assembled only when INFO logging is enabled.
		if (logger.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append(System.lineSeparator());
			
			sb.append("**** Begin Kinesis Streams Handler - Configuration Summary ****");
			sb.append(System.lineSeparator());
			
			sb.append("  Mode of operation is set to ");
			sb.append(this.getMode());
			sb.append(".");
			sb.append(System.lineSeparator());
			
			sb.append("  The AWS region name is set to [");
			sb.append(kinesisProps.getRegion());
			sb.append("].");
			sb.append(System.lineSeparator());
			
			// Proxy details are reported only when a non-empty proxy server is set. For the
			// username and password, only their presence is logged.
			if (this.kinesisProps.getProxyServer() != null && !this.kinesisProps.getProxyServer().isEmpty()) {
				
				sb.append("  A proxy server has been set to [");
				sb.append(this.kinesisProps.getProxyServer());
				sb.append("] using port [");
				sb.append(this.kinesisProps.getProxyPort());
				sb.append("].");
				sb.append(System.lineSeparator());
				
				if (this.kinesisProps.getProxyUsername() != null && !this.kinesisProps.getProxyUsername().isEmpty()) {
					sb.append("  A proxy username is set.");
					sb.append(System.lineSeparator());
				}
				
				if (this.kinesisProps.getProxyPassword() != null && !this.kinesisProps.getProxyPassword().isEmpty()) {
					sb.append("  A proxy password is set.");
					sb.append(System.lineSeparator());
				}
				
				if (this.kinesisProps.getProxyProtocol() != null) {
					sb.append("  The proxy protocol is set to [");
					sb.append(this.kinesisProps.getProxyProtocol().toString());
					sb.append("].");
					sb.append(System.lineSeparator());
				}
			}
			
			// Is deferred flush set?
			if (this.kinesisProps.getDeferFlushAtTxCommit()) {
				sb.append("  The Kinesis Streams Handler will defer the flush call at transaction commit until a minimum of [");
				sb.append(this.kinesisProps.getDeferFlushOpCount());
				sb.append("] operations are processed.");
				sb.append(System.lineSeparator());	
				sb.append("    This may provide better performance in certain scenarios.");
			} else {
				sb.append("  The Kinesis Streams Handler will flush to Kinesis at transaction commit.");
			}
			sb.append(System.lineSeparator());
			
			// Uses the same precedence as initKinesisKPLProducer: a custom grouper class first,
			// then per-operation formatting, else transaction grouping.
			String customMessageGrouper = this.kinesisProps.getCustomMessageGrouper();			
			if(customMessageGrouper != null && !customMessageGrouper.isEmpty()) {
				sb.append("  The custom message grouper class [");
				sb.append(customMessageGrouper);
				sb.append("] will be instantiated and used to group messages.");
			} else if(this.getFormatPerOp()) {
				sb.append("  Messages from the GoldenGate source trail file will be sent at the operation level.  One operation = One Kinesis Message");
			} else { 
				sb.append("  Messages from the GoldenGate source trail file will be grouped to the transaction level.  One transaction = One Kinesis Message");
			}			
			sb.append(System.lineSeparator());
			
			sb.append("  The stream mapping template of [");
			sb.append(this.kinesisProps.getStreamMappingTemplate());
			sb.append("] resolves to [");
			// logState appends the resolved mapping directly into the summary builder.
			this.kinesisProps.getStreamMapping().logState(sb);
			sb.append("].");
			sb.append(System.lineSeparator());
			
			sb.append("  The partition mapping template of [");
			sb.append(this.kinesisProps.getPartitionMappingTemplate());
			sb.append("] resolves to [");
			this.kinesisProps.getPartitionMapping().logState(sb);
			sb.append("].");
			sb.append(System.lineSeparator());
			
			if(this.kinesisProps.getEnableStreamCreation()) {
				sb.append("  The handler will create Kinesis streams that do not exist with [");
				sb.append(this.kinesisProps.getShardCount());
				sb.append("] shard(s) per stream.");
			} else {
				sb.append("  The handler will not create Kinesis streams that do not exist.");
			}
			sb.append(System.lineSeparator());
			
			if(this.kinesisProps.isSTSEnabled()) {
				
				sb.append("  Use of AWS STS is enabled.");
				sb.append(System.lineSeparator());
				
				if(this.kinesisProps.getSTSURL() != null && !this.kinesisProps.getSTSURL().isEmpty()) {
					sb.append("    STS URL is set to [");
					sb.append(this.kinesisProps.getSTSURL());
					sb.append("].");
					sb.append(System.lineSeparator());
				}
				
				sb.append("    The STS region is set to [");
				sb.append(this.kinesisProps.getSTSRegion());
				sb.append("].");
				sb.append(System.lineSeparator());
				
		    } else {
		    	sb.append("  Use of AWS STS is not enabled.");
				sb.append(System.lineSeparator());
		    }
			
			sb.append("**** End Kinesis Streams Handler - Configuration Summary ****");
			logger.info(sb.toString());
		}

		// Runs only after the region check has passed, so a missing region leaves no producer or
		// grouper created.
		this.initKinesisKPLProducer();
	}

	/** {@inheritDoc} */
	@Override
	public Status transactionBegin(DsEvent e, DsTransaction tx) {
		
		return super.transactionBegin(e, tx);
	}
	
	/** {@inheritDoc} */
	@Override
	public Status operationAdded(DsEvent e, DsTransaction transaction, DsOperation operation) {
		
		// In operation mode the status from the superclass is replaced by processOp's status.
		Status status = super.operationAdded(e, transaction, operation);
		
		if (this.isOperationMode()) {
			
			Tx tx = new Tx(transaction, getMetaData(), this.getConfig());
			TableMetaData tMeta = operation.getTableMetaData();
			Op op = new Op(operation, tMeta, this.getConfig());
			status = this.processOp(tx, op);
		}
		
		return status;
	}
	
	/**
	 * Formats one operation into one or more payloads and passes each to the grouper together with
	 * a transaction ID and a before-image flag.
	 */
	public Status processOp(Tx currentTx, Op op) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Process operation: table=[" + op.getTableName() + "]" + ", op pos="
					+ op.getPosition() + ", tx pos=" + currentTx.getTranID() + ", op ts=" + op.getTimestamp());
		}
		
		Status status = Status.OK;

		// The count is incremented before formatting, so an operation that fails still counts
		// toward the deferred-flush threshold.
		opCount++; // count operations for flush
		TableName tname = op.getTableName();
		TableMetaData tMeta = this.getMetaData().getTableMetaData(tname);
		NgFormattedData data = super.formatter.createNgFormattedData();
		
		try {

			super.formatter.formatOp(currentTx.getTransaction(), op.getOperation(), tMeta, data);

			boolean before = false;
			// before is true for deletes, or when the formatter produced more than one payload.
			// Only the first payload keeps it.
			if (op.getOperationType().isDelete() || data.size() > 1) {
				before = true;
			}
			
			GGTranID localTranId;
			// The next operation's transaction ID is preferred. The operation's own ID is used
			// only when no next ID exists.
			if (op.getOperation().getNextOpTranID() == null) {
				// No next operation tranId, use the current operation's tranId.
				localTranId = op.getOperation().getTranID();
			} else {
				localTranId = op.getOperation().getNextOpTranID();
			}
			
			// Now write all the data objects to the handler, whether there is 1 or many.
			for (int i = 0; i < data.size(); i++) {
				byte[] payload = data.getBytes(i);

				// Only interested in before images for the first message.
				if (i > 0) {
					before = false;
				}

				status = this.kinesisMessageGrouper.processOp(currentTx, op, payload, localTranId, before);
				
				if (status != Status.OK) {
					// Stops at the first failing payload, so the rest of this operation's payloads
					// never reach the grouper.
					return status;
				}
			}

		} catch (Exception e) {
			logger.error("Kinesis KPL Handler failed to process operation: table=["
					+ op.getTableName() + "]" + ", op pos="
					+ op.getPosition() + ", tx pos=" + currentTx.getTranID()
					+ ", op ts=" + op.getTimestamp(), e);
			// Any exception from formatting or grouping becomes ABEND after logging the table and
			// positions.
			status = Status.ABEND;
		}

		return status;
	}
	
	/** {@inheritDoc} */
	@Override
	public Status transactionCommit(DsEvent event, DsTransaction transaction) {
		
		// The superclass commit runs first, and its status gates all the work below.
		Status status = super.transactionCommit(event, transaction);
		
		Tx tx = new Tx(transaction, getMetaData(), this.getConfig());
		
		// Outside operation mode nothing was processed when operations were added, so every
		// operation is processed here in order, stopping at the first failure.
		if (!this.isOperationMode() && status == Status.OK)  {
			// Start the iteration of operations if we aren't in operation mode.
			for (Op op : tx) {
				status = this.processOp(tx, op);
				if (status != Status.OK) {
					break;
				}
			}
		}
		
		// Iterate through all the messages for the transaction, create grouped messages(optional) and ultimately
		// send to Kinesis.
 		if(status == Status.OK) {
			// The grouper sends its messages only if every operation was processed successfully.
			status = this.kinesisMessageGrouper.processTx(tx);
		}
 		
		if (status == Status.OK) {
			// With deferral and a threshold of 1000, commits of 300 operations each bring opCount
			// to 300, 600, 900 and then 1200. Only the fourth commit flushes.
			if (this.kinesisProps.getDeferFlushAtTxCommit()) {
				status = executeDeferredFlush(false);
            } else {
                // Flush the producer on every transaction commit because deferred flush is not configured
            	status = this.kinesisKPLProducer.flush();
				// Reset the op count to 0.
				opCount = 0;
            }
        }
        return status;
    }
	
	/**
     * Perform a flush based on the configuration
     */
	private Status executeDeferredFlush(boolean mustFlush) {
        Status status = Status.OK;
        // mustFlush skips the threshold check. This path is used by flush(DsEvent).
        if(mustFlush || this.opCount >= this.kinesisProps.getDeferFlushOpCount()){
            status = this.kinesisKPLProducer.flush();
            this.opCount = 0;
            // CHKPT is returned only after a successful flush, and only when the producer says a
            // checkpoint needs reporting. The producer's latest transaction ID becomes the
            // handler's target checkpoint.
            if (status == Status.OK && this.kinesisKPLProducer.doesTargetCheckpointNeedReporting()){
                GGTranID latest = this.kinesisKPLProducer.getTargetCheckpoint();
                this.setTargetCheckpoint(latest);
                status = Status.CHKPT;
            }
        }
        return status;
    }
	
	
	/** {@inheritDoc} */
	@Override
	public Status transactionRollback(DsEvent e, DsTransaction tx) {

		return super.transactionRollback(e, tx);
	}
	
	/** {@inheritDoc} */
	@Override
	public Status ddlOperation(DsOperation.OpType operationType, ObjectType objectType, String objectName, String ddlText) {

		return super.ddlOperation(operationType, objectType, objectName, ddlText);
	}
	
	/** {@inheritDoc} */
	@Override
	public Status metaDataChanged(DsEvent e, DsMetaData meta) {

		return super.metaDataChanged(e, meta);
	}

	/**
	 * Forces a flush only when deferral is configured. Without deferral, every successful commit
	 * has already flushed, so OK is returned.
	 */
	public Status flush(DsEvent event) {
		
		logger.info("Kinesis Streams Handler executing the handler flush call.");
		
		Status status = Status.OK;

		if (this.kinesisProps.getDeferFlushAtTxCommit()) {
			status = executeDeferredFlush(true);
		}
		
		return status;
	}
	
	/**
	 * <p>destroy.</p>
	 */
	@Override
	public void destroy() {
		
		logger.info("Kinesis Streams Handler executing the destroy call.");
		// The producer is destroyed before the superclass teardown.
		this.kinesisKPLProducer.destroy();

		super.destroy();
	}
	
	/**
	 * <p>reportStatus.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String reportStatus() {
		
		// The counters are read from the shared properties object, not from fields of this
		// handler.
		StringBuilder sb = new StringBuilder();
		
		sb.append("Count of messages sent to Kinesis: ");
		sb.append(this.kinesisProps.getSentMessageCount());
		sb.append(" flush count: ");
		sb.append(this.kinesisProps.getFlushCount());
		sb.append(" interim flush count: ");
		sb.append(this.kinesisProps.getInterimFlushCount());
	
		return sb.toString();
	}
	
	private void initKinesisKPLProducer() {
				
		// Always uses the asynchronous producer. The properties must be attached before
		// initKinesisProducer is called.
		this.kinesisKPLProducer = new KinesisAsyncProducer();
		this.kinesisKPLProducer.setKinesisKPLProperties(this.kinesisProps);
		this.kinesisKPLProducer.initKinesisProducer();
		
		// Now instantiate the kinesis message grouper.
		String customMessageGrouper = this.kinesisProps.getCustomMessageGrouper();
		
		if(customMessageGrouper != null && !customMessageGrouper.isEmpty()) {
			// The class is created by name and cast. A class that is not a KinesisMessageGrouper
			// fails here with ClassCastException.
			this.kinesisMessageGrouper =(KinesisMessageGrouper)  Util.newInstance(customMessageGrouper);
		} else {
			if(this.getFormatPerOp()) {
				this.kinesisMessageGrouper = new KinesisOpMessageGrouper();
			} else {
				this.kinesisMessageGrouper = new KinesisTxMessageGrouper();
			}
		}
		
		// These two calls are the grouper's only wiring, and they must happen before processOp or
		// processTx is called.
		this.kinesisMessageGrouper.setKinesisKPLProperties(this.kinesisProps);
		this.kinesisMessageGrouper.setKinesisKPLProducer(this.kinesisKPLProducer);
	}
	
	/**
	 * <p>Getter for the field <code>targetCheckpointMode</code>.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isTargetCheckpointMode() {
	
		// Target-checkpoint mode follows the deferred-flush setting, because executeDeferredFlush
		// is the only place in this handler that returns CHKPT.
		return this.kinesisProps.getDeferFlushAtTxCommit();
	}
	
	
	// Setters for the properties objects //
	
	/**
	 * <p>setStreamMappingTemplate.</p>
	 *
	 * @param smt a {@link java.lang.String} object.
	 */
	public void setStreamMappingTemplate(String smt) {
		// Values read during init or producer creation must be set before init runs.
		this.kinesisProps.setStreamMappingTemplate(smt);
	}
	
	/**
	 * <p>setPartitionMappingTemplate.</p>
	 *
	 * @param pmt a {@link java.lang.String} object.
	 */
	public void setPartitionMappingTemplate(String pmt) {
		this.kinesisProps.setPartitionMappingTemplate(pmt);
	}
	
	/**
	 * <p>setRegion.</p>
	 *
	 * @param region a {@link java.lang.String} object.
	 */
	public void setRegion(String region) {
		this.kinesisProps.setRegion(region);
	}
	
	/**
	 * <p>setProxyServer.</p>
	 *
	 * @param ps a {@link java.lang.String} object.
	 */
	public void setProxyServer(String ps) {
		this.kinesisProps.setProxyServer(ps);
	}
	
	/**
	 * <p>setProxyPort.</p>
	 *
	 * @param pp a {@link java.lang.String} object.
	 */
	public void setProxyPort(String pp) {
		this.kinesisProps.setProxyPort(pp);
	}
	
	/**
	 * <p>setProxyUsername.</p>
	 *
	 * @param username a {@link java.lang.String} object.
	 */
	public void setProxyUsername(String username) {
		this.kinesisProps.setProxyUsername(username);
	}
	
	/**
	 * <p>setProxyPassword.</p>
	 *
	 * @param password a {@link java.lang.String} object.
	 */
	public void setProxyPassword(String password) {
		this.kinesisProps.setProxyPassword(password);
	}
	
	/**
	 * <p>setProxyProtocol.</p>
	 *
	 * @param protocol a {@link java.lang.String} object.
	 */
	public void setProxyProtocol(String protocol) {
		this.kinesisProps.setProxyProtocol(protocol);
	}
	
	/**
	 * <p>setDeferFlushAtTxCommit.</p>
	 *
	 * @param defer a boolean.
	 */
	public void setDeferFlushAtTxCommit(boolean defer) {
		this.kinesisProps.setDeferFlushAtTxCommit(defer);
	}
	
	/**
	 * <p>setDeferFlushOpCount.</p>
	 *
	 * @param cnt a {@link java.lang.String} object.
	 */
	public void setDeferFlushOpCount(String cnt) {
		// The count is passed as a String; converting it to a number is left to the properties
		// object.
		this.kinesisProps.setDeferFlushOpCount(cnt);
	}
	
	/**
	 * <p>setCustomMessageGrouper.</p>
	 *
	 * @param className a {@link java.lang.String} object.
	 */
	public void setCustomMessageGrouper(String className) {
		this.kinesisProps.setCustomMessageGrouper(className);
	}
	
	/**
	 * <p>setRequestTimeout.</p>
	 *
	 * @param rt a int.
	 */
	public void setRequestTimeout(int rt) {
		this.kinesisProps.setRequestTimeout(rt);
	}
	
	/**
	 * <p>setClientExecutionTimeout.</p>
	 *
	 * @param cet a int.
	 */
	public void setClientExecutionTimeout(int cet) {
		this.kinesisProps.setClientExecutionTimeout(cet);
	}
	
	/**
	 * <p>setConnectionTimeout.</p>
	 *
	 * @param ct a int.
	 */
	public void setConnectionTimeout(int ct) {
		this.kinesisProps.setConnectionTimeout(ct);
	}
	
	/**
	 * <p>setSocketTimeout.</p>
	 *
	 * @param st a int.
	 */
	public void setSocketTimeout(int st) {
		this.kinesisProps.setSocketTimeout(st);
	}
	
	/**
	 * <p>setConnectionTTL.</p>
	 *
	 * @param cttl a long.
	 */
	public void setConnectionTTL(long cttl) {
		this.kinesisProps.setConnectionTTL(cttl);
	}
	
	/**
	 * <p>setMaxConnections.</p>
	 *
	 * @param mc a int.
	 */
	public void setMaxConnections(int mc) {
		this.kinesisProps.setMaxConnections(mc);
	}
	
	/**
	 * <p>setEnableStreamCreation.</p>
	 *
	 * @param enable a boolean.
	 */
	public void setEnableStreamCreation(boolean enable) {
		this.kinesisProps.setEnableStreamCreation(enable);
	}
	
	/**
	 * <p>setShardCount.</p>
	 *
	 * @param count a int.
	 */
	public void setShardCount(int count) {
		this.kinesisProps.setShardCount(count);
	}
	
	/**
	 * <p>setEnableSTS.</p>
	 *
	 * @param sts a boolean.
	 */
	public void setEnableSTS(boolean sts) {
		this.kinesisProps.setEnableSTS(sts);
	}
	
	/**
	 * <p>setSTSURL.</p>
	 *
	 * @param url a {@link java.lang.String} object.
	 */
	public void setSTSURL(String url) {
		this.kinesisProps.setSTSURL(url);
	}
	
	/**
	 * <p>setSTSRegion.</p>
	 *
	 * @param r a {@link java.lang.String} object.
	 */
	public void setSTSRegion(String r) {
		this.kinesisProps.setSTSRegion(r);
	}
}
