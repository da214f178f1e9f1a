package norronia.softwareupdate;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Reads the update descriptor at url, which lists each product's version and archive address, and
 * downloads the archive of this product into the working folder.
 */
public class SoftwareUpdate
{
	private String productName;
	private String url;
	private HttpClient client;
	private UpdateInfo updateInfo;

	public SoftwareUpdate(String productName, String url)
	{
		this.productName = productName;
		this.url = url;

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		client = new DefaultHttpClient(params);
	}

	/**
	 * Returns null where the server can't be reached or offers nothing for this product.
	 */
	public UpdateInfo getUpdateInfo()
	{
		updateInfo = null;
		try
		{
			String xml = new String(get(url), "UTF-8");
			String product = StringUtils.substringBetween(xml, "<Product name=\"" + productName + "\">", "</Product>");
			if (product != null)
			{
				updateInfo = new UpdateInfo(product);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return updateInfo;
	}

	/**
	 * Saves the archive that getUpdateInfo found under its own name in the working folder.
	 */
	public void downloadUpdate() throws Exception
	{
		if (updateInfo == null)
		{
			throw new IOException("No update to download");
		}
		byte[] archive = get(updateInfo.url);
		FileOutputStream out = new FileOutputStream(updateInfo.getFilename());
		out.write(archive);
		out.close();
	}

	private byte[] get(String address) throws IOException
	{
		HttpGet get = new HttpGet(address);
		try
		{
			HttpResponse response = client.execute(get);
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200)
			{
				throw new IOException(address + ": " + response.getStatusLine());
			}
			return body;
		}
		catch (IOException e)
		{
			get.abort();
			throw e;
		}
	}
}
