/*
 * Shows one measuring point's recorded measurement in three line charts: the time series, the
 * frequency spectrum and the spectrum in mm/s. On first creation it builds an X data source and
 * one series per channel for each chart, adds the three chart fragments hidden, shows the time
 * series, and opens a load dialog that starts reading the point's CSV file. Further work runs
 * through the Handler: a loaded CSV rebuilds the series, set values refresh the time chart and
 * start an asynchronous FFT, and a finished FFT refreshes both frequency charts and closes the
 * dialog. Load and FFT errors are re-posted as a communication error, which resets the charts and
 * asks the parent to switch to the details fragment. The shared field m_nCurMeasurementValue picks
 * which frequency chart the frequency tab opens and which icon the integrate/differentiate button
 * shows.
 */
package com.ixnotor.oncarecm.route;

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
import com.ixnotor.oncarecm.dialogs.CLoadMeasurement;
import com.ixnotor.oncarecm.dialogs.CSaveMeasurement;
import com.ixnotor.oncarecm.line_chart.CDataSourceXValues;
import com.ixnotor.oncarecm.line_chart.CLineChart;
import com.ixnotor.oncarecm.line_chart.CLineSerie;
import com.ixnotor.oncarecm.pubic.CFFTCalculation;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.Types;
import com.ixnotor.oncarecm.sensor.CInternalAccelerationSensor;
import com.ixnotor.oncarecm.sensor.COnCareCMAccelerationSensor;

import java.io.File;
import java.util.ArrayList;

public class CRouteMeasurementCharts extends CFragment
{
    /**
     * Load dialog created once in onCreateView; it is cleared in the FFT-done branch or in
     * onDestroyView, and later code checks it for null.
     */
    private CLoadMeasurement m_LoadMeasurement;

    private View m_Curview;
    private LinearLayout m_tLlMeasurementTabTimeseries;
    private LinearLayout m_tLlMeasurementTabFrequency;
    /**
     * Id of the chart shown now; SetMenuTitleView reads it to set the integrate/differentiate
     * button state again after the title view is rebuilt.
     */
    private int m_nCurFragmentId;
    /**
     * Chart id saved when the save or email dialog opens; it is shown again when that dialog
     * reports done or cancel.
     */
    private int m_nFragmentIdBeforeSave;
    /**
     * Chart currently visible, hidden by the next SetFragment before another is shown; null until
     * the first SetFragment.
     */
    private CFragment m_frCurrentFragment;

    private LinearLayout m_tLlBtnIntegrateDifferentiate;
    private ImageView m_tImgBtnIntegrateDifferentiate;
    private LinearLayout m_tLlBtnSaveMeasurement;
    private ImageView m_tImgBtnSaveMeasurement;
    private LinearLayout m_tLlBtnEmailMeasurement;
    private ImageView m_tImgBtnEmailMeasurement;

    private CLineChart m_frTimeSeries = null;
    private CLineChart m_frFrequency = null;
    private CLineChart m_frFrequencyIntegral = null;
    private CDataSourceXValues m_DataSourceXAxisTimeSeries;
    private ArrayList<CLineSerie> m_aLineSeriesTimeSeries;
    private CDataSourceXValues m_DataSourceXAxisFrequency;
    private ArrayList<CLineSerie> m_aLineSeriesFrequency;
    private CDataSourceXValues m_DataSourceXAxisFrequencyIntegral;
    private ArrayList<CLineSerie> m_aLineSeriesFrequencyIntegral;

    private CInternalAccelerationSensor m_InternalSensors = null;
    private COnCareCMAccelerationSensor m_OnCareCMSensors = null;
    private CFFTCalculation m_FFTCalculation = null;
    /**
     * Either the acceleration or the speed value id; SetFragment sets it when a frequency chart is
     * shown, so the frequency tab reopens the last frequency view chosen.
     */
    private int m_nCurMeasurementValue;
    private CAdapterHolder.CMeasuringPointItem m_CurrentSelectedMeasuringPoint; 	//ausgewählter Messpunkt


    /**
     * Must be called before the view is created, since onCreateView reads the point's channel
     * count, name, status and CSV path without a null check.
     */
    public void SetValues(CAdapterHolder.CMeasuringPointItem CurrentSelectedMeasuringPoint){
        m_CurrentSelectedMeasuringPoint = CurrentSelectedMeasuringPoint;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_Curview = inflater.inflate(R.layout.lay_route_measurement_charts, container, false);   							 	// Layout ID
        // When m_bRestart is set only the layout is inflated and none of the charts, series or
        // dialog are built.
        if (!m_bRestart)
        {
            m_FFTCalculation = new CFFTCalculation();

            m_nCurMeasurementValue = m_AppObjects.m_ApplicationSettings.GetDefaultMeasurementValueId();
            // The order matters: the data sources must exist before CreateFragments passes them to
            // the charts, the series lists before the load dialog gets them, and SetControlEvents
            // must run before SetFragment because it looks up the tab and title button views that
            // SetFragment and SetTab change.
            CreateDataSource();
            CreateDataLines();
            CreateFragments();
            SetControlEvents(m_Curview);
            setHasOptionsMenu(true);
            SetFragment(Constants.FRAGMENT_TIMESERIES);

            m_LoadMeasurement = new CLoadMeasurement();
            m_LoadMeasurement.SetParam(m_AppObjects, RouteMeasurementChartsCallbackHandler);
            m_LoadMeasurement.SetValues(m_DataSourceXAxisTimeSeries, m_aLineSeriesTimeSeries, m_CurrentSelectedMeasuringPoint);
            m_LoadMeasurement.show(getFragmentManager(), Constants.FRAGMENT_TAG_LOAD_MEASURMENT);           	 			// Wird hier gestartet weil: Nur einmal starten
            // Loading starts only after the dialog has the series lists; its result comes back as
            // CB_MSG_MEASUREMENT_LOAD_CSV_FILE on the handler.
            m_LoadMeasurement.LoadCSV(new File(m_CurrentSelectedMeasuringPoint.GetCSVFilePath()));
        }
        return m_Curview;
    }

    /**
     * A rotation puts the title buttons either in the layout's title frame or in the action bar,
     * so the title view is built again for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        SetMenuTitleView(m_Curview);
    }

    /**
     * Adds the three chart fragments to the fl_Content frame, each added and then hidden in its
     * own transaction, so SetFragment later only has to show and hide them.
     */
    private void SetControlEvents(View tView)
    {
        FrameLayout tFlContent = (FrameLayout) tView.findViewById(R.id.fl_Content);
        FragmentManager tFragmentManager = getFragmentManager();

        // Diese Funktion wird nur einmal aufgerufen, deshalb macht man es hier
        // Timeseries
        tFragmentManager.beginTransaction()
                .add(tFlContent.getId(), m_frTimeSeries, Constants.FRAGMENT_TAG_TIMESERIES)
                .commit();
        tFragmentManager.beginTransaction().hide(m_frTimeSeries).commit();

        // Frequency
        tFragmentManager.beginTransaction()
                .add(tFlContent.getId(), m_frFrequency, Constants.FRAGMENT_TAG_FREQUENCY)
                .commit();
        tFragmentManager.beginTransaction().hide(m_frFrequency).commit();

        // Frequency Integral/Differential
        tFragmentManager.beginTransaction()
                .add(tFlContent.getId(), m_frFrequencyIntegral, Constants.FRAGMENT_TAG_FREQUENCY_INTEGRAL)
                .commit();
        tFragmentManager.beginTransaction().hide(m_frFrequencyIntegral).commit();

        // Menu
        SetMenuTitleView(tView);

        // Tabs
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
        // Opens the frequency chart while the value is acceleration and the mm/s chart otherwise,
        // so the tab returns to the last frequency view used.
        m_tLlMeasurementTabFrequency.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (m_nCurMeasurementValue == Constants.MEASUREMENT_VALUE_ACCELERATION)
                {
                    SetFragment(Constants.FRAGMENT_FREQUENCY);
                }
                else
                {
                    SetFragment(Constants.FRAGMENT_FREQUENCY_INTEGRAL);
                }
            }
        });

        TextView tTvMeasuringPointName = (TextView) tView.findViewById(R.id.tv_MeasuringPointName);
        tTvMeasuringPointName.setText(m_CurrentSelectedMeasuringPoint.GetMeasuringPointName());

        ImageView tImgMeasuringPointStatus = (ImageView) tView.findViewById(R.id.img_MeasuringPointStatus);
        Functions.SetMeasurementStatusIcon(tImgMeasuringPointStatus, m_CurrentSelectedMeasuringPoint.GetMeasuringStatus(), true);
    }

    /**
     * Inflates a new title view on every call, so the three button fields are replaced by the new
     * view's buttons. In portrait the title sits in the fl_TitleMenu frame with a divider shown
     * and the action bar view is cleared; in landscape the frame and divider are hidden and the
     * title goes into the action bar.
     */
    private void SetMenuTitleView(View tView)
    {
        View tViewMeasurementTabTitle = LayoutInflater.from(getActivity()).inflate(R.layout.title_menu_route_measurement_charts, null);

        FrameLayout tFlMenuTitle = (FrameLayout) tView.findViewById(R.id.fl_TitleMenu);
        View tViewDivider = (View) tView.findViewById(R.id.view_Divider);
        if (Functions.GetScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT)
        {                                        		// 1= hochformat, 2 = Querformat
            tViewDivider.setVisibility(View.VISIBLE);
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

        m_tLlBtnIntegrateDifferentiate = (LinearLayout)
                tViewMeasurementTabTitle.findViewById(R.id.ll_BtnIntegrateDifferentiate);
        m_tImgBtnIntegrateDifferentiate = (ImageView)
                tViewMeasurementTabTitle.findViewById(R.id.img_BtnIntegrateDifferentiate);
        m_tLlBtnIntegrateDifferentiate.setOnClickListener(BtnIntegrateDifferentiateClick);

        m_tLlBtnSaveMeasurement = (LinearLayout) tViewMeasurementTabTitle.findViewById(R.id.ll_BtnSaveMeasurement);
        m_tImgBtnSaveMeasurement = (ImageView) tViewMeasurementTabTitle.findViewById(R.id.img_BtnSaveMeasurement);
        m_tLlBtnSaveMeasurement.setOnClickListener(BtnSaveMeasurementClick);

        m_tLlBtnEmailMeasurement = (LinearLayout) tViewMeasurementTabTitle.findViewById(R.id.ll_BtnEmailMeasurement);
        m_tImgBtnEmailMeasurement = (ImageView) tViewMeasurementTabTitle.findViewById(R.id.img_BtnEmailMeasurement);
        m_tLlBtnEmailMeasurement.setOnClickListener(BtnEmailMeasurementClick);

        // Save and email are enabled on every rebuild of the title view.
        SetButtonEnabled(m_tLlBtnSaveMeasurement, m_tImgBtnSaveMeasurement, true);
        SetButtonEnabled(m_tLlBtnEmailMeasurement, m_tImgBtnEmailMeasurement, true);

        // The icon is integrate while the value is acceleration and differentiate otherwise; the
        // button is disabled on the time-series chart and enabled on both frequency charts.
        boolean bIntegrate;
        if(m_nCurMeasurementValue == Constants.MEASUREMENT_VALUE_ACCELERATION)
        {
            bIntegrate = true;
        }
        else
        {
            bIntegrate = false;
        }
        // If m_nCurFragmentId matches none of the three ids the integrate/differentiate button
        // keeps the state of the freshly inflated layout.
        switch (m_nCurFragmentId)
        {
            case Constants.FRAGMENT_TIMESERIES:
                SetIntegrateOrDifferentiateButton(bIntegrate, false);
                break;

            case Constants.FRAGMENT_FREQUENCY:
                SetIntegrateOrDifferentiateButton(bIntegrate, true);
                break;

            case Constants.FRAGMENT_FREQUENCY_INTEGRAL:
                SetIntegrateOrDifferentiateButton(bIntegrate, true);
                break;
        }
    }

    /**
     * Hides the visible chart and shows the requested one, records it as current, sets the
     * integrate/differentiate button and selects the tab. An id outside the three cases hides the
     * current chart and shows none, leaving m_nCurFragmentId unchanged.
     */
    private void SetFragment(int nFragmentId)
    {
        FragmentManager tFragmentManager = getFragmentManager();
        // Worked from the value before this call; the frequency cases only change
        // m_nCurMeasurementValue afterwards, so the button state set here reflects the previous
        // value.
        boolean bIntegrate;
        if(m_nCurMeasurementValue == Constants.MEASUREMENT_VALUE_ACCELERATION)
        {
            bIntegrate = true;
        }
        else
        {
            bIntegrate = false;
        }

        if (m_frCurrentFragment != null)
        {
            tFragmentManager.beginTransaction().hide(m_frCurrentFragment).commit();
        }

        switch (nFragmentId)
        {
            case Constants.FRAGMENT_TIMESERIES:
                tFragmentManager.beginTransaction().show(m_frTimeSeries).commit();
                m_nCurFragmentId = nFragmentId;
                m_frCurrentFragment = m_frTimeSeries;
                SetIntegrateOrDifferentiateButton(bIntegrate, false);
                break;

            case Constants.FRAGMENT_FREQUENCY:
                tFragmentManager.beginTransaction().show(m_frFrequency).commit();
                m_nCurFragmentId = nFragmentId;
                m_frCurrentFragment = m_frFrequency;
                SetIntegrateOrDifferentiateButton(bIntegrate, true);
                // From here the frequency tab and the integrate/differentiate button treat the
                // data as acceleration.
                m_nCurMeasurementValue = Constants.MEASUREMENT_VALUE_ACCELERATION;
                break;

            case Constants.FRAGMENT_FREQUENCY_INTEGRAL:
                tFragmentManager.beginTransaction().show(m_frFrequencyIntegral).commit();
                m_nCurFragmentId = nFragmentId;
                m_frCurrentFragment = m_frFrequencyIntegral;
                m_tLlMeasurementTabFrequency.setSelected(true);
                SetIntegrateOrDifferentiateButton(bIntegrate, true);
                // Example: with acceleration current, the integrate button calls this case; the
                // button was just set with the integrate icon from the old value, the value
                // becomes speed, and the click listener then sets the differentiate icon.
                m_nCurMeasurementValue = Constants.MEASUREMENT_VALUE_SPEED;
                break;
        }

        SetTab(nFragmentId);
    }

    /**
     * Clears both tabs and selects one; both frequency ids select the frequency tab, because the
     * two spectra share one tab.
     */
    private void SetTab(int nFragmentId)
    {
        m_tLlMeasurementTabTimeseries.setSelected(false);
        m_tLlMeasurementTabFrequency.setSelected(false);

        switch (nFragmentId) {
            case Constants.FRAGMENT_TIMESERIES:
                m_tLlMeasurementTabTimeseries.setSelected(true);
                break;

            case Constants.FRAGMENT_FREQUENCY:
                m_tLlMeasurementTabFrequency.setSelected(true);
                break;

            case Constants.FRAGMENT_FREQUENCY_INTEGRAL:
                m_tLlMeasurementTabFrequency.setSelected(true);
                break;
        }
    }

    /**
     * Turns an error code into its text via Functions.GetErrorText and shows it through ShowError.
     */
    private void CommunicationError(int nErrorCode)
    {
        ShowError(Functions.GetErrorText(getActivity(), nErrorCode), true);
    }

    private void CreateDataSource()
    {
        m_DataSourceXAxisTimeSeries = new CDataSourceXValues();
        m_DataSourceXAxisFrequency = new CDataSourceXValues();
        m_DataSourceXAxisFrequencyIntegral = new CDataSourceXValues();
    }

    /**
     * The lists are created empty and then filled; the same list objects are later cleared and
     * refilled, never replaced, while the view exists.
     */
    private void CreateDataLines()
    {
        m_aLineSeriesTimeSeries = new ArrayList<>();
        m_aLineSeriesFrequency = new ArrayList<>();
        m_aLineSeriesFrequencyIntegral = new ArrayList<>();

        FillDataLines();
    }

    /**
     * Adds one series per channel, indexed 0 to channels minus 1, to each of the three lists. The
     * same index means the same channel in every chart, which the check callbacks rely on. A point
     * with zero channels leaves all three lists empty.
     */
    private void FillDataLines()
    {
        CLineSerie LineSerie;

        for (int i = 0; i < m_CurrentSelectedMeasuringPoint.GetChannels(); i++)
        {
            LineSerie = new CLineSerie(i);
            m_aLineSeriesTimeSeries.add(LineSerie);
        }

        for (int i = 0; i < m_CurrentSelectedMeasuringPoint.GetChannels(); i++)
        {
            LineSerie = new CLineSerie(i);
            m_aLineSeriesFrequency.add(LineSerie);
        }

        for (int i = 0; i < m_CurrentSelectedMeasuringPoint.GetChannels(); i++)
        {
            LineSerie = new CLineSerie(i);
            m_aLineSeriesFrequencyIntegral.add(LineSerie);
        }
    }

    /**
     * The time and frequency charts take their Y unit from the settings, the integral chart is
     * fixed to mm/s. Only the time chart refreshes its series on its own timer; the two frequency
     * charts are refreshed explicitly by the handler when the FFT is done.
     */
    private void CreateFragments()
    {
        String sUnitYAxis = m_AppObjects.m_ApplicationSettings.GetUnitOfMeasurement();

        m_frTimeSeries = new CLineChart();
        m_frTimeSeries.SetParam("t/ms", "x(t)/" + sUnitYAxis, Constants.UNIT_STRING_MS, sUnitYAxis,
                m_DataSourceXAxisTimeSeries, CallbackTimeSeries);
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

    /**
     * Hands the three current series lists to their charts, used after a CSV load has rebuilt the
     * series.
     */
    private void SetAllLineSeries()
    {
        m_frTimeSeries.SetLineSeries(m_aLineSeriesTimeSeries);
        m_frFrequency.SetLineSeries(m_aLineSeriesFrequency);
        m_frFrequencyIntegral.SetLineSeries(m_aLineSeriesFrequencyIntegral);
    }

    private void ClearAllXValues()
    {
        m_DataSourceXAxisTimeSeries.ClearValue();
        m_DataSourceXAxisFrequency.ClearValue();
        m_DataSourceXAxisFrequencyIntegral.ClearValue();
    }

    /**
     * Closes the load dialog, releases the sensors, removes the chart fragments and releases the
     * series and data sources, then clears any title placed in the action bar in landscape.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        m_FFTCalculation = null;
        if (m_LoadMeasurement != null)
        {
            m_LoadMeasurement.Destroy();
            m_LoadMeasurement = null;
        }
        DestroySensorObject();
        // Nulling the chart fields here is what the FFT-done guard in the handler checks to skip
        // results arriving after the screen was left.
        DestroyFragments();
        DestroyDataLines();
        DestroyDataSource();

        Functions.SetActionBarView(getActivity(), null);
    }

    /**
     * Destroys and clears each sensor object that is not null; both are null when never created.
     */
    private void DestroySensorObject()
    {
        if (m_InternalSensors != null)
        {
            m_InternalSensors.Destroy();
            m_InternalSensors = null;
        }

        if (m_OnCareCMSensors != null)
        {
            m_OnCareCMSensors.Destroy();
            m_OnCareCMSensors = null;
        }
    }

    /**
     * Removes each chart fragment still present in its own transaction and clears the field.
     */
    private void DestroyFragments()
    {
        FragmentManager fragmentManager = getFragmentManager();

        if (m_frTimeSeries != null)
        {
            fragmentManager.beginTransaction().remove(m_frTimeSeries).commit();
            m_frTimeSeries = null;
        }
        if (m_frFrequency != null)
        {
            fragmentManager.beginTransaction().remove(m_frFrequency).commit();
            m_frFrequency = null;
        }
        if (m_frFrequencyIntegral != null)
        {
            fragmentManager.beginTransaction().remove(m_frFrequencyIntegral).commit();
            m_frFrequencyIntegral = null;
        }
    }

    /**
     * Destroys each series, last to first, then empties its list; lists that are null are skipped,
     * so calling this twice is harmless.
     */
    private void ClearDataLines()
    {
        if (m_aLineSeriesTimeSeries != null)
        {
            for (int i = (m_aLineSeriesTimeSeries.size()-1); i >=0; i--)
            {
                m_aLineSeriesTimeSeries.get(i).Destroy();
            }
            m_aLineSeriesTimeSeries.clear();
        }

        if (m_aLineSeriesFrequency != null)
        {
            for (int i = (m_aLineSeriesFrequency.size()-1); i >=0; i--)
            {
                m_aLineSeriesFrequency.get(i).Destroy();
            }
            m_aLineSeriesFrequency.clear();
        }

        if (m_aLineSeriesFrequencyIntegral != null)
        {
            for (int i = (m_aLineSeriesFrequencyIntegral.size()-1); i >=0; i--)
            {
                m_aLineSeriesFrequencyIntegral.get(i).Destroy();
            }
            m_aLineSeriesFrequencyIntegral.clear();
        }
    }

    /**
     * Destroys the series and then drops the three list references.
     */
    private void DestroyDataLines()
    {
        ClearDataLines();

        if (m_aLineSeriesTimeSeries != null)
        {
            m_aLineSeriesTimeSeries = null;
        }
        if (m_aLineSeriesFrequency != null)
        {
            m_aLineSeriesFrequency = null;
        }
        if (m_aLineSeriesFrequencyIntegral != null)
        {
            m_aLineSeriesFrequencyIntegral = null;
        }
    }

    /**
     * Destroys each X data source that is not null and clears the field.
     */
    private void DestroyDataSource()
    {
        if (m_DataSourceXAxisTimeSeries != null)
        {
            m_DataSourceXAxisTimeSeries.Destroy();
            m_DataSourceXAxisTimeSeries = null;
        }

        if (m_DataSourceXAxisFrequency != null)
        {
            m_DataSourceXAxisFrequency.Destroy();
            m_DataSourceXAxisFrequency = null;
        }
        if (m_DataSourceXAxisFrequencyIntegral != null)
        {
            m_DataSourceXAxisFrequencyIntegral.Destroy();
            m_DataSourceXAxisFrequencyIntegral = null;
        }
    }

    @Override
    public boolean OnBackPressed() {
        return true;
    }

    /**
     * onCreateLineChartDone gives the chart its series once the chart itself is ready, so the
     * series assigned earlier by the handler are set again on the created chart.
     */
    private CLineChart.IFLineChart CallbackTimeSeries = new CLineChart.IFLineChart()
    {
        @Override
        public void onCreateLineChartDone()
        {
            m_frTimeSeries.SetLineSeries(m_aLineSeriesTimeSeries);
        }

        // A channel checked or unchecked in the time chart is mirrored to both frequency charts by
        // its index, keeping the same channels visible in all three.
        @Override
        public void onLineSeriesCheck(int nIndex, boolean bChecked)
        {
            m_frFrequency.CheckLineSeries(nIndex, bChecked);
            m_frFrequencyIntegral.CheckLineSeries(nIndex, bChecked);
        }
    };

    private CLineChart.IFLineChart CallbackFrequency = new CLineChart.IFLineChart()
    {
        @Override
        public void onCreateLineChartDone()
        {
            m_frFrequency.SetLineSeries(m_aLineSeriesFrequency);
        }

        @Override
        public void onLineSeriesCheck(int nIndex, boolean bChecked)
        {
            // Mirrors the check from the frequency chart to the other two charts.
            m_frTimeSeries.CheckLineSeries(nIndex, bChecked);
            m_frFrequencyIntegral.CheckLineSeries(nIndex, bChecked);
        }
    };

    private CLineChart.IFLineChart CallbackFrequencyIntegral = new CLineChart.IFLineChart()
    {
        @Override
        public void onCreateLineChartDone()
        {
        m_frFrequencyIntegral.SetLineSeries(m_aLineSeriesFrequencyIntegral);
        }

        @Override
        public void onLineSeriesCheck(int nIndex, boolean bChecked)
        {
            // Mirrors the check from the mm/s chart to the other two charts.
            m_frTimeSeries.CheckLineSeries(nIndex, bChecked);
            m_frFrequency.CheckLineSeries(nIndex, bChecked);
        }
    };

    /**
     * Both layout and image get the same enabled state; the icon only depends on bIntegrate,
     * integrate when true and differentiate when false.
     */
    private void SetIntegrateOrDifferentiateButton(boolean bIntegrate, boolean bEnabled)
    {
        if (bIntegrate)
        {
            if (bEnabled)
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
        else
        {
            if (bEnabled)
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

    private void SetButtonEnabled(LinearLayout tLlButton, ImageView tImgButton, boolean bEnabled)
    {
        tLlButton.setEnabled(bEnabled);
        tImgButton.setEnabled(bEnabled);
    }

    /**
     * Switches between the two frequency charts. After SetFragment the button is set again because
     * SetFragment chose its icon from the value before the switch.
     */
    View.OnClickListener BtnIntegrateDifferentiateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_nCurMeasurementValue == Constants.MEASUREMENT_VALUE_ACCELERATION)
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
     * Opens the save dialog with the time data and all three charts, the first argument false;
     * email differs only by passing true. The current chart id is saved so the handler can show it
     * again when the dialog is done or cancelled.
     */
    View.OnClickListener BtnSaveMeasurementClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            CSaveMeasurement SaveMeasurement = new CSaveMeasurement();
            SaveMeasurement.SetParam(m_AppObjects,  RouteMeasurementChartsCallbackHandler);     // is used by the dialog

            SaveMeasurement.SetValues(
                    false,
                    m_DataSourceXAxisTimeSeries,
                    m_aLineSeriesTimeSeries,
                    m_frTimeSeries,
                    m_frFrequency,
                    m_frFrequencyIntegral,
                    m_CurrentSelectedMeasuringPoint);

            SaveMeasurement.show(getFragmentManager(), Constants.FRAGMENT_TAG_SAVE_MEASURMENT);
            m_nFragmentIdBeforeSave = m_nCurFragmentId;
        }
    };

    View.OnClickListener BtnEmailMeasurementClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            CSaveMeasurement SaveMeasurement = new CSaveMeasurement();
            SaveMeasurement.SetParam(m_AppObjects,  RouteMeasurementChartsCallbackHandler);     // is used by the dialog

            SaveMeasurement.SetValues(
                    true,
                    m_DataSourceXAxisTimeSeries,
                    m_aLineSeriesTimeSeries,
                    m_frTimeSeries,
                    m_frFrequency,
                    m_frFrequencyIntegral,
                    m_CurrentSelectedMeasuringPoint);

            SaveMeasurement.show(getFragmentManager(), Constants.FRAGMENT_TAG_SAVE_MEASURMENT);

            m_nFragmentIdBeforeSave = m_nCurFragmentId;
        }
    };

    // Callbackhandler
    private final Handler RouteMeasurementChartsCallbackHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case Constants.CB_MSG_MEASUREMENT_LOAD_CSV_FILE:
                    switch (msg.arg1)
                    {
                        // On arg1 0 all three X sources are cleared and the series lists are
                        // rebuilt before the charts are given their lists again. The charts then
                        // never hold series from the previous CSV. The measuring point is
                        // replaced by the one from the loaded data before the series are built.
                        case Constants.PARAM_CB_MSG_DONE:
                            // The dialog's buttons are disabled while the series are rebuilt.
                            m_LoadMeasurement.SetAllButtonsEnabled(false);
                            Types.TCSVLoadMeasurementData CSVLoadMeasurementData = (Types.TCSVLoadMeasurementData) msg.obj;
                            ClearAllXValues();
                            ClearDataLines();
                            // The new series take the channel count of the loaded data.
                            m_CurrentSelectedMeasuringPoint = CSVLoadMeasurementData.MeasuringPointItem;
                            FillDataLines();
                            SetAllLineSeries();
                            // The dialog received these same list objects in onCreateView; because
                            // they were cleared and refilled rather than replaced, it now fills
                            // the freshly built series.
                            m_LoadMeasurement.SetCSVValues(CSVLoadMeasurementData);
                            break;

                        case Constants.PARAM_CB_MSG_ERROR:
                            // Example of the re-post: an error with code in arg2 becomes a queued
                            // communication error message with that code in arg1 and -1 in arg2,
                            // which the communication error case reads as msg.arg1.
                            RouteMeasurementChartsCallbackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_COMMUNICATION_ERROR, msg.arg2, -1).sendToTarget();
                            break;
                    }
                    break;

                case Constants.CB_MSG_MEASUREMENT_SET_VALUES:
                    switch (msg.arg1)
                    {
                        case Constants.PARAM_CB_MSG_DONE:
                            // The time data are complete, so the time chart leaves its progress
                            // state, is enabled, its cursor reset and redrawn.
                            m_frTimeSeries.SetMeasurementCounterVisible(false);
                            m_frTimeSeries.SetInfoTextVisible(false);
                            m_frTimeSeries.SetProgressBarVisible(false);
                            m_frTimeSeries.SetChartEnabled(true);
                            m_frTimeSeries.CursorReset();
                            m_frTimeSeries.RefreshChart();

                            // The FFT runs on the data with the sensor parameters at index 0, gets
                            // the time data and the frequency sources and series of both spectra,
                            // and reports back as CB_MSG_MEASUREMENT_CALC_FFT on this handler.
                            m_FFTCalculation.PerformAsync(
                                    m_CurrentSelectedMeasuringPoint,
                                    m_CurrentSelectedMeasuringPoint.GetAccelerationSensorIParam(0),
                                    m_CurrentSelectedMeasuringPoint.GetAccelerationSensorFParam(0),
                                    m_DataSourceXAxisTimeSeries,
                                    m_aLineSeriesTimeSeries,
                                    m_DataSourceXAxisFrequency,
                                    m_aLineSeriesFrequency,
                                    m_DataSourceXAxisFrequencyIntegral,
                                    m_aLineSeriesFrequencyIntegral,
                                    RouteMeasurementChartsCallbackHandler);
                            break;
                        default:
                            break;
                    }
                    break;

                // Shows the error, returns all three charts from their progress state, disables
                // save while leaving email enabled, closes the load dialog and asks the parent
                // through CallBack to switch to the measurement details fragment.
                case Constants.CB_MSG_MEASUREMENT_COMMUNICATION_ERROR:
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

                    SetButtonEnabled(m_tLlBtnSaveMeasurement, m_tImgBtnSaveMeasurement, false);
                    SetButtonEnabled(m_tLlBtnEmailMeasurement, m_tImgBtnEmailMeasurement, true);
                    m_LoadMeasurement.dismiss();
                    CallBack(Constants.CB_MSG_ROUTE_FRAGMET_SET, Constants.FRAGMENT_ROUTE_MEASUREMENT_DETAILS);
                    break;

                case Constants.CB_MSG_MEASUREMENT_CALC_FFT:
                    if (m_frFrequency == null)   // The screen was left while the FFT ran
                        break;
                    switch (msg.arg1)
                    {
                        case Constants.PARAM_CB_MSG_DONE:
                            // Both spectra are ready, so both frequency charts are enabled, reset
                            // and redrawn.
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

                            // Save and email become usable once both spectra exist.
                            SetButtonEnabled(m_tLlBtnSaveMeasurement, m_tImgBtnSaveMeasurement, true);
                            SetButtonEnabled(m_tLlBtnEmailMeasurement, m_tImgBtnEmailMeasurement, true);

                            // The dialog is destroyed and dismissed once; the field is cleared so
                            // onDestroyView does not destroy it again.
                            if (m_LoadMeasurement != null)
                            {
                                m_LoadMeasurement.Destroy();
                                m_LoadMeasurement.dismiss();
                                m_LoadMeasurement = null;
                            }
                            break;

                        case Constants.PARAM_CB_MSG_ERROR:
                            // Same re-post as for a CSV load error: the code moves from arg2 to
                            // arg1 of a communication error message.
                            RouteMeasurementChartsCallbackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_COMMUNICATION_ERROR, msg.arg2, -1).sendToTarget();
                            break;
                    }
                break;

                // The save dialog can switch the visible chart by id through this message.
                case Constants.CB_MSG_MEASUREMENT_SCREENSHOT_FRAGMENT:
                    SetFragment(msg.arg1);
                    break;

                // Done and cancel both return to the chart that was visible when the save or email
                // dialog opened.
                case Constants.CB_MSG_MEASUREMENT_SAVE:
                    switch (msg.arg1)
                    {
                        case Constants.PARAM_CB_MSG_DONE:
                            SetFragment(m_nFragmentIdBeforeSave);
                            break;

                        case Constants.PARAM_CB_MSG_CANCEL:
                            SetFragment(m_nFragmentIdBeforeSave);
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
