/*
 * Callback base class that AirportMonitor calls with a 0–5 bar level and with the new SSID, or
 * null on disconnect.
 */
package norronia.osx.airport;

public abstract class AirportMonitorEventListener {

	abstract public void SignalChanged(int strength);
	abstract public void SSIDChanged(String ssid);
}
