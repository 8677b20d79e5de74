package oracle.goldengate.datasource;

/**
 * Stand-in for the replication host's API: the host's configuration. The handler only hands it on.
 */
public class DsConfiguration {
}
