/*
 * Creates the application folder tree on external storage when constructed: the root, then route,
 * measurement, temp and manual subfolders. It empties temp if it already exists, and it copies
 * every asset under the user manual asset folder into the manual folder, replacing earlier copies.
 * The getters return paths derived from the same root, which CCommunicationInterfaceTCPIP and
 * CRouteSettings use to build their file paths.
 */
package com.ixnotor.oncarecm.app_objects;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CFileManager 
{		
	/**
	 * Computed at instance initialisation, before the constructor body, so every getter and the
	 * constructor share this root.
	 */
	String m_sApplicationPath = Environment.getExternalStorageDirectory().toString() +
			File.separator + Constants.APPLICATION_ROOT_FOLDER;
	
	public CFileManager(Context tContext)
	{						
		// create Application Folder
		File fileApplicationPath = new File(m_sApplicationPath);
		// The root is made first because mkdir creates only the last path element; the subfolders
		// below cannot be created without it.
		if  (!fileApplicationPath.isDirectory())
		{
			fileApplicationPath.mkdir();				
		}
		
		// create Route Folder
		File fileApplicationPath_Route = new File(m_sApplicationPath + File.separator + Constants.APPLICATION_ROUTE_FOLDER);
		if  (!fileApplicationPath_Route.isDirectory())
		{
			fileApplicationPath_Route.mkdir();				
		}
		
		// create Measurement Folder
		File fileApplicationPath_Measurement = new File(m_sApplicationPath + File.separator + Constants.APPLICATION_MEASUREMENT_FOLDER);
		if  (!fileApplicationPath_Measurement.isDirectory())
		{
			fileApplicationPath_Measurement.mkdir();				
		}
		
		// create Temp Folder
		File fileApplicationPath_Temp = new File(m_sApplicationPath + File.separator + Constants.APPLICATION_TEMP_FOLDER);
		if  (!fileApplicationPath_Temp.isDirectory())
		{
			fileApplicationPath_Temp.mkdir();				
		}
		else
		{
			// Purging on every construction means temp files do not survive a new CFileManager.
			Functions.PurgeDirectory(fileApplicationPath_Temp);
		}
				
		// create Manual Folder
		File fileApplicationPath_Manual = new File(m_sApplicationPath + File.separator + Constants.APPLICATION_MANUAL_FOLDER);
		if  (!fileApplicationPath_Manual.isDirectory())
		{
			fileApplicationPath_Manual.mkdir();				
		}
		// Copy User Manual Files		
		AssetManager tAssetManager = null;		
		InputStream tAssetInputStream = null;
		OutputStream tOutputStream = null;	
		
		try
		{
			tAssetManager = tContext.getAssets();
			String[] aFileList = tAssetManager.list(Constants.APPLICATION_FILE_USER_MANUAL);
			// Returning here skips only the manual copy; all folders already exist by this point.
			if (aFileList == null) return;
			
			for (int i = 0; i < aFileList.length; i++)
			{
				try
				{
					File fileUserManaual = new File(GetApplicationManualPath() + File.separator + aFileList[i]);
					// An existing copy is deleted so the asset version always replaces it.
					if (fileUserManaual.exists()) fileUserManaual.delete();
					
					tAssetInputStream = tAssetManager.open(Constants.APPLICATION_FILE_USER_MANUAL + File.separator + aFileList[i]);
					
					tOutputStream = new FileOutputStream(fileUserManaual.getPath());
					
					Functions.CopyByteStream(tAssetInputStream, tOutputStream);
					
					tAssetInputStream.close();
					tOutputStream.flush();
					tOutputStream.close();
				}
				catch (IOException e)
				{			
					e.printStackTrace();	
					// The streams of the failed copy are closed before the next file.
					try
					{
						if (tAssetInputStream != null) tAssetInputStream.close();
						if (tOutputStream != null) tOutputStream.close();
					}
					catch (IOException eClose)
					{
						eClose.printStackTrace();
					}
				}																												
			}
		}
		catch (IOException e)
		{			
			e.printStackTrace();						
		}		
	}				
	
	public String GetApplicationPath()
	{
		return m_sApplicationPath;
	}
	
	public String GetApplicationRoutePath()
	{
		return m_sApplicationPath + File.separator + Constants.APPLICATION_ROUTE_FOLDER;
	}
	
	public String GetApplicationMeasurementPath()
	{
		return m_sApplicationPath + File.separator + Constants.APPLICATION_MEASUREMENT_FOLDER;
	}
	
	public String GetApplicationTempPath()
	{
		return m_sApplicationPath + File.separator + Constants.APPLICATION_TEMP_FOLDER;
	}
	
	public String GetApplicationManualPath()
	{
		return m_sApplicationPath + File.separator + Constants.APPLICATION_MANUAL_FOLDER;
	}
}
