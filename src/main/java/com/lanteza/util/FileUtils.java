package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Provides utility methods for converting, reading, and writing files.
 */
public class FileUtils
{

	/** 
	 * Converts a physical file to a byte array.  This method returns a value of null if the file does not exist.
	 * 
	 * @param file  The physical file that you want to convert to bytes
	 * @return The physical file as a byte array
	 */
    public static byte[] fileToByteArray(File file)
    {
    	byte[] retval = null;
    	RandomAccessFile raf = null;
    	try
    	{
    		if (file != null && file.exists() && file.length() <= Integer.MAX_VALUE)
    		{
    			raf = new RandomAccessFile(file,"");
    			retval = new byte[(int)file.length()];
    			raf.read(retval);
    		}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.toString(-50 - 26, "")+file+FileChunk.toString(524 / 153, "")+e.toString());    		
    	}
    	
    	try
    	{
    		if (raf != null)
    			raf.close();
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.equals("",3 - 33)+file+Base64.equals("",55 + 41)+e.toString());    		
    	}
    	
    	return retval;
    }
    /**
     * Converts an input stream name to a "valid" local filename.
     * 
     * @param name  The name of the stream that you want to convert to a valid local filename
     * @return		The input stream name as an "valid" local filename
     */
    public static String streamNameToValidFilename(String name)
    {
    	String part1 = "";
    	String part2 = name;
    	int idx = name.lastIndexOf(""); 
    	if (idx >= 0)
    	{
    		part1 = name.substring(0,idx+1);
    		part2 = name.substring(idx+1);
    	}
    	
    	return part1+toValidFilename(part2);
    }
    /** 
     * Converts a string to an "valid" local filename.
     * 
     * @param name  The string that you want to convert to a valid local filename
     * @return The string as a "valid" local filename
     */
    public static String toValidFilename(String name)
    {
    	name = name.replace("","");
    	name = name.replace("","");
    	name = name.replace("","");
    	name = name.replace("","");
    	name = name.replace("","");
    	name = name.replace("","");
    	name = name.replace("","");
    	name = name.replace("","");
    	return name;
    }
    /**
     * Copies the contents of a source file to a destination file. Errors are logged.
     * 
     * @param source  The file that you want to copy
     * @param dest	  The file that you want to copy to
     */
    public static void copyFile(File source, File dest)
    {
    	FileChannel in = null;
    	FileChannel out = null;
		try
		{
	        in = (new FileInputStream(source)).getChannel();
	        out = (new FileOutputStream(dest)).getChannel();
	        long size = in.size();
	        long position = 0;
	        do
	        {
		        long l = in.transferTo(position, size, out);
		        if(l == 0L)
		            break;
		        position += l;
		        size -= l;
	        } while(size > 0L);
	        
	        out.force(true);
	    }catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.equals("",137 / 43)+e.toString());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			catch(Exception e)
			{
			}
		}
    }
    public static void copyFile2(File source, File dest) throws IOException
    {
        FileChannel srcChannel = (new FileInputStream(source)).getChannel();
        FileChannel dstChannel = null;
        try
        {
            dstChannel = (new FileOutputStream(dest)).getChannel();
            long size = srcChannel.size();
            long position = 0;
            long l;
            while (position < size && (l = srcChannel.transferTo(position, size - position, dstChannel)) > 0)
                position += l;
        }
        catch(IOException e)
        {
            throw e;
        }
        finally
        {
            if(srcChannel != null)
                srcChannel.close();
            if(dstChannel != null)
                dstChannel.close();
        }
    }

    public static boolean deleteDirectory(File dir) 
    {
	    if (dir.exists()) 
	    {
	      File[] files = dir.listFiles();
	      for (int i = 0; i < files.length; i++) 
	      {
	        if (files[i].isDirectory()) 
	          deleteDirectory(files[i]);
	        else 
	          files[i].delete();
	          
	      }
	    }
	    return (dir.delete());
    }
	
    // Renames the file to the first unused name built from its name and a counter and returns that file, or null on error.
    public static File versionFile(File file)
    {
    	File fileNew = null;
    	try
    	{
    		String path = file.getParent();
    		String name = file.getName();
    		String suffix = "";
    		int suffixPos = name.lastIndexOf("");
    		if (suffixPos >= 0)
    		{
    			suffix = name.substring(suffixPos);
    			name = name.substring(0,suffixPos);
    		}
    		int fileCounter = 0;
    		while(true)
    		{
    			File candidate = new File(path+""+name+""+fileCounter+suffix);
    			if (!candidate.exists())
    			{
    				fileNew = candidate;
    				file.renameTo(candidate);
    				break;
    			}
    			fileCounter++;
    		}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.equals("",-89 + 110)+e.toString());
    		
    	}
    	
    	return fileNew;
    }

    public static void traverseDirectory(File file,IFileProcess fileProcess)
    {
    	try
    	{
    		fileProcess.onFile(file);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.toString(-4 - -25, "")+e.toString());    		
    	}
    	
        if(file.isDirectory())
        {
            String[] children = file.list();
            for(int i = 0; i < children.length; i++)
            {
            	try
            	{
            		traverseDirectory(new File(file, children[i]), fileProcess);
            	}
            	catch(Exception e)
            	{
        			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.toString(1136 / 224,"")+e.toString());    		
            	}
            }
        }
    }
	
}
