package oracle.goldengate.datasource;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * Stand-in for the replication host's API: the calls that the host makes on a handler that a
 * handler factory has created.
 */
public interface DataSourceListener {
	public void init(DsConfiguration conf, DsMetaData metaData);

	public Status transactionBegin(DsEvent e, DsTransaction tx);

	public Status operationAdded(DsEvent e, DsTransaction tx, DsOperation operation);

	public Status transactionCommit(DsEvent e, DsTransaction tx);

	public Status flush(DsEvent e);

	public String reportStatus();

	/**
	 * The checkpoint that the handler set last, read by the host when a call returns CHKPT.
	 */
	public GGTranID getTargetCheckpoint();

	public void destroy();
}
