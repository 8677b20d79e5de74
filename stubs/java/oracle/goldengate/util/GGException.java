package oracle.goldengate.util;

/**
 * Stand-in for the replication host's API: the unchecked exception that stops the host.
 */
public class GGException extends RuntimeException {

	public GGException(String message) {
		super(message);
	}

	public GGException(String message, Throwable cause) {
		super(message, cause);
	}
}
