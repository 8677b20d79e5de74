package oracle.goldengate.datasource;

/**
 * Stand-in for the replication host's API: the kind of object that a DDL operation changes.
 */
public enum ObjectType {
	TABLE
}
