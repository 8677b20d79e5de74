/*
 * Loads the handler that the properties file names and replays an operations file through it. Keys
 * under gg.handler.NAME. lose that prefix, type names the factory, and every other key goes to a
 * handler setter by reflection. All transactions are parsed before init, then replayed in order
 * and followed by one flush, the status report and destroy. Operation IDs are line positions
 * zero-padded to 20 digits. A status other than OK or CHKPT exits with status 1 before destroy is
 * called.
 */
package host;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.HandlerFactory;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Util;

/**
 * Stand-in for the replication host's part: loads the handler that a properties file names, as the
 * host does, and replays an operations file through it.
 * <p>
 * Usage: Runner PROPERTIES OPERATIONS. The properties file holds gg.handlerlist=NAME,
 * gg.handler.NAME.type=FACTORY and gg.handler.NAME.PROPERTY=value. The operations file holds lines
 * such as "TABLE QASOURCE.ORDERS ID* AMOUNT" (a * marks a key column), "I QASOURCE.ORDERS ID=1
 * AMOUNT=10", "U ...", "D ..." and "COMMIT", which closes each transaction.
 */
public class Runner {

	private static GGTranID checkpoint;

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
			props.load(reader);
		}
		String prefix = "gg.handler." + props.getProperty("gg.handlerlist").trim() + ".";
		Properties handlerProps = new Properties();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				handlerProps.setProperty(key.substring(prefix.length()), props.getProperty(key).trim());
			}
		}
		HandlerFactory factory = (HandlerFactory) Util.newInstance(handlerProps.getProperty("type"));
		factory.setHandlerProps(handlerProps);
		DataSourceListener handler = factory.instantiateHandler();
		for (String property : handlerProps.stringPropertyNames()) {
			if (!property.equals("type")) {
				set(handler, property, handlerProps.getProperty(property));
			}
		}

		DsMetaData metaData = new DsMetaData();
		List<List<DsOperation>> transactions = new ArrayList<List<DsOperation>>();
		List<DsOperation> operations = new ArrayList<DsOperation>();
		int position = 0;
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			} else if (words[0].equals("TABLE")) {
				List<String> columns = new ArrayList<String>();
				List<String> keys = new ArrayList<String>();
				for (int i = 2; i < words.length; i++) {
					columns.add(words[i].replace("*", ""));
					if (words[i].endsWith("*")) {
						keys.add(words[i].replace("*", ""));
					}
				}
				metaData.addTableMetaData(new TableMetaData(new TableName(words[1]), columns, keys));
			} else if (words[0].equals("COMMIT")) {
				transactions.add(operations);
				operations = new ArrayList<DsOperation>();
			} else {
				Map<String, String> values = new LinkedHashMap<String, String>();
				for (int i = 2; i < words.length; i++) {
					String[] pair = words[i].split("=", 2);
					values.put(pair[0], pair[1]);
				}
				DsOperation.OpType type = null;
				for (DsOperation.OpType t : DsOperation.OpType.values()) {
					if (t.name().substring(0, 1).equals(words[0])) {
						type = t;
					}
				}
				TableMetaData table = metaData.getTableMetaData(new TableName(words[1]));
				if (type == null || table == null) {
					throw new ConfigException("The operations file has an unknown operation or undeclared table in [" + line + "].");
				}
				GGTranID tranID = new GGTranID(String.format("%020d", ++position));
				operations.add(new DsOperation(table, type, tranID,
						Instant.now().toString(), type.isDelete() ? values : null, type.isDelete() ? null : values));
			}
		}

		handler.init(new DsConfiguration(), metaData);
		DsEvent event = new DsEvent();
		for (int n = 0; n < transactions.size(); n++) {
			DsTransaction tx = new DsTransaction(Instant.now().toString());
			check(handler, handler.transactionBegin(event, tx), n);
			for (DsOperation operation : transactions.get(n)) {
				tx.addOperation(operation);
				check(handler, handler.operationAdded(event, tx, operation), n);
			}
			check(handler, handler.transactionCommit(event, tx), n);
		}
		check(handler, handler.flush(event), transactions.size() - 1);
		System.out.println(handler.reportStatus());
		System.out.println("Last target checkpoint: " + checkpoint);
		handler.destroy();
	}

	/**
	 * CHKPT records the handler's target checkpoint and goes on, OK goes on, and any other status
	 * stops the replay.
	 */
	private static void check(DataSourceListener handler, Status status, int n) {
		if (status == Status.CHKPT) {
			checkpoint = handler.getTargetCheckpoint();
		} else if (status != Status.OK) {
			System.err.println("The handler returned " + status + " for transaction " + (n + 1) + ".  The replay stops.");
			System.exit(1);
		}
	}

	/**
	 * Calls the handler's setter "set" + PROPERTY with the value converted to its parameter type.
	 */
	private static void set(Object handler, String property, String value) throws Exception {
		String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method method : handler.getClass().getMethods()) {
			if (method.getName().equals(setter) && method.getParameterCount() == 1) {
				Class<?> type = method.getParameterTypes()[0];
				method.invoke(handler, type == boolean.class ? Boolean.valueOf(value) : type == int.class ? Integer.valueOf(value)
						: type == long.class ? Long.valueOf(value) : value);
				return;
			}
		}
		throw new ConfigException("The handler has no setter for the property [" + property + "].");
	}
}
