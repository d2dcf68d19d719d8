/*
 * Runs one measurement for a route measuring point. Start checks the connected sensor over the
 * Bluetooth interface, copies sensor and app details into the measuring point, creates one line
 * series per channel and starts the scan. The acceleration sensor fills the x-value source and the
 * line series, which this class shares with it, and reports to ActionCallBackHandler. When a scan
 * finishes, that handler builds the point's CSV file asynchronously; every other message is mapped
 * or forwarded to the caller's handler through CallBack. Stop ends a scan, and Destroy detaches
 * the caller's handler and cancels a CSV build still running.
 */
package com.ixnotor.oncarecm.route;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.ixnotor.oncarecm.adapter.CAdapterHolder;
import com.ixnotor.oncarecm.app_objects.CAppObjects;
import com.ixnotor.oncarecm.line_chart.CDataSourceXValues;
import com.ixnotor.oncarecm.line_chart.CLineSerie;
import com.ixnotor.oncarecm.pubic.CCSVManager;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.SensorDefinition;
import com.ixnotor.oncarecm.pubic.Types;
import com.ixnotor.oncarecm.sensor.COnCareCMAccelerationSensor;

import java.util.ArrayList;

/**
 * Measures one route measuring point with the connected OnCareCM and writes the point's CSV file.
 * Sample rate, sample count and channel flags come from the route; the result goes to the
 * handler as 103 (0 done, 1006 error, 1000 cancelled), the progress as 100, 104 and 500.
 */
public class CRouteMeasurementAction
{
	private Activity m_tActivity;
	private CAppObjects m_AppObjects;
	private CAdapterHolder.CMeasuringPointItem m_MeasuringPoint;
	private Handler m_CallBackHandler;
	/**
	 * The sensor fills this source and the series list during the scan, and both are later passed
	 * to the CSV builder.
	 */
	private CDataSourceXValues m_DataSourceXValues;
	private ArrayList<CLineSerie> m_aLineSeries;
	private COnCareCMAccelerationSensor m_Sensor;
	private CCSVManager m_CSVManager;

	public CRouteMeasurementAction(Activity tActivity, CAppObjects AppObjects, CAdapterHolder.CMeasuringPointItem MeasuringPoint, Handler CallBackHandler)
	{
		m_tActivity = tActivity;
		m_AppObjects = AppObjects;
		m_MeasuringPoint = MeasuringPoint;
		m_CallBackHandler = CallBackHandler;
		m_DataSourceXValues = new CDataSourceXValues();
		m_aLineSeries = new ArrayList<CLineSerie>();
		// ActionCallBackHandler is a field initialiser, and those run before the constructor body,
		// so the sensor gets a non-null handler here.
		m_Sensor = new COnCareCMAccelerationSensor(tActivity, MeasuringPoint, AppObjects.m_CommunicationInterfaceBT,
				m_DataSourceXValues, m_aLineSeries, ActionCallBackHandler);
	}

	/**
	 * Returns false, with the error shown, when no sensor is connected or it cannot be read.
	 */
	public boolean Start()
	{
		if (!m_Sensor.IsSensorReady())
			return false;

		// Each step runs only while nError is still success, and the first failure code is kept.
		Types.TInteger tSensorId = new Types.TInteger();
		int nError = m_AppObjects.m_CommunicationInterfaceBT.GetSensorId(tSensorId);
		// A sensor id with no known sensor information is turned into
		// ERROR_SONS_SENSOR_NOT_ACCEPTED on the next line.
		Types.TSensorInformation SensorInformation = nError == Constants.ERROR_SONS_SUCCESS ? SensorDefinition.GetSensorInformation(tSensorId.nValue) : null;
		if (nError == Constants.ERROR_SONS_SUCCESS && SensorInformation == null)
			nError = Constants.ERROR_SONS_SENSOR_NOT_ACCEPTED;
		StringBuilder sbDeviceName = new StringBuilder();
		if (nError == Constants.ERROR_SONS_SUCCESS)
			nError = m_AppObjects.m_CommunicationInterfaceBT.GetDeviceName(sbDeviceName);
		// Any failure shows its error text as a toast and returns false before the measuring point
		// is changed.
		if (nError != Constants.ERROR_SONS_SUCCESS)
		{
			Functions.SetToastText(Functions.GetErrorText(m_tActivity, nError), m_tActivity, true);
			return false;
		}

		// SensorInformation is not null here, because a null lookup became an error above.
		m_MeasuringPoint.SetIsInternalSensor(false);
		m_MeasuringPoint.SetSensorName(SensorInformation.sName);
		m_MeasuringPoint.SetSensorSensity(SensorInformation.fSensity);
		// The channel count comes from the point's sensor setting, and the loop below builds one
		// series per channel, numbered from 0, before the scan fills them.
		m_MeasuringPoint.SetChannels(Functions.GetChannelCount(m_MeasuringPoint.GetSensor()));
		m_MeasuringPoint.SetOnCareCMDeviceName(sbDeviceName.toString());
		m_MeasuringPoint.SetUnitIndex(m_AppObjects.m_ApplicationSettings.GetUnitIdOfMeasurement());
		m_MeasuringPoint.SetApplicationVersion(Functions.GetApplicationVersion(m_tActivity));

		for (int i = 0; i < m_MeasuringPoint.GetChannels(); i++)
			m_aLineSeries.add(new CLineSerie(i));

		// The caller gets StartScan's result as the result of Start.
		return m_Sensor.StartScan();
	}

	public void Stop()
	{
		if (m_Sensor != null)
			m_Sensor.StopScan();
	}

	/**
	 * May be called more than once: the route screen calls it each time its view goes.
	 */
	public void Destroy()
	{
		// Once the handler is cleared, CallBack drops every later message; the null checks let
		// Destroy run again after m_Sensor is gone.
		m_CallBackHandler = null;
		if (m_Sensor != null)
			m_Sensor.Destroy();
		m_Sensor = null;
		if (m_CSVManager != null)
			m_CSVManager.Cancel();
	}

	/**
	 * The message is delivered on the thread of the caller's handler; nothing is sent once Destroy
	 * has run.
	 */
	private void CallBack(int nWhat, int arg1, int arg2, Object obj)
	{
		if (m_CallBackHandler != null)
			m_CallBackHandler.obtainMessage(nWhat, arg1, arg2, obj).sendToTarget();
	}

	/**
	 * The sensor and the CSV builder both report here, because this same handler is passed to
	 * BuildCSVFileAsync.
	 */
	private Handler ActionCallBackHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case Constants.CB_MSG_MEASUREMENT_STOP:
					// A finished scan does not end the action yet: completion is sent only when
					// the CSV build reports back under CB_MSG_CSV_BUILD.
					if (msg.arg1 == Constants.PARAM_CB_MSG_DONE)
					{
						// The status goes into the CSV, which is what the route reads back.
						m_MeasuringPoint.SetMeasuringStatus(Constants.MEASURING_STATUS_ALL_VALUES);
						m_CSVManager = new CCSVManager();
						m_CSVManager.BuildCSVFileAsync(m_MeasuringPoint.GetCSVFilePath(), m_DataSourceXValues, m_aLineSeries, m_MeasuringPoint, ActionCallBackHandler);
					}
					else if (msg.arg1 == Constants.PARAM_CB_MSG_MANUAL)
						CallBack(Constants.CB_MSG_MEASUREMENT_STOP, Constants.PARAM_CB_MSG_MANUAL, -1, null);
					break;
				case Constants.CB_MSG_MEASUREMENT_COMMUNICATION_ERROR:
					// A communication error ends the action as a completion with
					// PARAM_CB_MSG_ERROR, and the device error code goes in arg2.
					CallBack(Constants.CB_MSG_MEASUREMENT_COMPLETE, Constants.PARAM_CB_MSG_ERROR, msg.arg1, null);
					break;
				case Constants.CB_MSG_CSV_BUILD:
					// CSV progress is passed on with its value in arg2; any other CSV result
					// becomes the completion message and keeps the builder's arg1 and arg2.
					if (msg.arg1 == Constants.PARAM_CB_MSG_PROGRESS)
						CallBack(Constants.CB_MSG_CSV_BUILD, Constants.PARAM_CB_MSG_PROGRESS, msg.arg2, null);
					else
						CallBack(Constants.CB_MSG_MEASUREMENT_COMPLETE, msg.arg1, msg.arg2, null);
					break;
				default:
					// All other sensor messages, such as progress, are forwarded unchanged.
					CallBack(msg.what, msg.arg1, msg.arg2, msg.obj);
					break;
			}
		}
	};
}
