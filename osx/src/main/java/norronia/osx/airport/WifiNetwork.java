/*
 * Holds one network's fields from a scan or status query. Networks order by RSSI and print as the
 * SSID alone or as "Type (SSID)".
 */
package norronia.osx.airport;

public class WifiNetwork implements Comparable<WifiNetwork> {
	public String SSID;
	public String BSSID;
	public int RSSI;
	public String Channel;
	public String Security;
	
	public String Type;
	
	/**
	 * Type is set to "" here so that toString prints just the SSID.
	 */
	public WifiNetwork(String ssid, String bssid, int rssi, String channel, String security) {
		SSID = ssid;
		BSSID = bssid;
		RSSI = rssi;
		Channel = channel;
		Security = security;
		
		Type = "";
	}
	
	public WifiNetwork(String type, String ssid, String bssid, int rssi, String channel, String security) {
		Type = type;
		SSID = ssid;
		BSSID = bssid;
		RSSI = rssi;
		Channel = channel;
		Security = security;
	}

	@Override
	public int compareTo(WifiNetwork otherWifi) {
		// The result is negative when this network is weaker: -80 against -50 gives -30.
		return this.RSSI-otherWifi.RSSI;
	}
	
	@Override
	public String toString() {
		if (Type.equals("")) {
			return SSID;
		}
		else {
			return String.format("%s (%s)", Type, SSID);
		}
	}
}
