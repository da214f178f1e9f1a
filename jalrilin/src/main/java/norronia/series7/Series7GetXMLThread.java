/*
 * Fetches the router's status XML over HTTP on a background thread and reports the outcome to
 * registered ActionListeners as command strings. run calls getAndParseXMLData, which requests
 * 3G_XML.cgi through the basic-auth client built in the constructor and parses the response into
 * Series7Data. When the SIM reports a PIN lock, it also reads pincfg.html to update the
 * remember-PIN value. run then fires EnterPIN or EnterPUK if needed, followed by Success, or Fail
 * on any exception. getData and getRememberPinCode expose the results afterwards.
 */
package norronia.series7;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;

import javax.swing.event.EventListenerList;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Series7GetXMLThread extends Thread
{
	private Series7Data data;
	private EventListenerList listenerList;
	private boolean isRunning;
	private DefaultHttpClient client;
	/**
	 * Read once when the class loads. The credentials below apply only to this host on port 80.
	 */
	private static final String host = System.getProperty("series7.host", "10.0.0.138");
	
	// changes the value of remember PIN code by reading pincfg.html
	private String pinRemember = "0";
	
	public Series7GetXMLThread()
	{
		isRunning = false;
		listenerList = new EventListenerList();

		// setting up default http client
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, 5000);
		// Redirects are not followed, so a redirect response's body reaches the parser unchanged.
		HttpClientParams.setRedirecting(params, false);
		HttpClientParams.setConnectionManagerTimeout(params, 5000L);
		client = new DefaultHttpClient(params);
		client.getCredentialsProvider().setCredentials(new AuthScope(host, 80), new UsernamePasswordCredentials("admin", "admin"));
	}
	
	public void addActionListener(ActionListener actionListener)
	{
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener)
	{
		listenerList.remove(ActionListener.class, actionListener);
	}
	
	public void fireActionEvent(String status)
	{
	     Object[] list = listenerList.getListenerList();

	     ActionEvent evt = new ActionEvent(this, 0, status);
	     
	     // The listener array holds (class, listener) pairs, so stepping back by two visits each
	     // listener, with the most recently added one first.
	     for (int i = list.length - 2; i >= 0; i -= 2)
	     {
	    	 if (list[i] == ActionListener.class)
	         {
	    		 ActionListener listener = (ActionListener)list[i + 1];
	    		 listener.actionPerformed(evt);
	         }
	     }
	}

	// get data from series 7
	public Series7Data getData()
	{
		return data;
	}
	
	// get the remember pin code
	public String getRememberPinCode()
	{
		return pinRemember;
	}
	
	// get remember pin code and put it into pinRemember
	private void getPinInfo() throws Exception
	{
		HttpGet getMethod = new HttpGet("http://" + host + "/pincfg.html");
		HttpResponse httpResponse = client.execute(getMethod);
		HttpEntity entity = httpResponse.getEntity();
		InputStream myStream = entity.getContent();
		String temp = "";
		// Appends each byte as one char until the stream ends, so multi-byte characters are not
		// decoded.
		for(int i=myStream.read(); i!=-1; i=myStream.read())
		{
			temp += (char)i;
		}
		
		// substringBetween yields null when the marker or the closing quote is missing, which
		// replaces the default "0" with null.
		pinRemember = StringUtils.substringBetween(temp, "var RemPin_Code = '", "'");
	}
	
	// get XML and parse it
	private void getAndParseXMLData() throws Exception
	{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, 5000);
		// Adds 5-second connect and read timeouts for this request in addition to the client's own
		// settings.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		
		HttpGet getMethod = new HttpGet("http://" + host + "/3G_XML.cgi");
		getMethod.setParams(params);
		
		try 
		{
			HttpResponse httpResponse = client.execute(getMethod);
			HttpEntity entity = httpResponse.getEntity();
			
			// parse the resulting xml
			data = new Series7Data(entity.getContent());
			
			// if the SIM is pin locked, get the remember pin setting
			if(data.ThreeG.simInfo.equals("USIM is PIN locked"))
			{
				getPinInfo();
			}
		} 
		catch(Exception e)
		{
			// should abort here
			if(getMethod != null)
			{
				// Aborting releases this request's connection before the exception is rethrown to
				// run. If parsing failed and was swallowed, data.ThreeG or simInfo is null, and
				// the PIN check above throws NullPointerException, which also ends up here.
				getMethod.abort();
			}

			throw e;
		}
	}
	
	@Override
	public void run()
	{
		// Skips a call to run that overlaps one already in progress on this object. The flag is
		// cleared on both the success and the failure paths.
		if(isRunning)
		{
			return;
		}
		isRunning = true;

		try
		{
			getAndParseXMLData();
			isRunning = false;

			// report the state of the sim card
			if(data.ThreeG.simInfo.equals("USIM is PIN locked"))
			{
				fireActionEvent("EnterPIN");
			}
			else if(data.ThreeG.simInfo.equals("PUK LOCK"))
			{
				fireActionEvent("EnterPUK");
			}

			// Success is fired even after EnterPIN or EnterPUK, so listeners receive two events in
			// those cases.
			fireActionEvent("Success");
		}
		catch(Exception e)
		{
			isRunning = false;
			fireActionEvent("Fail");
		}
	}
}
