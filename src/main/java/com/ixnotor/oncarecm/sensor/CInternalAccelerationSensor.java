/*
 * Records linear acceleration from the device accelerometer into chart series and, when recording
 * ends, relabels the x-axis with elapsed milliseconds. The constructor starts a worker thread that
 * polls a status value. StartScan and StopScan only set that status under a fair lock. The worker
 * then runs the slow steps: a three-second countdown before samples count, and a half-second pause
 * before the x labels are rebuilt. Sensor events reach the listener, which filters gravity out,
 * converts each axis to the chosen unit and the default unit, and asks to stop once the configured
 * sample count is reached. Progress, start and stop are reported as messages to the caller's
 * Handler.
 */
package com.ixnotor.oncarecm.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.ixnotor.oncarecm.line_chart.CDataSourceXValues;
import com.ixnotor.oncarecm.line_chart.CLineSerie;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.Types;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Expects the series list to hold the x, y and z series first; the listener adds no values to
 * series beyond index 2.
 */
public class CInternalAccelerationSensor extends CSensor
{
    private Handler                             m_CallBackHandler;
    private ArrayList<CLineSerie>               m_aLineSerieYValues;
    private CDataSourceXValues                  m_DataSourceXValues;
    /**
     * Set only after the countdown ends; until then events run the filter but add no chart values
     * and do not advance the sample counter.
     */
    private boolean                             m_bStartMeasurement;
    private Types.TMeasurementInformation       m_MeasurementInformation;
    private Activity                            m_tActivity;
    /**
     * Counts recorded samples. While it is 0, every event resets the reference time, so time zero
     * is the first recorded sample.
     */
    private int                                 m_nCurrentNumberOfValue;
    private SensorManager                       m_SensorManager;
    private CRunMeasurementInternalSensors m_RunMeasurementInternalSensors;

    public CInternalAccelerationSensor(Activity tActivity, Types.TMeasurementInformation MeasurementInformation, CDataSourceXValues DataSourceXValues,
            ArrayList<CLineSerie> aLineSerieYValues, Handler CallBackHandler)
    {
        m_DataSourceXValues = DataSourceXValues;
        m_aLineSerieYValues = aLineSerieYValues;
        m_tActivity = tActivity;
        m_CallBackHandler = CallBackHandler;
        m_MeasurementInformation = MeasurementInformation;
        m_SensorManager = (SensorManager) m_tActivity.getSystemService(Context.SENSOR_SERVICE);
        m_RunMeasurementInternalSensors = new CRunMeasurementInternalSensors();
        // The worker starts at once and idles in the wait state until StartScan is called.
        m_RunMeasurementInternalSensors.start();
    }

    public void Destroy()
    {
        // Cancel waits at most the terminate timeout for the worker to leave its loop; the
        // reference is dropped after that.
        m_RunMeasurementInternalSensors.Cancel();
        m_RunMeasurementInternalSensors = null;
    }

    public boolean IsSensorReady()
    {
        // Always reports ready; no state is checked.
        return true;
    }

    public boolean StartScan()
    {
        // Returns at once. The countdown and listener registration happen later on the worker
        // thread, so true means only that the request was queued.
        m_RunMeasurementInternalSensors.StartScan();
        return true;
    }

    public boolean StopScan()
    {
        m_RunMeasurementInternalSensors.StopScan();
        return true;
    }

    private class CRunMeasurementInternalSensors extends Thread
    {
        private boolean m_bThreadTerminate;
        private int     m_nThreadStatus;

        /**
         * Guards hand-offs of m_nThreadStatus between caller threads, the sensor callback and the
         * worker.
         */
        private final Lock      m_Mutex = new ReentrantLock(true); // fair = true
        private float[]         m_aGravity;
        private float[]         m_aLinearAcceleration;
        private float           m_fAlpha;
        private long            m_fTimestamp;
        private long            m_fCurrentTime;
        /**
         * Filter time constant in seconds, the same unit as m_fDt; a larger value makes the
         * gravity estimate follow changes more slowly.
         */
        private float           m_fTimeConstant = 0.18F;
        private float           m_fDt = 0;
        private long            m_fTimestampOld;
        private long            m_fFirstTime;
        private float           m_fLastTime;

        private SensorEventListener AccelerometerSensorEventListener = new SensorEventListener()
        {
            public void onAccuracyChanged(Sensor Sensor, int nAccuracy)
            {
            }

            @Override
            public void onSensorChanged(SensorEvent event)
            {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                {
                    if (m_nCurrentNumberOfValue == 0)
                    {
                        m_fTimestamp = (System.nanoTime());
                        m_fFirstTime = m_fTimestamp;
                        m_fCurrentTime = m_fTimestamp;
                    }
                    else
                    {
                        m_fTimestamp = (System.nanoTime());
                        m_fCurrentTime = m_fTimestamp;
                    }

                    // m_fDt is in seconds and m_fLastTime is in milliseconds since the first
                    // recorded sample. For example, events 20000000 ns apart give an m_fDt of
                    // 0.02.
                    m_fDt = (m_fTimestamp - m_fTimestampOld) / 1000000000f;
                    m_fTimestampOld = m_fTimestamp;
                    m_fLastTime = (m_fCurrentTime - m_fFirstTime)/1000000f;

                    // Once the configured count is reached, every further event requests a stop
                    // until the listener is unregistered.
                    if (m_nCurrentNumberOfValue < m_MeasurementInformation.GetAccelerationSensorSampleCount())
                    {
                        // The filter also runs before recording starts, so the gravity estimate
                        // settles during the countdown.
                        m_aLinearAcceleration = GetLinearAcceleration(event.values, m_fDt);

                        if (m_bStartMeasurement)
                        {
                            for (int nSeries = 0; nSeries < m_aLineSerieYValues.size(); nSeries++)
                            {
                                // The filtered array has only indexes 0 to 2.
                                if (nSeries < 3)
                                {
                                    // Each sample is stored twice, converted from m/s²: once to
                                    // the measurement's unit and once to the default unit.
                                    m_aLineSerieYValues.get(nSeries).AddValue(Functions.ConvertValue(m_aLinearAcceleration[nSeries], Constants.UNIT_INDEX_MS2, m_MeasurementInformation.GetUnitIndex()));
                                    m_aLineSerieYValues.get(nSeries).AddDefaultValue(Functions.ConvertValue(m_aLinearAcceleration[nSeries], Constants.UNIT_INDEX_MS2, Constants.DEFAULT_UNIT_INDEX));
                                }
                            }
                            m_nCurrentNumberOfValue++;
                        }
                    }
                    else
                    {
                        // Resolves to the worker's own StopScan, which unregisters this listener.
                        StopScan();
                    }
                }
            }
        };

        public CRunMeasurementInternalSensors()
        {
            m_bThreadTerminate = false;
            m_nThreadStatus = Constants.THR_STATUS_WAIT;
            m_aGravity = new float[3];
            m_aLinearAcceleration = new float[3];
            m_fTimeConstant = 0.18f;
            m_fDt = 0;
        }

        public void Cancel()
        {
            // run checks this flag on each pass. An interrupted join is only logged.
            m_bThreadTerminate = true;

            try
            {
                m_RunMeasurementInternalSensors.join(Constants.TERMINATE_THREAD_TIMOUT_MS);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        public void run()
        {
            // Polls every 10 ms in the wait state. The start case blocks for about three seconds
            // inside MyStartScan, so a status change made during that time is handled afterwards.
            while (!m_bThreadTerminate)
            {
                switch (m_nThreadStatus)
                {
                    default:
                    {
                        try
                        {
                            sleep(10);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;

                    case Constants.THR_STATUS_START_SCAN:
                    {
                        MyStartScan();
                        // A stop asked for during the countdown stays queued.
                        m_Mutex.lock();
                        if (m_nThreadStatus == Constants.THR_STATUS_START_SCAN) m_nThreadStatus = Constants.THR_STATUS_WAIT;
                        m_Mutex.unlock();
                    }
                    break;

                    case Constants.THR_STATUS_STOP_SCAN:
                    {
                        MyStopScan();
                        m_nThreadStatus = Constants.THR_STATUS_WAIT;
                    }
                    break;
                }
            }

            synchronized (CInternalAccelerationSensor.this)
            {
                // Clears the outer reference when the loop exits, synchronized on the sensor
                // object.
                m_RunMeasurementInternalSensors = null;
            }
        }

        private void StartScan()
        {
            // Only sets the status; the worker picks it up on its next poll.
            m_Mutex.lock();
            m_nThreadStatus = Constants.THR_STATUS_START_SCAN;
            m_Mutex.unlock();
        }

        private void MyStartScan()
        {
            InitCharts();

            // Registered before the countdown at the fastest rate, so the filter is already fed
            // when recording begins.
            m_SensorManager.registerListener(AccelerometerSensorEventListener, m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);

            int nWaitTime;
            int nProgress;

            nWaitTime = 3;

            for (int i = nWaitTime; i > 0; i--)
            {
                // With nWaitTime 3, i = 3, 2 and 1 give progress 0, 33 and 66, with the seconds
                // left as the message object. The final message sends 100 and 0.
                nProgress = ((nWaitTime - i)*100) / nWaitTime;
                m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_WAIT, Constants.PARAM_CB_MSG_PROGRESS, nProgress, i).sendToTarget();

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_WAIT, Constants.PARAM_CB_MSG_PROGRESS, 100, 0).sendToTarget();

            // The start time is taken when recording begins, after the countdown.
            Types.TTimeInfo TimeInfo = Functions.GetUTCTime();

            m_MeasurementInformation.SetMeasurementStartTime(TimeInfo.sTimeUTC);
            m_MeasurementInformation.SetMeasurementStartTimeTimestamp(TimeInfo.lTimestamp);
            m_bStartMeasurement = true;
            m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_START, Constants.PARAM_CB_MSG_DONE, -1).sendToTarget();
        }

        private void InitCharts()
        {
            // With the flag cleared, events add no values while the series are reset.
            m_bStartMeasurement = false;
            // The real sample count stays -1 until MyStopScan stores the counted value.
            m_MeasurementInformation.SetRealSampleCount(-1);
            m_MeasurementInformation.SetAccelerationSensorSampleRate(-1);
            m_nCurrentNumberOfValue = 0;

            for (int i = 0; i < m_aGravity.length; i++)
            {
                m_aGravity[i] = 0;
            }

            for (int i = 0; i < m_aLinearAcceleration.length; i++)
            {
                m_aLinearAcceleration[i] = 0;
            }

            for (int nSeries = 0; nSeries < m_aLineSerieYValues.size(); nSeries++)
            {
                m_aLineSerieYValues.get(nSeries).ClearValues();
            }

            m_DataSourceXValues.ClearValue();

            // The x source gets one empty label per expected sample; MyStopScan later overwrites
            // labels with times.
            for (int i = 0; i < m_MeasurementInformation.GetAccelerationSensorSampleCount(); i++)
            {
                m_DataSourceXValues.AddValue("");
            }
        }

        /**
         * Can be called from a caller thread or from the sensor callback. It stops recording and
         * unregisters at once, and leaves the slower relabeling to the worker through the stop
         * status.
         */
        private void StopScan()
        {
            m_Mutex.lock();
            m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_STOP, Constants.PARAM_CB_MSG_PREPARE, -1).sendToTarget();
            m_bStartMeasurement = false;
            m_SensorManager.unregisterListener(AccelerometerSensorEventListener);
            m_nThreadStatus = Constants.THR_STATUS_STOP_SCAN;
            m_Mutex.unlock();
        }

        private void MyStopScan()
        {
            int nMaxCountOfSeriesValues;
            float fXValueSteps;
            DecimalFormat DecimalFormat;

            try
            {
                // Pauses half a second before the stored values are counted.
                sleep(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            nMaxCountOfSeriesValues = CheckXValues(m_DataSourceXValues, m_aLineSerieYValues);
            m_MeasurementInformation.SetRealSampleCount(nMaxCountOfSeriesValues);

            // Example: an m_fLastTime of 1000 ms with 5 values gives a step of 250, so the labels
            // are " 0", "250", "500", "750" and "1000". With a single value the step divides by
            // zero, but only label " 0" is written.
            fXValueSteps = (m_fLastTime) / (nMaxCountOfSeriesValues - 1);
            for (int nValue = 0; nValue < nMaxCountOfSeriesValues; nValue++)
            {
                if (nValue == 0)
                {
                    m_DataSourceXValues.SetValue(nValue, " 0");
                }
                else
                {
                    // The "#.##" pattern keeps at most two decimals and drops trailing zeros.
                    DecimalFormat = new DecimalFormat("#.##");
                    String sNumber = DecimalFormat.format(nValue * fXValueSteps);
                    m_DataSourceXValues.SetValue(nValue, sNumber);
                }
            }

            m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_STOP, Constants.PARAM_CB_MSG_DONE, -1).sendToTarget();
        }

        // Low-pass filter isolates gravity; the remainder is the linear acceleration
        private float[] GetLinearAcceleration(float[] Acceleration, float fDt)
        {
            // Example: m_fTimeConstant 0.18 and fDt 0.02 give alpha 0.18/0.20 = 0.9, so gravity
            // moves 10% toward each new reading.
            m_fAlpha = m_fTimeConstant / (m_fTimeConstant + fDt);

            m_aGravity[0] = m_fAlpha * m_aGravity[0] + (1 - m_fAlpha) * Acceleration[0];
            m_aGravity[1] = m_fAlpha * m_aGravity[1] + (1 - m_fAlpha) * Acceleration[1];
            m_aGravity[2] = m_fAlpha * m_aGravity[2] + (1 - m_fAlpha) * Acceleration[2];

            m_aLinearAcceleration[0] = Acceleration[0] - m_aGravity[0];
            m_aLinearAcceleration[1] = Acceleration[1] - m_aGravity[1];
            m_aLinearAcceleration[2] = Acceleration[2] - m_aGravity[2];

            // Returns the field array itself, so the same array is overwritten on every event.
            return m_aLinearAcceleration;
        }
    }
}
