package oracle.goldengate.datasource;

/**
 * Stand-in for the replication host's API: the position of an operation in the host's trail, which
 * a handler reports back as its checkpoint.
 */
public class GGTranID {

	private final String position;

	public GGTranID(String position) {
		this.position = position;
	}

	@Override
	public String toString() {
		return this.position;
	}
}
