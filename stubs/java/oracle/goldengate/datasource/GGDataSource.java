package oracle.goldengate.datasource;

/**
 * Stand-in for the replication host's API: holds the status that each handler call returns.
 */
public class GGDataSource {

	/**
	 * OK goes on, CHKPT goes on and tells the host to read the handler's target checkpoint, and
	 * ABEND stops the host.
	 */
	public enum Status {
		OK, ABEND, CHKPT
	}
}
