/*
 * Holds the status, result, key and expiry of a registration reply, either parsed from the text
 * inside EMLicenseResponse tags or supplied directly.
 */
package norronia.licensing;

import org.apache.commons.lang.StringUtils;

public class RegisterResponse
{
	public int status;
	public int result;
	public String key;
	public String expires;
	
	public RegisterResponse(String xml)
	{
		// If the outer tags are missing, xml becomes null and every later lookup yields null,
		// leaving status and result at -1.
		xml = StringUtils.substringBetween(xml, "<EMLicenseResponse>", "</EMLicenseResponse>");  
		this.status = tryParse(StringUtils.substringBetween(xml, "<Status>", "</Status>"));
		this.result = tryParse(StringUtils.substringBetween(xml, "<Result>", "</Result>"));
		this.key = StringUtils.substringBetween(xml, "<Key>", "</Key>");
		this.expires = StringUtils.substringBetween(xml, "<Expires>", "</Expires>");
	}
	
    public RegisterResponse(int status, int result, String key, String expires)
	{
		this.status = status;
		this.result = result;
		this.key = key;
		this.expires = expires;
	}
	
	/**
	 * Null or non-numeric text gives -1, so "abc" maps to -1 while "3" maps to 3.
	 */
	private int tryParse(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(Exception e)
		{
			return -1;
		}
	}
}
