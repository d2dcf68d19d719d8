/*
 * Shows the home screen with four tappable rows, each of which sends CB_MSG_FRAGMENT_SET with a
 * fragment id to the handler passed to CFragment.SetParam. Click listeners are attached in
 * onStart, and again after a configuration change re-inflates lay_home into the existing root
 * view.
 */
package com.ixnotor.oncarecm;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixnotor.oncarecm.pubic.Constants;

/** Home fragment
 */
public class CHome extends CFragment {
		
	/**
	 * Root view from onCreateView, which onStart hands to SetControlEvents.
	 */
	private View m_CurView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		m_CurView = inflater.inflate(R.layout.lay_home, container, false);		
		
		return m_CurView;
	}
	
	@Override
	public void onStart(){
		//set control actions
		SetControlEvents(m_CurView); 	
		
		super.onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		//draw the view again for the new configuration
		super.onConfigurationChanged(newConfig);	
		LayoutInflater inflater = LayoutInflater.from(getActivity()); 
		ViewGroup viewGroup = (ViewGroup) this.getView();
		// Clears the old children so the new inflate replaces them instead of stacking a second
		// copy beneath.
		viewGroup.removeAllViewsInLayout();		//remove all views
		// With a root given, inflate attaches the views and returns that root, so SetControlEvents
		// searches the fresh children.
		View tView = inflater.inflate(R.layout.lay_home, viewGroup);	//and inflate all views again
		
		//set control actions
		SetControlEvents(tView); 	
	}
	
	/**
	 * Every lookup result is cast and used without a null check, so the given view must contain
	 * all four row ids.
	 */
	void SetControlEvents(View tView){
	
		//action click on live measurement
		LinearLayout llLiveMeasurement = (LinearLayout)tView.findViewById(R.id.ll_live_measurement);
		llLiveMeasurement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_LIVE_MEASUREMENT);
			}
		});

		//action click on routes
		LinearLayout llRoute = (LinearLayout)tView.findViewById(R.id.ll_route);
		llRoute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_ROUTE);
			}
		});
		
		//action click on connect on onCARE.CM
		LinearLayout llConnectOnCareCM = (LinearLayout)tView.findViewById(R.id.ll_connection);
		llConnectOnCareCM.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_CONNECT_ONCARECM);
			}
		});

		//action click on settings
		LinearLayout llSettings = (LinearLayout)tView.findViewById(R.id.ll_settings);
		llSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_SETTINGS);
			}
		});
	}
}
