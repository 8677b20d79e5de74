package oracle.goldengate.datasource;

/**
 * Stand-in for the replication host's API: a handler works per operation (op) or per transaction
 * (tx).
 */
public enum TxOpMode {
	op, tx
}
