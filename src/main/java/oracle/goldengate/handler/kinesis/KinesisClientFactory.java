/*
 * Builds the Kinesis client from the properties. It sets the region, and the proxy settings only
 * when a proxy server is named. Timeouts and limits are applied only when positive. The effective
 * settings are logged as a summary, and STS session credentials are optionally attached, with the
 * STS client reusing the same connection settings.
 */
package oracle.goldengate.handler.kinesis;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.STSSessionCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisClientFactory {
	private static final Logger logger = LoggerFactory.getLogger(KinesisClientFactory.class);
	
	public static AmazonKinesis instatiateKinesisClient(KinesisKPLProperties kinesisProps) {
		logger.info("Creating the Kinesis Client object to interface with Kinesis.");
		
		final StringBuilder sb = new StringBuilder();
		sb.append("Kinesis Client Configuration Summary");
		sb.append(System.lineSeparator());
		
		final AmazonKinesisClientBuilder builder = AmazonKinesisClientBuilder.standard();
		builder.withRegion(kinesisProps.getRegion());
		
		final ClientConfiguration clientConfig = new ClientConfiguration();
		
		// Setup the proxy connection settings.
		if (kinesisProps.getProxyServer() != null && !kinesisProps.getProxyServer().isEmpty()) {
			clientConfig.setProxyHost(kinesisProps.getProxyServer());
			clientConfig.setProxyPort(kinesisProps.getProxyPort());
			sb.append("  Proxy Server: ");
			sb.append(kinesisProps.getProxyServer());
			sb.append(System.lineSeparator());
			sb.append("  Proxy Port: ");
			sb.append(kinesisProps.getProxyPort());
			sb.append(System.lineSeparator());
			
			if (kinesisProps.getProxyUsername() != null && !kinesisProps.getProxyUsername().isEmpty()) {
				// The summary records only that a username or password is used, never the value
				// itself.
				sb.append("  Connecting using a proxy username.");
				sb.append(System.lineSeparator());
				clientConfig.setProxyUsername(kinesisProps.getProxyUsername());
			}
			
			if (kinesisProps.getProxyPassword() != null && !kinesisProps.getProxyPassword().isEmpty()) {
				sb.append("  Connecting using a proxy password.");
				sb.append(System.lineSeparator());
				clientConfig.setProxyPassword(kinesisProps.getProxyPassword());
			}
			
			if (kinesisProps.getProxyProtocol() != null) {
				sb.append("  Connecting using proxy protocol of [");
				sb.append(kinesisProps.getProxyProtocol().toString());
				sb.append("].");
				sb.append(System.lineSeparator());
				logger.info("AWS added the ClientConfiguration#setProxyProtocol in SDK version 1.11.396.  The proxy protocol is configured so you must using at least that version.");
				clientConfig.setProxyProtocol(kinesisProps.getProxyProtocol());
			}
		}
		
		// Set the rest of the timeout and limits for this client configuration.
		clientConfig.setRequestTimeout(kinesisProps.getRequestTimeout());
		
		// The request timeout above is set unconditionally. These five values are applied only
		// when above zero, so zero or a negative value keeps the ClientConfiguration default.
		if (kinesisProps.getConnectionTimeout() > 0) {
			clientConfig.setConnectionTimeout(kinesisProps.getConnectionTimeout());
		}
		
		if (kinesisProps.getClientExecutionTimeout() > 0) {
			clientConfig.setClientExecutionTimeout(kinesisProps.getClientExecutionTimeout());
		}
		
		if (kinesisProps.getConnectionTTL() > 0) {
			clientConfig.setConnectionTTL(kinesisProps.getConnectionTTL());
		}
		
		if (kinesisProps.getSocketTimeout() > 0) {
			clientConfig.setSocketTimeout(kinesisProps.getSocketTimeout());
		}		
		
		if (kinesisProps.getMaxConnections() > 0) {
			clientConfig.setMaxConnections(kinesisProps.getMaxConnections());
		}
		
		// The summary reads values back from clientConfig, so it shows the settings in effect,
		// defaults included.
		sb.append("  Request Timeout(ms): ");
		sb.append(clientConfig.getRequestTimeout());
		sb.append(System.lineSeparator());
		sb.append("  Connection Timeout(ms): ");
		sb.append(clientConfig.getConnectionTimeout());
		sb.append(System.lineSeparator());
		sb.append("  Client Execution Timeout(ms): ");
		sb.append(clientConfig.getClientExecutionTimeout());
		sb.append(System.lineSeparator());
		sb.append("  Connection TTL(ms): ");
		sb.append(clientConfig.getConnectionTTL());
		sb.append(System.lineSeparator());
		sb.append("  Socket Timeout(ms): ");
		sb.append(clientConfig.getSocketTimeout());
		sb.append(System.lineSeparator());
		sb.append("  Max Connections: ");
		sb.append(clientConfig.getMaxConnections());
		
		logger.info(sb.toString());
		
		// Set the client coniguration.
		builder.withClientConfiguration(clientConfig);
		
		// Setup the STS credentials.
		initSTS(builder, kinesisProps, clientConfig);
		
		// build runs after the client configuration and STS credentials are set. Without STS, the
		// builder falls back to the SDK's default credential provider chain.
		return builder.build();
	}
	
	/**
	 * Does nothing unless STS is enabled. It then swaps the Kinesis builder's credentials for STS
	 * session credentials.
	 */
	private static void initSTS(AmazonKinesisClientBuilder builder, KinesisKPLProperties kinesisProps, ClientConfiguration clientConfig) {
		if (kinesisProps.isSTSEnabled()) {
			// STS, The Amazon AWS Security Token Service, is being used
			// to provide Kinesis credentials.
			logger.info("Using STS credentials for Kinesis.");
			final AWSSecurityTokenServiceClientBuilder stsbuilder = AWSSecurityTokenServiceClientBuilder.standard();
			// The STS client shares the Kinesis proxy and timeout settings, so its calls go
			// through the same proxy.
			stsbuilder.setClientConfiguration(clientConfig);
			
			// You can either set the region normally or explicitly set the endpoint.
			if (kinesisProps.getSTSURL() != null && !kinesisProps.getSTSURL().isEmpty()) {
				// With an explicit URL, the STS region serves as the endpoint's signing region.
				// Otherwise the region alone picks the endpoint.
				AwsClientBuilder.EndpointConfiguration ec = new AwsClientBuilder.EndpointConfiguration(kinesisProps.getSTSURL(), kinesisProps.getSTSRegion());
				stsbuilder.setEndpointConfiguration(ec);
			} else {
				stsbuilder.setRegion(kinesisProps.getSTSRegion());
			}
			
			final AWSSecurityTokenService sts_client = stsbuilder.build();
			
			builder.withCredentials(new STSSessionCredentialsProvider(sts_client));
		}
	}
}
