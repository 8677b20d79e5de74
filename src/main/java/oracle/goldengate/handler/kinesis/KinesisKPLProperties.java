/*
 * Holds the handler's configuration and run counters for the Kinesis producer, streams manager and
 * message groupers. Most members are plain setters and getters; a few parse strings, the two name
 * mappers are built lazily from their templates, and the STS region falls back to the main region.
 * The producer increments the three counters as it sends and flushes.
 */
package oracle.goldengate.handler.kinesis;

import com.amazonaws.Protocol;

import oracle.goldengate.datasource.mapping.TemplateNameMapper;

public class KinesisKPLProperties {

	private String streamTemplate=null;
	private TemplateNameMapper streamNameMapper=null;
	private String partitionTemplate=null;
	private TemplateNameMapper partitionNameMapper=null;
	private String region=null;
	private boolean deferFlushAtTxCommit=false;
	private int deferFlushOpCount=0;
	private String customMessageGrouper = null;
	
	private String proxyServer=null;
	private int proxyPort=-1;
	private String proxyUsername=null;
	private String proxyPassword=null;
	
	/**
	 * sentMessageCount rises per message that passes the key and stream checks, flushCount per
	 * flush call even when it fails, interimFlushCount per batch sent because it was full.
	 */
	private long sentMessageCount=0;
	private long flushCount=0;
	private long interimFlushCount=0;
	
	/**
	 * The -1 values and the 15000 request timeout are defaults that the getters return unchanged
	 * when nothing sets them.
	 */
	private int requestTimeout = 15000;
	private int connectionTimeout = -1;
	private long connectionTTL = -1;
	private int socketTimeout = -1;
	private int clientExecutionTimeout = -1;
	private int maxConnections = -1;
	/**
	 * Stream checking and auto-creation are on by default, and created streams get 1 shard unless
	 * setShardCount changes it.
	 */
	private boolean enableStreamCreation = true;
	private Integer numberOfShards = 1;
	private Protocol proxyProtocol = null;
	private boolean enableSTS = false;
	private String stsUrl = null;
	private String stsRegion = null;
	
	public void setStreamMappingTemplate(String smt) {
		this.streamTemplate = smt;
	}
	
	public String getStreamMappingTemplate() {
		return this.streamTemplate;
	}
	
	public void setPartitionMappingTemplate(String pmt) {
		this.partitionTemplate = pmt;
	}

	public String getPartitionMappingTemplate() {
		return this.partitionTemplate;
	}
	
	/**
	 * Builds the mapper from streamTemplate on first call and caches it, so setting the template
	 * afterwards does not change the mapper returned.
	 */
	public TemplateNameMapper getStreamMapping() {
		if ( this.streamNameMapper == null ) {
			instantiateStreamMapping();
		}
		return this.streamNameMapper;
	}
	
	/**
	 * Same lazy build and caching as getStreamMapping, from partitionTemplate.
	 */
	public TemplateNameMapper getPartitionMapping() {
		if ( this.partitionNameMapper == null ) {
			instantiatePartitionMapping();
		}
		return this.partitionNameMapper;
	}
	
	private void instantiateStreamMapping() {
		streamNameMapper = new TemplateNameMapper();
		streamNameMapper.parseTemplate(streamTemplate);
	}

	private void instantiatePartitionMapping() {
		partitionNameMapper = new TemplateNameMapper();
		partitionNameMapper.parseTemplate(partitionTemplate);
	}
	
	public void setRegion(String r) {
		this.region = r;
	}
	
	public String getRegion() {
		return this.region;
	}
	
	public void setDeferFlushAtTxCommit(boolean defer) {
		this.deferFlushAtTxCommit = defer;
	}
	
	public boolean getDeferFlushAtTxCommit() {
		return this.deferFlushAtTxCommit;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException on null or non-numeric text, leaving the old
	 * value in place.
	 */
	public void setDeferFlushOpCount(String cnt) {
		this.deferFlushOpCount = Integer.parseInt(cnt);
	}
	
	public int getDeferFlushOpCount() {
		return this.deferFlushOpCount;
	}
	
	public void setCustomMessageGrouper(String classname) {
		this.customMessageGrouper = classname;
	}
	
	public String getCustomMessageGrouper() {
		return customMessageGrouper;
	}
	
	public void incrementSentMessageCount() {
		sentMessageCount++;
	}
	
	public long getSentMessageCount() {
		return sentMessageCount;
	}
	
	public void incrementFlushCount() {
		flushCount++;
	}
	
	public long getFlushCount() {
		return flushCount;
	}
	
	public void incrementInterimFlushCount() {
		interimFlushCount++;
	}
	
	public long getInterimFlushCount() {
		return interimFlushCount;
	}
	
	public void setProxyServer(String ps) {
		this.proxyServer = ps;
	}
	
	public String getProxyServer() {
		return this.proxyServer;
	}
	
	/**
	 * Parsed like setDeferFlushOpCount; bad text throws and the port stays -1 or its last value.
	 */
	public void setProxyPort(String pp) {
		this.proxyPort = Integer.parseInt(pp);
	}
	
	public int getProxyPort() {
		return this.proxyPort;
	}
	
	public void setProxyUsername(String username) {
		this.proxyUsername = username;
	}
	
	public String getProxyUsername() {
		return this.proxyUsername;
	}
	
	public void setProxyPassword(String password) {
		this.proxyPassword = password;
	}
	
	public String getProxyPassword() {
		return this.proxyPassword;
	}
	
	/**
	 * Protocol.valueOf needs an exact constant name such as HTTP or HTTPS and throws
	 * IllegalArgumentException otherwise; null or empty text keeps the current value, which starts
	 * as null.
	 */
	public void setProxyProtocol(String protocol) {
		if ( protocol != null && !protocol.isEmpty() ) {
			this.proxyProtocol = Protocol.valueOf(protocol);
		}
	}
	
	public Protocol getProxyProtocol() {
		return this.proxyProtocol;
	}
	
	public void setRequestTimeout(int rt) {
		this.requestTimeout = rt;
	}

	public int getRequestTimeout() {
		return this.requestTimeout;
	}
	
	public void setClientExecutionTimeout(int cet) {
		this.clientExecutionTimeout = cet;
	}
	
	public int getClientExecutionTimeout() {
		return this.clientExecutionTimeout;
	}
	
	public void setConnectionTimeout(int ct) {
		this.connectionTimeout = ct;
	}

	public int getConnectionTimeout() {
		return this.connectionTimeout;
	}
	
	public void setSocketTimeout(int st) {
		this.socketTimeout = st;
	}

	public int getSocketTimeout() {
		return this.socketTimeout;
	}
	
	public void setConnectionTTL(long cttl) {
		this.connectionTTL = cttl;
	}

	public long getConnectionTTL() {
		return this.connectionTTL;
	}
	
	public void setMaxConnections(int mc) {
		maxConnections = mc;
	}

	public int getMaxConnections() {
		return maxConnections;
	}
	
	public void setEnableStreamCreation(boolean enable) {
		this.enableStreamCreation = enable;
	}
	
	public boolean getEnableStreamCreation() {
		return this.enableStreamCreation;
	}
	
	public void setShardCount(int count) {
		this.numberOfShards = count;
	}
	
	public Integer getShardCount() {
		return this.numberOfShards;
	}

	public void setEnableSTS(boolean sts) {
		this.enableSTS = sts;
	}

	public boolean isSTSEnabled() {
		return this.enableSTS;
	}

	public void setSTSURL(String url) {
		this.stsUrl = url;
	}

	public String getSTSURL() {
		return this.stsUrl;
	}

	public void setSTSRegion(String r) {
		this.stsRegion = r;
	}

	/**
	 * Uses stsRegion when it is set and non-empty, else the main region, which may itself be null;
	 * for example stsRegion "" with region "us-east-1" returns "us-east-1".
	 */
	public String getSTSRegion() {
		String theSTSRegion;

		if ( this.stsRegion != null && !this.stsRegion.isEmpty() ) {
			theSTSRegion = this.stsRegion;
		} else {
			theSTSRegion = this.region;
		}

		return theSTSRegion;
	}

}
