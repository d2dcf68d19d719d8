/*
 * Runs a live acceleration measurement screen. It takes sensor data from either a Bluetooth device
 * or, in demo mode, an internal sensor, and shows it in three chart fragments: time series,
 * frequency and frequency integral. The charts share per-channel line series and x-axis data
 * sources with the sensor object and the FFT calculation. All asynchronous results come back
 * through one Handler: a finished measurement or a loaded CSV file triggers an FFT over the time
 * series, and the FFT result re-enables the charts and the save, email, load and info buttons.
 * onCreateView builds data sources, line series, chart fragments and the sensor object in that
 * order, and onDestroyView releases them again.
 */
package com.ixnotor.oncarecm.live_measurement;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnotor.oncarecm.CFragment;
import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder;
import com.ixnotor.oncarecm.dialogs.CInfoCustom;
import com.ixnotor.oncarecm.dialogs.CLoadMeasurement;
import com.ixnotor.oncarecm.dialogs.CMeasurementInfo;
import com.ixnotor.oncarecm.dialogs.CSaveMeasurement;
import com.ixnotor.oncarecm.dialogs.CSelectCSVFile;
import com.ixnotor.oncarecm.line_chart.CDataSourceXValues;
import com.ixnotor.oncarecm.line_chart.CLineChart;
import com.ixnotor.oncarecm.line_chart.CLineSerie;
import com.ixnotor.oncarecm.pubic.CFFTCalculation;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.SensorDefinition;
import com.ixnotor.oncarecm.pubic.Types;
import com.ixnotor.oncarecm.sensor.CInternalAccelerationSensor;
import com.ixnotor.oncarecm.sensor.COnCareCMAccelerationSensor;
import com.ixnotor.oncarecm.sensor.CSensor;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment whose m_bIsMeasurementInProgress flag is set only after the sensor starts, and cleared
 * only by an FFT result or a measurement error; IsInProgress and OnBackPressed both read this
 * flag.
 */
public class CLiveMeasurement extends CFragment
{
	// Controls
	private LinearLayout m_tLlBtnIntegrateDifferentiate;
	/**
	 * Title-menu controls; SetMenuTitleView rebinds them on every call to a freshly inflated title
	 * view.
	 */
	private ImageView m_tImgBtnIntegrateDifferentiate;
	private LinearLayout m_tLlBtnSaveMeasurement;
	private ImageView m_tImgBtnSaveMeasurement;
	private LinearLayout m_tLlBtnEmailMeasurement;
	private ImageView m_tImgBtnEmailMeasurement;
	private LinearLayout m_tLlBtnLoadMeasurement;
	private ImageView m_tImgBtnLoadMeasurement;
	private LinearLayout m_tLlBtnMeasurementInfo;
	private ImageView m_tImgBtnMeasurementInfo;
	/**
	 * Tab and start/stop controls live in the fragment layout and are bound once in
	 * SetControlEvents.
	 */
	private LinearLayout m_tLlMeasurementTabTimeseries;
	private LinearLayout m_tLlMeasurementTabFrequency;
	private LinearLayout m_tLlStartStopMeasurement;
	private ImageView m_tImgStartStopMeasurementIcon;
	private TextView m_tTvStartStopMeasurementText;
	
	// Fragments
	private CFragment m_frCurrentFragment;
	/**
	 * The three chart fragments are added once, hidden, and afterwards only shown or hidden;
	 * m_frCurrentFragment holds the visible one.
	 */
	private CLineChart m_frTimeSeries = null;
	private CLineChart m_frFrequency = null;
	private CLineChart m_frFrequencyIntegral = null;
	
	// Sensors
	private CSensor m_CurrentSensors = null;
	/**
	 * Only one of the two sensor objects is created, depending on demo mode, and m_CurrentSensors
	 * refers to whichever one that is.
	 */
	private CInternalAccelerationSensor m_InternalSensors = null;
	private COnCareCMAccelerationSensor m_OnCareCMSensors = null;
	
	// FFT
	private CFFTCalculation m_FFTCalculation = null;
	
	// Members
	private View m_Curview;
	/**
	 * Describes the current measurement (sensor, channels, sample settings, status); it is rebuilt
	 * by GetDefaultMeasuringInformation and replaced outright when a CSV file is loaded.
	 */
	private CAdapterHolder.CMeasuringPointItem m_MeasuringPointItem;
	/**
	 * Either acceleration or speed; SetFragment sets it to acceleration for the frequency chart
	 * and to speed for the frequency-integral chart.
	 */
	private int m_nCurMeasurementValue;
	/**
	 * Fragment visible when a save or email dialog was opened, so the handler can show it again on
	 * save done or cancel.
	 */
	private int m_nFragmentIdBeforeSave;
	private boolean m_bIsMeasurementInProgress;
	/**
	 * True once an FFT has finished, false again after a measurement error; it decides which title
	 * buttons are enabled when the title view is rebuilt.
	 */
	private boolean m_bFirstMeasurementDone;
	private int m_nCurFragmentId;
	/**
	 * Must be set before onCreateView, because it chooses the sensor object and the source of the
	 * sensor information there; StartScan reads it again.
	 */
	private boolean m_bIsDemoApplication = false;
	/**
	 * Folder of the last saved or loaded file, passed to the info dialog; null until a save or
	 * load succeeds.
	 */
	private File m_fCurSaveLoadFolder = null;
	/**
	 * Load dialog, non-null only from a CSV PERFORM message until the FFT finishes, a CSV error
	 * occurs, or the view is destroyed.
	 */
	private CLoadMeasurement m_LoadMeasurement;
	
	// Data Sources
	private CDataSourceXValues m_DataSourceXAxisTimeSeries;
	/**
	 * One x-axis source per chart; the time-series one is also filled by the sensor and the load
	 * dialog, and the other two by the FFT.
	 */
	private CDataSourceXValues m_DataSourceXAxisFrequency;
	private CDataSourceXValues m_DataSourceXAxisFrequencyIntegral;
	
	// Data Lines
	private ArrayList<CLineSerie> m_aLineSeriesTimeSeries;
	/**
	 * Each list holds one CLineSerie per sensor channel, in channel order.
	 */
	private ArrayList<CLineSerie> m_aLineSeriesFrequency;
	private ArrayList<CLineSerie> m_aLineSeriesFrequencyIntegral;
	
	
	/**
	 * Only affects creation if called before onCreateView; afterwards it still changes how
	 * StartScan rereads the sensor information.
	 */
	public void SetDemoApplication(boolean bIsDemoApplication)
	{
		m_bIsDemoApplication = bIsDemoApplication;
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	// When m_bRestart is true, the block below is skipped and the freshly inflated view is
    	// returned without listeners or chart fragments added here.
    	m_Curview = inflater.inflate(R.layout.lay_live_measurement, container, false);
    	
    	if(m_bRestart == false)
    	{
	    	m_bIsMeasurementInProgress = false;
	    	m_bFirstMeasurementDone = false;
	    	m_FFTCalculation = new CFFTCalculation();
	    	m_MeasuringPointItem = new CAdapterHolder.CMeasuringPointItem(m_AppObjects);
	    	// The measurement value starts at the settings default, and it decides which frequency
	    	// chart the frequency tab opens.
	    	m_nCurMeasurementValue = m_AppObjects.m_ApplicationSettings.GetDefaultMeasurementValueId();
	    	
	    	// If the sensor cannot be identified, the host is asked to switch to the home fragment
	    	// and nothing else is created, so the data and chart fields stay null.
	    	if(GetDefaultMeasuringInformation() != Constants.ERROR_SONS_SUCCESS)
	    	{
	    		CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_HOME);
	    	}
	    	else
	    	{
				// Order matters: data sources and line series must exist before CreateFragments
				// and CreateSensorObject hand them out, and the fragments must exist before
				// SetControlEvents adds them to the FragmentManager.
				CreateDataSource();
				CreateDataLines();
				CreateFragments();
				CreateSensorObject();
				SetControlEvents(m_Curview);
				setHasOptionsMenu(true);
				
				// The start button is enabled and shows "start" until a measurement runs.
				SetStartOrStopButton(true, true);
				
				// m_frCurrentFragment is still null here, so nothing is hidden first and the
				// time-series chart is simply shown.
				SetFragment(Constants.FRAGMENT_TIMESERIES);
	    	}
    	}
		
        return m_Curview;
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// The title menu is moved between the layout and the action bar depending on orientation,
    	// so it is rebuilt on every configuration change.
    	super.onConfigurationChanged(newConfig);
    	
    	SetMenuTitleView(m_Curview);
    }
    
    
    private void SetControlEvents(View tView)
    {
		// All three charts are added to the same content frame, each in its own transaction, and
		// hidden right away; switching views later is then only a show/hide in SetFragment.
		final FrameLayout tFlContent = (FrameLayout) tView.findViewById(R.id.fl_Content);
		FragmentManager tFragmentManager = getFragmentManager();
		
		tFragmentManager.beginTransaction().add(tFlContent.getId(), m_frTimeSeries, Constants.FRAGMENT_TAG_TIMESERIES).commit();
		tFragmentManager.beginTransaction().hide(m_frTimeSeries).commit();
		
		tFragmentManager.beginTransaction().add(tFlContent.getId(), m_frFrequency, Constants.FRAGMENT_TAG_FREQUENCY).commit();
		tFragmentManager.beginTransaction().hide(m_frFrequency).commit();
		
		tFragmentManager.beginTransaction().add(tFlContent.getId(), m_frFrequencyIntegral, Constants.FRAGMENT_TAG_FREQUENCY_INTEGRAL).commit();
		tFragmentManager.beginTransaction().hide(m_frFrequencyIntegral).commit();
		
		// Must run before SetFragment is first called, because SetFragment uses the
		// integrate/differentiate button fields bound here.
		SetMenuTitleView(tView);
		
		m_tLlMeasurementTabTimeseries = (LinearLayout) tView.findViewById(R.id.ll_MeasurementTabTimeseries);
		m_tLlMeasurementTabTimeseries.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				SetFragment(Constants.FRAGMENT_TIMESERIES);
			}
		});
		
		m_tLlMeasurementTabFrequency = (LinearLayout) tView.findViewById(R.id.ll_MeasurementTabFrequency);
		m_tLlMeasurementTabFrequency.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The single frequency tab reopens the last spectrum kind: acceleration shows the
				// plain frequency chart, any other value shows the integral chart.
				if(m_nCurMeasurementValue == Constants.MEASUREMENT_VALUE_ACCELERATION)
					SetFragment(Constants.FRAGMENT_FREQUENCY);
				else
					SetFragment(Constants.FRAGMENT_FREQUENCY_INTEGRAL);
			}
		});
		
		
		m_tLlStartStopMeasurement = (LinearLayout) tView.findViewById(R.id.ll_StartStopMeasurement);
		// Start and stop share one control; the listener chooses the action from the progress
		// flag.
		m_tLlStartStopMeasurement.setOnClickListener(StartStopMeasurementClick);
		
		m_tImgStartStopMeasurementIcon = (ImageView)tView.findViewById(R.id.img_StartStopMeasurementIcon);
		
		m_tTvStartStopMeasurementText = (TextView)tView.findViewById(R.id.tv_StartStopMeasurementText);
    }
    
    
    private void SetMenuTitleView(View tView)
    {    	
		// A new title view is inflated on each call, and the button fields below are rebound to
		// it, so they always point at the view currently on screen.
		View tViewMeasurementTabTitle = (View) LayoutInflater.from(getActivity()).inflate(R.layout.title_menu_live_measurement, null);
		final FrameLayout tFlMenuTitle = (FrameLayout) tView.findViewById(R.id.fl_TitleMenu);
		View tViewDivider = (View) tView.findViewById(R.id.view_Divider);
		
		// In portrait the title sits in the layout frame and the action bar's custom view is
		// cleared; in landscape the frame is hidden and the title goes into the action bar.
		if(Functions.GetScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT)
		{
			tViewDivider.setVisibility(View.VISIBLE);
			tFlMenuTitle.removeAllViews();
			tFlMenuTitle.addView(tViewMeasurementTabTitle);
			tFlMenuTitle.setVisibility(View.VISIBLE);
			Functions.SetActionBarView(getActivity(), null);
		}
		else
		{
			tViewDivider.setVisibility(View.GONE);
			tFlMenuTitle.removeAllViews();
			tFlMenuTitle.setVisibility(View.GONE);
			Functions.SetActionBarView(getActivity(), tViewMeasurementTabTitle);
		}
		
		m_tLlBtnIntegrateDifferentiate = (LinearLayout) tViewMeasurementTabTitle.findViewById(R.id.ll_BtnIntegrateDifferentiate);
		m_tImgBtnIntegrateDifferentiate = (ImageView) tViewMeasurementTabTitle.findViewById(R.id.img_BtnIntegrateDifferentiate);
		m_tLlBtnIntegrateDifferentiate.setOnClickListener(BtnIntegrateDifferentiateClick);
		
		m_tLlBtnSaveMeasurement = (LinearLayout) tViewMeasurementTabTitle.findViewById(R.id.ll_BtnSaveMeasurement);
		m_tImgBtnSaveMeasurement = (ImageView) tViewMeasurementTabTitle.findViewById(R.id.img_BtnSaveMeasurement);
		m_tLlBtnSaveMeasurement.setOnClickListener(BtnSaveMeasurementClick);
		
		m_tLlBtnEmailMeasurement = (LinearLayout) tViewMeasurementTabTitle.findViewById(R.id.ll_BtnEmailMeasurement);
		m_tImgBtnEmailMeasurement = (ImageView) tViewMeasurementTabTitle.findViewById(R.id.img_BtnEmailMeasurement);
		m_tLlBtnEmailMeasurement.setOnClickListener(BtnEmailMeasurementClick);
		
		m_tLlBtnLoadMeasurement = (LinearLayout) tViewMeasurementTabTitle.findViewById(R.id.ll_BtnLoadMeasurement);
		m_tImgBtnLoadMeasurement = (ImageView) tViewMeasurementTabTitle.findViewById(R.id.img_BtnLoadMeasurement);
		m_tLlBtnLoadMeasurement.setOnClickListener(BtnLoadMeasurementClick);
		
		m_tLlBtnMeasurementInfo = (LinearLayout) tViewMeasurementTabTitle.findViewById(R.id.ll_BtnMeasurementInfo);
		m_tImgBtnMeasurementInfo = (ImageView) tViewMeasurementTabTitle.findViewById(R.id.img_BtnMeasurementInfo);
		m_tLlBtnMeasurementInfo.setOnClickListener(BtnMeasurementInfoClick);
		
		// Before the first finished FFT only Load is enabled, so a CSV file can be opened without
		// measuring; save, email and info need results.
		if(m_bFirstMeasurementDone)
		{
			SetButtonEnabled(m_tLlBtnSaveMeasurement, m_tImgBtnSaveMeasurement, true);
			SetButtonEnabled(m_tLlBtnEmailMeasurement, m_tImgBtnEmailMeasurement, true);
			SetButtonEnabled(m_tLlBtnLoadMeasurement, m_tImgBtnLoadMeasurement, true);
			SetButtonEnabled(m_tLlBtnMeasurementInfo, m_tImgBtnMeasurementInfo, true);
		}
		else
		{
			SetButtonEnabled(m_tLlBtnSaveMeasurement, m_tImgBtnSaveMeasurement, false);
			SetButtonEnabled(m_tLlBtnEmailMeasurement, m_tImgBtnEmailMeasurement, false);
			SetButtonEnabled(m_tLlBtnLoadMeasurement, m_tImgBtnLoadMeasurement, true);
			SetButtonEnabled(m_tLlBtnMeasurementInfo, m_tImgBtnMeasurementInfo, false);
		}
		
		// The button offers "integrate" while acceleration is selected, and "differentiate"
		// otherwise.
		boolean bIntegrate = false;
		if(m_nCurMeasurementValue == Constants.MEASUREMENT_VALUE_ACCELERATION)
			bIntegrate = true;
		
		// The button is visible but disabled on the time-series view, and enabled on either
		// frequency view.
		switch(m_nCurFragmentId)
		{
    		case Constants.FRAGMENT_TIMESERIES:
    			{
    				SetIntegrateOrDifferentiateButton(bIntegrate, false);
    			}
    			break;
    			
    		case Constants.FRAGMENT_FREQUENCY:
    			{
    				SetIntegrateOrDifferentiateButton(bIntegrate, true);
    			}
    			break;
    				
    		case Constants.FRAGMENT_FREQUENCY_INTEGRAL:
    			{
    				SetIntegrateOrDifferentiateButton(bIntegrate, true);
    			}
    			break;
    			
    		default:
    			break;
		}
    }
    
    
    private void SetFragment(int nFragmentId)
    {
    	// Hides the visible chart, shows the requested one and records it. An unknown id hides the
    	// current chart without showing another, and SetTab then deselects both tabs.
    	FragmentManager tFragmentManager = getFragmentManager();
    	
    	// bIntegrate is taken from the measurement value as it was on entry; the frequency cases
    	// below overwrite that value after setting the button.
    	boolean bIntegrate = false;
		if(m_nCurMeasurementValue == Constants.MEASUREMENT_VALUE_ACCELERATION)
			bIntegrate = true;
		
		// Null only on the first call from onCreateView.
		if(m_frCurrentFragment != null)
    		tFragmentManager.beginTransaction().hide(m_frCurrentFragment).commit();
		
		switch(nFragmentId)
		{
    		case Constants.FRAGMENT_TIMESERIES:
    			{
		    		tFragmentManager.beginTransaction().show(m_frTimeSeries).commit();
		    		m_nCurFragmentId = nFragmentId;
		    		m_frCurrentFragment = m_frTimeSeries;
		    	
		    		SetIntegrateOrDifferentiateButton(bIntegrate, false);
    			}
    			break;
    			
    		case Constants.FRAGMENT_FREQUENCY:
    			{
		    		tFragmentManager.beginTransaction().show(m_frFrequency).commit();
		    		m_nCurFragmentId = nFragmentId;
		    		m_frCurrentFragment = m_frFrequency;
		    		
		    		SetIntegrateOrDifferentiateButton(bIntegrate, true);
		    		// Showing the frequency chart fixes the value to acceleration, so the
		    		// frequency tab and the integrate button later act on that.
		    		m_nCurMeasurementValue = Constants.MEASUREMENT_VALUE_ACCELERATION;
    			}
    			break;
    			
    		case Constants.FRAGMENT_FREQUENCY_INTEGRAL:
    			{
		    		tFragmentManager.beginTransaction().show(m_frFrequencyIntegral).commit();
		    		m_nCurFragmentId = nFragmentId;
		    		m_frCurrentFragment = m_frFrequencyIntegral;
		    		m_tLlMeasurementTabFrequency.setSelected(true);
		    		
		    		SetIntegrateOrDifferentiateButton(bIntegrate, true);
		    		// Showing the integral chart fixes the value to speed; for example, the next
		    		// frequency-tab click then reopens this chart.
		    		m_nCurMeasurementValue = Constants.MEASUREMENT_VALUE_SPEED;
    			}
    			break;
    			
    		default:
    			break;
		}
    	
    	// The tab selection is reset after every fragment switch, including one triggered by the
    	// handler.
    	SetTab(nFragmentId);
    }
    
    
    private void SetTab(int nFragmentId)
    {
    	// Both tabs are cleared first, so exactly one is selected for a known id; both frequency
    	// charts map to the single frequency tab.
    	m_tLlMeasurementTabTimeseries.setSelected(false);
    	m_tLlMeasurementTabFrequency.setSelected(false);
    	
		switch(nFragmentId)
		{
    		case Constants.FRAGMENT_TIMESERIES:
    			m_tLlMeasurementTabTimeseries.setSelected(true);
    			break;
    			
    		case Constants.FRAGMENT_FREQUENCY:
    			m_tLlMeasurementTabFrequency.setSelected(true);
    			break;
    				
    		case Constants.FRAGMENT_FREQUENCY_INTEGRAL:
    			m_tLlMeasurementTabFrequency.setSelected(true);
    			break;
    			
    		default:
    			break;
		}
    }
    
    
    /**
     * Stop only asks the sensor to stop; the progress flag is cleared later by the handler, when
     * the FFT finishes or an error arrives.
     */
    View.OnClickListener StartStopMeasurementClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			if(m_bIsMeasurementInProgress == true)
	    		StopScan();
	    	else
	    		StartScan();
		}
	};
    
	/**
	 * Toggles between the acceleration spectrum and the integrated one. Worked example: with
	 * acceleration selected, SetFragment shows the integral chart and sets speed, then the icon is
	 * set to offer "differentiate"; a second click returns to acceleration with "integrate".
	 */
	View.OnClickListener BtnIntegrateDifferentiateClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
    		if(m_nCurMeasurementValue == Constants.MEASUREMENT_VALUE_ACCELERATION)
    		{
    			SetFragment(Constants.FRAGMENT_FREQUENCY_INTEGRAL);
    			SetIntegrateOrDifferentiateButton(false, true);
    		}
    		else
    		{
    			SetFragment(Constants.FRAGMENT_FREQUENCY);
    			SetIntegrateOrDifferentiateButton(true, true);
    		}
		}
	};
	
	/**
	 * Hands the save dialog the time-series data, all three charts and the measuring point item;
	 * it differs from the email listener only in the first argument (false here, true there).
	 */
	View.OnClickListener BtnSaveMeasurementClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			CSaveMeasurement SaveMeasurement = new CSaveMeasurement();
			SaveMeasurement.SetValues(false, m_DataSourceXAxisTimeSeries, m_aLineSeriesTimeSeries,
					m_frTimeSeries, m_frFrequency, m_frFrequencyIntegral, m_MeasuringPointItem);
			SaveMeasurement.SetParam(m_AppObjects, LiveMeasurementCallbackHandler);
			SaveMeasurement.show(getFragmentManager(), Constants.FRAGMENT_TAG_SAVE_MEASURMENT);
			
			// Remembered so that the handler can show the same chart again when saving is done or
			// cancelled.
			m_nFragmentIdBeforeSave = m_nCurFragmentId;
		}
	};
	
	View.OnClickListener BtnEmailMeasurementClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			CSaveMeasurement SaveMeasurement = new CSaveMeasurement();
			SaveMeasurement.SetValues(true, m_DataSourceXAxisTimeSeries, m_aLineSeriesTimeSeries,
					m_frTimeSeries, m_frFrequency, m_frFrequencyIntegral, m_MeasuringPointItem);
			SaveMeasurement.SetParam(m_AppObjects, LiveMeasurementCallbackHandler);
			SaveMeasurement.show(getFragmentManager(), Constants.FRAGMENT_TAG_SAVE_MEASURMENT);
			
			m_nFragmentIdBeforeSave = m_nCurFragmentId;
		}
	};
	
	View.OnClickListener BtnLoadMeasurementClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// The chosen file comes back as CB_MSG_MEASUREMENT_LOAD_CSV_FILE with
			// PARAM_CB_MSG_PERFORM and the File in obj.
			CSelectCSVFile SelectCSVFile = new CSelectCSVFile();
			SelectCSVFile.SetParam(m_AppObjects, LiveMeasurementCallbackHandler);
			SelectCSVFile.show(getFragmentManager(), Constants.FRAGMENT_TAG_SELECT_CSV_FILE);
		}
	};
	
	View.OnClickListener BtnMeasurementInfoClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			CMeasurementInfo MeasurementInfo = new CMeasurementInfo();
			// The folder is null until a save or load has set it.
			MeasurementInfo.SetValues(m_MeasuringPointItem, m_fCurSaveLoadFolder);
			MeasurementInfo.show(getFragmentManager(), Constants.FRAGMENT_TAG_MEASUREMENT_INFO);
		}
	};
    
    
    /**
     * Fills m_MeasuringPointItem and returns an error code, showing the error itself on failure. A
     * device supplies the sensor id and device name over Bluetooth; demo mode uses definition 1
     * and marks the sensor as internal. An early return leaves the item partly updated. The method
     * runs at creation and again at each StartScan, so changed settings apply to the next
     * measurement.
     */
    private int GetDefaultMeasuringInformation()
	{
    	Types.TSensorInformation SensorInformation = new Types.TSensorInformation();
    	int nError = 0;
    	
    	if(m_bIsDemoApplication == false)
    	{
	    	Types.TInteger tSensorId = new Types.TInteger();
	    	// A failed id query returns at once, before the sensor definition is looked up.
	    	nError = m_AppObjects.m_CommunicationInterfaceBT.GetSensorId(tSensorId);
	    	if(nError != Constants.ERROR_SONS_SUCCESS)
	    	{
	        	ShowError(Functions.GetErrorText(getActivity(), nError), true);
	    		return nError;
	    	}
	    	else
	    	{
	    		SensorInformation = SensorDefinition.GetSensorInformation(tSensorId.nValue);
	        	// A null definition means the reported id is not known to SensorDefinition, and it
	        	// is reported as a sensor that is not accepted.
	        	if(SensorInformation == null)
	        	{
	        		nError = Constants.ERROR_SONS_SENSOR_NOT_ACCEPTED;
	        		ShowError(Functions.GetErrorText(getActivity(), nError), false);
	        		return nError;
	        	}
	    		
	    		m_MeasuringPointItem.SetIsInternalSensor(false);
	    		m_MeasuringPointItem.SetSensorName(SensorInformation.sName);
	    		m_MeasuringPointItem.SetSensor(SensorInformation.nTyp);
	    		m_MeasuringPointItem.SetSensorSensity(SensorInformation.fSensity);
	    		m_MeasuringPointItem.SetChannels(SensorInformation.nChannels);
	    	}
    	}
    	else
    	{
    		// Demo mode does not contact a device and always looks up definition id 1.
    		SensorInformation = SensorDefinition.GetSensorInformation(1);
        	if(SensorInformation == null)
        	{
        		nError = Constants.ERROR_SONS_SENSOR_NOT_ACCEPTED;
        		ShowError(Functions.GetErrorText(getActivity(), nError), false);
        		return nError;
        	}
        	
    		m_MeasuringPointItem.SetIsInternalSensor(true);
    		m_MeasuringPointItem.SetSensorName(SensorInformation.sName);
    		m_MeasuringPointItem.SetSensor(SensorInformation.nTyp);
    		m_MeasuringPointItem.SetSensorSensity(SensorInformation.fSensity);
    		m_MeasuringPointItem.SetChannels(SensorInformation.nChannels);
    	}
    	
    	if(m_bIsDemoApplication == false)
    	{
	    	StringBuilder sbDeviceName = new StringBuilder();
	    	// Only real devices report a name; in demo mode the item keeps whatever device name it
	    	// already had.
	    	nError = m_AppObjects.m_CommunicationInterfaceBT.GetDeviceName(sbDeviceName);
	    	if(nError != Constants.ERROR_SONS_SUCCESS)
	    	{
	        	ShowError(Functions.GetErrorText(getActivity(), nError), true);
	    		return nError;
	    	}
	    	else
	    	{
	    		m_MeasuringPointItem.SetOnCareCMDeviceName(sbDeviceName.toString());
	    	}
    	}
    	
    	m_MeasuringPointItem.SetUnitIndex(m_AppObjects.m_ApplicationSettings.GetUnitIdOfMeasurement());
    	
    	
    	// Demo mode stores -1 as the sample rate and a fixed demo sample count, instead of the
    	// values from the settings.
    	if(m_bIsDemoApplication == false)
    		m_MeasuringPointItem.SetAccelerationSensorSampleRate(m_AppObjects.m_ApplicationSettings.GetSampleRate());
    	else
    		m_MeasuringPointItem.SetAccelerationSensorSampleRate(-1);
    	
    	if(m_bIsDemoApplication == false)
    		m_MeasuringPointItem.SetAccelerationSensorSampleCount(m_AppObjects.m_ApplicationSettings.GetSampleCount());
    	else
    		m_MeasuringPointItem.SetAccelerationSensorSampleCount(Constants.DEMO_SAMPLE_COUNT);
    	
    	// Reset to "no values"; the stop handler raises it to "all values" when the sensor
    	// finishes.
    	m_MeasuringPointItem.SetMeasuringStatus(Constants.MEASURING_STATUS_NO_VALUES);
    	m_MeasuringPointItem.SetApplicationVersion(Functions.GetApplicationVersion(getActivity()));
    	m_MeasuringPointItem.SetUnitIndex(m_AppObjects.m_ApplicationSettings.GetUnitIdOfMeasurement());
		    	
    	return Constants.ERROR_SONS_SUCCESS;
	}
    
    
    private void CommunicationError(int nErrorCode)
    {
    	// Also reached for FFT errors, which the handler forwards as communication errors.
    	ShowError(Functions.GetErrorText(getActivity(), nErrorCode), true);
    }
    
    
    private void CreateDataSource()
    {
    	// New, empty sources; the charts, the sensor and the FFT all receive these same instances.
    	m_DataSourceXAxisTimeSeries = new CDataSourceXValues();
    	m_DataSourceXAxisFrequency = new CDataSourceXValues();
    	m_DataSourceXAxisFrequencyIntegral = new CDataSourceXValues();
    }
    
    
    private void CreateDataLines()
    {
    	// The lists are created once and then kept; only their contents are destroyed and
    	// refilled.
    	m_aLineSeriesTimeSeries = new ArrayList<CLineSerie>();
    	m_aLineSeriesFrequency = new ArrayList<CLineSerie>();
    	m_aLineSeriesFrequencyIntegral = new ArrayList<CLineSerie>();
    	
    	FillDataLines();
    }
    
    
    /**
     * Appends one series per channel to each list, with the channel index as its id; for example,
     * 3 channels give series 0, 1 and 2 in each list. It only appends, so ClearDataLines must run
     * first, or series would be duplicated. The channel count comes from the current item, so
     * after a CSV load the lists match the loaded file.
     */
    private void FillDataLines()
    {
    	for(int i=0; i<m_MeasuringPointItem.GetChannels(); i++)
    	{
    		CLineSerie LineSerie = new CLineSerie(i);
    		m_aLineSeriesTimeSeries.add(LineSerie);
    	}
    	
    	for(int i=0; i<m_MeasuringPointItem.GetChannels(); i++)
    	{
    		CLineSerie LineSerie = new CLineSerie(i);
    		m_aLineSeriesFrequency.add(LineSerie);
    	}
    	
    	for(int i=0; i<m_MeasuringPointItem.GetChannels(); i++)
    	{
    		CLineSerie LineSerie = new CLineSerie(i);
    		m_aLineSeriesFrequencyIntegral.add(LineSerie);
    	}
    }
    
    
    private void CreateFragments()
    {
    	// The y-axis unit comes from the settings for the time-series and frequency charts, while
    	// the integral chart always uses mm/s.
    	String sUnitYAxis = m_AppObjects.m_ApplicationSettings.GetUnitOfMeasurement();
    	
    	m_frTimeSeries = new CLineChart();
    	m_frTimeSeries.SetParam("t/ms", "x(t)/" + sUnitYAxis, Constants.UNIT_STRING_MS, sUnitYAxis, 
    			m_DataSourceXAxisTimeSeries, CallbackTimeSeries);
    	// Only the time-series chart refreshes itself on a timer (the interval comes from the
    	// settings) while data streams in; the frequency charts are refreshed by the handler after
    	// the FFT.
    	m_frTimeSeries.SetAutomaticallySeriesRefresh(true);
    	m_frTimeSeries.SetAutomaticallyChartRefreshTimeInMs(m_AppObjects.m_ApplicationSettings.GetChartRefreshTime());
    	
    	m_frFrequency = new CLineChart();
    	m_frFrequency.SetParam("f/Hz", "x(f)/" + sUnitYAxis, Constants.UNIT_STRING_HZ, sUnitYAxis, 
    			m_DataSourceXAxisFrequency, CallbackFrequency);
    	m_frFrequency.SetAutomaticallySeriesRefresh(false);
    	
    	m_frFrequencyIntegral = new CLineChart();
    	m_frFrequencyIntegral.SetParam("f/Hz", "x(f)/mm/s", Constants.UNIT_STRING_HZ, "mm/s", 
    			m_DataSourceXAxisFrequencyIntegral, CallbackFrequencyIntegral);
    	m_frFrequencyIntegral.SetAutomaticallySeriesRefresh(false);
    }
    
    
    private void CreateSensorObject()
    {
    	// Demo mode shows an info dialog and measures with the internal sensor; otherwise the
    	// Bluetooth sensor is used. Both receive the time-series x source, the line list and the
    	// handler, so they write into the same objects the time-series chart displays.
    	if(m_bIsDemoApplication == true)
    	{
    		CInfoCustom InfoCustom = new CInfoCustom();
    		InfoCustom.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_OK);
    		InfoCustom.SetTitle(getResources().getString(R.string.sDemoAppTitle));
    		InfoCustom.SetText(getResources().getString(R.string.sDemoAppText));
    		InfoCustom.show(getFragmentManager(), Constants.FRAGMENT_TAG_START_DEMO_APPLICATION);
    		
	    	m_InternalSensors = new CInternalAccelerationSensor
	    			(getActivity(), m_MeasuringPointItem, m_DataSourceXAxisTimeSeries,
	    					m_aLineSeriesTimeSeries, LiveMeasurementCallbackHandler);
	    	m_CurrentSensors = (CSensor)m_InternalSensors;
    	}
    	else
    	{
	    	m_OnCareCMSensors = new COnCareCMAccelerationSensor
	    			(getActivity(), m_MeasuringPointItem, 
	    					m_AppObjects.m_CommunicationInterfaceBT, m_DataSourceXAxisTimeSeries, 
	    					m_aLineSeriesTimeSeries, LiveMeasurementCallbackHandler);
    		m_CurrentSensors = (CSensor)m_OnCareCMSensors;
    	}
    }
    
    
    private void SetAllLineSeries()
    {
    	// Hands the refilled lists to the charts again after they were cleared and rebuilt.
    	m_frTimeSeries.SetLineSeries(m_aLineSeriesTimeSeries);
    	m_frFrequency.SetLineSeries(m_aLineSeriesFrequency);
    	m_frFrequencyIntegral.SetLineSeries(m_aLineSeriesFrequencyIntegral);
    }
    
    
    private void ClearAllXValues()
    {
    	// Empties the x-values of all three charts, so old spectra are not shown next to new time
    	// data.
    	m_DataSourceXAxisTimeSeries.ClearValue();
    	m_DataSourceXAxisFrequency.ClearValue();
    	m_DataSourceXAxisFrequencyIntegral.ClearValue();
    }
    
    
    @Override
    public void onDestroyView() 
    {
        // Releases, in order, the FFT, the item, the load dialog, the sensor, the chart fragments,
        // the line series and the data sources; the sensor is destroyed before the series and
        // sources it was given.
        super.onDestroyView(); 
        
        // FFT
        m_FFTCalculation = null;
        
        // Measurement Data
        m_MeasuringPointItem = null;
        
        if(m_LoadMeasurement != null)
        {
        	m_LoadMeasurement.Destroy();
        	m_LoadMeasurement = null;
        }
        
        // Sensor Object
        DestroySensorObject();
        
        // Fragments
        DestroyFragments();
        
        // Lines
        DestroyDataLines();
        
        // DataSource
        DestroyDataSource();
        
        // Clears the title view that landscape mode put into the action bar.
        Functions.SetActionBarView(getActivity(), null);
    }
    
    
    private void DestroySensorObject()
    {
    	// Normally only one of the two is non-null; both are checked so either mode is released.
    	if(m_InternalSensors != null)
    	{
    		m_InternalSensors.Destroy();
    		m_InternalSensors = null;
    	}
    	
    	if(m_OnCareCMSensors != null)
    	{
    		m_OnCareCMSensors.Destroy();
    		m_OnCareCMSensors = null;
    	}
    }
    
    
    private void DestroyFragments()
    {
    	// Removes the charts added in SetControlEvents; the null checks cover a creation that
    	// stopped early.
    	FragmentManager fragmentManager = getFragmentManager();
    	
    	if(m_frTimeSeries != null)
    	{
    		fragmentManager.beginTransaction().remove(m_frTimeSeries).commit();
	        m_frTimeSeries = null;
    	}
    	
    	if(m_frFrequency != null)
    	{
    		fragmentManager.beginTransaction().remove(m_frFrequency).commit();
	        m_frFrequency = null;
    	}
    	
    	if(m_frFrequencyIntegral != null)
    	{
    		fragmentManager.beginTransaction().remove(m_frFrequencyIntegral).commit();
	        m_frFrequencyIntegral = null;
    	}
    }
    
    
    private void ClearDataLines()
    {
    	// Each series is destroyed, from last to first, and then the list is emptied; the list
    	// objects stay, ready for FillDataLines.
    	if(m_aLineSeriesTimeSeries != null)
    	{
    		for(int i = m_aLineSeriesTimeSeries.size()-1; i>=0; i--)
    		{
    			m_aLineSeriesTimeSeries.get(i).Destroy();
    		}
    		m_aLineSeriesTimeSeries.clear();
    	}
    	
    	if(m_aLineSeriesFrequency != null)
    	{
    		for(int i = m_aLineSeriesFrequency.size()-1; i>=0; i--)
    		{
    			m_aLineSeriesFrequency.get(i).Destroy();
    		}
    		m_aLineSeriesFrequency.clear();
    	}
    	
    	if(m_aLineSeriesFrequencyIntegral != null)
    	{
    		for(int i = m_aLineSeriesFrequencyIntegral.size()-1; i>=0; i--)
    		{
    			m_aLineSeriesFrequencyIntegral.get(i).Destroy();
    		}
    		m_aLineSeriesFrequencyIntegral.clear();
    	}
    }
    
    
    private void DestroyDataLines()
    {
    	// Series are destroyed before the list references are dropped.
    	ClearDataLines();
    	
    	if(m_aLineSeriesTimeSeries != null)
    	{
    		m_aLineSeriesTimeSeries = null;
    	}
    	
    	if(m_aLineSeriesFrequency != null)
    	{
    		m_aLineSeriesFrequency = null;
    	}
    	
    	if(m_aLineSeriesFrequencyIntegral != null)
    	{
    		m_aLineSeriesFrequencyIntegral = null;
    	}
    }
    
    
    private void DestroyDataSource()
    {
    	// Each source is destroyed and its field nulled; a null field, for example after an early
    	// creation failure, is skipped.
    	if(m_DataSourceXAxisTimeSeries != null)
    	{
    		m_DataSourceXAxisTimeSeries.Destroy();
    		m_DataSourceXAxisTimeSeries = null;
    	}
    	
    	if(m_DataSourceXAxisFrequency != null)
    	{
    		m_DataSourceXAxisFrequency.Destroy();
    		m_DataSourceXAxisFrequency = null;
    	}
    	
    	if(m_DataSourceXAxisFrequencyIntegral != null)
    	{
    		m_DataSourceXAxisFrequencyIntegral.Destroy();
    		m_DataSourceXAxisFrequencyIntegral = null;
    	}
    }
    
    
    @Override
    public boolean OnBackPressed()
    {
    	// Returns false while a measurement is running and shows a message instead, so the screen
    	// cannot be left mid-measurement.
    	boolean bClose = true;
    	
    	if(m_bIsMeasurementInProgress)
    	{
    		CInfoCustom InfoCustom = new CInfoCustom();
    		InfoCustom.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_OK);
    		InfoCustom.SetTitle(getResources().getString(R.string.sMeasurementIsRunningTitle));
    		InfoCustom.SetText(getResources().getString(R.string.sMeasurementIsRunningText));
    		InfoCustom.show(getFragmentManager(), Constants.FRAGMENT_TAG_MEASUREMENT_IS_RUNNING);
    		
    		bClose = false;
    	}
    	
    	return bClose;
    }
    
    	
	public void StartScan()
	{
		// Does nothing if the sensor is not ready or the sensor information cannot be read again.
		if(m_CurrentSensors.IsSensorReady())
		{
	    	if(GetDefaultMeasuringInformation() == Constants.ERROR_SONS_SUCCESS)
	    	{
				// Rebuilds the line series from the freshly read channel count before charts and
				// sensor use them.
				ClearAllXValues();
				ClearDataLines();
				FillDataLines();
				SetAllLineSeries();
				
				InitCharts();
				
				// Every new measurement starts on the time-series view.
				SetFragment(Constants.FRAGMENT_TIMESERIES);
				
				// Buttons and the progress flag change only if the sensor reports a start;
				// otherwise the charts are already cleared but the buttons keep their state. The
				// stop button stays disabled until the handler gets the START/DONE message.
				if(m_CurrentSensors.StartScan() == true)
				{
					SetButtonEnabled(m_tLlBtnSaveMeasurement, m_tImgBtnSaveMeasurement, false);
					SetButtonEnabled(m_tLlBtnEmailMeasurement, m_tImgBtnEmailMeasurement, false);
					SetButtonEnabled(m_tLlBtnLoadMeasurement, m_tImgBtnLoadMeasurement, false);
					SetButtonEnabled(m_tLlBtnMeasurementInfo, m_tImgBtnMeasurementInfo, false);
					SetStartOrStopButton(false, false);
					
					m_bIsMeasurementInProgress = true;
				}
	    	}
		}
	}
	
	
	public void StopScan()
	{
		// The result arrives in the handler as CB_MSG_MEASUREMENT_STOP, which then starts the FFT.
		m_CurrentSensors.StopScan();
	}
    
    
	private void InitCharts()
	{
		// Resets zoom and disables all charts while measuring; the frequency charts show a
		// "measurement is running" text until the FFT finishes.
		m_frTimeSeries.ZoomOut();
		m_frFrequency.ZoomOut();
		m_frFrequencyIntegral.ZoomOut();
		
		m_frTimeSeries.SetChartEnabled(false);
		m_frFrequency.SetChartEnabled(false);
		m_frFrequencyIntegral.SetChartEnabled(false);
		
		m_frFrequency.SetInfoText(getActivity().getResources().getString(R.string.sMeasurementIsRunning));
		m_frFrequency.SetInfoTextVisible(true);
		
		m_frFrequencyIntegral.SetInfoText(getActivity().getResources().getString(R.string.sMeasurementIsRunning));
		m_frFrequencyIntegral.SetInfoTextVisible(true);
		
		// All three charts get the same fixed y range of -0.011 to 0.011 before any new data is
		// drawn.
		m_frTimeSeries.SetYAxisMinValue(-0.011f);
		m_frTimeSeries.SetYAxisMaxValue(0.011f);
		m_frFrequency.SetYAxisMinValue(-0.011f);
		m_frFrequency.SetYAxisMaxValue(0.011f);
		m_frFrequencyIntegral.SetYAxisMinValue(-0.011f);
		m_frFrequencyIntegral.SetYAxisMaxValue(0.011f);
		
		// Empties every x source and series, then redraws the empty charts with their cursors
		// reset.
		m_DataSourceXAxisTimeSeries.ClearValue();
		for(int i=0; i<m_aLineSeriesTimeSeries.size(); i++)
		{
			m_aLineSeriesTimeSeries.get(i).ClearValues();
		}
		
		m_DataSourceXAxisFrequency.ClearValue();
		for(int i=0; i<m_aLineSeriesFrequency.size(); i++)
		{
			m_aLineSeriesFrequency.get(i).ClearValues();
		}
		
		m_DataSourceXAxisFrequencyIntegral.ClearValue();
		for(int i=0; i<m_aLineSeriesFrequencyIntegral.size(); i++)
		{
			m_aLineSeriesFrequencyIntegral.get(i).ClearValues();
		}
		
		m_frTimeSeries.RefreshChart();
		m_frTimeSeries.CursorReset();
		m_frFrequency.RefreshChart();
		m_frFrequency.CursorReset();
		m_frFrequencyIntegral.RefreshChart();
		m_frFrequencyIntegral.CursorReset();
	}
	
	
	/**
	 * bStart chooses the start or stop icon and text, and bEnabled sets the enabled state and one
	 * of two text colors. For example, (false, false) is used after a stop, while the FFT runs: a
	 * greyed-out stop button.
	 */
	private void SetStartOrStopButton(boolean bStart, boolean bEnabled)
	{
		// Calculation Finished or Start
		if(bStart)
		{
			if(bEnabled == true)
			{
				m_tLlStartStopMeasurement.setEnabled(true);
				m_tImgStartStopMeasurementIcon.setImageResource(R.drawable.draw_btn_start);
				m_tImgStartStopMeasurementIcon.setEnabled(true);
				
				m_tTvStartStopMeasurementText.setText(R.string.sMeasurementStart);
				m_tTvStartStopMeasurementText.setTextColor(getResources().getColor(R.color.col_voithblue));
			}
			else
			{
				m_tLlStartStopMeasurement.setEnabled(false);
				m_tImgStartStopMeasurementIcon.setImageResource(R.drawable.draw_btn_start);
				m_tImgStartStopMeasurementIcon.setEnabled(false);
				
				m_tTvStartStopMeasurementText.setText(R.string.sMeasurementStart);
				m_tTvStartStopMeasurementText.setTextColor(getResources().getColor(R.color.col_voithgraydark));
			}
		}
		// Measurement Start
		else
		{
			if(bEnabled == true)
			{
				m_tLlStartStopMeasurement.setEnabled(true);
				m_tImgStartStopMeasurementIcon.setImageResource(R.drawable.draw_btn_stop);
				m_tImgStartStopMeasurementIcon.setEnabled(true);
				
				m_tTvStartStopMeasurementText.setText(R.string.sMeasurementStop);
				m_tTvStartStopMeasurementText.setTextColor(getResources().getColor(R.color.col_voithblue));
			}
			else
			{
				m_tLlStartStopMeasurement.setEnabled(false);
				m_tImgStartStopMeasurementIcon.setImageResource(R.drawable.draw_btn_stop);
				m_tImgStartStopMeasurementIcon.setEnabled(false);
				
				m_tTvStartStopMeasurementText.setText(R.string.sMeasurementStop);
				m_tTvStartStopMeasurementText.setTextColor(getResources().getColor(R.color.col_voithgraydark));
			}
		}
	}
	
	
	/**
	 * bIntegrate chooses the integrate or differentiate icon, and bEnabled sets whether the layout
	 * and icon can be used.
	 */
	private void SetIntegrateOrDifferentiateButton(boolean bIntegrate, boolean bEnabled)
	{
		// Integrate (bIntegrate = true)
		if(bIntegrate == true)
		{
			if(bEnabled == true)
			{
				m_tLlBtnIntegrateDifferentiate.setEnabled(true);
				m_tImgBtnIntegrateDifferentiate.setImageResource(R.drawable.draw_btn_integrate);
				m_tImgBtnIntegrateDifferentiate.setEnabled(true);
			}
			else
			{
				m_tLlBtnIntegrateDifferentiate.setEnabled(false);
				m_tImgBtnIntegrateDifferentiate.setImageResource(R.drawable.draw_btn_integrate);
				m_tImgBtnIntegrateDifferentiate.setEnabled(false);
			}
		}
		// Differentiate (bIntegrate = false)
		else
		{
			if(bEnabled == true)
			{
				m_tLlBtnIntegrateDifferentiate.setEnabled(true);
				m_tImgBtnIntegrateDifferentiate.setImageResource(R.drawable.draw_btn_differentiate);
				m_tImgBtnIntegrateDifferentiate.setEnabled(true);
			}
			else
			{
				m_tLlBtnIntegrateDifferentiate.setEnabled(false);
				m_tImgBtnIntegrateDifferentiate.setImageResource(R.drawable.draw_btn_differentiate);
				m_tImgBtnIntegrateDifferentiate.setEnabled(false);
			}
		}
	}
	
	
	/**
	 * Both the clickable layout and its icon are switched, so the icon's enabled look matches the
	 * click state.
	 */
	private void SetButtonEnabled(LinearLayout tLlButton, ImageView tImgButton, boolean bEnabled)
	{
		tLlButton.setEnabled(bEnabled);
		tImgButton.setEnabled(bEnabled);
	}
	
	
	@Override
	public boolean IsInProgress() 
	{
		// True from a successful sensor start until the FFT finishes or an error is handled.
		return m_bIsMeasurementInProgress;
	}
	
	
	/**
	 * Links the time-series chart to the other two. Worked example: unchecking channel index 1
	 * here also unchecks index 1 in both frequency charts, so all charts show the same channels.
	 */
	private CLineChart.IFLineChart CallbackTimeSeries = new CLineChart.IFLineChart()
	{
		@Override
		public void onCreateLineChartDone() 
		{
			// Data line should set after the create view
			m_frTimeSeries.SetLineSeries(m_aLineSeriesTimeSeries);
		}

		@Override
		public void onLineSeriesCheck(int nIndex, boolean bChecked)
		{
			m_frFrequency.CheckLineSeries(nIndex, bChecked);
			m_frFrequencyIntegral.CheckLineSeries(nIndex, bChecked);
		}
	};
	
	
	/**
	 * Same as the time-series callback, for the frequency chart: it sets its own series once
	 * created and mirrors channel checks to the other two charts.
	 */
	private CLineChart.IFLineChart CallbackFrequency = new CLineChart.IFLineChart()
	{
		@Override
		public void onCreateLineChartDone() 
		{
			// Data line should set after the create view
			m_frFrequency.SetLineSeries(m_aLineSeriesFrequency);
		}

		@Override
		public void onLineSeriesCheck(int nIndex, boolean bChecked)
		{
			m_frTimeSeries.CheckLineSeries(nIndex, bChecked);
			m_frFrequencyIntegral.CheckLineSeries(nIndex, bChecked);
		}
	};
	
	
	/**
	 * Same as the other callbacks, for the integral chart: it sets its own series once created and
	 * mirrors channel checks to the other two charts.
	 */
	private CLineChart.IFLineChart CallbackFrequencyIntegral = new CLineChart.IFLineChart()
	{
		@Override
		public void onCreateLineChartDone() 
		{
			// Data line should set after the create view
			m_frFrequencyIntegral.SetLineSeries(m_aLineSeriesFrequencyIntegral);
		}

		@Override
		public void onLineSeriesCheck(int nIndex, boolean bChecked)
		{
			m_frTimeSeries.CheckLineSeries(nIndex, bChecked);
			m_frFrequency.CheckLineSeries(nIndex, bChecked);
		}
	};
    
    
    /**
     * Receives every asynchronous result from the sensor, the FFT and the dialogs; msg.what picks
     * the source and msg.arg1 the status.
     */
    private final Handler LiveMeasurementCallbackHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case Constants.CB_MSG_MEASUREMENT_WAIT:
					
					switch(msg.arg1)
					{
						// Count update
						case Constants.PARAM_CB_MSG_PROGRESS:
							{
								// The counter comes in msg.obj: a positive value shows the
								// countdown, while zero or less switches to the progress bar.
								int nWaitCounter = (Integer)msg.obj;
								
								if(nWaitCounter > 0)
								{
									m_frTimeSeries.SetProgressBarVisible(false);
									m_frTimeSeries.SetMeasurementCounterVisible(true);
									m_frTimeSeries.SetMeasurementCounterValue((Integer)msg.obj);
								}
								else
								{
									m_frTimeSeries.SetMeasurementCounterVisible(false);
									m_frTimeSeries.SetProgressBarVisible(true);
								}
							}
							break;

						default:
							break;
					}
					
					break;
					
				// Measurement error
				case Constants.CB_MSG_MEASUREMENT_COMMUNICATION_ERROR:
					// Shows the error, puts all three charts back into an idle, enabled state and
					// re-enables Start. Save, email and info are disabled even if an earlier
					// result existed, because m_bFirstMeasurementDone is cleared; only Load stays
					// enabled.
					CommunicationError(msg.arg1);
					
					m_frTimeSeries.SetMeasurementCounterVisible(false);
					m_frTimeSeries.SetInfoTextVisible(false);
					m_frTimeSeries.SetProgressBarVisible(false);
					m_frTimeSeries.SetChartEnabled(true);
					m_frTimeSeries.CursorReset();
					m_frTimeSeries.RefreshChart();
					
					m_frFrequency.SetMeasurementCounterVisible(false);
					m_frFrequency.SetInfoTextVisible(false);
					m_frFrequency.SetProgressBarVisible(false);
					m_frFrequency.SetChartEnabled(true);
					m_frFrequency.CursorReset();
					m_frFrequency.RefreshChart();
					
					m_frFrequencyIntegral.SetMeasurementCounterVisible(false);
					m_frFrequencyIntegral.SetInfoTextVisible(false);
					m_frFrequencyIntegral.SetProgressBarVisible(false);
					m_frFrequencyIntegral.SetChartEnabled(true);
					m_frFrequencyIntegral.CursorReset();
					m_frFrequencyIntegral.RefreshChart();
					
					SetStartOrStopButton(true, true);
					m_bFirstMeasurementDone = false;
					SetButtonEnabled(m_tLlBtnSaveMeasurement, m_tImgBtnSaveMeasurement, false);
					SetButtonEnabled(m_tLlBtnEmailMeasurement, m_tImgBtnEmailMeasurement, false);
					SetButtonEnabled(m_tLlBtnLoadMeasurement, m_tImgBtnLoadMeasurement, true);
					SetButtonEnabled(m_tLlBtnMeasurementInfo, m_tImgBtnMeasurementInfo, false);
					
					m_bIsMeasurementInProgress = false;
					
					break;
					
				case Constants.CB_MSG_MEASUREMENT_START:
					
					switch(msg.arg1)
					{
						// Start
						case Constants.PARAM_CB_MSG_DONE:
							// The stop button is enabled only after the sensor confirms the start.
							SetStartOrStopButton(false, true);
							break;
							
						default:
							break;
					}
					
					break;
					
				// Measurement done, calculate FFT
				case Constants.CB_MSG_MEASUREMENT_STOP:
					
					switch(msg.arg1)
					{
						case Constants.PARAM_CB_MSG_DONE:
						case Constants.PARAM_CB_MSG_MANUAL:
							// Both normal and manual stops disable Stop, mark the item as having
							// all values, enable the time-series chart, and show progress on the
							// frequency charts.
							SetStartOrStopButton(false, false);
							
							m_MeasuringPointItem.SetMeasuringStatus(Constants.MEASURING_STATUS_ALL_VALUES);
							
							m_frTimeSeries.SetMeasurementCounterVisible(false);
							m_frTimeSeries.SetInfoTextVisible(false);
							m_frTimeSeries.SetProgressBarVisible(false);
							m_frTimeSeries.SetChartEnabled(true);
							m_frTimeSeries.CursorReset();
							m_frTimeSeries.RefreshChart();
							
							m_frFrequency.SetMeasurementCounterVisible(false);
							m_frFrequency.SetInfoTextVisible(false);
							m_frFrequency.SetProgressBarVisible(true);
							
							m_frFrequencyIntegral.SetMeasurementCounterVisible(false);
							m_frFrequencyIntegral.SetInfoTextVisible(false);
							m_frFrequencyIntegral.SetProgressBarVisible(true);
							
							// The FFT reads the time-series source and lines and fills the
							// frequency and integral sources and lines; its result comes back as
							// CB_MSG_MEASUREMENT_CALC_FFT.
							m_FFTCalculation.PerformAsync(m_MeasuringPointItem, 
									2, 2.85f, m_DataSourceXAxisTimeSeries, 
									m_aLineSeriesTimeSeries, m_DataSourceXAxisFrequency, 
									m_aLineSeriesFrequency, m_DataSourceXAxisFrequencyIntegral, 
									m_aLineSeriesFrequencyIntegral, LiveMeasurementCallbackHandler);
							
							break;
							
						case Constants.PARAM_CB_MSG_PREPARE:
							// During the stop preparation, only the stop button is disabled.
							SetStartOrStopButton(false, false);
							break;
							
						default:
							break;
					}
					
	    			break;
	    			
				case Constants.CB_MSG_MEASUREMENT_CALC_FFT:
					
					switch(msg.arg1)
					{
						// FFT finish
						case Constants.PARAM_CB_MSG_DONE:
							{
								// Enables and redraws both frequency charts, re-enables Start and
								// all four title buttons, and ends the measurement state.
								m_frFrequency.SetMeasurementCounterVisible(false);
								m_frFrequency.SetInfoTextVisible(false);
								m_frFrequency.SetProgressBarVisible(false);
								m_frFrequency.SetChartEnabled(true);
								m_frFrequency.CursorReset();
								m_frFrequency.RefreshChart();
								
								m_frFrequencyIntegral.SetMeasurementCounterVisible(false);
								m_frFrequencyIntegral.SetInfoTextVisible(false);
								m_frFrequencyIntegral.SetProgressBarVisible(false);
								m_frFrequencyIntegral.SetChartEnabled(true);
								m_frFrequencyIntegral.CursorReset();
								m_frFrequencyIntegral.RefreshChart();
								
								SetStartOrStopButton(true, true);
								m_bFirstMeasurementDone = true;
								SetButtonEnabled(m_tLlBtnSaveMeasurement, m_tImgBtnSaveMeasurement, true);
								SetButtonEnabled(m_tLlBtnEmailMeasurement, m_tImgBtnEmailMeasurement, true);
								SetButtonEnabled(m_tLlBtnLoadMeasurement, m_tImgBtnLoadMeasurement, true);
								SetButtonEnabled(m_tLlBtnMeasurementInfo, m_tImgBtnMeasurementInfo, true);
								
								m_bIsMeasurementInProgress = false;
								
								// The load dialog stays open through loading and the FFT that
								// follows, and it is closed here once the spectra are ready.
								if(m_LoadMeasurement != null)
								{
									m_LoadMeasurement.Destroy();
									m_LoadMeasurement.dismiss();
									m_LoadMeasurement = null;
								}
							}
							break;
							
						// FFT error, forwarded as measurement error
						case Constants.PARAM_CB_MSG_ERROR:
							// The FFT error code in arg2 becomes arg1 of a communication-error
							// message; it is posted, so the reset path runs as the next message,
							// not inline.
							LiveMeasurementCallbackHandler.obtainMessage
								(Constants.CB_MSG_MEASUREMENT_COMMUNICATION_ERROR, msg.arg2, -1).sendToTarget();
							break;
							
						default:
							break;
					}
					
					break;
	    			
				case Constants.CB_MSG_MEASUREMENT_SCREENSHOT_FRAGMENT:
					
					// msg.arg1 must be a fragment id; an unknown id leaves no chart shown (see
					// SetFragment).
					SetFragment(msg.arg1);
					
					break;
					
				case Constants.CB_MSG_MEASUREMENT_SAVE:
					
					switch(msg.arg1)
					{
						case Constants.PARAM_CB_MSG_DONE:
							// Done and cancel both show the remembered chart again; done also
							// stores the folder path that the save dialog passes as a String in
							// obj.
							SetFragment(m_nFragmentIdBeforeSave);
							m_fCurSaveLoadFolder = new File((String)msg.obj);
							break;
							
						case Constants.PARAM_CB_MSG_CANCEL:
							SetFragment(m_nFragmentIdBeforeSave);
							break;
							
						default:
							break;
					}
					
					break;
					
				case Constants.CB_MSG_MEASUREMENT_LOAD_CSV_FILE:
					
					switch(msg.arg1)
					{
						case Constants.PARAM_CB_MSG_DONE:
							{
								// Requires a PERFORM message first, which creates
								// m_LoadMeasurement; the item is replaced by the loaded one, and
								// the series are rebuilt for its channel count before the dialog
								// writes the values.
								m_LoadMeasurement.SetAllButtonsEnabled(false);
								Types.TCSVLoadMeasurementData CSVLoadMeasurementData = (Types.TCSVLoadMeasurementData)msg.obj;
								m_MeasuringPointItem = CSVLoadMeasurementData.MeasuringPointItem;
								
								ClearAllXValues();
								ClearDataLines();
								FillDataLines();
								SetAllLineSeries();

								m_LoadMeasurement.SetCSVValues(CSVLoadMeasurementData);
							}
							break;
						
						case Constants.PARAM_CB_MSG_PERFORM:
							// Opens the load dialog on the current time-series data and item,
							// remembers the file's parent folder, then starts reading the file.
							m_LoadMeasurement = new CLoadMeasurement();
							m_LoadMeasurement.SetParam(m_AppObjects, LiveMeasurementCallbackHandler);
							m_LoadMeasurement.SetValues(m_DataSourceXAxisTimeSeries, 
									m_aLineSeriesTimeSeries, m_MeasuringPointItem);
							m_LoadMeasurement.show(getFragmentManager(), Constants.FRAGMENT_TAG_LOAD_MEASURMENT);
							
							m_fCurSaveLoadFolder = new File(((File)msg.obj).getParent());
							
							m_LoadMeasurement.LoadCSV((File)msg.obj);
							break;
							
						case Constants.PARAM_CB_MSG_ERROR:
							// An unreadable file shows a toast and closes the load dialog; the
							// data already shown is not touched here.
							Functions.SetToastText(getResources().getString
									(R.string.sErrorTextInvalidCSVFile), getActivity(), true);
							
							m_LoadMeasurement.Destroy();
							m_LoadMeasurement.dismiss();
							m_LoadMeasurement = null;
							break;
							
						default:
							break;
					}
					
					break;
					
				case Constants.CB_MSG_MEASUREMENT_SET_VALUES:
					
					switch(msg.arg1)
					{
						case Constants.PARAM_CB_MSG_DONE:
							// After the load dialog has written the CSV values, the time-series
							// chart is enabled and the same FFT runs as after a live measurement.
							m_frTimeSeries.SetMeasurementCounterVisible(false);
							m_frTimeSeries.SetInfoTextVisible(false);
							m_frTimeSeries.SetProgressBarVisible(false);
							m_frTimeSeries.SetChartEnabled(true);
							m_frTimeSeries.CursorReset();
							m_frTimeSeries.RefreshChart();
							
							m_FFTCalculation.PerformAsync(m_MeasuringPointItem, 
									2, 2.85f, m_DataSourceXAxisTimeSeries, 
									m_aLineSeriesTimeSeries, m_DataSourceXAxisFrequency, 
									m_aLineSeriesFrequency, m_DataSourceXAxisFrequencyIntegral, 
									m_aLineSeriesFrequencyIntegral, LiveMeasurementCallbackHandler);
							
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
}
