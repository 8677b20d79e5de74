package oracle.goldengate.datasource.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in for the replication host's API: resolves a template of literal text and the keywords
 * ${tableName}, ${fullyQualifiedTableName}, ${schemaName}, ${primaryKeys}, ${opType} and
 * ${transactionId}. A keyword that the arguments can't resolve gives an empty value.
 */
public class TemplateNameMapper {

	private static final Pattern KEYWORD = Pattern.compile(
			"\\$\\{(tableName|fullyQualifiedTableName|schemaName|primaryKeys|opType|transactionId)\\}");

	/**
	 * The template's parts in order: literal text, or a keyword as it was written.
	 */
	private final List<String> parts = new ArrayList<String>();

	/**
	 * A null template has no parts and resolves to empty text.
	 */
	public void parseTemplate(String template) {
		this.parts.clear();
		if (template == null) {
			return;
		}
		Matcher matcher = KEYWORD.matcher(template);
		int end = 0;
		while (matcher.find()) {
			this.parts.add(template.substring(end, matcher.start()));
			this.parts.add(matcher.group());
			end = matcher.end();
		}
		this.parts.add(template.substring(end));
	}

	/**
	 * ${primaryKeys} joins the operation's key column values with "_", from its before image when
	 * before is set and from its after image otherwise. The tokens are not used.
	 */
	public String performMapping(Tx tx, Op op, TableName tableName, boolean before, Map<String, String> tokens) {
		StringBuilder sb = new StringBuilder();
		for (String part : this.parts) {
			Matcher matcher = KEYWORD.matcher(part);
			sb.append(matcher.matches() ? resolve(matcher.group(1), tx, op, tableName, before) : part);
		}
		return sb.toString();
	}

	private String resolve(String keyword, Tx tx, Op op, TableName tableName, boolean before) {
		switch (keyword) {
		case "tableName":
			return tableName == null ? "" : tableName.getShortName();
		case "fullyQualifiedTableName":
			return tableName == null ? "" : tableName.getFullyQualifiedName();
		case "schemaName":
			return tableName == null ? "" : tableName.getSchemaName();
		case "opType":
			return op == null ? "" : op.getOperationType().name();
		case "transactionId":
			return tx == null || tx.getTranID() == null ? "" : tx.getTranID().toString();
		default:
			StringJoiner keys = new StringJoiner("_");
			Map<String, String> image = op == null ? null : before ? op.getOperation().getBefore() : op.getOperation().getAfter();
			if (image != null) {
				for (String key : op.getTableMetaData().getKeyColumnNames()) {
					keys.add(image.get(key));
				}
			}
			return keys.toString();
		}
	}

	/**
	 * Appends the template as parsed: each keyword and each piece of literal text.
	 */
	public void logState(StringBuilder sb) {
		StringJoiner state = new StringJoiner(", ");
		for (String part : this.parts) {
			if (!part.isEmpty()) {
				state.add(KEYWORD.matcher(part).matches() ? "keyword " + part : "text \"" + part + "\"");
			}
		}
		sb.append(state);
	}
}
