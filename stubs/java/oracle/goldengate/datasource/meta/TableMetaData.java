package oracle.goldengate.datasource.meta;

import java.util.List;

/**
 * Stand-in for the replication host's API: a table's name, its columns in order, and its key
 * columns.
 */
public class TableMetaData {

	private final TableName tableName;
	private final List<String> columnNames;
	private final List<String> keyColumnNames;

	public TableMetaData(TableName tableName, List<String> columnNames, List<String> keyColumnNames) {
		this.tableName = tableName;
		this.columnNames = columnNames;
		this.keyColumnNames = keyColumnNames;
	}

	public TableName getTableName() {
		return this.tableName;
	}

	public List<String> getColumnNames() {
		return this.columnNames;
	}

	public List<String> getKeyColumnNames() {
		return this.keyColumnNames;
	}
}
