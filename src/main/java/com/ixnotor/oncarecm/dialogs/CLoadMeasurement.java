/*
 * Loads a measurement CSV file and copies its values into a chart on a background thread, while
 * showing a dialog with one Cancel button. LoadCSV and SetCSVValues only store their input and set
 * a status value. The worker thread polls that status and runs the matching job. Results go back
 * through CallBack: the loaded data or an error code after a load, and a done message after the
 * values are copied. Destroy stops the worker and releases the data; Cancel calls it.
 */
package com.ixnotor.oncarecm.dialogs;

import android.os.Bundle;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder;
import com.ixnotor.oncarecm.line_chart.CDataSourceXValues;
import com.ixnotor.oncarecm.line_chart.CLineSerie;
import com.ixnotor.oncarecm.pubic.CCSVManager;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.Types;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CLoadMeasurement extends CDialogFragment
{
	/**
	 * Started by the constructor. The worker sets it to null itself when its loop ends, which is
	 * why Destroy checks it before cancelling.
	 */
	private CThrLoadMeasurement m_thrLoadMeasurement;
	private CDataSourceXValues m_DataSourceXAxisTimeSeries;
	private ArrayList<CLineSerie> m_aLineSeriesTimeSeries;
	private File m_fileCSV = null;
	private CCSVManager m_CSVManager;
	/**
	 * Copy made in SetValues; MyLoadCSV attaches it to each new data set, so its unit index is
	 * used later when values are converted.
	 */
	private CAdapterHolder.CMeasuringPointItem m_MeasuringPointItem;
	private Types.TCSVLoadMeasurementData m_CSVLoadMeasurementData;
	  
	/**
	 * The worker starts as soon as the object is built and sleeps in 10 ms rounds until a job is
	 * queued or Cancel ends it.
	 */
	public CLoadMeasurement()
	{
		m_CSVManager = new CCSVManager();
		m_thrLoadMeasurement = new CThrLoadMeasurement();
		m_thrLoadMeasurement.start();
	}
	
	/**
	 * The data source and series are kept by reference, so MySetCSVValues writes straight into the
	 * caller's chart objects. The measuring point is cloned, and the shared object is kept if
	 * cloning throws.
	 */
	public void SetValues(CDataSourceXValues DataSourceXAxisTimeSeries, ArrayList<CLineSerie> aLineSeriesTimeSeries, CAdapterHolder.CMeasuringPointItem MeasuringPointItem)
	{
		this.m_DataSourceXAxisTimeSeries = DataSourceXAxisTimeSeries;
		this.m_aLineSeriesTimeSeries = aLineSeriesTimeSeries;
		
		// clone
		try 
		{
			this.m_MeasuringPointItem = (CAdapterHolder.CMeasuringPointItem) MeasuringPointItem.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
			this.m_MeasuringPointItem = MeasuringPointItem;
			e.printStackTrace();
		}
	}
	
	/**
	 * The title, layout and Cancel button text are all set before super.onCreate is called.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		m_sTitle = getActivity().getResources().getString(R.string.sLoadMeasurementTitle);

		// dialog specific UI values
		m_nDialogContentResource = R.layout.view_load_measurement;
		
		//set button text
		m_sButton1Text = getActivity().getResources().getString(R.string.sCancel);		
		
		super.onCreate(savedInstanceState);	
	}
	
	/**
	 * The file is stored before the job is queued, so the worker already has it when it picks up
	 * THREAD_LOAD_CSV.
	 */
	public void LoadCSV(File fileCSV)
	{
		this.m_fileCSV = fileCSV;
		m_thrLoadMeasurement.LoadCSV();	 		
	}
	
	/**
	 * Same pattern: the data is stored first, then the copy job is queued; MySetCSVValues reads
	 * m_CSVLoadMeasurementData.
	 */
	public void SetCSVValues(Types.TCSVLoadMeasurementData CSVLoadMeasurementData)
	{
		this.m_CSVLoadMeasurementData = CSVLoadMeasurementData;
		m_thrLoadMeasurement.SetCSVValues();
	}

	/**
	 * Stops the worker first, so no job is still reading the data. Then it empties the four lists
	 * and drops the data and manager references.
	 */
	public void Destroy()
	{
		if (m_thrLoadMeasurement != null)
			this.m_thrLoadMeasurement.Cancel();
		
		if (m_CSVLoadMeasurementData != null)
		{
			m_CSVLoadMeasurementData.aDataX.clear();
			m_CSVLoadMeasurementData.aDataY1.clear();
			m_CSVLoadMeasurementData.aDataY2.clear();
			m_CSVLoadMeasurementData.aDataY3.clear();
			m_CSVLoadMeasurementData = null;
		}
		
		m_CSVManager = null;
	}	
	
	/**
	 * Destroy runs before dismiss, so a running load is cancelled before the dialog closes.
	 */
	@Override
	public void Button1Click()
	{
		super.Button1Click();
		
		Destroy();
		
		dismiss();
	}
	
	/**
	 * Single worker driven by one status value: the idle state sleeps 10 ms per round, and each of
	 * the other two values runs one job.
	 */
	private class CThrLoadMeasurement extends Thread 
	{
		private final int THREAD_IDLE = 0;
		private final int THREAD_LOAD_CSV = 1;
		private final int THREAD_SET_CSV_VALUES = 2;

		/**
		 * A fair lock; it guards the writes of the status, while run reads the status without it.
		 */
		private final Lock m_Mutex = new ReentrantLock(true);
		private volatile boolean m_bThreadTerminate = false;
		private volatile int m_nThreadStatus = THREAD_IDLE;

		public CThrLoadMeasurement() 
		{			
		}//Constructor CThrLoadMeasurement

		@Override
		public void run() 
		{
			// Loops until Cancel sets the flag; each job sets the status back to idle after it
			// finishes, unless a new job was asked for meanwhile.
			while (m_bThreadTerminate == false) 
			{
				switch (m_nThreadStatus) 
				{					
				case THREAD_IDLE:
					try 
					{
						sleep(10);
					} 
					catch (InterruptedException e) 
				    {			
						e.printStackTrace();
					}
					break;
				// The reset only happens if the status is unchanged. A request for the other job
				// made meanwhile survives, while a repeated request for the same job is merged
				// into the run that just finished.
				case THREAD_LOAD_CSV:
					MyLoadCSV();
					m_Mutex.lock();
					if (m_nThreadStatus == THREAD_LOAD_CSV) m_nThreadStatus = THREAD_IDLE;
					m_Mutex.unlock();
					break;
				case THREAD_SET_CSV_VALUES:
					MySetCSVValues();
					m_Mutex.lock();
					if (m_nThreadStatus == THREAD_SET_CSV_VALUES) m_nThreadStatus = THREAD_IDLE;
					m_Mutex.unlock();
					break;
				}
			}

			//terminated, release the thread reference
			synchronized(CLoadMeasurement.this) {
				// Lets Destroy see that the worker is gone.
				CLoadMeasurement.this.m_thrLoadMeasurement = null;
			}
		}//run

		/**
		 * Sets the flag that run and MyLoadCSV check, calls Cancel on the CSV manager so a load in
		 * progress can end, and waits for run to return, up to the timeout.
		 */
		public void Cancel() 
		{
			m_bThreadTerminate = true;
			if (m_CSVManager != null)
			    m_CSVManager.Cancel();
			
			try
			{
				join(Constants.TERMINATE_THREAD_TIMOUT_MS); //wait max 5sec until thread is dead
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		
		}//cancel
		
		public void LoadCSV() 
		{
			m_Mutex.lock();
			m_nThreadStatus = THREAD_LOAD_CSV;
			m_Mutex.unlock();
		}
		
		/**
		 * Each load fills a new data object. On success the callback carries that object, and on
		 * failure it carries the error code; nothing is sent once Cancel has set the terminate
		 * flag.
		 */
		private void MyLoadCSV() 
		{
			int nResult;
			Types.TCSVLoadMeasurementData CSVLoadMeasurementData;
			
			CSVLoadMeasurementData = new Types.TCSVLoadMeasurementData();
			CSVLoadMeasurementData.MeasuringPointItem = m_MeasuringPointItem;
			
			nResult = m_CSVManager.LoadCSVFile(m_fileCSV.getPath(), CSVLoadMeasurementData);
			
			if (m_bThreadTerminate == false)
				if (nResult == Constants.ERROR_SONS_SUCCESS)
				    CallBack(Constants.CB_MSG_MEASUREMENT_LOAD_CSV_FILE, Constants.PARAM_CB_MSG_DONE, CSVLoadMeasurementData);					
				else
					CallBack(Constants.CB_MSG_MEASUREMENT_LOAD_CSV_FILE, Constants.PARAM_CB_MSG_ERROR, nResult);
		}
		
		public void SetCSVValues()
		{
			m_Mutex.lock();
    		m_nThreadStatus = THREAD_SET_CSV_VALUES;
    		m_Mutex.unlock();
		}
		
		/**
		 * Writes the X values into the data source at index 0..n-1, then copies each non-empty Y
		 * list into series 0, 1 or 2. Each value is added twice: raw, and converted with
		 * ConvertValue(value, 1, unit index). Example: three Y1 values give series 0 three default
		 * and three converted values. A series must exist for every non-empty Y list.
		 */
		private void MySetCSVValues() 
		{		
			int i;
			float fDefaultValue;
							   
			for (i = 0; i < m_CSVLoadMeasurementData.aDataX.size(); i++)
			{
				m_DataSourceXAxisTimeSeries.SetValue(i, m_CSVLoadMeasurementData.aDataX.get(i));
			} //for

			if (m_CSVLoadMeasurementData.aDataY1.size() > 0)
			{
				for (i = 0; i < m_CSVLoadMeasurementData.aDataY1.size(); i++)
				{
					fDefaultValue = m_CSVLoadMeasurementData.aDataY1.get(i).floatValue();
					m_aLineSeriesTimeSeries.get(0).AddDefaultValue(fDefaultValue);
					m_aLineSeriesTimeSeries.get(0).AddValue(Functions.ConvertValue(fDefaultValue, 1, m_CSVLoadMeasurementData.MeasuringPointItem.GetUnitIndex()));
				} //for
			} // if
			
			if (m_CSVLoadMeasurementData.aDataY2.size() > 0)
			{
				for (i = 0; i < m_CSVLoadMeasurementData.aDataY2.size(); i++)
				{
					fDefaultValue = m_CSVLoadMeasurementData.aDataY2.get(i).floatValue();
					m_aLineSeriesTimeSeries.get(1).AddDefaultValue(fDefaultValue);
					m_aLineSeriesTimeSeries.get(1).AddValue(Functions.ConvertValue(fDefaultValue, 1, m_CSVLoadMeasurementData.MeasuringPointItem.GetUnitIndex()));
				} //for
			} // if
			
			if (m_CSVLoadMeasurementData.aDataY3.size() > 0)
			{
				for (i = 0; i < m_CSVLoadMeasurementData.aDataY3.size(); i++)
				{
					fDefaultValue = m_CSVLoadMeasurementData.aDataY3.get(i).floatValue();
					m_aLineSeriesTimeSeries.get(2).AddDefaultValue(fDefaultValue);
					m_aLineSeriesTimeSeries.get(2).AddValue(Functions.ConvertValue(fDefaultValue, 1, m_CSVLoadMeasurementData.MeasuringPointItem.GetUnitIndex()));
				} //for
			} // if
			
			m_CSVLoadMeasurementData.Destroy();			
			CallBack(Constants.CB_MSG_MEASUREMENT_SET_VALUES, Constants.PARAM_CB_MSG_DONE);	
		} //MySetCSVValues
	} //CThrLoadMeasurement
} //CLoadMeasurement
