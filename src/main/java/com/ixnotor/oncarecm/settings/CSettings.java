/*
 * Holds a container into which a fresh CPreference is placed. The preference fragment gets the
 * application settings and a handler that forwards every message to the inherited CallBack, and it
 * is removed again when this fragment is destroyed.
 */
package com.ixnotor.oncarecm.settings;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnotor.oncarecm.CFragment;
import com.ixnotor.oncarecm.R;

public class CSettings extends CFragment
{
	private CPreference m_Preference = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View vw = inflater.inflate(R.layout.lay_settings, null);
		m_Preference = new CPreference();

		m_Preference.SetParam(m_AppObjects.m_ApplicationSettings, SettingsHandler);
		
		FragmentManager fragmentManager = getFragmentManager();
		// commit() is asynchronous, so the replace runs later on the main thread, after this view
		// has been returned.
		fragmentManager.beginTransaction().replace(R.id.fl_content_settings, m_Preference).commit(); 

		return (vw);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		FragmentManager fragmentManager = getFragmentManager();
		// commitAllowingStateLoss avoids the exception that commit() throws once the activity
		// state has been saved.
		fragmentManager.beginTransaction().remove(m_Preference).commitAllowingStateLoss();

		m_Preference = null;
	}

	private final Handler SettingsHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			CallBack(msg.what, msg.arg1, msg.arg2, msg.obj);
		}
	};
}
