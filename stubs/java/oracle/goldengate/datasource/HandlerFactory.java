package oracle.goldengate.datasource;

import java.util.Properties;

/**
 * Stand-in for the replication host's API: the host hands a factory the handler's properties,
 * without their "gg.handler.NAME." prefix, and asks it for the handler.
 */
public abstract class HandlerFactory {

	protected Properties handlerProps = new Properties();

	public void setHandlerProps(Properties props) {
		this.handlerProps = props;
	}

	public abstract DataSourceListener instantiateHandler();
}
