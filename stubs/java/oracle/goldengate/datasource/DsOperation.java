package oracle.goldengate.datasource;

import java.util.Map;

import oracle.goldengate.datasource.meta.TableMetaData;

/**
 * Stand-in for the replication host's API: one captured operation with its before and after
 * images, column name to value. An insert or an update has an after image, a delete a before
 * image.
 */
public class DsOperation {

	public enum OpType {
		INSERT, UPDATE, DELETE;

		public boolean isDelete() {
			return this == DELETE;
		}
	}

	private final TableMetaData tableMetaData;
	private final OpType opType;
	private final GGTranID tranID;
	private final String timestamp;
	private final Map<String, String> before;
	private final Map<String, String> after;

	public DsOperation(TableMetaData tableMetaData, OpType opType, GGTranID tranID, String timestamp,
			Map<String, String> before, Map<String, String> after) {
		this.tableMetaData = tableMetaData;
		this.opType = opType;
		this.tranID = tranID;
		this.timestamp = timestamp;
		this.before = before;
		this.after = after;
	}

	public TableMetaData getTableMetaData() {
		return this.tableMetaData;
	}

	public OpType getOperationType() {
		return this.opType;
	}

	public GGTranID getTranID() {
		return this.tranID;
	}

	/**
	 * The stand-in host reads no trail ahead of the operation, so no next operation's ID is known.
	 */
	public GGTranID getNextOpTranID() {
		return null;
	}

	/**
	 * The operation's position in the trail, the one that its GGTranID holds.
	 */
	public String getPosition() {
		return this.tranID.toString();
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public Map<String, String> getBefore() {
		return this.before;
	}

	public Map<String, String> getAfter() {
		return this.after;
	}
}
