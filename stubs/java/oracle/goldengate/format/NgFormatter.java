package oracle.goldengate.format;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * Stand-in for the replication host's API: turns an operation into one or more payloads.
 */
public interface NgFormatter {
	public NgFormattedData createNgFormattedData();

	public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, NgFormattedData data);
}
