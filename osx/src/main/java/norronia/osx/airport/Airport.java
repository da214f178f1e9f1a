/*
 * Wraps a command-line wireless tool at a fixed path. scan parses the tool's "-s" table into
 * WifiNetwork objects, getCurrentInfo parses its "-I" key/value output, and associate and
 * disassociate send connect and disconnect commands. When built from a properties file, three
 * semicolon-separated SSID lists decide which scanned networks are kept and which type label each
 * one gets. The no-arg constructor leaves the lists null, so scan then keeps every parsed row.
 * getContents is a separate static helper that reads a whole text file.
 */
package norronia.osx.airport;

import norronia.osx.console.ConsoleScripter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

public class Airport {

	private final String airportCommand = "/System/Library/PrivateFrameworks/Apple80211.framework/Versions/Current/Resources/airport";
	private ConsoleScripter console = new ConsoleScripter(airportCommand);
	/**
	 * These lists stay null until the file constructor builds them; scan reads all three being
	 * null as "no filtering".
	 */
	private ArrayList<String> sakersurf;
	private ArrayList<String> surfzon;
	private ArrayList<String> surfpartner;
	
	public Airport() {}
	
	/**
	 * Each property is split on semicolons with the whitespace around them removed, so "A ; B;C"
	 * gives [A, B, C]. A missing key falls back to "", which splits into a one-element list
	 * holding "". Any exception ends loading silently, and any list not yet built stays null.
	 */
	public Airport(String filterListFile) {
		try {
			Properties props = new Properties();
			props.load(new FileInputStream(filterListFile));
			
			String[] items = props.getProperty("Sakersurfzon", "").split("\\s*;\\s*");
			sakersurf = new ArrayList<String>();
			for (String s : items) {
				sakersurf.add(s);
			}
			
			items = props.getProperty("Surfzon", "").split("\\s*;\\s*");
			surfzon = new ArrayList<String>();
			for (String s : items) {
				surfzon.add(s);
			}
			
			items = props.getProperty("Surfpartner", "").split("\\s*;\\s*");
			surfpartner = new ArrayList<String>();
			for (String s : items) {
				surfpartner.add(s);
			}
		}
		catch (Exception e) {
		}
	}
	
	public void disassociate() {
		// Runs the tool with -z and waits for it to exit; its output is ignored.
		console.fireAndForget("-z");
	}
	
	public ArrayList<WifiNetwork> scan() {
		ArrayList<WifiNetwork> wifis = new ArrayList<WifiNetwork>();
	
		// The header line gives the start offset of each column, and each row is cut at those
		// offsets. For example, with BSSID at 33 and RSSI at 51, characters 0–32 of a row are the
		// SSID and 33–50 are the BSSID.
		String resp = console.fireAndWaitReturn("-s");
		String[] lines = resp.split("\n");
		
		int[] splitPoints = new int[4];
		splitPoints[0] = lines[0].indexOf("BSSID");
		splitPoints[1] = lines[0].indexOf("RSSI");
		splitPoints[2] = lines[0].indexOf("CHANNEL");
		splitPoints[3] = lines[0].indexOf("SECURITY");
		
		for (int i = 1; i < lines.length; i++) {
			// Reading stops at the first blank line or at the first line containing "IBSS", so no
			// rows after that point are parsed.
			if (lines[i].equals("") || lines[i].contains("IBSS")) {
				break;
			}
			
			String ssid = lines[i].substring(0, splitPoints[0]).trim();
			String type = "";
			String bssid = lines[i].substring(splitPoints[0], splitPoints[1]).trim();
			String rssiString = lines[i].substring(splitPoints[1], splitPoints[2]).trim();
			String channel = lines[i].substring(splitPoints[2], splitPoints[3]).trim();
			String security = lines[i].substring(splitPoints[3]).trim();
			
			int rssi;
			try {
				rssi = Integer.parseInt(rssiString); 
			} catch (NumberFormatException e) { continue; }
			
			// When filter lists exist, a row is kept only if its SSID is in one of them. The lists
			// are checked in the order sakersurf, surfpartner, surfzon, and the first match sets
			// the type label; an SSID in none of them is dropped.
			if (sakersurf == null && surfpartner == null && surfzon == null) {
				wifis.add(new WifiNetwork(type, ssid, bssid, rssi, channel, security));
			}
			else if (sakersurf.size() > 0 && sakersurf.contains(ssid)) {
				wifis.add(new WifiNetwork("Telenor Säkersurfzon", ssid, bssid, rssi, channel, security));
			}
			else if (surfpartner.size() > 0 && surfpartner.contains(ssid)) {
				wifis.add(new WifiNetwork("Telenor Surfpartner", ssid, bssid, rssi, channel, security));
			}
			else if (surfzon.size() > 0 && surfzon.contains(ssid)) {
				wifis.add(new WifiNetwork("Telenor Surfzon", ssid, bssid, rssi, channel, security));
			}
		}
		
		// compareTo orders by RSSI ascending, so the weakest network comes first: -80 sorts before
		// -50.
		Collections.sort(wifis);
		
		return wifis;
	}
	
	public void associate(String ssid) {
		// The SSID goes inside a single argument, so a name with spaces is not split.
		runAirportCommand(String.format("--associate=%s", ssid));
	}
	
	public void associate(WifiNetwork wifi) {
		runAirportCommand(String.format("--associate=%s", wifi.SSID));
	}
	
	/**
	 * Passes the tool and the parameter as an array, waits for exit, and swallows any exception.
	 */
	private void runAirportCommand(String param) {
		try {
			Process p = Runtime.getRuntime().exec(new String[] { airportCommand, param });
			p.waitFor();
		} catch (Exception e) {
		}
	}
	
	public WifiNetwork getCurrentInfo() {
		String SSID = "", BSSID = "", channel = "", security = "";
		int rssi = 0;
		
		String resp = console.fireAndWaitReturn("-I");
		// Returns null when the radio is reported off, and also when the BSSID reads as all zeros.
		// An empty response leaves every field at "" or 0 and still returns a network.
		if (resp.contains("AirPort: Off")) {
			return null;
		}
		
		String[] lines = resp.split("\n");
		
		for (String line : lines) {
			// Trimming lets indented keys such as "     SSID" match the exact key names below.
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			
			// A line without ": " yields a single element and is skipped.
			String[] array = parseGetInfoLine(line);
			if (array.length < 2)
				continue;
			
			if (array[0].equals("BSSID")) {
				BSSID = array[1];
			}
			else if (array[0].equals("SSID")) {
				SSID = array[1];
			}
			else if (array[0].equals("channel")) {
				channel = array[1];
			}
			else if (array[0].equals("link auth")) {
				security = array[1];
			}
			else if (array[0].equals("agrCtlRSSI")) {
				// A non-numeric value here throws NumberFormatException out of this method.
				rssi = Integer.parseInt(array[1]);
			}
		}
		
		if (BSSID.equals("0:0:0:0:0:0")) {
			return null;
		}
		else {
			return new WifiNetwork(SSID, BSSID, rssi, channel, security);
		}
	}
	
	private String[] parseGetInfoLine(String line) {
		// The limit of 2 splits only at the first ": ", so a value that itself contains ": " stays
		// whole.
		String[] array = line.split(": ", 2);
		for (String s : array) {
			s = s.trim();
		}
		
		return array;
	}
	
	/**
	 * Each line is appended followed by the platform line separator. On an IOException the stack
	 * trace is printed and whatever was read so far is returned, which is "" if the file could not
	 * be opened.
	 */
	public static String getContents(File aFile) {
	    StringBuffer contents = new StringBuffer();
	    
	    //use buffering, reading one line at a time
	    //FileReader always assumes default encoding is OK!
	    try {
	    	BufferedReader input =  new BufferedReader(new FileReader(aFile));
		    try {
		    	String line = null; //not declared within while loop
			    /*
			    * readLine is a bit quirky :
			    * it returns the content of a line MINUS the newline.
			    * it returns null only for the END of the stream.
			    * it returns an empty String if two newlines appear in a row.
			    */
		    	while (( line = input.readLine()) != null){
		    	    contents.append(line);
		    	    contents.append(System.getProperty("line.separator"));
		    	}		    
		    }
		    finally {
		    	input.close();
		    }
	    }
	    catch (IOException ex){
	    	ex.printStackTrace();
	    }
	    
	    return contents.toString();
	}


}
