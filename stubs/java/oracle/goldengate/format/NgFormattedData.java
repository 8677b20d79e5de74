package oracle.goldengate.format;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the replication host's API: the payloads that formatting one operation produced.
 */
public class NgFormattedData {

	private final List<byte[]> payloads = new ArrayList<byte[]>();

	public void add(byte[] payload) {
		this.payloads.add(payload);
	}

	public int size() {
		return this.payloads.size();
	}

	public byte[] getBytes(int i) {
		return this.payloads.get(i);
	}
}
