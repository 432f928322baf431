/*
 * Reports whether a path names an existing file or directory, and returns false if the check
 * throws.
 */
package com.selvovik.btdemo.sdk.util;

import java.io.File;

public class FileUtil 
{
	public static boolean FileIsExists(String FileName)
	{
		boolean FileExists = true;
		try
		{
			File myfile = new File(FileName);
			FileExists = myfile.exists();
		}
		catch (Exception ex)
		{
			return false;
		}
		return FileExists;
	}
}
