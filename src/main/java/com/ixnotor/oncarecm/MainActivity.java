/*
 * Hosts the app's one content area and action bar. It switches between the home, live measurement,
 * route and settings screens, and it shows the Bluetooth device selection, device info and quit
 * dialogs. Fragments, dialogs and the shared CAppObjects report back through one Handler, whose
 * messages set the title, report connection status changes, ask for a screen or dialog, start demo
 * mode, connect a chosen device or confirm quitting. The stored connection status drives the
 * action bar icon, which screens may open and which popup the connection button shows. On a first
 * start it may reconnect to the last stored device; on recreation it rebinds the fragments the
 * FragmentManager restored.
 */
package com.ixnotor.oncarecm;

import android.app.Activity;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnotor.oncarecm.adapter.CAdapterHolder;
import com.ixnotor.oncarecm.adapter.CPopupMenuAdapter;
import com.ixnotor.oncarecm.app_objects.CAppObjects;
import com.ixnotor.oncarecm.bt_device_selection.CBtDeviceSelection;
import com.ixnotor.oncarecm.device_info.CDeviceInfo;
import com.ixnotor.oncarecm.dialogs.CDialogFragment;
import com.ixnotor.oncarecm.dialogs.CInfoCustom;
import com.ixnotor.oncarecm.live_measurement.CLiveMeasurement;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.Types;
import com.ixnotor.oncarecm.route.CRouteMain;
import com.ixnotor.oncarecm.settings.CSettings;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity 
{
	/**
	 * Shared objects (settings, Bluetooth and TCP/IP interfaces, file manager) handed to every
	 * fragment and dialog through SetParam; onDestroy tears its interfaces down and nulls them.
	 */
	private CAppObjects  				m_AppObjects;
		
	/**
	 * Set only on a first start (savedInstanceState null), so on a recreated instance it stays
	 * null and onDestroy leaves Bluetooth as it is.
	 */
	private BluetoothAdapter			m_tBluetoothAdapter;
	/**
	 * Records whether Bluetooth was already on at first start; onDestroy switches the adapter off
	 * only when it was not.
	 */
	boolean								m_bIsBluetoothActivatedOnStart;
	/**
	 * True while live measurement runs without a device; cleared as soon as a real device reports
	 * connected.
	 */
	private boolean						m_bIsDemoApplication;
	
	private MenuItem			  		m_menuTitleText;
	private TextView					m_tTvTitleText;
	/**
	 * Kept so the title can be set before the action bar menu exists; onCreateOptionsMenu copies
	 * it into the title view.
	 */
	private String 				  		m_sTitle;
	private MenuItem				 	m_menuInfo;
	private MenuItem			 	 	m_menuConnectionStatus;
	private ImageView					m_tImgMenuConnection;	
	/**
	 * One popup window reused for both the connection menu and the info menu; each click replaces
	 * its adapter before showing it.
	 */
	private ListPopupWindow				m_ListPopup;
	
	private CFragment 					m_frCurrentFragment;
	/**
	 * Screen id that back handling and status changes check; dialogs never change it.
	 */
	private int 						m_nCurFragmentId;
	/**
	 * Last status passed to SetConnectionStatus; this activity changes it only there.
	 */
	private int							m_nConnectionStatus;
	private CHome			  			m_frHome;
	private CLiveMeasurement			m_frLiveMeasurement;
	private CRouteMain					m_frRoute;
	private CSettings		 			m_frSettings;
	private CBtDeviceSelection			m_frDialogBtDeviceSelection;
	private CDeviceInfo					m_frDialogInfo;
		
	/**
	 * Name and MAC of the device being connected; SetConnectionStatus stores them as the last
	 * device once the connection succeeds.
	 */
	private Types.TDeviceInformation	m_DeviceInformation;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The content layout must be set before any fragment transaction targets fl_content.
		setContentView(R.layout.lay_main_activity);
				
		// action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
				
		// The app starts out of demo mode, so the demo icon appears only after the demo message
		// sets this flag.
		m_bIsDemoApplication = false;
		
		m_DeviceInformation  = new Types.TDeviceInformation();
		// The handler is a field initialiser and already exists here; it is built on the main
		// thread, so its messages are handled on the UI thread.
		m_AppObjects 		 = new CAppObjects(this, MainActivityCallBackHandler);

		m_ListPopup = new ListPopupWindow(this);
		// The listener field is initialised before onCreate runs, so it is not null here.
		m_ListPopup.setOnItemClickListener(PopupItemClick);
		
		// Needs m_AppObjects, because the language tag comes from its settings.
		Functions.SetLanguage(this, m_AppObjects.m_ApplicationSettings.GetLanguageTag());
		
		// make all Application dialogs available
		m_frDialogBtDeviceSelection = new CBtDeviceSelection();
		// Dialog instances are made up front, so SetFragment can show them without creating them;
		// on recreation the restored instances below replace them.
		m_frDialogBtDeviceSelection.SetParam(m_AppObjects, MainActivityCallBackHandler);
		
		m_frDialogInfo = new CDeviceInfo();
		m_frDialogInfo.SetParam(m_AppObjects, MainActivityCallBackHandler);
		
		// On recreation the FragmentManager has restored the fragments, so they are found by tag
		// and given the new AppObjects and handler, because the old ones belong to the previous
		// activity instance. The restored screen becomes the current one again.
		if (savedInstanceState != null) 
		{		
			// get all references to existing Fragments
			FragmentManager tFragmentManager = getFragmentManager();
				
			// get Fragment Home
			CFragment tmpFragment = (CFragment) tFragmentManager.findFragmentByTag(Constants.FRAGMENT_TAG_HOME);      
			// Each check below overwrites the current screen. Because every screen change replaces
			// fl_content, one of the four tags is expected; if several were found, the last one
			// checked would win.
			if (tmpFragment != null) 
			{
				m_frHome = (CHome) tmpFragment;
				m_frHome.SetParam(m_AppObjects, MainActivityCallBackHandler);
				m_nCurFragmentId = Constants.FRAGMENT_HOME;
				m_frCurrentFragment = m_frHome;
			}
			
			// get Fragment LiveMeasurement
			tmpFragment = (CFragment) tFragmentManager.findFragmentByTag(Constants.FRAGMENT_TAG_LIVE_MEASUREMENT);      
			if (tmpFragment != null) 
			{
				m_frLiveMeasurement = (CLiveMeasurement) tmpFragment;
				m_frLiveMeasurement.SetParam(m_AppObjects, MainActivityCallBackHandler);
				m_nCurFragmentId = Constants.FRAGMENT_LIVE_MEASUREMENT;
				m_frCurrentFragment = m_frLiveMeasurement;
			}
			
			// get Fragment Route
			tmpFragment = (CFragment) tFragmentManager.findFragmentByTag(Constants.FRAGMENT_TAG_ROUTE);      
			if (tmpFragment != null) 
			{
				m_frRoute = (CRouteMain) tmpFragment;
				m_frRoute.SetParam(m_AppObjects, MainActivityCallBackHandler);
				m_nCurFragmentId = Constants.FRAGMENT_ROUTE;
				m_frCurrentFragment = m_frRoute;
			}
			
			// get Fragment Settings
			tmpFragment = (CFragment) tFragmentManager.findFragmentByTag(Constants.FRAGMENT_TAG_SETTINGS);      
			if (tmpFragment != null) 
			{
				m_frSettings = (CSettings) tmpFragment;
				m_frSettings.SetParam(m_AppObjects, MainActivityCallBackHandler);
				m_nCurFragmentId = Constants.FRAGMENT_SETTINGS;
				m_frCurrentFragment = m_frSettings;
			}
			
			// get FragmentDialog BtDeviceSelection
			CDialogFragment tmpDialogFragment = (CDialogFragment) tFragmentManager.findFragmentByTag(Constants.FRAGMENT_TAG_CONNECT_ONCARECM);  
			// A dialog that was open before recreation is restored by tag and must get the new
			// handler, or its results would go to the old activity.
			if (tmpDialogFragment != null) 
			{
				m_frDialogBtDeviceSelection = (CBtDeviceSelection) tmpDialogFragment;
				m_frDialogBtDeviceSelection.SetParam(m_AppObjects, MainActivityCallBackHandler);
			}
			
			// get FragmentDialog DeviceInfo
			tmpDialogFragment = (CDialogFragment) tFragmentManager.findFragmentByTag(Constants.FRAGMENT_TAG_INFO);  
			if (tmpDialogFragment != null) 
			{
				m_frDialogInfo = (CDeviceInfo) tmpDialogFragment;
				m_frDialogInfo.SetParam(m_AppObjects, MainActivityCallBackHandler);
			}
		}
		else
		{			
			// get the bluetooth adapter
			m_tBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A device without Bluetooth gives a null adapter; the flag then stays false and
			// onDestroy skips the adapter.
			if (m_tBluetoothAdapter != null)
			{
				if (m_tBluetoothAdapter.isEnabled())
				{
					m_bIsBluetoothActivatedOnStart = true;
				}
				else
				{
					m_bIsBluetoothActivatedOnStart = false;
				}
			}
			
			// the default connection status is not connected
			SetConnectionStatus(Constants.BT_STATUS_NONE, 0);
			
			// should application connect to last OnCareCM device 
			if(m_AppObjects.m_ApplicationSettings.GetConnectToOnCareCM() 
					&& !"".equals(m_AppObjects.m_ApplicationSettings.GetLastDeviceName()) 
					&& !"".equals(m_AppObjects.m_ApplicationSettings.GetLastDeviceMacAddress()))
			{
				// Filled before connecting, so a later connected status can store this same name
				// and MAC as the last device.
				m_DeviceInformation.m_sDeviceName 	= m_AppObjects.m_ApplicationSettings.GetLastDeviceName();
				m_DeviceInformation.m_sMacAddress 	= m_AppObjects.m_ApplicationSettings.GetLastDeviceMacAddress();

				// Runs only when auto-connect is enabled and both name and MAC are non-empty; the
				// result arrives later as a status message on the handler.
				m_AppObjects.m_CommunicationInterfaceBT.ConnectToDevice(m_DeviceInformation.m_sDeviceName, m_DeviceInformation.m_sMacAddress);
			}

			// begin with the Fragment Home
			SetFragment(Constants.FRAGMENT_HOME);
		}
	}
		
	@Override
	protected void onDestroy() 
	{
		// The interfaces are destroyed before they are nulled. Any message that arrives later sees
		// a null Bluetooth interface, and the connect case checks for this.
		m_AppObjects.m_CommunicationInterfaceBT.Destroy();
		m_AppObjects.m_CommunicationInterfaceBT = null;
		m_AppObjects.m_CommunicationInterfaceTCPIP.Destroy();
		m_AppObjects.m_CommunicationInterfaceTCPIP = null;
		m_AppObjects.m_ApplicationSettings = null;
		
		if (!m_bIsBluetoothActivatedOnStart && m_tBluetoothAdapter != null)
		{
			// Runs only if this instance saw Bluetooth off at start; the adapter may switch off
			// asynchronously, hence the wait below.
			m_tBluetoothAdapter.disable();
			// Waits until the adapter reports off, polling every 10 ms for at most 5 s; if the
			// thread is interrupted, the flag is restored and the wait ends.
			int nWaitSteps = 0;
			// The pre-increment limits the loop to 500 sleeps of 10 ms, about 5 s; the loop ends
			// earlier once isEnabled returns false.
			while (m_tBluetoothAdapter.isEnabled() && ++nWaitSteps <= 500)
			{
				try 
				{
					Thread.sleep(10);
				} 
				catch (InterruptedException e1) 
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		
		// The superclass is called last, after Bluetooth has been handled, so teardown finishes
		// before the activity is destroyed.
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{   
		// inflater to manually inflate layout
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// Inflating first makes the three menu items available to findItem below.
		getMenuInflater().inflate(R.menu.main, menu);
		
		m_menuTitleText = menu.findItem(R.id.menu_title_text);        
		m_menuConnectionStatus  = menu.findItem(R.id.menu_connection_status);  
		m_menuInfo  	   		= menu.findItem(R.id.menu_info);   

		// null parent view because we will inflate manually
		View tViewMenuTitle = inflater.inflate(R.layout.view_menu_title, null);
		m_tTvTitleText  = (TextView) tViewMenuTitle.findViewById(R.id.tv_TitleText);
		// SetTitle may have run before the menu existed; m_sTitle carries that title over.
		m_tTvTitleText.setText(m_sTitle);
		m_menuTitleText.setActionView(tViewMenuTitle);

		View tViewMenuConnection = inflater.inflate(R.layout.view_menu_button, null);
		m_tImgMenuConnection = (ImageView) tViewMenuConnection.findViewById(R.id.img_MenuIcon);
		final RelativeLayout rRlMenuButtonConnection = (RelativeLayout) tViewMenuConnection.findViewById(R.id.rl_MenuButton);
		rRlMenuButtonConnection.setOnClickListener(MenuButtonConnectionClick);
		m_menuConnectionStatus.setActionView(tViewMenuConnection);
		// The status may have changed before the menu existed; this draws the current icon as soon
		// as the view exists.
		SetConnectionIcon();
		
		View tViewMenuInfo = inflater.inflate(R.layout.view_menu_button, null);
		ImageView tImgMenuInfo = (ImageView) tViewMenuInfo.findViewById(R.id.img_MenuIcon);
		final RelativeLayout rRlMenuButtonInfo = (RelativeLayout) tViewMenuInfo.findViewById(R.id.rl_MenuButton);
		rRlMenuButtonInfo.setOnClickListener(MenuButtonInfoClick);
		// Uses the same button layout as the connection item, with a fixed info icon.
		tImgMenuInfo.setImageResource(R.drawable.img_menu_info);
		m_menuInfo.setActionView(tViewMenuInfo);

		return true;
	}
	
	private void SetConnectionIcon()
	{
		// Called before the menu exists when onCreate sets the first status; the null check makes
		// that a no-op, and onCreateOptionsMenu draws the icon later.
		if(m_menuConnectionStatus != null) 
		{
			switch(m_nConnectionStatus)
			{
				case Constants.BT_STATUS_NONE:
					// With no device, demo mode gets its own icon, so the user can tell demo from
					// disconnected.
					if(m_bIsDemoApplication)
					{
						m_tImgMenuConnection.setImageResource(R.drawable.img_menu_demo_mode);
					}
					else
					{
						m_tImgMenuConnection.setImageResource(R.drawable.img_menu_not_connected);
					}		
					break;
			
				case Constants.BT_STATUS_CONNECTING:
					m_tImgMenuConnection.setImageResource(R.drawable.img_menu_connecting);
					break;
			
				case Constants.BT_STATUS_RECONNECTING:
					m_tImgMenuConnection.setImageResource(R.drawable.img_menu_reconnecting);
					break;
			
				case Constants.BT_STATUS_CONNECTED:
					m_tImgMenuConnection.setImageResource(R.drawable.img_menu_connected);
					break;
			}
		}    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean bRet = false;
		
		switch(item.getItemId()) 
		{
			// The action bar's home/up button behaves exactly like the back key.
			case android.R.id.home:
		        onBackPressed();
		        bRet = true;
		        break;
		       
			default:
		        bRet = super.onOptionsItemSelected(item);
		        break;
	    }
		
		return bRet;
	}
	
	
	/**
	 * Screens get a new fragment each time, placed into fl_content under a tag that onCreate uses
	 * to find it after recreation. Dialog ids only show the dialog and leave the current screen id
	 * and the title as they are. An id with no case does nothing.
	 */
	private void SetFragment(int nFragmentId)
	{
		FragmentManager tFragmentManager = getFragmentManager();
		
		switch(nFragmentId)
		{	
			case Constants.FRAGMENT_HOME:
				m_frHome = new CHome();
   		 		// SetParam is called before the commit, so the fragment has its objects and
   		 		// handler when it starts.
   		 		m_frHome.SetParam(m_AppObjects, MainActivityCallBackHandler);
   		 		
   			 	tFragmentManager.beginTransaction().replace(R.id.fl_content, m_frHome, Constants.FRAGMENT_TAG_HOME).commit();
   			 	
   			 	m_nCurFragmentId   = nFragmentId;
				m_frCurrentFragment = m_frHome;
				
				SetTitle(getResources().getString(R.string.sMainMenuTitle));
			 	break;
				 
			case Constants.FRAGMENT_LIVE_MEASUREMENT:
				// a new measurement is started only when connected or in demo mode
				if (3 != m_nConnectionStatus && !m_bIsDemoApplication)
				{
					// not connected and not in demo mode: ask the user to connect or to work in demo mode,
					// unless a connection attempt is running
					if (1 != m_nConnectionStatus && 2 != m_nConnectionStatus)
					{
						// Reached from the home screen's request to start a measurement: the
						// selection dialog shows a demo button, so the user can measure without a
						// device.
						m_frDialogBtDeviceSelection.ShowDemoButton(true);
						m_frDialogBtDeviceSelection.show(tFragmentManager, Constants.FRAGMENT_TAG_CONNECT_ONCARECM);
					}
				}
				else
				{
					// Reached either when connected or in demo mode; the flag passed here tells
					// the fragment which source to use.
					m_frLiveMeasurement = new CLiveMeasurement();
					m_frLiveMeasurement.SetParam(m_AppObjects, MainActivityCallBackHandler);
					m_frLiveMeasurement.SetDemoApplication(m_bIsDemoApplication);

					tFragmentManager.beginTransaction().replace(R.id.fl_content,  m_frLiveMeasurement, Constants.FRAGMENT_TAG_LIVE_MEASUREMENT).commit();
					
					m_nCurFragmentId    = nFragmentId;
					m_frCurrentFragment = m_frLiveMeasurement;
										
					// The title names the source: the internal sensor title in demo mode, the
					// device title otherwise.
					if (m_bIsDemoApplication)
					{
						SetTitle(getResources().getString(R.string.sLiveMeasurementInternalSensorTitle));
					}
					else
					{
						SetTitle(getResources().getString(R.string.sLiveMeasurementTitle));
					}
				}
				
				break;
				 
			case Constants.FRAGMENT_ROUTE:
				m_frRoute = new CRouteMain();
				m_frRoute.SetParam(m_AppObjects, MainActivityCallBackHandler);
   		 		
   			 	tFragmentManager.beginTransaction().replace(R.id.fl_content, m_frRoute, Constants.FRAGMENT_TAG_ROUTE).commit();
   			 	
   			 	m_nCurFragmentId   = nFragmentId;
				m_frCurrentFragment = m_frRoute;
				
				SetTitle(getResources().getString(R.string.sRouteTitle));
			 	break;
			 
			case Constants.FRAGMENT_SETTINGS:				
				m_frSettings = new CSettings();
				m_frSettings.SetParam(m_AppObjects, MainActivityCallBackHandler);
   		 		
   			 	tFragmentManager.beginTransaction().replace(R.id.fl_content, m_frSettings, Constants.FRAGMENT_TAG_SETTINGS).commit();
   			 			
   			 	m_nCurFragmentId    = nFragmentId;
				m_frCurrentFragment = m_frSettings;
				
				SetTitle(getResources().getString(R.string.sSettingsTitle));
			 	break;
				 
			case Constants.FRAGMENT_CONNECT_ONCARECM:
				// it is not possible to restart connection when an attempt is running
				if (1 != m_nConnectionStatus && 2 != m_nConnectionStatus)
				{
					// Opened from the connection icon, so there is no demo option.
					m_frDialogBtDeviceSelection.ShowDemoButton(false);
					m_frDialogBtDeviceSelection.show(tFragmentManager, Constants.FRAGMENT_TAG_CONNECT_ONCARECM);
				}
				break;
			
			case Constants.FRAGMENT_INFO:
				m_frDialogInfo.show(tFragmentManager, Constants.FRAGMENT_TAG_INFO);
				break;
		}
	}
	
	/**
	 * Stores the status, redraws the icon and, on a connected status, stores the device and leaves
	 * demo mode. nExtra is passed through from msg.arg2.
	 */
	private void SetConnectionStatus(int nConnectionStatus, int nExtra)
	{
		m_nConnectionStatus = nConnectionStatus;
		
		SetConnectionIcon();

		switch(nConnectionStatus)
		{
			case Constants.BT_STATUS_CONNECTED:
				// StoreLastDevice
				m_AppObjects.m_ApplicationSettings.SetLastDeviceName(m_DeviceInformation.m_sDeviceName);
				m_AppObjects.m_ApplicationSettings.SetLastDeviceMacAddress(m_DeviceInformation.m_sMacAddress);
				
				// a real on care cm device has been connected, so we must switch off the demo mode for the measurement screens
				// if the live measurement is active we have to restart it with the real connection
				if(m_bIsDemoApplication && m_nCurFragmentId == Constants.FRAGMENT_LIVE_MEASUREMENT)
				{
					m_bIsDemoApplication = false;
					
					SetFragment(Constants.FRAGMENT_LIVE_MEASUREMENT);
				}
					
				// Also clears demo mode when another screen is showing, so the next measurement
				// uses the device.
				m_bIsDemoApplication = false;
				
				break;

			default:
				break;
		}
	}
	

	@Override
	public void onBackPressed() 
	{
		switch(m_nCurFragmentId)
    	{
	   		// On the home screen, back asks for confirmation instead of closing straight away.
	   		case Constants.FRAGMENT_HOME:
	   			FinishApplication();
	   			break;
	 
	   		default:
	   			// Other screens handle back themselves, for example to step back inside the
	   			// screen, and return true when the app should go back to home.
	   			boolean bShowMainMenu = m_frCurrentFragment.OnBackPressed();
	   			if (bShowMainMenu)
	   			{
	   				SetFragment(Constants.FRAGMENT_HOME);
	   			}
	   			break;
		}  
	}
	
	private void FinishApplication()
	{
		// A new dialog on each back press from home; its answer comes back as CB_MSG_FINISH_APP
		// with the chosen button in arg1.
		CInfoCustom FinishApplicationDialog = new CInfoCustom();
		FinishApplicationDialog.SetParam(m_AppObjects, MainActivityCallBackHandler);
		FinishApplicationDialog.SetCallBackMessageWhat(Constants.CB_MSG_FINISH_APP);
		FinishApplicationDialog.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_NO);
		FinishApplicationDialog.SetButton2(Constants.BTN_INFO_CUSTOM_DIALOG_YES);
		FinishApplicationDialog.SetTitle(getResources().getString(R.string.sFinishAppTitle));
		FinishApplicationDialog.SetText(getResources().getString(R.string.sFinishAppText));
		FinishApplicationDialog.show(getFragmentManager(), Constants.FRAGMENT_TAG_FINISH_APPLICATION);
	}
	
	private void SetTitle(String sTitle)
	{
		m_sTitle = sTitle;
		
		// The title view exists only after onCreateOptionsMenu; until then only m_sTitle is
		// updated.
		if(m_tTvTitleText != null)
		{
			m_tTvTitleText.setText(m_sTitle);
		}
	}
	
	@Override   
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig); 
	    
	    // This runs only for configuration changes the activity handles itself; the popup is
	    // dismissed because its anchor view may be laid out again.
	    m_ListPopup.dismiss();
	}
	
	
	// ----------------------------------------------------------------------------------------------------
    // Callback handler
    // ----------------------------------------------------------------------------------------------------
	private final Handler MainActivityCallBackHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
	        switch(msg.what)
	        {       
				// msg.obj must be a String.
				case Constants.CB_MSG_TITLE_SET:
			        SetTitle((String) msg.obj);
					break;
					
				case Constants.CB_MSG_DEVICE_STATUS_CHANGE:
					// arg1 carries the new status and arg2 an extra value, both passed on
					// unchanged.
					SetConnectionStatus(msg.arg1, msg.arg2);
					break;
					
				case Constants.CB_MSG_FRAGMENT_SET:
					// arg1 is a screen or dialog id as handled by SetFragment.
					SetFragment(msg.arg1);
					break;
					
				case Constants.CB_MSG_BT_SELECTION_LOAD_DEMO_MODE:
				{
					// the demo mode needs the accelerometer of the phone
					SensorManager tSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
					// Without an accelerometer, demo mode is refused with a toast and nothing else
					// changes.
					if (tSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
					{
						m_bIsDemoApplication = true;
						// Sets the status to none so the icon switches to the demo image; with the
						// flag set, SetFragment then opens the measurement.
						SetConnectionStatus(Constants.BT_STATUS_NONE, 0);

						SetFragment(Constants.FRAGMENT_LIVE_MEASUREMENT);
					}
					else
					{
						Functions.SetToastText(getResources().getString(R.string.sDemoModeNotAvailable), MainActivity.this, true);
					}
				}
					break;

				case Constants.CB_MSG_BT_SELECTION_CONNECT_DEVICE:
				{
					Types.TDeviceInformation DeviceInformation = (Types.TDeviceInformation)msg.obj;
					// Ignores a missing device or one with an empty name or MAC; a null name or
					// MAC inside a non-null object would throw here.
					if(DeviceInformation != null && !DeviceInformation.m_sDeviceName.equals("") && !DeviceInformation.m_sMacAddress.equals(""))
					{	
						if (m_AppObjects.m_CommunicationInterfaceBT != null)
						{
							// Fields are copied into the activity's own object, so the sender's
							// object is not shared.
							m_DeviceInformation.m_sDeviceName	= DeviceInformation.m_sDeviceName;
							m_DeviceInformation.m_sMacAddress 	= DeviceInformation.m_sMacAddress;
							
							m_AppObjects.m_CommunicationInterfaceBT.ConnectToDevice(m_DeviceInformation.m_sDeviceName, m_DeviceInformation.m_sMacAddress);
						}
					}
				}
					break;
					
				case Constants.CB_MSG_FINISH_APP:
					switch(msg.arg1)
					{
						// Only the yes button ends the activity; no, or any other answer, leaves
						// it open.
						case Constants.PARAM_CB_MSG_YES:
							finish();
							break;
							
						default:
							break;
					}
					break;
					
				default:
					break;
			}
		}
	};
	
	// ----------------------------------------------------------------------------------------------------
    // Listener PopUp menu
    // ----------------------------------------------------------------------------------------------------
	private View.OnClickListener MenuButtonConnectionClick = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			// Does nothing while the current screen reports work in progress, so the connection
			// cannot change under it.
			if(!m_frCurrentFragment.IsInProgress()) 
			{
				switch(m_nConnectionStatus)
				{
					case Constants.BT_STATUS_NONE:
						// SetFragment also blocks the dialog while a connection attempt is
						// running.
						SetFragment(Constants.FRAGMENT_CONNECT_ONCARECM);
						break;
				
					case Constants.BT_STATUS_CONNECTED:
						ArrayList<CAdapterHolder.CPopupMenuItem> aPopupMenuItem = new ArrayList<CAdapterHolder.CPopupMenuItem>();
						
						// When connected, the popup has a single entry: disconnect. While
						// connecting or reconnecting, the button does nothing.
						CAdapterHolder.CPopupMenuItem PopupMenuItem = new CAdapterHolder.CPopupMenuItem(Constants.POPUP_MENU_DISCONNECT_ONCARECM, R.drawable.img_menu_disconnect_oncarecm, R.string.sMenuItemDisconnectOnCareCM);
						aPopupMenuItem.add(PopupMenuItem);
		
						CPopupMenuAdapter PopupMenuAdapter = new CPopupMenuAdapter(MainActivity.this, R.layout.adapter_popup_menu_item, aPopupMenuItem);
						m_ListPopup.setAdapter(PopupMenuAdapter);

						m_ListPopup.setModal(true);
						// ListPopupWindow takes the content width in pixels.
						m_ListPopup.setContentWidth(500);
						// Anchored to the tapped button view, so the popup opens next to it.
						m_ListPopup.setAnchorView(v);
						m_ListPopup.show();
						break;

					default:
						break;
				}
			}
		}		
    };
    
    private View.OnClickListener MenuButtonInfoClick = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{			
			ArrayList<CAdapterHolder.CPopupMenuItem> aPopupMenuItem = new ArrayList<CAdapterHolder.CPopupMenuItem>();
			
			// Two entries, user manual and device info, both handled in PopupItemClick.
			CAdapterHolder.CPopupMenuItem PopupMenuItem = new CAdapterHolder.CPopupMenuItem(Constants.POPUP_MENU_USER_MANUAL, R.drawable.img_menu_user_manual, R.string.sMenuItemUserManual);
			aPopupMenuItem.add(PopupMenuItem);
			
			PopupMenuItem = new CAdapterHolder.CPopupMenuItem(Constants.POPUP_MENU_DEVICE_INFO, R.drawable.img_menu_device_info, R.string.sMenuItemDeviceInfo);
			aPopupMenuItem.add(PopupMenuItem);
			
			CPopupMenuAdapter PopupMenuAdapter = new CPopupMenuAdapter(MainActivity.this, R.layout.adapter_popup_menu_item, aPopupMenuItem);
			m_ListPopup.setAdapter(PopupMenuAdapter);
			
			m_ListPopup.setModal(true);
			m_ListPopup.setContentWidth(500);
			m_ListPopup.setAnchorView(v);
			m_ListPopup.show();
		}		
    };
        
    private AdapterView.OnItemClickListener PopupItemClick = new AdapterView.OnItemClickListener() 
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// Items come from CPopupMenuAdapter, so each position holds a CPopupMenuItem whose id
			// picks the action below.
			CAdapterHolder.CPopupMenuItem PopupMenuItem = (CAdapterHolder.CPopupMenuItem)parent.getItemAtPosition(position);  
			
			// Closed before acting, so no popup stays open over the dialog or viewer opened next.
			m_ListPopup.dismiss();
			
			switch(PopupMenuItem.m_nPopupMenuId)
			{
				case Constants.POPUP_MENU_USER_MANUAL:
				{
					// show the user manual of the language if available otherwise the english
					// if neither exists no manual is displayed
					boolean bFileExists = false;
					// The file name is the base name plus the upper-cased language tag, so a tag
					// of "de" looks for the base name followed by "_DE.pdf" in the manual
					// directory.
					File   fileUserManual = new File(m_AppObjects.m_FileManager.GetApplicationManualPath() + File.separator + Constants.APPLICATION_FILE_USER_MANUAL + "_" + m_AppObjects.m_ApplicationSettings.GetLanguageTag().toUpperCase() + ".pdf");
					if (fileUserManual != null && fileUserManual.exists())
					{
						bFileExists = true;
					}
					
					// if there is no file in the specific language try to get the english version
					if (!bFileExists)
					{
						// Falls back to the "_EN.pdf" file; if that is also missing, the check
						// below shows nothing.
						fileUserManual = new File(m_AppObjects.m_FileManager.GetApplicationManualPath() + File.separator + Constants.APPLICATION_FILE_USER_MANUAL + "_EN.pdf");
					}
					
					if(fileUserManual.exists()) 
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						
						intent.setDataAndType(Uri.fromFile(fileUserManual), "application/pdf");
						// NO_HISTORY keeps the viewer activity off the back stack once the user
						// leaves it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						
						try
						{
							startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
							// No PDF viewer on the device: nothing is shown.
							Log.e(Constants.LOG_TAG, "MainActivity: no viewer for the user manual", e);
						}
					}
				}
					break;
			
				case Constants.POPUP_MENU_DEVICE_INFO:
					SetFragment(Constants.FRAGMENT_INFO);
					break;
					
				case Constants.POPUP_MENU_DISCONNECT_ONCARECM:
					// Only offered while connected; the icon changes only when a new status
					// message reaches the handler.
					m_AppObjects.m_CommunicationInterfaceBT.DisconnectDevice();
					break;
			}//endswitch
		}
    };
}
