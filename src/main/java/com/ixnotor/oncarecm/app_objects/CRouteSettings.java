/*
 * Stores the route login username and password, a measurement-load flag, and the current section
 * and measuring point indexes in the app's default SharedPreferences. It also checks whether a
 * route XML file has been downloaded into the route folder. Each setter writes one key and calls
 * commit(), which writes synchronously, so a value is stored before the setter returns. Getters
 * fall back to an empty string, false or 0 when a key was never set.
 */
package com.ixnotor.oncarecm.app_objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnotor.oncarecm.pubic.Constants;

import java.io.File;

public class CRouteSettings 
{
	private Context m_tContext;
	private SharedPreferences m_SharedPreferences;
	
	/**
	 * Provides the route folder path that IsRouteExist checks.
	 */
	private CFileManager m_FileManager;
		
	public CRouteSettings(Context tContext, CFileManager FileManager) 
	{
		m_tContext = tContext;
		m_FileManager = FileManager;
		
		m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_tContext);	
	}
	
	public void SetRouteUsername(String sRouteUsername)
	{		
		SharedPreferences.Editor SharedPreferencesEditor = m_SharedPreferences.edit();
		SharedPreferencesEditor.putString(Constants.SHARED_KEY_ROUTE_USERNAME, sRouteUsername);		
		SharedPreferencesEditor.commit();
	}
	
	public String GetRouteUsername()
	{		
		return m_SharedPreferences.getString(Constants.SHARED_KEY_ROUTE_USERNAME, "");
	}
	
	public void SetRoutePassword(String sRoutePassword)
	{		
		SharedPreferences.Editor SharedPreferencesEditor = m_SharedPreferences.edit();
		SharedPreferencesEditor.putString(Constants.SHARED_KEY_ROUTE_PASSWORD, sRoutePassword);		
		SharedPreferencesEditor.commit();
	}
	
	public String GetRoutePassword()
	{		
		return m_SharedPreferences.getString(Constants.SHARED_KEY_ROUTE_PASSWORD, "");
	}
	
	/**
	 * Checks the same file that CCommunicationInterfaceTCPIP.GetRouteAsync writes; a directory
	 * with that name, or a file that cannot be read, counts as no route.
	 */
	public boolean IsRouteExist()
	{
		File fRouteFile = new File(m_FileManager.GetApplicationRoutePath() + File.separator + Constants.APPLICATION_FILE_ROUTE_XML);
		
		return fRouteFile.isFile() && fRouteFile.canRead();		
	}
	
	public boolean IsRouteMeasurementLoadDone()
	{
		// False until SetRouteMeasurementLoadDone(true) has been stored.
		return m_SharedPreferences.getBoolean(Constants.SHARED_KEY_ROUTE_MEASUREMENT_LOAD, false); 
	}
	
	public void SetRouteMeasurementLoadDone(boolean bIsRouteMeasurementLoadDone)
	{		
		SharedPreferences.Editor SharedPreferencesEditor = m_SharedPreferences.edit();
		SharedPreferencesEditor.putBoolean(Constants.SHARED_KEY_ROUTE_MEASUREMENT_LOAD, bIsRouteMeasurementLoadDone);		
		SharedPreferencesEditor.commit();		
	}
	
	public int GetCurrentSectionIndex() 
	{
		// Defaults to 0, so a fresh install starts at the first section.
		return m_SharedPreferences.getInt(Constants.SHARED_KEY_CUR_SECTION_INDEX, 0);
	}
	
	public void SetCurrentSectionIndex(int nCurrentSectionIndex) 
	{			
		SharedPreferences.Editor SharedPreferencesEditor = m_SharedPreferences.edit();
		SharedPreferencesEditor.putInt(Constants.SHARED_KEY_CUR_SECTION_INDEX, nCurrentSectionIndex);		
		SharedPreferencesEditor.commit();			
	}
	
	public int GetCurrentMeasuringPointIndex()
	{
		// Defaults to 0, so a fresh install starts at the first measuring point.
		return m_SharedPreferences.getInt(Constants.SHARED_KEY_CUR_MEASURING_POINT_INDEX, 0); 
	}
	
	public void SetCurrentMeasuringPointIndex(int nCurrentMeasuringPointIndex) 
	{			
		SharedPreferences.Editor SharedPreferencesEditor = m_SharedPreferences.edit();
		SharedPreferencesEditor.putInt(Constants.SHARED_KEY_CUR_MEASURING_POINT_INDEX, nCurrentMeasuringPointIndex);		
		SharedPreferencesEditor.commit();		
	}
}
