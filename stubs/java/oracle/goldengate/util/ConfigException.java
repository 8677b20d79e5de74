package oracle.goldengate.util;

/**
 * Stand-in for the replication host's API: a configuration that can't be used.
 */
public class ConfigException extends GGException {

	public ConfigException(String message) {
		super(message);
	}
}
