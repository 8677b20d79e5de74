package oracle.goldengate.datasource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the replication host's API: a transaction, holding its operations in the order in
 * which the host added them.
 */
public class DsTransaction {

	private final String timestamp;
	private final List<DsOperation> operations = new ArrayList<DsOperation>();

	public DsTransaction(String timestamp) {
		this.timestamp = timestamp;
	}

	public void addOperation(DsOperation operation) {
		this.operations.add(operation);
	}

	public List<DsOperation> getOperations() {
		return this.operations;
	}

	public String getTimestamp() {
		return this.timestamp;
	}
}
