package norronia.osx.networking;

import norronia.osx.console.ConsoleScripter;

import java.io.IOException;
import java.io.InputStream;

public class NetworkSetup {
	static public void setDNS(String networkService, String dns1, String dns2) {
		ConsoleScripter cons = new ConsoleScripter("networksetup");
		cons.fireAndForget(String.format("-setdnsservers %s %s %s", networkService, dns1, dns2));
	}

	static public void setNetworkIP(String networkService, String ip) {
		ConsoleScripter cons = new ConsoleScripter("networksetup");
		cons.fireAndForget(String.format("-setmanual %s %s 255.255.255.0", networkService, ip));
	}
	
	static public String getNetworkIP(String networkService) {
		ConsoleScripter cons = new ConsoleScripter("networksetup");
		String respString = cons.fireAndWaitReturn("-getinfo " + networkService);
		
		//Extract IP address result
		int x = respString.indexOf("IP address:");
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
			RunConsoleCommand("networksetup -setairportpower on");
		}
		else {
			RunConsoleCommand("networksetup -setairportpower off");
		}
	}
	
	static public void setAirportNetwork(String ssid) {
		RunConsoleCommand("networksetup -setairportnetwork " + ssid);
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
			return respString.contains(networkService);
		} catch (Exception e) {
			return false;
		}	
	}
	
	protected static String ReadStringFromStream(InputStream inStream) {
		String outputString = "";
		
		try {
			while (inStream.available() > 0)
			{
				byte[] buffer = new byte[20];
				inStream.read(buffer);
				outputString += new String(buffer);
			}
		} catch (IOException e) {
		}

		return outputString;
	}
	
	static public void EnableNetworkService(String networkService) {
		RunConsoleCommand(String.format("networksetup -setnetworkserviceenabled %s on", networkService));
	}
	
	static public void DisableNetworkService(String networkService) {
		RunConsoleCommand(String.format("networksetup -setnetworkserviceenabled %s off", networkService));
	}
	
	static public void CreateNetworkService(String networkService, String device) {
		String name = GetEthernetDeviceName(device);
		RunConsoleCommand(String.format("networksetup -createnetworkservice %s %s", networkService, name));
	}
	
	static private void RunConsoleCommand(String command) {
		Runtime run;
		Process p;
		
		try {
			run = Runtime.getRuntime();
			p = run.exec(command);
			p.waitFor();
		} catch (Exception e) { }
	}
	
	static public String GetEthernetDeviceName(String device) {
		Runtime run;
		
		try {
			run = Runtime.getRuntime();
			String cmd = "networksetup -listallhardwareports";
			Process p = run.exec(cmd);
			Thread.sleep(250);			
			String respString = ReadStringFromStream(p.getInputStream());
			
			String[] lines = respString.split("\n");
			
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].contains("Hardware Port: " + device)) {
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
