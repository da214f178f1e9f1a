package norronia.propertymanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Wraps one java.util.Properties file: loaded once at construction, changed in memory by
 * setProperty, written back only by save().
 */
public class PropertyManager
{
	// File I/O operating manager
	private String propertyFilename;
	private Properties properties = null;
    
	// Error Logger
	private static final Logger logger = Logger.getLogger(PropertyManager.class.toString());
    
	// The file we're looking for
	private File file;
    
	/**
	 * Constructor for PropertyManager. Loads in the given filename.
	 * 
	 * @param filename
	 *            The name of the file that the PropertyManager should be
	 *            accessing and managing
	 * @param createIfNeeded
	 *            Specifies whether the file should be created if it does not
	 *            exist
	 */
	public PropertyManager(String filename, boolean createIfNeeded)
	{
		try
		{
			// Load property file from disk
			properties = new Properties();
			propertyFilename = filename;
			file = new File(filename);
            
			// A missing file is created empty only when createIfNeeded is set; otherwise opening
			// it fails, the error is logged, and the manager keeps an empty property set.
			if (!file.exists())
			{
				if (createIfNeeded)
					file.createNewFile();
			}
            
			FileInputStream in = new FileInputStream(file);
			properties.load(in);
			logger.fine(filename + ": loaded successfully");
			in.close();
		}
		catch (FileNotFoundException e)
		{
			logger.warning(filename + "not found");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			logger.warning("IOException in PropertyManager");
			e.printStackTrace();
		}
	}
    
	public void save()
	{
		try
		{
			// Overwrites the whole file (append is false), so entries removed in memory disappear
			// from disk.
			FileOutputStream out = new FileOutputStream(file, false);
			properties.store(out,
					"Norronia Property file. Do not modify or delete!");
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
	public void reload()
	{
		try
		{
			// A fresh Properties drops keys set in memory and not yet saved; if reading fails, the
			// empty set stays.
			properties = new Properties();
			FileInputStream in = new FileInputStream(file);
			properties.load(in);
			in.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			logger.warning("IOException in PropertyManager");
			e.printStackTrace();
		}
	}
    
	// Add a property to the property manager property
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
    
	public String getProperty(String key)
	{
		String value = properties.getProperty(key);
		// A missing key reads as "", so callers cannot tell unset from empty.
		if (value == null)
		{
			value = "";
		}
		return value;
	}
    
	public int getPropertyAsInt(String key) throws NumberFormatException
	{
		// An unset key gives "", which throws NumberFormatException.
		int intValue = Integer.parseInt(getProperty(key));
		return intValue;
	}
    
	public boolean getPropertyAsBoolean(String key)
	{
		// Only "true", in any case, gives true; unset or any other text gives false.
		return Boolean.parseBoolean(getProperty(key));
	}
    
}
