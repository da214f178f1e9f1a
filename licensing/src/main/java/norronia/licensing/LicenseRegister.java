/*
 * Sends a user, MAC and product code as a UTF-8 form POST to a registration URL and turns the
 * reply text into a RegisterResponse. The constructor builds one HttpClient that serves every
 * later call. Each register call builds, sends and reads its own POST, and it returns null after
 * printing the stack trace if any step fails.
 */
package norronia.licensing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class LicenseRegister 
{
	private String registerURL;
	private HttpClient client;
	
    public LicenseRegister(String url)
    {
    	this.registerURL = url;
    	
    	HttpParams params = new BasicHttpParams();
    	
    	client = new DefaultHttpClient(params);
    }
    
    public RegisterResponse register(String user, String mac, String product)
    {
    	HttpPost post = null;
    	
    	try
    	{
    		post = new HttpPost(this.registerURL);
    		
    		ArrayList<NameValuePair> nvps = new ArrayList <NameValuePair>();
            
            nvps.add(new BasicNameValuePair("user", user));
            nvps.add(new BasicNameValuePair("mac", mac));
            nvps.add(new BasicNameValuePair("product", product));
            // installtype is always sent as a single space.
            nvps.add(new BasicNameValuePair("installtype", " "));
            
            post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
    		
            HttpResponse httpResponse = client.execute(post);
            HttpEntity entity = httpResponse.getEntity();
            
            // The reader uses the platform default charset, whatever charset the server declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
            
            char[] buffer = new char[200];
            int i = 0;
            String respString = "";
            
            // The body is read in chunks of up to 200 chars, and only the i chars actually read
            // are appended, so a final short read such as 37 chars adds no stale buffer contents.
            while( (i = reader.read(buffer)) != -1)
            {
            	respString += new String(buffer, 0, i);
            }
        
            reader.close();
            
            return new RegisterResponse(respString);
    	}
    	catch(Exception e)
    	{
    		// post is still null only when the HttpPost constructor itself threw, for example on a
    		// malformed URL.
    		if(post != null)
    		{
    			post.abort();
    		}
    		
    		e.printStackTrace();
    	}
    	
    	// Reached only after an exception, so callers must handle null.
    	return null;
    }
    
    public static void main(String[] args) throws Exception
    {
    	LicenseRegister reg = new LicenseRegister("http://www.license-server.example/licensing/register.php");
    	
    	reg.register("aasdf", "asfasdf", "TBM_MBSIK10");
    	
    }
}
