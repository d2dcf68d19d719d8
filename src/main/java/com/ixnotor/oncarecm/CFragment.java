package com.ixnotor.oncarecm;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.ixnotor.oncarecm.app_objects.CAppObjects;
import com.ixnotor.oncarecm.dialogs.CInfoCustom;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;

/**
 * Base fragment that reports events as messages to the handler passed to SetParam; with no handler
 * set, every message is dropped without error.
 */
public class CFragment extends Fragment {
	
	protected CAppObjects m_AppObjects;
	protected boolean m_bRestart = false;		//if true restart the running process
	
	private Handler m_CallBackHandler;

	/** Set parameter for the fragment
	 * @param AppObjects application objects
	 * @param hCallBack client handler which receive all messages from this process
	 */
	public void SetParam(CAppObjects AppObjects, Handler hCallBack){
		m_AppObjects = AppObjects;
		m_CallBackHandler = hCallBack;
		// The fragment is not retained, so a configuration change re-creates it and onCreate then
		// sees saved state.
		setRetainInstance(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);		//set to use action bar icons
		
		// Saved state is non-null only when the fragment is re-created, so only then is the
		// running process asked to restart.
		if (savedInstanceState != null){
			m_bRestart = true;
		}else{
			m_bRestart = false;
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();

		// The restart message goes out on the first start of a re-created fragment only.
		if (m_bRestart){
			CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_HOME);		//request restart of the running process
			m_bRestart = false;
		}
	}
	
	/** Virtual method if back pressed
	 */
	public boolean OnBackPressed(){
		return true;		//default - leave fragment
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig){
		// Without SetParam there are no application objects and the language is left unchanged; it
		// is applied before the base handling runs.
		if (m_AppObjects != null){
			Functions.SetLanguage((Activity)m_AppObjects.m_Context, m_AppObjects.m_ApplicationSettings.GetLanguageTag());
		}
		
		super.onConfigurationChanged(newConfig);
	}

	/** Virtual function - return true if in progress
	 */
	public boolean IsInProgress(){
		return false;
	}
	
	/** Send message to callback process
	 * @param nWhat Message of callback
	 */
	protected void CallBack(int nWhat){
		SendCallBack(nWhat, -1, -1, null);
	}
	
	/** Send message to callback process
	 * @param nWhat Message of callback
	 * @param objMessage Message object
	 */
	protected void CallBack(int nWhat, Object objMessage){
		SendCallBack(nWhat, -1, -1, objMessage);
	}
	
	/** Send message to callback process
	 * @param nWhat Message of callback
	 * @param arg1 Message param 1
	 */
	protected void CallBack(int nWhat, int arg1){
		SendCallBack(nWhat, arg1, -1, null);
	}
	
	/** Send message to callback process
	 * @param nWhat Message of callback
	 * @param arg1 Message param 1
	 * @param arg2 Message param 2
	 */
	protected void CallBack(int nWhat, int arg1, int arg2){
		SendCallBack(nWhat, arg1, arg2, null);
	}
	
	/** Send message to callback process
	 * @param nWhat Message of callback
	 * @param arg1 Message param 1
	 * @param objMessage Message object
	 */
	protected void CallBack(int nWhat, int arg1, Object objMessage){
		SendCallBack(nWhat, arg1, -1, objMessage);
	}
	
	/** Send message to callback process
	 * @param nWhat Message of callback
	 * @param arg1 Message param 1
	 * @param arg2 Message param 2
	 * @param objMessage Message object
	 */
	protected void CallBack(int nWhat, int arg1, int arg2, Object objMessage){

		SendCallBack(nWhat, arg1, arg2, objMessage);
	}
	
	/**
	 * Unused integer arguments arrive as -1 and the object as null.
	 */
	private void SendCallBack(int nWhat, int arg1, int arg2, Object objMessage){
		if (m_CallBackHandler != null){
			m_CallBackHandler.obtainMessage(nWhat, arg1, arg2, objMessage).sendToTarget();
		}
	}
	
	/** Show error message
	 * @param sErrorText Error message
	 * @param bIsToastMsg if true show error as toast message otherwise as info box
	 */
	public void ShowError(String sErrorText, boolean bIsToastMsg){
		if (bIsToastMsg){
			Functions.SetToastText(sErrorText, getActivity(), true);
		}else{
			// The info box needs the fragment attached, since it uses its resources and fragment
			// manager.
			CInfoCustom InfoCustom = new CInfoCustom();
			InfoCustom.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_OK);
			InfoCustom.SetTitle(getResources().getString(R.string.sCustomErrorTitle));
			InfoCustom.SetText(sErrorText);
			InfoCustom.show(getFragmentManager(), Constants.FRAGMENT_TAG_CUSTOM_ERROR);
		}
	}

}
