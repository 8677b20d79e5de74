/*
 * Creates the Kinesis handler after checking the configured "format" property. A missing or empty
 * format defaults to delimitedtext. Each listed format yields the same handler class. Any other
 * value containing a dot is accepted as a custom formatter class name, and the rest raise a
 * ConfigException.
 */
package oracle.goldengate.handler.kinesis;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisKPLHandlerFactory extends HandlerFactory {
	
	private final static Logger logger = LoggerFactory.getLogger(KinesisKPLHandlerFactory.class);
	
	public DataSourceListener instantiateHandler() {
		
		KinesisKPLHandler handler = null;
		
		// What message format are we using?
		String theFormat = (String) this.handlerProps.get("format");
		if ((theFormat == null) || (theFormat.isEmpty())) {
			// Set the default message output format to delimitedtext.
			theFormat = "delimitedtext";
		}
		
		switch (theFormat) {
		case "avro":
		case "avro_row":
		case "avro_op":
        case "xml":
        case "json":
        case "json_op":
        case "json_row":
        case "delimitedtext":
            // The format value is not passed to the handler here; every accepted format produces
            // an identical handler instance.
            handler = new KinesisKPLHandler();
            break;
        default:
            break;
        }

		if (handler == null) {
			// A dot marks a class name, so "my.pkg.Formatter" is accepted while "csv" throws.
			if (!theFormat.contains(".")) {
				ConfigException ce = new ConfigException(
						"Unable to create instance of the Kinesis Handler.  The format [" + theFormat + "] is unknown or unsupported."
						);
				logger.error("Unable to create instance of the Kinesis Handler.  The format [" + theFormat + "] is unknown or unsupported.", ce);
				throw ce;
			}
			
			logger.info("The Kinesis Handler is using a customized formatter [" + theFormat + "].");
			handler = new KinesisKPLHandler();
		}

		return handler;
	}
}
