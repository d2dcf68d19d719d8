/*
 * Reads and writes persisted app preferences in the default SharedPreferences of the given
 * context. Each setter opens an editor, puts one value and commits it. Getters fall back to
 * defaults from Constants when a key was never written. Several settings are stored as an index
 * and mapped through a Constants array, so the stored index must stay within that array.
 */
package com.ixnotor.oncarecm.app_objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnotor.oncarecm.pubic.Constants;

public class CApplicationSettings
{		
	private Context m_tContext;
	private SharedPreferences m_SharedPreferences;
	
	public CApplicationSettings(Context tContext) 
	{
		m_tContext = tContext;
		m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_tContext);
	}
	
	public void SetLastDeviceName(String sLastDeviceName)
	{
		SharedPreferences.Editor SharedPreferencesEditor = m_SharedPreferences.edit();
		SharedPreferencesEditor.putString(Constants.SHARED_KEY_LAST_DEVICE_NAME, sLastDeviceName);
		// commit() writes to storage synchronously, so this call blocks the calling thread until
		// the write finishes.
		SharedPreferencesEditor.commit();
	}
	
	public String GetLastDeviceName()
	{
		// Returns an empty string when no device name has been saved yet.
		return m_SharedPreferences.getString(Constants.SHARED_KEY_LAST_DEVICE_NAME, "");
	}
	
	public void SetLastDeviceMacAddress(String sLastDeviceMacAddress)
	{
		SharedPreferences.Editor SharedPreferencesEditor = m_SharedPreferences.edit();
		SharedPreferencesEditor.putString(Constants.SHARED_KEY_LAST_DEVICE_MAC_ADDRESS, sLastDeviceMacAddress);
		SharedPreferencesEditor.commit();
	}
	
	public String GetLastDeviceMacAddress()
	{
		return m_SharedPreferences.getString(Constants.SHARED_KEY_LAST_DEVICE_MAC_ADDRESS,"");	
	}

	/**
	 * Returns the raw stored index; GetUnitOfMeasurement maps the same index to its entry in the
	 * units array.
	 */
	public int GetUnitIdOfMeasurement()
	{
		return m_SharedPreferences.getInt(Constants.SHARED_KEY_UNIT_OF_MEASUREMENT, Constants.DEFAULT_VALUE_INDEX_UNITS_OF_MEASUREMENT); 
	}

	public String GetUnitOfMeasurement()
	{
	   int nUnitIdOfMeasurement = m_SharedPreferences.getInt(Constants.SHARED_KEY_UNIT_OF_MEASUREMENT, Constants.DEFAULT_VALUE_INDEX_UNITS_OF_MEASUREMENT); 
       // A stored index outside AVAILABLE_UNITS_OF_MEASUREMENT throws
       // ArrayIndexOutOfBoundsException; the sample rate, sample count and language lookups behave
       // the same way.
       return Constants.AVAILABLE_UNITS_OF_MEASUREMENT[nUnitIdOfMeasurement];		
	}

	public int GetSampleRate()
	{
		int nSampleRateId = m_SharedPreferences.getInt(Constants.SHARED_KEY_SAMPLE_RATE, Constants.DEFAULT_VALUE_INDEX_SAMPLE_RATE);
		return Constants.AVAILABLE_SAMPLE_RATES[nSampleRateId];
	}
	
	public int GetSampleCount()
	{
		int nSampleCountId = m_SharedPreferences.getInt(Constants.SHARED_KEY_SAMPLE_COUNT, Constants.DEFAULT_VALUE_INDEX_SAMPLE_COUNT); 
		return Constants.AVAILABLE_SAMPLE_COUNTS[nSampleCountId];		
	}
	
	public int GetChartRefreshTime()
	{
		// Unlike the sample settings, the refresh time is stored as the value itself, not as an
		// index.
		return m_SharedPreferences.getInt(Constants.SHARED_KEY_CHART_REFRESH_TIME, Constants.DEFAULT_VALUE_CHART_REFRESH_TIME);		
	}


	public boolean GetConnectToOnCareCM() 	
	{
		return m_SharedPreferences.getBoolean(Constants.SHARED_KEY_CONNECT_TO_ONCARECM, Constants.DEFAULT_VALUE_CONNECT_TO_ONCARECM);
	}
	
	public String GetServerIpAddress()
	{
		return  m_SharedPreferences.getString(Constants.SHARED_KEY_SERVER_IP_ADDRESS, Constants.DEFAULT_VALUE_SERVER_IP_ADDRESS);
	}
	
	/**
	 * Returns the index only; no array lookup is done here.
	 */
	public int GetDefaultMeasurementValueId()
	{
		return m_SharedPreferences.getInt(Constants.SHARED_KEY_DEFAULT_MEASUREMENT_VALUE, Constants.DEFAULT_VALUE_INDEX_DEFAULT_MEASUREMENT_VALUE);
	}
	
	public void SetCurNumberOfStoredMeasurement(int nCurNumberOfStoredMeasurement)
	{
		SharedPreferences.Editor SharedPreferencesEditor = m_SharedPreferences.edit();
		SharedPreferencesEditor.putInt(Constants.SHARED_KEY_CUR_NUMBER_OF_STORED_MEASUREMENT, nCurNumberOfStoredMeasurement);
		SharedPreferencesEditor.commit();
	}

	public int GetCurNumberOfStoredMeasurement() 
	{
		return m_SharedPreferences.getInt(Constants.SHARED_KEY_CUR_NUMBER_OF_STORED_MEASUREMENT, Constants.DEFAULT_VALUE_CUR_NUMBER_OF_STORED_MEASUREMENT);
	}

	public String GetLanguageTag() 
	{
		int nLanguageIndex = m_SharedPreferences.getInt(Constants.SHARED_KEY_LANGUAGE, Constants.DEFAULT_VALUE_INDEX_LANGUAGE);
		return Constants.AVAILABLE_LANGUAGES[nLanguageIndex];
	}

}
