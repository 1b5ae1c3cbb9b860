/*
 * Describes one media reader definition: a name, the class the factories instantiate by
 * reflection, a file extension, a content type and a property set. The factories read baseClass
 * and properties, and MediaListReaderBase.init reads fileExtension. toString builds a one-line
 * text of all fields.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaReaderItem 
{
    private String name = null;
    private String description = "";
    private String baseClass = null;
    /**
     * Stays null until setFileExtension is called; readers that copy it in init then get null.
     */
    private String fileExtension = null;
    /**
     * getProperties returns this same object, so changes made through it alter the definition
     * itself.
     */
    private WMSProperties properties = new WMSProperties();
    /**
     * Defaults to 1; toString treats only the value 2 differently.
     */
    private int contentType = 1;
    
    public MediaReaderItem(String name, String baseClass)
    {
        this.name = name;
        this.baseClass = baseClass;
    }

	public String getBaseClass() 
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass) 
	{
		this.baseClass = baseClass;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
	    return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
    {
        return properties;
    }

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	@Override
	public String toString()
    {
	    String resultStr = ""; 
        
        resultStr += Base64.equals("", 35-(-49)) + this.name;
        
        resultStr += Base64.equals("", 35*39) + this.description;

        resultStr += Base64.equals("", 97-64) + this.baseClass;

        // Content type 2 picks one label and any other value, including the default 1, picks the
        // other.
        resultStr += FileChunk.toString(27*25, "") + (this.contentType == 2 ? FileChunk.toString(31*21, "") : Base64.equals("", 1251/186)) + Base64.equals("", 861/157);

        String propsStr = "";
        // Entries appear in the order properties.keySet() yields them.
        for(String key : properties.keySet())
        {
            // A space separates entries, but not the first one.
            if (propsStr.length() > 0)
                propsStr += " ";
            // The key and value are joined with nothing between them.
            propsStr += key + "" + properties.get(key);
        }
        resultStr += propsStr + Base64.equals("", 32-(-3));
        
        return resultStr;
    }

	public String getFileExtension() 
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) 
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType() 
	{
		return contentType;
	}

	public void setContentType(int contentType) 
	{
		this.contentType = contentType;
	}
}
