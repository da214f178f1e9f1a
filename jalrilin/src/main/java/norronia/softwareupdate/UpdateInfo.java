package norronia.softwareupdate;

import org.apache.commons.lang.StringUtils;

/**
 * One product's entry in the update descriptor:
 * <Product name="..."><Version>1.1</Version><URL>http://host/Archive.pkg.zip</URL></Product>
 */
public class UpdateInfo
{
	public String version;
	public String url;

	public UpdateInfo(String xml)
	{
		this.version = StringUtils.substringBetween(xml, "<Version>", "</Version>");
		this.url = StringUtils.substringBetween(xml, "<URL>", "</URL>");
	}

	// the archive's name, the last part of its address
	public String getFilename()
	{
		return StringUtils.substringAfterLast(url, "/");
	}
}
