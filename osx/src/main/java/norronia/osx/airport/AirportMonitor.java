/*
 * Runs as a thread that polls Airport.getCurrentInfo every sleepInterval milliseconds and tells
 * the registered listeners when the connected SSID or the signal-bar level changes. It keeps the
 * last reported SSID and bar level, and compares each poll against them. The loop ends only when
 * the thread is interrupted during its sleep.
 */
package norronia.osx.airport;

import java.util.ArrayList;

public class AirportMonitor extends Thread {

	private Airport airport = new Airport();
	private ArrayList<AirportMonitorEventListener> listenerList = new ArrayList<AirportMonitorEventListener>();
	
	/**
	 * Null means no connection has been reported yet, or the last poll found none.
	 */
	private String currentSSID = null;
	private int currentSignal = -1;
	
	private int sleepInterval;
	
	public AirportMonitor(int interval) {
		sleepInterval = interval;
	}
	
	public void addActionListener(AirportMonitorEventListener commandListener) {
		listenerList.add(commandListener);
	}
	
	public void removeActionListener(AirportMonitorEventListener commandListener) {
		listenerList.remove(commandListener);
	}
	
	public void run() {
		while (true) {
			WifiNetwork newWifiNetwork = airport.getCurrentInfo();
			
			if (newWifiNetwork == null) {
				// A disconnect is reported only once: listeners get a null SSID and a signal of 0.
				if (currentSSID != null) {
					currentSSID = null;
					for (AirportMonitorEventListener listener : listenerList) {
						listener.SSIDChanged(null);
						listener.SignalChanged(0);
					}
				}
			}
			else {
				int newSignal = rssiToSignalBars(newWifiNetwork.RSSI);
				
				// On the first connection after none, both events fire whatever the earlier values
				// were.
				if (currentSSID == null) {
					currentSSID = newWifiNetwork.SSID;
					currentSignal = newSignal;
					for (AirportMonitorEventListener listener : listenerList) {
						listener.SSIDChanged(currentSSID);
						listener.SignalChanged(currentSignal);
					}
				}
				else {
					// The SSID and the signal are checked separately, so one poll can fire both
					// events.
					if (!currentSSID.equals(newWifiNetwork.SSID)) {
						currentSSID = newWifiNetwork.SSID;
						for (AirportMonitorEventListener listener : listenerList) {
							listener.SSIDChanged(currentSSID);
						}
					}
				
					if (currentSignal != newSignal) {
						currentSignal = newSignal;
						for (AirportMonitorEventListener listener : listenerList) {
							listener.SignalChanged(currentSignal);
						}
					}
				}
			}

			try {
				sleep(sleepInterval);
			} catch (InterruptedException e) {
				// interrupted to stop
				return;
			}
		}
	}
	
	/**
	 * Maps RSSI in dBm to 0–5 bars in 10 dB steps. -60 or higher gives 5 and -75 gives 3; anything
	 * below -100 gives 0.
	 */
	private int rssiToSignalBars(int signal) {
		if (signal >= -60) {
			return 5;
		}
		else if (signal >= -70) {
			return 4;
		}
		else if (signal >= -80) {
			return 3;
		}
		else if (signal >= -90) {
			return 2;
		}
		else if (signal >= -100) {
			return 1;
		}
		else {
			return 0;
		}
	}
}
