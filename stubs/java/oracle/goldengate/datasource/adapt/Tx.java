package oracle.goldengate.datasource.adapt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * Stand-in for the replication host's API: a view of a transaction that iterates its operations as
 * Op, each with its table's metadata.
 */
public class Tx implements Iterable<Op> {

	private final DsTransaction transaction;
	private final List<Op> ops = new ArrayList<Op>();

	public Tx(DsTransaction transaction, DsMetaData metaData, DsConfiguration config) {
		this.transaction = transaction;
		for (DsOperation operation : transaction.getOperations()) {
			this.ops.add(new Op(operation, operation.getTableMetaData(), config));
		}
	}

	@Override
	public Iterator<Op> iterator() {
		return this.ops.iterator();
	}

	/**
	 * The ID of the transaction's last operation, or null while it has none.
	 */
	public GGTranID getTranID() {
		return this.ops.isEmpty() ? null : this.ops.get(this.ops.size() - 1).getOperation().getTranID();
	}

	public String getTimestamp() {
		return this.transaction.getTimestamp();
	}

	public DsTransaction getTransaction() {
		return this.transaction;
	}
}
