package norronia.series7;

import norronia.sms.SmsMessage;
import norronia.telnetscripter.TelnetScripter;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Series7Telnet
{
	private TelnetScripter telnet = new TelnetScripter();
	private static Logger logger = Logger.getLogger(Series7Telnet.class); 
	
	
    // performs login on an already connected session.
	// returns true if successful, or false if not.
	public boolean login()
	{
		telnet.login("admin", "admin");
		
		// see the response and perform appropriate action
		String ret = telnet.readIncoming(new String[]{">", "Login incorrect. Try again."});
		// null where the read failed
		if(ret != null && ret.contains(">"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// connect to existing settings
	public boolean connect()
	{
        return telnet.connect();
	}

	// return true if still connected, false otherwise
	public boolean isConnected()
	{
		return telnet.isConnected();
	}
	
	// sierra usrpwd, used for setting the APN
	public void setAPN()
	{
		telnet.sendCommand("sierra set --usrpwd 4");
	}
	
	// sierra auto connect
	public void sierraConnect()
	{
		telnet.sendCommand("sierra set --connection connect");
	}
	
	public void sierraDisconnect()
	{
		telnet.sendCommand("sierra set --connection disconnect");
	}
	
	public void sierraDeleteSMS(int id)
	{
		telnet.sendCommand(String.format("sierra set --CMGD %d", id));
	}
	
	// returns a list of the sms messages in the modem of this specific type, e.g. incoming, read, etc
	public ArrayList<SmsMessage> sierraShowSmsList(int messageType)
	{
		logger.trace("sierraShowSmsList");
		// read extra data
		telnet.readIncoming();
		
		ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();

		// The reply is read up to "OK" and then split on CRLF.
		String data = telnet.sendAndWaitFor(String.format("sierra show --CMGL %d", messageType), "OK");
		logger.trace("telnet command complete :" + data);
		
		String[] lines = data.split("\r\n");

		for(int i=0; i<lines.length; i++)
		{
			lines[i] = lines[i].trim();

			// interpret the telnet response
			if(lines[i].startsWith("+CMGL:"))
			{
				// 6 is the length of "+CMGL:", so what follows starts with the id.
				String temp = lines[i].substring(6).trim();
				int x = temp.indexOf(',');
				
				int id;
				int stat;
				try
				{
					// A missing comma makes x equal to -1, which makes substring throw. That
					// header, like one with a non-numeric id or status, is skipped.
					id = Integer.parseInt(temp.substring(0, x));
					stat = Integer.parseInt(temp.split(",")[1].trim());
				}
				catch(Exception e)
				{
					continue;
				}
				
				// The PDU line is consumed here, so the loop resumes at the line after it.
				i++;	// the PDU is on the following line
				// A reply cut off after a header has no PDU for it
				if(i >= lines.length)
				{
					break;
				}
				SmsMessage msg = null;
				
				// The message's own status picks the decoder: 0 and 1 are incoming, 2 and 3
				// outgoing, so a list of type 4 holds both.
				if(stat == 0 || stat == 1)
				{
					// its an incoming message
					msg = SmsMessage.createIncomingSmsFromPDU(id, lines[i]);
				}
				else
				{
					// its an outgoing message
					msg = SmsMessage.createOutgoingSmsFromPDU(id, lines[i]);
				}
				// A message is dropped when the factory returns null.
				if(msg != null)
				{
					messages.add(msg);
				}
			}
		}
		
		logger.trace("sms message list created.");
		return messages;
	}

	// returns a list of incoming unread messages
	public ArrayList<SmsMessage> getIncomingUnreadSms()
	{
		// The unread flag is set here, because the list command itself does not mark messages.
		ArrayList<SmsMessage> list = this.sierraShowSmsList(0);
		
		for(SmsMessage sms : list)
		{
			sms.setUnread(true);
		}
		
		return list;
	}

	// returns all incoming read messages list
	public ArrayList<SmsMessage> getIncomingReadSms()
	{
		return this.sierraShowSmsList(1);
	}
	

	// returns outgoing unsent messages list
	public ArrayList<SmsMessage> getOutgoingUnsentSms()
	{
		return this.sierraShowSmsList(2);
	}
	

	// returns all outgoing sent messages list
	public ArrayList<SmsMessage> getOutgoingSentSms()
	{
		return this.sierraShowSmsList(3);
	}
	

	// returns all messages in the modem
	public ArrayList<SmsMessage> getAllSms()
	{
		return this.sierraShowSmsList(4); 
	}
	
	public static void main(String[] args)
	{
		Series7Telnet s = new Series7Telnet();
		s.sierraShowSmsList(3);
	}
}
