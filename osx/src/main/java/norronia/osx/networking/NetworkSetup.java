/*
 * Static wrappers around the networksetup command. Most go through RunConsoleCommand, which passes
 * an argument array and returns standard output, or "" on failure. isAirportPowerOn and
 * IsNetworkServiceAvaliable instead run a single command string, return false on a nonzero exit,
 * and search the output for a substring. getNetworkIP parses the output of -getinfo, and
 * CreateNetworkService first resolves a hardware port to its device name through
 * GetEthernetDeviceName.
 */
package norronia.osx.networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NetworkSetup {
	// Each command goes as an argument list, so a name with a space stays one argument.
	static public void setDNS(String networkService, String dns1, String dns2) {
		RunConsoleCommand("networksetup", "-setdnsservers", networkService, dns1, dns2);
	}

	static public void setNetworkIP(String networkService, String ip) {
		RunConsoleCommand("networksetup", "-setmanual", networkService, ip, "255.255.255.0");
	}
	
	static public String getNetworkIP(String networkService) {
		String respString = RunConsoleCommand("networksetup", "-getinfo", networkService);
		
		//Extract IP address result; null where the service has none
		int x = respString.indexOf("IP address:");
		if (x < 0) {
			return null;
		}
		String ip = respString.substring(x);
		ip = ip.trim();
		x = ip.indexOf('\n');
		ip = ip.substring(0, x);
		
		ip = ip.substring(11);
		ip = ip.trim();
		
		return ip;
	}
	
	static public void setAirportPower(boolean poweron) {
		if (poweron) {
			RunConsoleCommand("networksetup", "-setairportpower", "on");
		}
		else {
			RunConsoleCommand("networksetup", "-setairportpower", "off");
		}
	}
	
	static public void setAirportNetwork(String ssid) {
		RunConsoleCommand("networksetup", "-setairportnetwork", ssid);
	}
	
	static public boolean isAirportPowerOn() {
		Runtime run;
		
		try {
			run = Runtime.getRuntime();
		
			String cmd = "networksetup -getairportpower";
			Process p = run.exec(cmd);
			int exitCode = p.waitFor();
			if (exitCode != 0) {
				return false;
			}
			
			String respString = ReadStringFromStream(p.getInputStream());
			// The match is case-sensitive: the output must contain "On".
			return respString.contains("On");
		} catch (Exception e) {
			return false;
		}		
	}
	
	static public boolean IsNetworkServiceAvaliable(String networkService) {
		Runtime run;
		
		try {
			run = Runtime.getRuntime();
		
			String cmd = "networksetup -listallnetworkservices";
			Process p = run.exec(cmd);
			int exitCode = p.waitFor();
			if (exitCode != 0) {
				return false;
			}
			
			String respString = ReadStringFromStream(p.getInputStream());
			// This is a plain substring test, so a name that forms part of a longer service name
			// also counts as present.
			return respString.contains(networkService);
		} catch (Exception e) {
			return false;
		}	
	}
	
	protected static String ReadStringFromStream(InputStream inStream) {
		// The bytes are gathered first and decoded once, so a character split between reads stays whole.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			// Only bytes already pending are read. The result is decoded with the platform default
			// charset.
			while (inStream.available() > 0)
			{
				byte[] buffer = new byte[20];
				int count = inStream.read(buffer);
				output.write(buffer, 0, count);
			}
		} catch (IOException e) {
		}

		return output.toString();
	}
	
	static public void EnableNetworkService(String networkService) {
		RunConsoleCommand("networksetup", "-setnetworkserviceenabled", networkService, "on");
	}
	
	static public void DisableNetworkService(String networkService) {
		RunConsoleCommand("networksetup", "-setnetworkserviceenabled", networkService, "off");
	}
	
	static public void CreateNetworkService(String networkService, String device) {
		// If no port matches, name is null. exec then throws, and RunConsoleCommand's catch means
		// no command runs.
		String name = GetEthernetDeviceName(device);
		RunConsoleCommand("networksetup", "-createnetworkservice", networkService, name);
	}
	
	// Returns what the command wrote, or "" where it could not run
	static private String RunConsoleCommand(String... command) {
		Runtime run;
		Process p;
		
		try {
			run = Runtime.getRuntime();
			p = run.exec(command);
			// The exit code is ignored, and output is read only after the process ends.
			p.waitFor();
			return ReadStringFromStream(p.getInputStream());
		} catch (Exception e) { }
		return "";
	}
	
	/**
	 * Looks for a line containing "Hardware Port: " plus the device, then checks the next line. If
	 * that line starts with "Device: en", it returns the text after the 8-character "Device: "
	 * prefix, so "Device: en0" gives "en0". Otherwise the search goes on.
	 */
	static public String GetEthernetDeviceName(String device) {
		try {
			String respString = RunConsoleCommand("networksetup", "-listallhardwareports");
			
			String[] lines = respString.split("\n");
			
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].contains("Hardware Port: " + device)) {
					// A match on the last line steps past the array, and the catch then returns
					// null.
					i++;
					if (lines[i].startsWith("Device: en")) {
						String ether = lines[i].substring(8);
						return ether.trim();
					}
				}
			}
			
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
