package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.format.NgFormatter;
import oracle.goldengate.format.NgTextFormatter;
import oracle.goldengate.util.Util;

/**
 * Stand-in for the replication host's API: the base of a handler that formats each operation. The
 * host sets the format name, the mode and formatPerOp from the handler's properties before init.
 */
public abstract class NgFormattedOutputHandler implements DataSourceListener {

	protected NgFormatter formatter;
	private TxOpMode mode;
	private String format;
	private boolean formatPerOp;
	private DsConfiguration config;
	private DsMetaData metaData;
	private GGTranID targetCheckpoint;

	public NgFormattedOutputHandler(TxOpMode mode) {
		this.mode = mode;
	}

	/**
	 * Keeps the configuration and the metadata, and creates the formatter: JSON for the json
	 * formats, the named class for a name with a dot, and delimited text for every other name.
	 */
	@Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
		this.config = conf;
		this.metaData = metaData;
		if (this.format != null && this.format.contains(".")) {
			this.formatter = (NgFormatter) Util.newInstance(this.format);
		} else {
			this.formatter = new NgTextFormatter(this.format != null && this.format.startsWith("json"));
		}
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setMode(String mode) {
		this.mode = TxOpMode.valueOf(mode);
	}

	public TxOpMode getMode() {
		return this.mode;
	}

	public boolean isOperationMode() {
		return this.mode == TxOpMode.op;
	}

	public void setFormatPerOp(String formatPerOp) {
		this.formatPerOp = Boolean.parseBoolean(formatPerOp);
	}

	public boolean getFormatPerOp() {
		return this.formatPerOp;
	}

	public DsMetaData getMetaData() {
		return this.metaData;
	}

	public DsConfiguration getConfig() {
		return this.config;
	}

	@Override
	public Status transactionBegin(DsEvent e, DsTransaction tx) {
		return Status.OK;
	}

	@Override
	public Status operationAdded(DsEvent e, DsTransaction tx, DsOperation operation) {
		return Status.OK;
	}

	@Override
	public Status transactionCommit(DsEvent e, DsTransaction tx) {
		return Status.OK;
	}

	public Status transactionRollback(DsEvent e, DsTransaction tx) {
		return Status.OK;
	}

	public Status ddlOperation(DsOperation.OpType operationType, ObjectType objectType, String objectName, String ddlText) {
		return Status.OK;
	}

	public Status metaDataChanged(DsEvent e, DsMetaData meta) {
		return Status.OK;
	}

	@Override
	public void destroy() {
	}

	public void setTargetCheckpoint(GGTranID tranId) {
		this.targetCheckpoint = tranId;
	}

	@Override
	public GGTranID getTargetCheckpoint() {
		return this.targetCheckpoint;
	}
}
