package oracle.goldengate.datasource.meta;

/**
 * Stand-in for the replication host's API: a table's fully qualified name, SCHEMA.TABLE. Two names
 * are equal when their text is.
 */
public class TableName {

	private final String fullyQualifiedName;

	public TableName(String fullyQualifiedName) {
		this.fullyQualifiedName = fullyQualifiedName;
	}

	public String getFullyQualifiedName() {
		return this.fullyQualifiedName;
	}

	/**
	 * The text before the last dot, empty when there is none.
	 */
	public String getSchemaName() {
		int dot = this.fullyQualifiedName.lastIndexOf('.');
		return dot < 0 ? "" : this.fullyQualifiedName.substring(0, dot);
	}

	public String getShortName() {
		return this.fullyQualifiedName.substring(this.fullyQualifiedName.lastIndexOf('.') + 1);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TableName && ((TableName) other).fullyQualifiedName.equals(this.fullyQualifiedName);
	}

	@Override
	public int hashCode() {
		return this.fullyQualifiedName.hashCode();
	}

	@Override
	public String toString() {
		return this.fullyQualifiedName;
	}
}
