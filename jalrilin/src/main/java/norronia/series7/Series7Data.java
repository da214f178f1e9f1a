/*
 * Parses a status XML document from an input stream into four public groups of values: device, 3G,
 * LAN and Wi-Fi. The outer constructor builds a DOM with external entities and external DTD
 * loading switched off. It finds the first element named Device, ThreeG, LAN and Wifi and hands
 * each one to an inner class. Each inner constructor copies the trimmed text of known child
 * elements into fields. The inner classes are non-static, so they can only be created through an
 * enclosing Series7Data. Any failure while parsing is printed and swallowed, which leaves the
 * group being built and every later group null.
 */
package norronia.series7;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.InputStream;

import javax.management.modelmbean.XMLParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Series7Data
{
	/**
	 * Each group stays null until its section parses, and the constructor never rethrows, so
	 * callers must check these for null before use.
	 */
	public DeviceData Device;
	public ThreeGData ThreeG;
	public LanData Lan;
	public WifiData Wifi;
	
	public class DeviceData
	{
		public String softwareVersion;
		public String bootloader;
		public String wirelessDriver;
		public String serialNumber;
		
		/**
		 * Walks only the direct children of the Device element and reads just the first child node
		 * of each. An empty element therefore gives "", while an element whose first child has no
		 * node value, such as a nested element, throws XMLParseException. Unrecognised names are
		 * ignored, a repeated name keeps the last value, and a field stays null if its element is
		 * absent.
		 */
		public DeviceData(Node node) throws XMLParseException
		{
			NodeList children = node.getChildNodes();
			for(int i=0; i<children.getLength(); i++)
			{
				Node child = children.item(i);
				if(child.getNodeType() == Node.ELEMENT_NODE)
				{
					NodeList childNodes = child.getChildNodes();
					String value = null;
					if(childNodes.getLength() == 0)
					{
						value = "";
					}
					else
					{
						value = childNodes.item(0).getNodeValue();
					}
					
					if(value == null)
					{
						throw new XMLParseException();
					}
					
					// Trimming strips the whitespace that surrounds text in indented XML, so
					// "<SerialNumber> X </SerialNumber>" stores "X".
					value = value.trim();
					
					if(child.getNodeName().equals("SoftwareVersion"))
					{
						softwareVersion = value;
					}
					else if(child.getNodeName().equals("Bootloader"))
					{
						bootloader = value;
					}
					else if(child.getNodeName().equals("WirelessDriver"))
					{
						wirelessDriver = value;
					}
					else if(child.getNodeName().equals("SerialNumber"))
					{
						serialNumber = value;
					}
				}
			}
		}
	}

	public class ThreeGData
	{
		public String network;
		public String link;
		public String mode;
		public int signalStrength;
		public String simInfo;
		public String wanIP;
		public String downloaded;
		public String uploaded;
		public String imsi;
		public String imei;
		public String apn;
		public String band;
		
		/**
		 * Uses the same child-by-child scan as DeviceData, but is declared to throw Exception
		 * because SignalStrength is converted to an int.
		 */
		public ThreeGData(Node node) throws Exception
		{
			NodeList children = node.getChildNodes();
			for(int i=0; i<children.getLength(); i++)
			{
				Node child = children.item(i);
				if(child.getNodeType() == Node.ELEMENT_NODE)
				{
					NodeList childNodes = child.getChildNodes();
					String value = null;
					if(childNodes.getLength() == 0)
					{
						value = "";
					}
					else
					{
						value = childNodes.item(0).getNodeValue();
					}
					
					if(value == null)
					{
						throw new XMLParseException();
					}
					
					value = value.trim();
					
					if(child.getNodeName().equals("Network"))
					{
						network = value;
					}
					else if(child.getNodeName().equals("Link"))
					{
						link = value;
					}
					else if(child.getNodeName().equals("Mode"))
					{
						mode = value;
					}
					else if(child.getNodeName().equals("SignalStrength"))
					{
						// The value is parsed after trimming, so " 42 " gives 42. An empty or
						// non-numeric value throws NumberFormatException out of this constructor,
						// which leaves ThreeG, Lan and Wifi null.
						signalStrength = Integer.parseInt(value);
					}
					else if(child.getNodeName().equals("SimInfo"))
					{
						simInfo = value;
					}
					else if(child.getNodeName().equals("WANIP"))
					{
						wanIP = value;
					}
					else if(child.getNodeName().equals("Downloaded"))
					{
						downloaded = value;
					}
					else if(child.getNodeName().equals("Uploaded"))
					{
						uploaded = value;
					}
					else if(child.getNodeName().equals("IMSI"))
					{
						imsi = value;
					}
					else if(child.getNodeName().equals("IMEI"))
					{
						imei = value;
					}
					else if(child.getNodeName().equals("APN"))
					{
						apn = value;
					}
					else if(child.getNodeName().equals("Band"))
					{
						band = value;
					}
				}
			}
		}
	}
	
	public class LanData
	{
		public String lanIP;
		public String defaultGateway;
		public String primaryDNS;
		public String secondaryDNS;
		
		/**
		 * Uses the same scan, copying LANIP, DefaultGateway, PrimaryDNS and SecondaryDNS and
		 * skipping any other names.
		 */
		public LanData(Node node) throws XMLParseException
		{
			NodeList children = node.getChildNodes();
			for(int i=0; i<children.getLength(); i++)
			{
				Node child = children.item(i);
				if(child.getNodeType() == Node.ELEMENT_NODE)
				{
					NodeList childNodes = child.getChildNodes();
					String value = null;
					if(childNodes.getLength() == 0)
					{
						value = "";
					}
					else
					{
						value = childNodes.item(0).getNodeValue();
					}
					
					if(value == null)
					{
						throw new XMLParseException();
					}
					
					value = value.trim();
					
					if(child.getNodeName().equals("LANIP"))
					{
						lanIP = value;
					}
					else if(child.getNodeName().equals("DefaultGateway"))
					{
						defaultGateway = value;
					}
					else if(child.getNodeName().equals("PrimaryDNS"))
					{
						primaryDNS = value;
					}
					else if(child.getNodeName().equals("SecondaryDNS"))
					{
						secondaryDNS = value;
					}
				}
			}
		}
	}
	
	public class WifiData
	{
		public String ssid;
		public String authentication;
		public String encryption;
		
		/**
		 * Uses the same scan for SSID, Authentication and Encryption. A Wifi element with no such
		 * children leaves all three fields null rather than failing.
		 */
		public WifiData(Node node) throws XMLParseException
		{
			NodeList children = node.getChildNodes();
			for(int i=0; i<children.getLength(); i++)
			{
				Node child = children.item(i);
				if(child.getNodeType() == Node.ELEMENT_NODE)
				{
					NodeList childNodes = child.getChildNodes();
					String value = null;
					if(childNodes.getLength() == 0)
					{
						value = "";
					}
					else
					{
						value = childNodes.item(0).getNodeValue();
					}
					
					if(value == null)
					{
						throw new XMLParseException();
					}
					
					value = value.trim();
					
					if(child.getNodeName().equals("SSID"))
					{
						ssid = value;
					}
					else if(child.getNodeName().equals("Authentication"))
					{
						authentication = value;
					}
					else if(child.getNodeName().equals("Encryption"))
					{
						encryption = value;
					}
				}
			}
		}
	}
	/**
	 * Parses the stream fully before any group is built. Parser errors, missing sections and
	 * number errors all land in the catch below.
	 */
	public Series7Data(InputStream xml) throws Exception
	{
		try
		{
			DOMParser parser = new DOMParser();
			// do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(xml));
			
			Document doc = parser.getDocument();
			
			// These assignments run in order. If ThreeG is missing, Device is already set while
			// ThreeG, Lan and Wifi stay null.
			Device = new DeviceData(GetFirstNode(doc.getElementsByTagName("Device")));
			ThreeG = new ThreeGData(GetFirstNode(doc.getElementsByTagName("ThreeG")));
			Lan = new LanData(GetFirstNode(doc.getElementsByTagName("LAN")));
			Wifi = new WifiData(GetFirstNode(doc.getElementsByTagName("Wifi")));
		}
		catch(Exception e)
		{
			// catch and show no matter what
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Returns the first match in document order. An empty list throws XMLParseException, so a
	 * missing section stops the remaining sections from being parsed.
	 */
	private Node GetFirstNode(NodeList list) throws Exception
	{
		if(list.getLength() == 0)
		{
			throw new XMLParseException();
		}
		
		return list.item(0);
	}
}
