package oracle.goldengate.datasource.meta;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the replication host's API: the metadata of the tables that the host replicates.
 */
public class DsMetaData {

	private final Map<TableName, TableMetaData> tables = new HashMap<TableName, TableMetaData>();

	public void addTableMetaData(TableMetaData tableMetaData) {
		this.tables.put(tableMetaData.getTableName(), tableMetaData);
	}

	public TableMetaData getTableMetaData(TableName tableName) {
		return this.tables.get(tableName);
	}
}
