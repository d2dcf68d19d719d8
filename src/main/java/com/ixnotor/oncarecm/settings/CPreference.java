/*
 * Shows the settings screen from an XML preference resource and, only while resumed, listens for
 * changes in the shared preferences. Only a change of the language key is handled: the language
 * from the application settings is applied to the activity, then a message is posted to the
 * handler that SetParam stored. SetParam therefore has to be called before the fragment resumes.
 */
package com.ixnotor.oncarecm.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceFragment;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.app_objects.CApplicationSettings;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;

public class CPreference extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private CApplicationSettings m_ApplicationSettings;
	private Handler m_CallBackHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings);
	}

	/**
	 * Both stored references are used only in onSharedPreferenceChanged, which would fail on the
	 * null fields if the language changed before this call.
	 */
	public void SetParam(CApplicationSettings ApplicationSettings, Handler CallBackHandler)
	{
		m_ApplicationSettings = ApplicationSettings;
		m_CallBackHandler = CallBackHandler;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals(Constants.SHARED_KEY_LANGUAGE))
		{
			Functions.SetLanguage(getActivity(), m_ApplicationSettings.GetLanguageTag());
			// 30 = settings changed, 80 = language
			m_CallBackHandler.obtainMessage(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_SETTINGS, -1).sendToTarget();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause()
	{
		// Remove a listener whenever a key changes
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
}
