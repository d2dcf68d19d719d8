/*
 * Hosts a line chart of up to three data series against a category x-axis, with a movable cursor
 * that reports the x label and each series' value at one data index. SetParam must run before the
 * view is created, because view binding and axis setup read its labels and x data source. Once
 * onCreateView has bound the views and built the axes and the cursor, it calls
 * onCreateLineChartDone, after which SetLineSeries attaches the series. Refreshes may come from
 * any thread: RefreshAxis and RefreshSeries post work to the UI thread under a shared lock, and an
 * optional background thread calls them when a series' value count changes. Touch handlers move
 * the cursor, choose horizontal or vertical pinch zoom and reset the zoom on a double tap.
 */
package com.ixnotor.oncarecm.line_chart;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvania.controls.DataChart;
import com.norvania.controls.GridDisplayType;
import com.norvania.controls.Series;
import com.norvania.controls.axes.CategoryAxis;
import com.norvania.controls.axes.CategoryXAxis;
import com.norvania.controls.axes.NumericAxis;
import com.norvania.controls.axes.NumericYAxis;
import com.norvania.graphics.SolidColorBrush;
import com.ixnotor.oncarecm.CFragment;
import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CLineChart extends CFragment
{
	/**
	 * Callbacks to the host. onCreateLineChartDone fires near the end of onCreateView, once views,
	 * axes and cursor exist. onLineSeriesCheck reports a checkbox change with series index 0 to 2.
	 */
	public interface IFLineChart
	{
		void onCreateLineChartDone();
		void onLineSeriesCheck(int nIndex, boolean bChecked);
	}

	/**
	 * Set in onCreateView and null until then, which ZoomOut and RefreshSeries check for.
	 */
	private DataChart	 								m_tDcLineChart = null;
	private String										m_sLabelXAxis;
	private String										m_sLabelYAxis;
	private String										m_sUnitXAxis;
	private String										m_sUnitYAxis;
	/**
	 * Held by RefreshAxis and RefreshSeries while they post to the UI thread and wait, so
	 * refreshes called from different threads never overlap.
	 */
	private final Lock 									m_Mutex = new ReentrantLock();
	private CategoryXAxis								m_CategoryXAxis = null;
	private NumericYAxis								m_NumericYAxis = null;	
	/**
	 * Converts between cursor pixel positions and data indices; it is built in onCreateView after
	 * the axes because it receives the x-axis.
	 */
	private CCursor										m_Cursor;
	private View										m_CurView;
	private IFLineChart									m_tCallback;
	
	// DataSource
	private CDataSourceXValues							m_DataSourceXAxis;
	/**
	 * Set by SetLineSeries; its first three entries map to the Y1 to Y3 table rows and checkboxes.
	 * CursorReset, posted at the end of onCreateView, reads its size, so it must be non-null by
	 * the time that posted reset runs.
	 */
	private ArrayList<CLineSerie>						m_aLineSeries;
	
	
	// View Objects
	private RelativeLayout								m_tRlLineChart; 			
	private TextView									m_tTvXAxis;
	private TextView									m_tTvYAxis;
	private TextView									m_tTvMeasurementCounter;
	private ProgressBar									m_tPbMeasurementRunning;
	private LinearLayout								m_tLlInfoText;
	private TextView									m_tTvInfoText;
	private TableRow									m_tTrY1Value;
	private TableRow									m_tTrY2Value;
	private TableRow									m_tTrY3Value;
	
	private View										m_tViewLineY1;
	private View										m_tViewLineY2;
	private View										m_tViewLineY3;
	private TextView									m_tTvXValue;	
	private TextView									m_tTvY1Value;	
	private TextView									m_tTvY2Value;
	private TextView									m_tTvY3Value;
	private CheckBox									m_tCbLineY1;
	private CheckBox									m_tCbLineY2;	
	private CheckBox									m_tCbLineY3;
	
	// Thread
	private CChartRefreshThread							m_ChartRefreshThread;
	
	// Cursorinfo
	private int											m_nCurCursorValue;
	
	// Touch-Events
	private float    									m_fFirstClickX = 0;
	/**
	 * Position of the first finger, saved on ACTION_DOWN; ACTION_POINTER_DOWN compares the second
	 * finger against it to pick the zoom direction.
	 */
	private float    									m_fFirstClickY = 0;
	/**
	 * True while a touch that began within 5% of the chart width of the cursor is dragging it;
	 * cleared when any finger lifts.
	 */
	private boolean										m_bIsCursorClicked = false;
	/**
	 * Taps counted inside one double-tap window, which starts at m_nDblClickStartTime.
	 */
	private int   										m_nClickCount = 0;
	private long										m_nDblClickStartTime = 0L; 	
	
	// Fest-Parameter
	private int											m_nAutomaticallyChartRefreshTimeInMs;
	/**
	 * Enables the background refresh thread, which is only started in onCreateView or when the
	 * fragment is shown again.
	 */
	private boolean										m_bAutomaticallyChartRefresh;
	/**
	 * When false, the cursor buttons and chart touch handling do nothing.
	 */
	private boolean										m_bChartEnabled;
	/**
	 * Last measured chart width in pixels; 0 means not yet measured.
	 */
	private int											m_nCurrentChartWidth;

	/**
	 * Stores labels, units, x data source and callback, and resets the cursor, refresh and width
	 * state. It must run before onCreateView, since SetControlEvents and InitAxis read these
	 * fields and onCreateView calls the callback.
	 */
	public void SetParam(String sLabelXAxis, String sLabelYAxis, String sUnitXAxis, String sUnitYAxis, CDataSourceXValues DataSourceXAxis, IFLineChart tCallback)
	{
		m_sLabelXAxis = sLabelXAxis;
		m_sLabelYAxis = sLabelYAxis;
		m_sUnitXAxis = sUnitXAxis;
		m_sUnitYAxis = sUnitYAxis;
		m_DataSourceXAxis = DataSourceXAxis;
		m_tCallback = tCallback;
		m_nCurCursorValue = 0;
		m_ChartRefreshThread = null;
		m_bAutomaticallyChartRefresh = false;
		m_bChartEnabled = true;
		m_nCurrentChartWidth = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The layout is inflated on every call, but controls are bound, the chart configured and
		// the callback fired only when m_bRestart is false.
		m_CurView = inflater.inflate(R.layout.lay_line_chart, container, false);

		if (!m_bRestart)
		{
			// Views must be bound first, because the chart set-up below uses the bound chart and
			// SetControlEvents fills in the axis labels.
			SetControlEvents(m_CurView);
			
			m_tDcLineChart = (DataChart) m_CurView.findViewById(R.id.dc_LineChart);
			m_tDcLineChart.setOnTouchListener(DcLineChartOnTouch);
			
			InitDataChart();
			InitAxis();
			
			// The axes must exist before the cursor, which receives the x-axis.
			m_Cursor = new CCursor(m_tDcLineChart, m_CategoryXAxis, m_CurView);
			
			// The host may now call SetLineSeries, which needs the bound table rows and both axes.
			m_tCallback.onCreateLineChartDone();
      
			// Keeps the cursor on the same data index when the chart width changes. The first
			// layout only records the width; a later layout with a different width recomputes the
			// pixel position from m_nCurCursorValue.
			m_CurView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout()
				{
					if (m_nCurrentChartWidth == 0)
					{
						m_nCurrentChartWidth = m_tDcLineChart.getWidth();
					}
					else if (m_nCurrentChartWidth != m_tDcLineChart.getWidth())
					{
						int nNewXPos = m_Cursor.GetXPos(m_nCurCursorValue);
						m_Cursor.SetCursorPos(nNewXPos);

						m_nCurrentChartWidth = m_tDcLineChart.getWidth();
					}
				}
			});

			
			// Starts the refresh thread when automatic refresh was enabled before the view
			// existed.
			if (m_bAutomaticallyChartRefresh && m_ChartRefreshThread == null)
			{
				m_ChartRefreshThread = new CChartRefreshThread();
				m_ChartRefreshThread.start();
			}
			
			// Puts the cursor on index 0 and fills the value table for that index.
			CursorReset();
		}
		
		return m_CurView;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		
		// Stopping the thread here ends refreshes for a view that is gone; Cancel waits for the
		// thread to finish, up to its timeout.
		if (m_ChartRefreshThread != null)
		{
			m_ChartRefreshThread.Cancel();
			m_ChartRefreshThread = null;
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) 
	{
		super.onHiddenChanged(hidden);

		// Without automatic refresh, hiding or showing leaves the thread alone; with it, the
		// thread runs only while the fragment is visible.
		if (m_bAutomaticallyChartRefresh)
		{
			if (!hidden)
			{
				if (m_ChartRefreshThread == null)
				{
					m_ChartRefreshThread = new CChartRefreshThread();
			        m_ChartRefreshThread.start();
				}
			}
			else
			{
				if (m_ChartRefreshThread != null)
				{
					m_ChartRefreshThread.Cancel();
					m_ChartRefreshThread = null;
				}
			}
		}
	}

	private void SetControlEvents(View tView)
	{
		m_tRlLineChart = (RelativeLayout) tView.findViewById(R.id.rl_LineChart);
		m_tRlLineChart.setDrawingCacheEnabled(true);

		m_tTvXAxis = (TextView) tView.findViewById(R.id.tv_XAxis);
		m_tTvXAxis.setText(m_sLabelXAxis);
		m_tTvYAxis = (TextView) tView.findViewById(R.id.tv_YAxis);
		m_tTvYAxis.setText(m_sLabelYAxis);
		
		Button tBtnCursorLeft = (Button) tView.findViewById(R.id.btn_CursorLeft);
		tBtnCursorLeft.setOnTouchListener(BtnCursorLeftTouch);
		Button tBtnCursorRight = (Button) tView.findViewById(R.id.btn_CursorRight);
		tBtnCursorRight.setOnTouchListener(BtnCursorRightTouch);
		
		m_tTvMeasurementCounter = (TextView) tView.findViewById(R.id.tv_MeasurementCounter);
		m_tPbMeasurementRunning = (ProgressBar) tView.findViewById(R.id.pb_MeasurementRunning);
		m_tLlInfoText = (LinearLayout) tView.findViewById(R.id.ll_InfoText);
		m_tTvInfoText = (TextView) tView.findViewById(R.id.tv_InfoText);
		
		m_tTrY1Value = (TableRow) tView.findViewById(R.id.tr_Y1Value);
		m_tTrY2Value = (TableRow) tView.findViewById(R.id.tr_Y2Value);
		m_tTrY3Value = (TableRow) tView.findViewById(R.id.tr_Y3Value);

		m_tViewLineY1 = (View) tView.findViewById(R.id.view_LineY1);
		m_tViewLineY2 = (View) tView.findViewById(R.id.view_LineY2);
		m_tViewLineY3 = (View) tView.findViewById(R.id.view_LineY3);
		
		m_tTvXValue = (TextView) tView.findViewById(R.id.tv_XValue);
		m_tTvY1Value = (TextView) tView.findViewById(R.id.tv_Y1Value);
		m_tTvY2Value = (TextView) tView.findViewById(R.id.tv_Y2Value);
		m_tTvY3Value = (TextView) tView.findViewById(R.id.tv_Y3Value);
		
		// The boxes are checked before their listeners are attached, so this initial state does
		// not reach the callback.
		m_tCbLineY1 = (CheckBox) tView.findViewById(R.id.cb_LineY1);
		m_tCbLineY1.setChecked(true);
		m_tCbLineY1.setOnCheckedChangeListener(CbLineY1CheckedChange);
		m_tCbLineY2 = (CheckBox) tView.findViewById(R.id.cb_LineY2);
		m_tCbLineY2.setChecked(true);
		m_tCbLineY2.setOnCheckedChangeListener(CbLineY2CheckedChange);
		m_tCbLineY3 = (CheckBox) tView.findViewById(R.id.cb_LineY3);
		m_tCbLineY3.setChecked(true);
		m_tCbLineY3.setOnCheckedChangeListener(CbLineY3CheckedChange);
	}
	
	private void InitDataChart()
	{
		// Zoom and scroll start disabled; DcLineChartOnTouch switches them on and off for each
		// gesture.
		m_tDcLineChart.setHorizontalZoomEnabled(false);
		m_tDcLineChart.setVerticalZoomEnabled(false);
		m_tDcLineChart.setInterpolationDuration(0);
		m_tDcLineChart.setHorizontalScrollBarEnabled(false);
		m_tDcLineChart.setVerticalScrollBarEnabled(false);
		m_tDcLineChart.setGridDisplayType(GridDisplayType.FRONT);
	}
	
	private void InitAxis()
	{
		// XAxis
		m_CategoryXAxis = new CategoryXAxis();
		// The x-axis stays hidden until RefreshAxis has auto-ranged it.
		m_CategoryXAxis.setVisibility(View.GONE);
		m_CategoryXAxis.setLabelTextSize(16);
		m_CategoryXAxis.setLabelBrush(new SolidColorBrush(getResources().getColor(R.color.col_chart_axis)));
		m_CategoryXAxis.setStripBrush(new SolidColorBrush(android.R.color.transparent));
		m_CategoryXAxis.setMinorBrush(new SolidColorBrush(android.R.color.transparent));
		m_CategoryXAxis.setMajorBrush(new SolidColorBrush(getResources().getColor(R.color.col_axis_major_brush)));
		// Category items are used directly as labels, so the x data source must hold strings; any
		// other type throws ClassCastException at this cast.
		m_CategoryXAxis.setLabelFormatter(new CategoryAxis.LabelFormatter() {
			@Override 
			public String format(CategoryAxis axis, Object item)
			{ 
				return (String) item; 
			} 
		});
		// Needs m_DataSourceXAxis from SetParam.
		m_CategoryXAxis.setDataSource(m_DataSourceXAxis.GetDataSource());
		
		// YAxis
		m_NumericYAxis = new NumericYAxis();
		m_NumericYAxis.setLabelTextSize(16);
		m_NumericYAxis.setLabelBrush(new SolidColorBrush(getResources().getColor(R.color.col_chart_axis)));
		m_NumericYAxis.setStripBrush(new SolidColorBrush(android.R.color.transparent));
		m_NumericYAxis.setMinorBrush(new SolidColorBrush(android.R.color.transparent));
		m_NumericYAxis.setMajorBrush(new SolidColorBrush(getResources().getColor(R.color.col_axis_major_brush)));
		m_NumericYAxis.setLabelFormatter(new NumericAxis.LabelFormatter() {
			final NumberFormat numberFormat = NumberFormat.getInstance();

			@Override
			public String format(NumericAxis axis, float item, int precision)
			{
				String sNumber;

				if (precision != numberFormat.getMinimumFractionDigits())
				{
					numberFormat.setMinimumFractionDigits(precision);
					numberFormat.setMaximumFractionDigits(precision);
				}

				axis.labelAreaRect.left = -10;
				axis.labelAreaRect.right = 48;
				
				if (item >= 0)
				{
					if (item < 10)
					{
						DecimalFormat df = new DecimalFormat("#.###");
						sNumber = df.format(item);
					}
					else if (item < 100)
					{
						DecimalFormat df = new DecimalFormat("#.##");
						sNumber = df.format(item);
					}
					else if (item < 1000)
					{
						DecimalFormat df = new DecimalFormat("#.#");
						sNumber = df.format(item);
					}
					else
					{
						// String.format uses the default locale and rounds half up, so 1500.5
						// gives 1501.
						sNumber = String.format ("%.0f", item);
					}
				}
				else
				{
					if (item > -10)
					{
						DecimalFormat df = new DecimalFormat("#.###");
						sNumber = df.format(item);
					}
					else if (item > -100)
					{
						DecimalFormat df = new DecimalFormat("#.##");
						sNumber = df.format(item);
					}
					else if (item > -1000)
					{
						DecimalFormat df = new DecimalFormat("#.#");
						sNumber = df.format(item);
					}
					else
					{
						sNumber = String.format ("%.0f", item);
					}
				}
				
				return sNumber; 
			} 
		}); 

		// Both axes are registered with the chart before SetLineSeries adds any series.
		m_tDcLineChart.scales().add(m_CategoryXAxis);
		m_tDcLineChart.scales().add(m_NumericYAxis);
	}

	/**
	 * Enabling only sets the flag; the thread starts in onCreateView or onHiddenChanged(false).
	 * Disabling cancels a running thread at once, and Cancel blocks the caller until the thread
	 * ends or the timeout passes.
	 */
	public void SetAutomaticallySeriesRefresh(boolean bAutomaticallyChartRefresh)
	{
		m_bAutomaticallyChartRefresh = bAutomaticallyChartRefresh;

		if (!bAutomaticallyChartRefresh)
		{
			if (m_ChartRefreshThread != null)
			{
				m_ChartRefreshThread.Cancel();
				m_ChartRefreshThread = null;
			}
		}
	}
	
	/**
	 * This is the sleep between checks of the refresh thread, which reads the field before each
	 * sleep. It is 0 until set.
	 */
	public void SetAutomaticallyChartRefreshTimeInMs(int nAutomaticallyChartRefreshTimeInMs)
	{
		m_nAutomaticallyChartRefreshTimeInMs = nAutomaticallyChartRefreshTimeInMs;
	}
	
	
	/**
	 * Requires onCreateView to have bound the views and built the axes. For each of the first
	 * three series it shows a table row, colours the swatch and checks the box. setChecked fires
	 * the box listener, and so the callback, when the box was unchecked. Each series is then tied
	 * to both axes and added to the chart.
	 */
	public void SetLineSeries(ArrayList<CLineSerie> aLineSeries)
	{
		m_aLineSeries = aLineSeries;
		
		if (m_aLineSeries.size() > 0)
		{
			m_tTrY1Value.setVisibility(View.VISIBLE);
			m_tViewLineY1.setBackgroundColor(m_aLineSeries.get(0).GetLineColor());
			m_tCbLineY1.setChecked(true);
		}
		else
		{
			m_tTrY1Value.setVisibility(View.GONE);
		}
		
		if (m_aLineSeries.size() > 1)
		{
			m_tTrY2Value.setVisibility(View.VISIBLE);
			m_tViewLineY2.setBackgroundColor(m_aLineSeries.get(1).GetLineColor());
			m_tCbLineY2.setChecked(true);
		}
		else
		{
			m_tTrY2Value.setVisibility(View.GONE);
		}
		
		if (m_aLineSeries.size() > 2)
		{
			m_tTrY3Value.setVisibility(View.VISIBLE);
			m_tViewLineY3.setBackgroundColor(m_aLineSeries.get(2).GetLineColor());
			m_tCbLineY3.setChecked(true);
		}
		else
		{
			m_tTrY3Value.setVisibility(View.GONE);
		}
		
		// The y range starts at ±0.011 so it never has zero height, and it only widens. It is
		// cumulative across series: values 0.002 to 0.005 keep it at [-0.011, 0.011], and adding a
		// series with -1.5 and 3.2 widens it to [-1.5, 3.2].
		float fMax = (float) 0.011;
		float fMin = (float) -0.011;
		
		for (int i = 0; i < m_aLineSeries.size(); i++)
		{		
			m_aLineSeries.get(i).SetCategoryXAxis(m_CategoryXAxis);
			m_aLineSeries.get(i).SetNumericYAxis(m_NumericYAxis);

			for (int x = 0; x < m_aLineSeries.get(i).GetCountOfValue(); x++)
			{
				if (m_aLineSeries.get(i).GetValue(x) > fMax)
				{
					fMax = m_aLineSeries.get(i).GetValue(x);
				}
				if (m_aLineSeries.get(i).GetValue(x) < fMin)
				{
					fMin = m_aLineSeries.get(i).GetValue(x);
				}
			}
			
			m_NumericYAxis.setMinimumValue(fMin);
			m_NumericYAxis.setMaximumValue(fMax);
			
			// Adding under the series-list lock keeps the refresh thread from scanning the list
			// while it changes.
			synchronized (m_tDcLineChart.series())
			{
				m_tDcLineChart.series().add(m_aLineSeries.get(i).GetLineSerie());
			}
			
			// The axis refresh runs once per added series, and each run waits up to 50 ms for the
			// UI thread.
			RefreshAxis();
		}
	}
	

	/**
	 * The window (0,0,1,1) shows the whole data range; the cursor is then given the new window so
	 * it can place itself. Does nothing before onCreateView.
	 */
	public void ZoomOut()
	{
		if (m_tDcLineChart != null)
		{
			m_tDcLineChart.setWindow(new RectF(0, 0, 1, 1));
			m_Cursor.SetZoomLineChart(m_tDcLineChart.getWindowRect());
		}
	}
	
	/**
	 * Has no effect before the axes exist; a later SetLineSeries overwrites the value with its
	 * computed minimum.
	 */
	public void SetYAxisMinValue(float fValue)
	{
		if (m_NumericYAxis != null)
		{
			m_NumericYAxis.setMinimumValue(fValue);
		}
	}
	
	public void SetYAxisMaxValue(float fValue)
	{
		if (m_NumericYAxis != null)
		{
			m_NumericYAxis.setMaximumValue(fValue);
		}
	}
	
	/**
	 * Runs on the UI thread, like the visibility and text setters below, so it may be called from
	 * any thread. The fragment must be attached, because getActivity() returns null otherwise.
	 */
	public void CursorReset()
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				m_nCurCursorValue = 0;
				SetCursorInfo(m_nCurCursorValue);
				m_Cursor.SetCursorPos(0);
			}
		});
	}
	
	public void SetMeasurementCounterVisible(boolean bVisible)
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (bVisible)
				{
					m_tTvMeasurementCounter.setVisibility(View.VISIBLE);
				}
				else
				{
					m_tTvMeasurementCounter.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public void SetMeasurementCounterValue(final int nValue)
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				m_tTvMeasurementCounter.setText(Integer.toString(nValue));
			}
		});
	}
	
	public void SetProgressBarVisible(boolean bVisible)
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (bVisible)
				{
					m_tPbMeasurementRunning.setVisibility(View.VISIBLE);
				}
				else
				{
					m_tPbMeasurementRunning.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public void SetInfoTextVisible(boolean bVisible)
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (bVisible)
				{
					m_tLlInfoText.setVisibility(View.VISIBLE);
				}
				else
				{
					m_tLlInfoText.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public void SetInfoText(final String sInfoText)
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				m_tTvInfoText.setText(sInfoText);
			}
		});
	}
	
	public void SetChartEnabled(boolean bChartEnabled)
	{
		m_bChartEnabled = bChartEnabled;
	}
	
	public void RefreshChart()
	{
		RefreshAxis();
		RefreshSeries();
	}
	
	public void RefreshSeries()
	{
		// Rebuilds the chart's series list on the UI thread from the series marked visible, so
		// checkbox changes take effect here. The caller waits up to 50 ms for the UI block to
		// notify, then releases m_Mutex whether or not that block has run.
		m_Mutex.lock();
		
		if (m_tDcLineChart != null)
		{
			// A new lock object for each call, so a notify from an earlier refresh cannot wake
			// this wait.
			final Object lock = new Object();
			
			getActivity().runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// The refresh thread scans the list under the same lock.
					synchronized (m_tDcLineChart.series())
					{
					if (m_tDcLineChart.series().size() > 0)
					{
						for(Iterator<Series> it = m_tDcLineChart.series().iterator(); it.hasNext();)
						{
							it.next();
							it.remove();
						}
					}

					for (int i = 0; i < m_aLineSeries.size(); i++)
					{
						if (m_aLineSeries.get(i).IsVisible())
						{
							// Series are re-added in list order, so the drawing order follows the
							// series indices.
							m_tDcLineChart.series().add(m_aLineSeries.get(i).GetLineSerie());
						}
					}
					}
					
					m_tDcLineChart.refreshDrawableState();
		
					synchronized(lock) 
					{
		                lock.notify();
		            }
				}
			});
	
			synchronized(lock) 
			{
				try
				{
					// The wait is bounded; an InterruptedException is printed and the method goes
					// on to unlock.
					lock.wait(50);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		m_Mutex.unlock();
	}
	
	public void RefreshAxis()
	{
		// Re-ranges the x-axis to the current categories on the UI thread, hiding it during
		// doAutoRange and showing it afterwards. The locking and the bounded wait work as in
		// RefreshSeries.
		m_Mutex.lock();
		
		if (m_CategoryXAxis != null)
		{
			final Object lock = new Object();
	
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					m_CategoryXAxis.setVisibility(View.GONE);
					m_CategoryXAxis.doAutoRange();
					m_CategoryXAxis.setVisibility(View.VISIBLE);
	
					synchronized(lock) 
					{
		                lock.notify();
		            }
				}
			});
	
			synchronized(lock) 
			{
				try
				{
					lock.wait(50);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		m_Mutex.unlock();
	}
	
	public View GetLineChartView()
	{
		// Returns the root layout bound in SetControlEvents; it is null before onCreateView.
		return m_tRlLineChart;
	}
	
	/**
	 * Fills the value table for data index nXValue. An index past the end of the x data, or an
	 * empty x label, shows n/a. Each of the first three series shows its value with at most three
	 * decimals and the y unit, for example 1.23456 gives 1.235, or n/a when that series is shorter
	 * than the index.
	 */
	private void SetCursorInfo(int nXValue)
	{
		if (m_DataSourceXAxis.GetCountOfValue() > nXValue)
		{
			if (!"".equals(m_DataSourceXAxis.GetValue(nXValue)))
				m_tTvXValue.setText(m_DataSourceXAxis.GetValue(nXValue) + " " + m_sUnitXAxis);
			else
				m_tTvXValue.setText("n/a");
		}
		else
		{
			m_tTvXValue.setText("n/a");
		}
		
		if (m_aLineSeries.size() > 0)
		{
			if (m_aLineSeries.get(0).GetCountOfValue() > nXValue)
			{
				DecimalFormat df = new DecimalFormat("#.###");
				String sNumber = df.format(m_aLineSeries.get(0).GetValue(nXValue));
				m_tTvY1Value.setText(sNumber + " " + m_sUnitYAxis);
			}
			else
			{
				m_tTvY1Value.setText("n/a");
			}
		}
		
		if (m_aLineSeries.size() > 1)
		{
			if (m_aLineSeries.get(1).GetCountOfValue() > nXValue)
			{
				DecimalFormat df = new DecimalFormat("#.###");
				String sNumber = df.format(m_aLineSeries.get(1).GetValue(nXValue));
				m_tTvY2Value.setText(sNumber + " " + m_sUnitYAxis);
			}
			else
			{
				m_tTvY2Value.setText("n/a");
			}
		}
		
		if (m_aLineSeries.size() > 2)
		{
			if (m_aLineSeries.get(2).GetCountOfValue() > nXValue)
			{
				DecimalFormat df = new DecimalFormat("#.###");
				String sNumber = df.format(m_aLineSeries.get(2).GetValue(nXValue));
				m_tTvY3Value.setText(sNumber + " " + m_sUnitYAxis);
			}
			else
			{
				m_tTvY3Value.setText("n/a");
			}
		}
	}
	
	/**
	 * nIndex must be a valid index into m_aLineSeries, and an index above 2 changes no box.
	 * Setting a box that changes state fires its listener and so onLineSeriesCheck. The series
	 * visibility is then stored, and RefreshSeries rebuilds the chart.
	 */
	public void CheckLineSeries(int nIndex, boolean bChecked)
	{
		if (nIndex == 0) m_tCbLineY1.setChecked(bChecked);
		else if (nIndex == 1) m_tCbLineY2.setChecked(bChecked);
		else if (nIndex == 2) m_tCbLineY3.setChecked(bChecked);
		
		m_aLineSeries.get(nIndex).SetVisible(bChecked);
		
		RefreshSeries();
	}
	

	// OnClick-Methods
	private View.OnTouchListener BtnCursorLeftTouch = new View.OnTouchListener()
	{
		// Steps the cursor one index left, on finger-down only. The index and the table change
		// only if the cursor accepts the new value. Returning false leaves the button's own touch
		// handling in place.
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			final int action = event.getActionMasked();

			switch (action) 
			{
				case MotionEvent.ACTION_DOWN:
					if (m_bChartEnabled)
					{
						if ((m_nCurCursorValue - 1) >= 0)
						{
							if (m_Cursor.SetXValue(m_nCurCursorValue - 1))
							{
								m_nCurCursorValue = m_nCurCursorValue - 1;
								SetCursorInfo(m_nCurCursorValue);
							}
						}
					}
					break;
				default:
					break;
			}

			return false;
		}
	};
	
	private View.OnTouchListener BtnCursorRightTouch = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			final int action = event.getActionMasked();

			switch (action) 
			{
				case MotionEvent.ACTION_DOWN:
					if (m_bChartEnabled)
					{
						// The end of the data is enforced only by m_Cursor.SetXValue returning
						// false.
						if ((m_nCurCursorValue + 1) >= 0)
						{
							if (m_Cursor.SetXValue(m_nCurCursorValue + 1))
							{
								m_nCurCursorValue = m_nCurCursorValue + 1;
								SetCursorInfo(m_nCurCursorValue);
							}
						}
					}
					break;
				default:
					break;
			}

			return false;
		}
	};
	
	/**
	 * Polls the chart's series at the configured interval and calls RefreshChart when a data
	 * source's size differs from the last size seen, so new measurements appear without an
	 * explicit refresh.
	 */
	private class CChartRefreshThread extends Thread
	{
		private ArrayList<Integer> 	m_aSizeOfSeriesValues = null;
		private volatile boolean	m_bTerminateThread;
		private int 				m_nSizeOfSeriesValues;

		public CChartRefreshThread()
		{
			m_aSizeOfSeriesValues = new ArrayList<Integer>();
			m_bTerminateThread = false;
			m_nSizeOfSeriesValues = 0;
		}
		
	    @Override  
        public void run() 
	    {  
	    	while(!m_bTerminateThread) 
	        {  
	        	try
	    		{
					// An interrupt only cuts the sleep short; the loop ends only through the stop
					// flag.
					sleep(m_nAutomaticallyChartRefreshTimeInMs);
				}
	    		catch (InterruptedException e)
	    		{
					e.printStackTrace();
				}
	        	
				boolean bRefresh = false;
	        	
				// Only the first series whose value count differs from the stored count is
				// handled. One shared counter is compared against every series, so series of
				// unequal length trigger a refresh on each pass. The list is read under the lock that
				// its changes take.
				synchronized (m_tDcLineChart.series())
				{
				for (int i = 0; i < m_tDcLineChart.series().size(); i++)
				{
					@SuppressWarnings("unchecked")
					ArrayList<Float> tmpValues = (ArrayList<Float>) m_tDcLineChart.series().get(i).getDataSource();

					if (tmpValues != null)
					{
						if (m_nSizeOfSeriesValues != tmpValues.size())
						{
							m_nSizeOfSeriesValues = tmpValues.size();
        					bRefresh = true;
				        	break;
						}
					}
				}
				}
        			
				if (bRefresh)    // hat sich die Anzahl der Werte einer Serie geaendert?
	        	{
	            	// Called on this worker thread; RefreshChart posts to the UI thread and blocks
	            	// for up to 50 ms on each of its two steps.
	            	RefreshChart();
	        	}
	        }  
	    
	        // On exit, the thread clears the fragment's reference to itself under the fragment's
	        // monitor, so a later show can start a new thread.
	        synchronized (CLineChart.this) 
	        {  
	        	m_ChartRefreshThread = null;  
	        }  
        }  
	    
	    /**
	     * Sets the stop flag and waits up to 5 s for the loop to leave its current sleep and
	     * refresh.
	     */
	    public void Cancel()
	    {
	    	m_bTerminateThread = true; 
	    	
	    	try
	    	{
				join(Constants.TERMINATE_THREAD_TIMOUT_MS);
			}
	    	catch (InterruptedException e)
	    	{
				e.printStackTrace();
			}  
	    	
	    	m_aSizeOfSeriesValues.clear();
	    	m_aSizeOfSeriesValues = null;
	    }
	}  


	private View.OnTouchListener DcLineChartOnTouch = new View.OnTouchListener()
	{
		// Handles touches only while the chart is enabled and the count from
		// Functions.GetMaxCountOfYValue equals the x data count and is positive. It always returns
		// false, so the chart still receives the event for its own pan and zoom.
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			if (m_bChartEnabled)
			{
				int nMax = Functions.GetMaxCountOfYValue(m_aLineSeries);
				
				if (nMax == m_DataSourceXAxis.GetCountOfValue() && nMax > 0)
				{
					final int  nPointerIndex = event.getActionIndex();
					int nMaskedAction = event.getActionMasked();
					
					switch (nMaskedAction) 
					{
						case MotionEvent.ACTION_DOWN: // Touch Event den ersten Kontakt mit dem Bildschirm
							m_fFirstClickX = event.getX(nPointerIndex);
							m_fFirstClickY = event.getY(nPointerIndex);
								
							// The cursor is grabbed if it lies within 5% of the chart width of the
							// touch: on an 800 px chart, a touch at x=300 grabs a cursor between
							// 260 and 340.
							if (m_Cursor.GetCurCursorPos() < (event.getX() + ((double)m_tDcLineChart.getWidth() * 0.05)) &&
								m_Cursor.GetCurCursorPos() > (event.getX() - ((double)m_tDcLineChart.getWidth() * 0.05)))
							{
								m_bIsCursorClicked = true;
							}

							//Doppelklick?
							if (System.currentTimeMillis() - m_nDblClickStartTime < Constants.MAX_DOUBLE_CLICK_DURATION_MS)
							{
								// A down within MAX_DOUBLE_CLICK_DURATION_MS of the window start
								// counts as a further tap; otherwise a new window starts with a
								// count of 1.
								m_nClickCount = m_nClickCount + 1;
							}
							else
							{
								m_nClickCount = 1;
								m_nDblClickStartTime = System.currentTimeMillis();
							}
							
							//Doppelklick Zuruecksetzen
							if (m_nClickCount == 2)
							{
							  // On the second tap the zoom returns to the full range. The count
							  // goes back to 1 without restarting the window, so a third quick tap
							  // in the same window resets the zoom again.
							  m_tDcLineChart.setWindow(new RectF(0, 0, 1, 1));
							  m_Cursor.SetZoomLineChart(m_tDcLineChart.getWindowRect());
							  m_nClickCount = 1;
							}

						break;
						
						case MotionEvent.ACTION_MOVE: //Touch Event Bildschirmkontakt bleibt bestehen, finger bewegt sich
							if (m_bIsCursorClicked)
							{
								// While the cursor is dragged, zoom and scroll are off so the drag
								// does not pan the chart.
								m_tDcLineChart.setVerticalZoomEnabled(false);
								m_tDcLineChart.setHorizontalZoomEnabled(false);
								m_tDcLineChart.setHorizontalScrollBarEnabled(false);
								m_tDcLineChart.setVerticalScrollBarEnabled(false);
								
								m_Cursor.SetCursorPos((int) event.getX());
							}
							else
							{
								// Without a grabbed cursor the chart may be panning or zooming, so
								// the cursor is given the current window.
								m_Cursor.SetZoomLineChart(m_tDcLineChart.getWindowRect());
							}
							
							// In both cases the cursor index is read back and the table is
							// updated.
							m_nCurCursorValue = m_Cursor.GetCursorValue();
							SetCursorInfo(m_nCurCursorValue);
							break;
	
						case MotionEvent.ACTION_POINTER_DOWN:
							final float fSecondClickX = event.getX(nPointerIndex);
							final float fSecondClickY = event.getY(nPointerIndex);
								
							// The axis along which the two fingers are farther apart picks the
							// zoom: a first finger at (100, 200) and a second at (400, 250) give
							// dx 300 against dy 50, so only horizontal zoom is enabled.
							if (Math.abs(fSecondClickX - m_fFirstClickX) > Math.abs(fSecondClickY - m_fFirstClickY))
							{
								m_tDcLineChart.setHorizontalZoomEnabled(true);
								m_tDcLineChart.setVerticalZoomEnabled(false);
							}
							else
							{
								m_tDcLineChart.setHorizontalZoomEnabled(false);
								m_tDcLineChart.setVerticalZoomEnabled(true);
							}
							break;
	
						case MotionEvent.ACTION_UP: // Event tritt auf, wenn sich ein letzter Finger auf dem Bildschirm befand 
						case MotionEvent.ACTION_POINTER_UP: // tritt auf, wenn bei Mehrfachberuehrung ein weiterer Finger losgelassen wird
							// Lifting any finger restores zoom and scroll and releases the cursor.
							m_tDcLineChart.setVerticalZoomEnabled(true);
							m_tDcLineChart.setHorizontalZoomEnabled(true);
							m_tDcLineChart.setHorizontalScrollBarEnabled(true);
							m_tDcLineChart.setVerticalScrollBarEnabled(true);
							m_bIsCursorClicked = false;
							break;
					}
				}
			}
				
			return false;
		}
	};
	
	
	// Event-Methods
	private CompoundButton.OnCheckedChangeListener CbLineY1CheckedChange = new CompoundButton.OnCheckedChangeListener() 
	{
        // Unchecking while the chart holds exactly one series is undone by checking the box again,
        // which keeps one line drawn. That setChecked fires this listener again with true, which
        // reports index 0 as checked. Other changes go straight to the host callback, and this
        // listener does not change visibility itself.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked && m_tDcLineChart.series().size() == 1)
            {
            	buttonView.setChecked(isChecked ? false : true);
            }
            else
            {
            	m_tCallback.onLineSeriesCheck(0, isChecked);
            }
        }
    };
	
    private CompoundButton.OnCheckedChangeListener CbLineY2CheckedChange = new CompoundButton.OnCheckedChangeListener() 
    {
        // Follows the same rule as the first box and reports index 1.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked && m_tDcLineChart.series().size() == 1)
            {
            	buttonView.setChecked(isChecked ? false : true);
            }
            else
            {
            	m_tCallback.onLineSeriesCheck(1, isChecked);
            }
        }
    };

	private CompoundButton.OnCheckedChangeListener CbLineY3CheckedChange = new CompoundButton.OnCheckedChangeListener() 
	{
        // Follows the same rule as the first box and reports index 2.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked && m_tDcLineChart.series().size() == 1)
            {
            	buttonView.setChecked(isChecked ? false : true);
            }
            else
            {
            	m_tCallback.onLineSeriesCheck(2, isChecked);
            }
        }
    };
}
