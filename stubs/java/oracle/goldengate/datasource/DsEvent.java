package oracle.goldengate.datasource;

/**
 * Stand-in for the replication host's API: the event that comes with each call. The handler only
 * hands it on.
 */
public class DsEvent {
}
