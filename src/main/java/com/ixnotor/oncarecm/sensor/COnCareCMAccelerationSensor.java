/*
 * Runs one acceleration measurement over a Bluetooth link on a background worker thread and fills
 * chart data as blocks arrive. The constructor starts the worker at once. StartScan and StopScan
 * only set a requested state under a lock, and the worker's loop acts on it, moving from start
 * through measuring to ending and back to waiting. While measuring, each received block is
 * checked, its sample indexes become time labels in the shared x-value source, and the three IEPE
 * channels are scaled into the matching line series. Progress, start, stop and error notices reach
 * the caller only as messages posted to its Handler.
 */
package com.ixnotor.oncarecm.sensor;

import android.app.Activity;
import android.os.Handler;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.app_objects.CCommunicationInterfaceBT;
import com.ixnotor.oncarecm.dialogs.CInfoCustom;
import com.ixnotor.oncarecm.line_chart.CDataSourceXValues;
import com.ixnotor.oncarecm.line_chart.CLineSerie;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.ProtocolFunctions;
import com.ixnotor.oncarecm.pubic.Types;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class COnCareCMAccelerationSensor extends CSensor
{

    /**
     * Used only to read the dialog strings and the fragment manager in IsSensorReady.
     */
    private Activity					m_tActivity;
    /**
     * Receives every progress, sample-count, start, stop and error notice; they are posted from
     * the worker thread, so this Handler decides which thread handles them.
     */
    private Handler						m_CallBackHandler;

    private CCommunicationInterfaceBT	m_tCommunicationInterfaceBT;

    /**
     * Supplies the sample rate, sample count, channel flags, unit and sensitivity for each scan,
     * and receives the start time and the real sample count.
     */
    private Types.TMeasurementInformation	m_MeasurementInformation;
    /**
     * Shared with the chart: InitCharts refills it with one empty label per configured sample, and
     * received blocks overwrite those labels by index.
     */
    private CDataSourceXValues			m_DataSourceXValues;
    /**
     * Series 0, 1 and 2 take the first, second and third IEPE channel of each block; if there are
     * fewer series, the channels without one are skipped.
     */
    private ArrayList<CLineSerie>		m_aLineSerieYValues;

    /**
     * Computed in InitCharts, one for the selected unit and one for the default unit; each sample
     * is stored once with each factor.
     */
    private float						m_fMeasurementUnitFactor;
    private float						m_fMeasurementDefaultUnitFactor;

    /**
     * Set by StopScan and cleared by InitCharts; MyEndScan uses it to report a manual stop instead
     * of a normal end.
     */
    private boolean						m_bManualStop;

    /**
     * Set to null by Destroy, and by the worker itself when its loop ends, so StartScan and
     * StopScan must not be called after that.
     */
    private CRunMeasurementOnCareCMSensor	m_RunMeasurementOnCareCMSensor;

    /**
     * Stores the shared objects and starts the worker at once; the worker idles in the wait state
     * until StartScan is called.
     */
    public COnCareCMAccelerationSensor(Activity tActivity, Types.TMeasurementInformation MeasurementInformation, CCommunicationInterfaceBT tCommunicationInterfaceBT, CDataSourceXValues DataSourceXValues, ArrayList<CLineSerie> aLineSerieYValues, Handler CallBackHandler)
    {
        m_tActivity = tActivity;

        m_CallBackHandler = CallBackHandler;

        m_tCommunicationInterfaceBT		= tCommunicationInterfaceBT;
        m_MeasurementInformation		= MeasurementInformation;

        m_DataSourceXValues				= DataSourceXValues;
        m_aLineSerieYValues				= aLineSerieYValues;

        m_RunMeasurementOnCareCMSensor	= new  CRunMeasurementOnCareCMSensor();
        m_RunMeasurementOnCareCMSensor.start();
    }

    /**
     * The field is null afterwards even if the thread has not finished within the join timeout.
     */
    public void Destroy()
    {
        m_RunMeasurementOnCareCMSensor.Cancel();
        m_RunMeasurementOnCareCMSensor = null;
    }

    /**
     * Returns false and shows a no-device dialog when the Bluetooth interface reports no
     * connection; nothing else about the device is checked.
     */
    @Override public boolean IsSensorReady()
    {
        boolean bReady = true;

        if (m_tCommunicationInterfaceBT.IsDeviceConnected() == false)
        {
            CInfoCustom InfoCustom = new CInfoCustom();
            InfoCustom.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_OK);
            InfoCustom.SetTitle(m_tActivity.getResources().getString(R.string.sNoDeviceConnectedTitle));
            InfoCustom.SetText(m_tActivity.getResources().getString(R.string.sNoDeviceConnectedText));
            InfoCustom.show(m_tActivity.getFragmentManager(), Constants.FRAGMENT_TAG_NO_DEVICE_CONNECTED);

            bReady = false;
        }

        return bReady;
    }

    /**
     * Only queues the start for the worker and returns true at once; the real outcome arrives
     * later as a start or error message on the Handler.
     */
    @Override public boolean StartScan()
    {
         m_RunMeasurementOnCareCMSensor.StartScan();

        return true;
    }

    /**
     * Only queues the stop and returns true at once; the worker sends the stop command on its next
     * pass.
     */
    @Override public boolean StopScan()
    {
        m_RunMeasurementOnCareCMSensor.StopScan();

        return true;
    }

    ///-----------------------------------------------------------------------------------------------------------------
    private class CRunMeasurementOnCareCMSensor extends Thread
    {
        /**
         * A fair lock that guards the state changes requested from the caller's thread and the
         * worker's changes that may meet them.
         */
        private final Lock	m_Mutex = new ReentrantLock(true);

        /**
         * Read by the run loop on each pass and set by Cancel from another thread.
         */
        private boolean 	m_bThreadTerminate;
        /**
         * Written by the caller under the lock in StartScan and StopScan, and by the worker as
         * each step finishes.
         */
        private int			m_nThreadStatus;

        /**
         * Time of the previous poll and of the last received message, in milliseconds from
         * System.nanoTime; their gap is the silence tested against the timeout.
         */
        private float       m_fTimestamp;
        private float       m_fTimestampNew;
        /**
         * Milliseconds between two samples; for example, 1000 Hz gives 1.0 and 3000 Hz gives about
         * 0.333.
         */
        private float       m_fValueSteps;

        /**
         * Block number the next message must carry, counting from 0 after InitCharts.
         */
        private int			m_nCurBlockNr;
        /**
         * Number of x labels filled so far, capped at the configured sample count.
         */
        private int			m_nCurCountOfXValue;

        public CRunMeasurementOnCareCMSensor()
        {
            m_bThreadTerminate = false;
            m_nThreadStatus = Constants.THR_STATUS_WAIT;
        }

        /**
         * Only sets the flag; a worker in the middle of the start countdown sees it after that
         * step, and join returns after the timeout at the latest.
         */
        public void Cancel()
        {
            m_bThreadTerminate = true;
            try
            {
                m_RunMeasurementOnCareCMSensor.join(Constants.TERMINATE_THREAD_TIMOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // thread states: 0 idle, 1 start scan, 2 receive messages, 3 stop scan, 4 end scan
        public void run()
        {
            // Each pass handles one state: the start, stop and end states are one-shot steps that
            // set the next state themselves, while the measure state repeats until the end block
            // or an error.
            while (!m_bThreadTerminate)
            {
                switch(m_nThreadStatus)
                {
                    case Constants.THR_STATUS_START_SCAN:
                        if (MyStartScan() == Constants.ERROR_SONS_SUCCESS)
                        {
                            // A stop asked for during the start stays queued.
                            m_Mutex.lock();
                            if (m_nThreadStatus == Constants.THR_STATUS_START_SCAN) m_nThreadStatus = Constants.THR_STATUS_MEASURE;
                            m_Mutex.unlock();
                        } else {
                            // error
                            m_nThreadStatus = Constants.THR_STATUS_WAIT;
                        }
                        break;
                    case Constants.THR_STATUS_MEASURE:
                        if (MyGetReceiveMessages() != Constants.ERROR_SONS_SUCCESS)
                        {
                            // error
                            m_nThreadStatus = Constants.THR_STATUS_WAIT;
                        }
                        break;
                    case Constants.THR_STATUS_STOP_SCAN:
                        MyStopScan();
                        // After the device is told to stop, the worker goes back to measuring, so
                        // blocks still arriving are read until one carries the end-scan command or
                        // an error or timeout occurs.
                        m_nThreadStatus = Constants.THR_STATUS_MEASURE;
                        break;
                    case Constants.THR_STATUS_END_SCAN:
                        MyEndScan();
                        m_nThreadStatus = Constants.THR_STATUS_WAIT;
                        break;
                    default:
                        try
                        {
                            // Idle poll interval while no step is requested.
                            sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            // Clears the outer reference once the loop has ended.
            synchronized (COnCareCMAccelerationSensor.this)
            {
                m_RunMeasurementOnCareCMSensor = null;
            }
        }

        /**
         * Handles at most one queued message per call and returns success when none is waiting;
         * any failed check resets the charts through CommunicationError and returns the code,
         * which sends the run loop to the wait state.
         */
        private int MyGetReceiveMessages()
        {
            ArrayList<Integer>	aSampleLength = new ArrayList<>();
            Types.TCommandMessage	CommandMessage = new Types.TCommandMessage();
            short[] nSample;

            int nErrorCode = Constants.ERROR_SONS_SUCCESS;
            int nBlockNo;
            int nCommandCode;
            int nFlags;
            int nSampleLenghtIEPE1;
            int nSampleLenghtIEPE2;
            int nSampleLenghtIEPE3;
            int nSampleLenghtDI;
            int nSampleLenghtAI20mA;
            int nMaxSampleLenght;
            int nMeasurementRange;
            int nIndex;
            int nOutIndex;
            int i;

            String sNumber;

            DecimalFormat format;
            float fDigitalToAnalogFactor;

            // no message for more than 10 s
            if ((m_fTimestamp - m_fTimestampNew) > Constants.MEASURE_WAIT_TIMEOUT_MS)
            {
                CommunicationError(Constants.ERROR_SONS_COMM_TIMEOUT);
                return Constants.ERROR_SONS_COMM_TIMEOUT;
            } else {
                // Refreshed only after the test, so the next call measures the silence from the
                // last message up to this poll.
                m_fTimestamp = System.nanoTime() / 1000000.0f;
            }
            if (m_tCommunicationInterfaceBT.CommandMessageAvailable() > 0)
            {
                // Any message, even one that fails the checks below, resets the silence timer.
                m_fTimestampNew = System.nanoTime()/1000000.0f;

                m_tCommunicationInterfaceBT.GetCommandMessage(CommandMessage);
                nCommandCode = ProtocolFunctions.GetCommandCode(CommandMessage.aData);
                // All header fields are read before the error code is checked.
                nErrorCode     = ProtocolFunctions.GetCommandErrorCode(CommandMessage.aData);

                nFlags = ProtocolFunctions.GetScanFlags(CommandMessage.aData);
                nBlockNo = ProtocolFunctions.GetScanSampleBlockNo(CommandMessage.aData);
                nSampleLenghtIEPE1 = ProtocolFunctions.GetScanSampleLenghtIEPE1(CommandMessage.aData);
                nSampleLenghtIEPE2 = ProtocolFunctions.GetScanSampleLenghtIEPE2(CommandMessage.aData);
                nSampleLenghtIEPE3 = ProtocolFunctions.GetScanSampleLenghtIEPE3(CommandMessage.aData);
                nSampleLenghtDI = ProtocolFunctions.GetScanSampleLenghtDI(CommandMessage.aData);
                nSampleLenghtAI20mA = ProtocolFunctions.GetScanSampleLenghtAI20mA(CommandMessage.aData);

                if (nErrorCode != Constants.ERROR_SONS_SUCCESS)
                {
                    CommunicationError(nErrorCode);
                    return nErrorCode;
                }
                // Blocks must arrive in order with no gap: the first must be 0, then 1, 2 and so
                // on.
                if (m_nCurBlockNr != nBlockNo)
                {
                    CommunicationError(Constants.ERROR_SONS_RECV_DATA_ERROR);
                    return Constants.ERROR_SONS_RECV_DATA_ERROR;
                }

                if ((nSampleLenghtIEPE1 < 0) || (nSampleLenghtIEPE2 < 0) || (nSampleLenghtIEPE3 < 0) || (nSampleLenghtDI < 0) || (nSampleLenghtAI20mA < 0))
                {
                    CommunicationError(Constants.ERROR_SONS_RECV_DATA_ERROR);
                    return Constants.ERROR_SONS_RECV_DATA_ERROR;
                }

                int nTotalLength = nSampleLenghtIEPE1 + nSampleLenghtIEPE2 + nSampleLenghtIEPE3 + nSampleLenghtDI + nSampleLenghtAI20mA;
                // Each length is non-negative here, so a negative sum can only come from int
                // overflow.
                if (nTotalLength < 0)
                {
                    CommunicationError(Constants.ERROR_SONS_RECV_DATA_ERROR);
                    return Constants.ERROR_SONS_RECV_DATA_ERROR;
                }
                nSample = ProtocolFunctions.GetScanSampleData(CommandMessage.aData, nTotalLength);
                // Compared in long so the check itself cannot overflow; only the three plotted
                // channels must fit, while the DI and 20 mA lengths are counted in the read but
                // not plotted.
                if ((nSample == null) || ((long)nSample.length < ((long)nSampleLenghtIEPE1 + (long)nSampleLenghtIEPE2 + (long)nSampleLenghtIEPE3)))
                {
                    CommunicationError(Constants.ERROR_SONS_RECV_DATA_ERROR);
                    return Constants.ERROR_SONS_RECV_DATA_ERROR;
                }

                //----- X-Achse --------------------------------------
                aSampleLength.clear();
                aSampleLength.add(nSampleLenghtIEPE1);
                aSampleLength.add(nSampleLenghtIEPE2);
                aSampleLength.add(nSampleLenghtIEPE3);
                // The x axis advances by the longest of the three channels in this block.
                nMaxSampleLenght = Functions.GetMax(aSampleLength);

                // Stops at the count prepared in InitCharts, so labels never exceed the configured
                // sample count.
                for (i = 0; (i < nMaxSampleLenght) && (m_nCurCountOfXValue < m_DataSourceXValues.GetCountOfValue()); i++)
                {
                    if (m_nCurCountOfXValue == 0)
                    {
                        m_DataSourceXValues.SetValue(m_nCurCountOfXValue, " 0");
                    }
                    else
                    {
                        // Labels are milliseconds from the start rounded to two decimals; for
                        // example, index 4 at 3000 Hz gives 4 × 0.333 = 1.33. DecimalFormat uses
                        // the default locale, so the separator may be a comma.
                        format = new DecimalFormat("#.##");
                        sNumber = format.format((float)m_nCurCountOfXValue * m_fValueSteps);
                        m_DataSourceXValues.SetValue(m_nCurCountOfXValue, sNumber);
                    }
                    m_nCurCountOfXValue++;
                }

                //----- send message ---------------------------------
                m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_SAMPLE_COUNT, m_nCurCountOfXValue, m_MeasurementInformation.GetAccelerationSensorSampleCount(), -1).sendToTarget();

                //----- Y-Achse --------------------------------------
                nMeasurementRange = 20;
                // The range is the full span: 20 for plus or minus 10 V or when no flag is set,
                // and 10 for plus or minus 5 V; if both flags are set, the 10 V one wins.
                if ((nFlags & Constants.ONCARECM_SCAN_FLAG_RANGE_PLUS_MINUS_10V) == Constants.ONCARECM_SCAN_FLAG_RANGE_PLUS_MINUS_10V)
                {
                    nMeasurementRange = 20;
                }
                else if ((nFlags & Constants.ONCARECM_SCAN_FLAG_RANGE_PLUS_MINUS_5V) == Constants.ONCARECM_SCAN_FLAG_RANGE_PLUS_MINUS_5V)
                {
                    nMeasurementRange = 10;
                }
                // This factor is applied to every plotted sample of this block.
                fDigitalToAnalogFactor = ProtocolFunctions.DigitalToAnalogFactor(nMeasurementRange, Constants.RESOULTION_AD_BIT);

                // Samples lie back to back in nSample, IEPE1 from 0, then IEPE2, then IEPE3;
                // nIndex walks these offsets and nOutIndex walks the series.
                nIndex = 0;
                nOutIndex = 0;
                // A channel without a series is skipped, but its offset still advances so later
                // channels stay aligned.
                if (m_aLineSerieYValues.size() > nOutIndex)
                {
                    for (i = nIndex; i < (nIndex + nSampleLenghtIEPE1); i++)
                    {
                        // Each sample is stored twice, scaled once for the selected unit and once
                        // for the default unit.
                        m_aLineSerieYValues.get(nOutIndex).AddValue(((float)nSample[i]) * fDigitalToAnalogFactor * m_fMeasurementUnitFactor);
                        m_aLineSerieYValues.get(nOutIndex).AddDefaultValue(((float)nSample[i]) * fDigitalToAnalogFactor * m_fMeasurementDefaultUnitFactor);
                    }
                }
                nOutIndex++;
                nIndex += nSampleLenghtIEPE1;
                if (m_aLineSerieYValues.size() > nOutIndex)
                {
                    for (i = nIndex; i < (nIndex + nSampleLenghtIEPE2); i++)
                    {
                        m_aLineSerieYValues.get(nOutIndex).AddValue(((float)nSample[i]) * fDigitalToAnalogFactor * m_fMeasurementUnitFactor);
                        m_aLineSerieYValues.get(nOutIndex).AddDefaultValue(((float)nSample[i]) * fDigitalToAnalogFactor * m_fMeasurementDefaultUnitFactor);
                    }
                }
                nOutIndex++;
                nIndex += nSampleLenghtIEPE2;
                if (m_aLineSerieYValues.size() > nOutIndex)
                {
                    for (i = nIndex; i < (nIndex + nSampleLenghtIEPE3); i++)
                    {
                        m_aLineSerieYValues.get(nOutIndex).AddValue(((float)nSample[i]) * fDigitalToAnalogFactor * m_fMeasurementUnitFactor);
                        m_aLineSerieYValues.get(nOutIndex).AddDefaultValue(((float)nSample[i]) * fDigitalToAnalogFactor * m_fMeasurementDefaultUnitFactor);
                    }
                }
                nOutIndex++;

                // last block of the scan
                if(Constants.CMD_ONCARECM_ENDSCAN == nCommandCode)
                {
                    // Set under the lock so a concurrent StopScan leaves the end state in place;
                    // this block's samples have already been added.
                    m_Mutex.lock();
                    m_nThreadStatus = Constants.THR_STATUS_END_SCAN;
                    m_Mutex.unlock();
                }

                // Advanced only for a block that passed every check, so the next block must carry
                // the following number.
                m_nCurBlockNr++;
            } else {
                try
                {
                    // Nothing is queued, so wait briefly before the next poll.
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return nErrorCode;
        }

        ///-------------------------------------------------------------------------------------------------------------
        private void StartScan()
        {
            // Runs on the caller's thread and only sets the state; the worker picks it up within
            // one poll.
            m_Mutex.lock();
            m_nThreadStatus = Constants.THR_STATUS_START_SCAN;
            m_Mutex.unlock();
        }

        /**
         * Resets the charts and counters, enables the ADC if needed, waits out a countdown and
         * then asks the device to start; run enters the measure state only when this returns
         * success.
         */
        private int MyStartScan()
        {
            int nProgress;
            int nChannelFlags;
            int nCountdown;
            int nResult;

            int i;

            Types.TTimeInfo TimeInfo;

            // Clears any error left from an earlier scan before new commands are sent.
            m_tCommunicationInterfaceBT.SetCommunicationError(false);

            InitCharts();

            if (!m_tCommunicationInterfaceBT.IsADCEnabled())
            {
                nResult = m_tCommunicationInterfaceBT.EnableADC();
                if (nResult != Constants.ERROR_SONS_SUCCESS)
                {
                    CommunicationError(nResult);
                    return nResult;
                }

                // A freshly enabled ADC gets a longer wait than one that is already running.
                nCountdown = 10; // 10 seconds
            }
            else
            {
                nCountdown = 3; // 3 seconds
            }

            for (i = nCountdown; i > 0; i--)
            {
                // Progress is computed before each one-second sleep; with 3 seconds it goes 0, 33,
                // 66 with 3, 2, 1 seconds left, and 100 with 0 is sent after the loop.
                nProgress = ((nCountdown - i) * 100) / nCountdown;
                m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_WAIT, Constants.PARAM_CB_MSG_PROGRESS, nProgress, i).sendToTarget();
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_WAIT, Constants.PARAM_CB_MSG_PROGRESS, 100, 0).sendToTarget();

            nChannelFlags = m_MeasurementInformation.GetSensor();

            // The start time is taken after the countdown, just before the start command.
            TimeInfo = Functions.GetUTCTime();
            m_MeasurementInformation.SetMeasurementStartTime(TimeInfo.sTimeUTC);
            m_MeasurementInformation.SetMeasurementStartTimeTimestamp(TimeInfo.lTimestamp);

            nResult = m_tCommunicationInterfaceBT.StartScan(nChannelFlags,
                    m_MeasurementInformation.GetAccelerationSensorSampleRate(),
                    m_MeasurementInformation.GetAccelerationSensorSampleCount(),
                    1,
                    1,
                    1);
            if (nResult != Constants.ERROR_SONS_SUCCESS)
            {
                CommunicationError(nResult);
            }
            else
            {
                // Both timestamps are set equal so the silence check starts from zero.
                m_fTimestamp    = System.nanoTime()/1000000.0f;
                m_fTimestampNew = System.nanoTime()/1000000.0f;

                m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_START, Constants.PARAM_CB_MSG_DONE, -1).sendToTarget();
                nResult = Constants.ERROR_SONS_SUCCESS;
            }

            return nResult;
        }

        ///---------------------------------------------------------------------------------------------------------
        private void InitCharts()
        {
            // Called both at start and on every communication error, so an error wipes the
            // collected data, the counters and the queued messages.
            m_nCurBlockNr = 0;
            m_nCurCountOfXValue = 0;

            // Reset for each new scan, so only a StopScan after this point marks the scan as
            // manually stopped.
            m_bManualStop = false;

            // -1 marks the real count as unknown until MyEndScan sets it.
            m_MeasurementInformation.SetRealSampleCount(-1);
            // For example, 500 Hz gives 2.0 ms per sample.
            m_fValueSteps = (1.0f / (float)m_MeasurementInformation.GetAccelerationSensorSampleRate()) * 1000.0f;

            //----- init all diagrams and series -----------------------
            for (int i = 0; i < m_aLineSerieYValues.size(); i++)
            {
                m_aLineSerieYValues.get(i).ClearValues();
            }

            m_DataSourceXValues.ClearValue();
            // One empty label per configured sample, so received blocks can overwrite labels by
            // index.
            for (int i = 0; i < m_MeasurementInformation.GetAccelerationSensorSampleCount(); i++)
            {
                m_DataSourceXValues.AddValue("");
            }

            // Drops messages left from an earlier scan so none is taken as block 0.
            m_tCommunicationInterfaceBT.ClearCommandMessageList();

            m_fMeasurementUnitFactor        = ProtocolFunctions.GetMeasurementUnitFactor(m_MeasurementInformation.GetUnitIndex(), m_MeasurementInformation.GetSensorSensity());
            m_fMeasurementDefaultUnitFactor = ProtocolFunctions.GetMeasurementUnitFactor(Constants.DEFAULT_UNIT_INDEX, m_MeasurementInformation.GetSensorSensity());
        }

        ///-------------------------------------------------------------------------------------------------------------
        private void StopScan()
        {
            // Runs on the caller's thread; the device itself is told to stop later by the worker
            // in MyStopScan.
            m_Mutex.lock();

            m_bManualStop = true;
            m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_STOP, Constants.PARAM_CB_MSG_PREPARE, -1).sendToTarget();
            // A scan whose last block has come in ends as it is.
            if (m_nThreadStatus != Constants.THR_STATUS_END_SCAN) m_nThreadStatus = Constants.THR_STATUS_STOP_SCAN;

            m_Mutex.unlock();
        }

        private void MyStopScan()
        {
            int nResult;

            // A failed stop resets the charts through CommunicationError, but run still returns to
            // measuring afterwards.
            nResult = m_tCommunicationInterfaceBT.StopScan();
            if (nResult != Constants.ERROR_SONS_SUCCESS)
            {
                CommunicationError(nResult);
            }
        }

        ///-------------------------------------------------------------------------------------------------------------
        private void MyEndScan()
        {
            int nMaxCountOfSeriesValues;

            // Trims the x labels to the longest series and records that length as the real sample
            // count.
            nMaxCountOfSeriesValues = CheckXValues(m_DataSourceXValues, m_aLineSerieYValues);
            m_MeasurementInformation.SetRealSampleCount(nMaxCountOfSeriesValues);

            if (m_bManualStop)
            {
                m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_STOP, Constants.PARAM_CB_MSG_MANUAL, -1).sendToTarget();
            }
            else
            {
                m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_STOP, Constants.PARAM_CB_MSG_DONE, -1).sendToTarget();
            }
        }

        ///---------------------------------------------------------------------------------------------------------
        private void CommunicationError(int nErrorCode)
        {
            // Flags the interface, wipes the charts through InitCharts and reports the code as
            // arg1; except in MyStopScan, the caller then returns the code so run goes to the wait
            // state.
            m_tCommunicationInterfaceBT.SetCommunicationError(true);
            InitCharts();
            m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_COMMUNICATION_ERROR, nErrorCode, -1).sendToTarget();
        }
    }
}
