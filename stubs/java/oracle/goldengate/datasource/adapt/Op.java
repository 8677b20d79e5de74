/*
 * Pairs one operation with its table metadata and forwards position, timestamp and type reads to
 * the operation.
 */
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in for the replication host's API: a view of one operation together with its table's
 * metadata.
 */
public class Op {

	private final DsOperation operation;
	private final TableMetaData tableMetaData;

	public Op(DsOperation operation, TableMetaData tableMetaData, DsConfiguration config) {
		this.operation = operation;
		this.tableMetaData = tableMetaData;
	}

	public TableName getTableName() {
		return this.tableMetaData.getTableName();
	}

	public TableMetaData getTableMetaData() {
		return this.tableMetaData;
	}

	public String getPosition() {
		return this.operation.getPosition();
	}

	public String getTimestamp() {
		return this.operation.getTimestamp();
	}

	public DsOperation getOperation() {
		return this.operation;
	}

	public DsOperation.OpType getOperationType() {
		return this.operation.getOperationType();
	}
}
