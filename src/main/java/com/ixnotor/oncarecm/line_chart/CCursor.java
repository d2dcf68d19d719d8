package com.ixnotor.oncarecm.line_chart;

import android.graphics.RectF;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.norvania.controls.DataChart;
import com.norvania.controls.axes.CategoryXAxis;
import com.ixnotor.oncarecm.R;

import java.util.ArrayList;

/**
 * Positions a vertical cursor line and its two buttons over the chart; pixel positions start after
 * a fixed Y axis area 32 px wide.
 */
public class CCursor {
	private DataChart m_tDcLineChart; // This is the line chart we are taking about
	private CategoryXAxis m_tCategoryXAxis;
	
	private RectF m_RectZoomLineChart;
	
	private Button m_BtnLeftCursor;
	private Button m_BtnRightCursor;
	private View m_ViewCursor;

	private RelativeLayout.LayoutParams m_RelLayBtnLeftCursor; // Layoutparam from the button (left)
	private RelativeLayout.LayoutParams m_RelLayBtnRightCursor; // Layoutparam from the button (right)
	private RelativeLayout.LayoutParams m_RelLayViewCursor; // Layoutparam from the view

	private int m_nYAxisWidth = 32;
	private int m_nCurCursorPos;
	
	
	public CCursor(DataChart tDcLineChart, CategoryXAxis tCategoryXAxis, View tView) {
		m_tDcLineChart = tDcLineChart;
		m_tCategoryXAxis = tCategoryXAxis;
		
		SetControlEvents(tView);
		
		// Visible window as fractions of the full data, 0..1 on each side; SetZoomLineChart
		// replaces it when the chart zooms.
		m_RectZoomLineChart = m_tDcLineChart.getWindowRect();
		
		m_nCurCursorPos = 0;
	}
	
	
	// ------------------------------------------------------------------
	
	private void SetControlEvents(View tView) {
		m_ViewCursor = tView.findViewById(R.id.view_Cursor);
		m_RelLayViewCursor = (RelativeLayout.LayoutParams) m_ViewCursor.getLayoutParams();

		m_BtnLeftCursor = (Button) tView.findViewById(R.id.btn_CursorLeft);
		m_RelLayBtnLeftCursor = (RelativeLayout.LayoutParams) m_BtnLeftCursor.getLayoutParams();
		
		m_BtnRightCursor = (Button) tView.findViewById(R.id.btn_CursorRight);
		m_RelLayBtnRightCursor  = (RelativeLayout.LayoutParams) m_BtnRightCursor.getLayoutParams();
	}
	
	
	// ------------------------------------------------------------------
	
	public synchronized void RefreshCursor() {
		int nXAxisLabelAreaHeight = (int)m_tCategoryXAxis.labelAreaRect.height();
		int nLineChartWidth = m_tDcLineChart.getWidth();
		
		// Check border
		if (m_nCurCursorPos < m_nYAxisWidth) // Don't paint over the Y series
			m_nCurCursorPos = m_nYAxisWidth;
		else if (m_nCurCursorPos > nLineChartWidth) // The right side of the chart is reached
			m_nCurCursorPos = nLineChartWidth;

		// Set main cursor
		m_RelLayViewCursor.setMargins(m_nCurCursorPos, 0, 0, nXAxisLabelAreaHeight);
		m_ViewCursor.setLayoutParams(m_RelLayViewCursor);

		// Set Left Button
		if (m_nCurCursorPos - m_RelLayBtnLeftCursor.width < 0) {
			// The left side of the chart is reached
			// Change right cursor
			m_RelLayBtnRightCursor.setMargins(m_nCurCursorPos, 0, 0, m_RelLayBtnLeftCursor.height + nXAxisLabelAreaHeight);
			m_BtnRightCursor.setLayoutParams(m_RelLayBtnRightCursor);
				
			// Change left cursor
			m_RelLayBtnLeftCursor.setMargins(m_nCurCursorPos, 0, 0, nXAxisLabelAreaHeight);
			m_BtnLeftCursor.setLayoutParams(m_RelLayBtnLeftCursor);
		}
		else if (m_nCurCursorPos + m_RelLayBtnRightCursor.width > nLineChartWidth) {
			// The right side of the chart is reached
			// Change right cursor
			m_RelLayBtnRightCursor.setMargins(m_nCurCursorPos - m_RelLayBtnRightCursor.width, 0, 0, m_RelLayBtnLeftCursor.height + nXAxisLabelAreaHeight);
			m_BtnRightCursor.setLayoutParams(m_RelLayBtnRightCursor);
				
			// Change left cursor
			m_RelLayBtnLeftCursor.setMargins(m_nCurCursorPos - m_RelLayBtnLeftCursor.width, 0, 0, nXAxisLabelAreaHeight);
			m_BtnLeftCursor.setLayoutParams(m_RelLayBtnLeftCursor);
		}
		else {
			// Change right cursor
			m_RelLayBtnRightCursor.setMargins(m_nCurCursorPos, 0, 0, nXAxisLabelAreaHeight);
			m_BtnRightCursor.setLayoutParams(m_RelLayBtnRightCursor);
			
			// Change left cursor
			m_RelLayBtnLeftCursor.setMargins(m_nCurCursorPos - m_RelLayBtnLeftCursor.width, 0, 0, nXAxisLabelAreaHeight);
			m_BtnLeftCursor.setLayoutParams(m_RelLayBtnLeftCursor);
		}
	}
	
	public void SetCursorPos(int nCursorPos) {
		m_nCurCursorPos = nCursorPos;
		
		RefreshCursor();
	}
	
	public int GetCurCursorPos() {
		return m_nCurCursorPos;
	}

	
	public synchronized void SetZoomLineChart(RectF RectZoomLineChart) {
		m_RectZoomLineChart = RectZoomLineChart;
	}
	
	/**
	 * Get the value of the cursor
	 */
	public int GetCursorValue() {		
		int nNumberOfXValues = 0;
		if (m_tCategoryXAxis.getDataSource() != null) {
			ArrayList<String> aXValues = (ArrayList<String>)m_tCategoryXAxis.getDataSource();
			nNumberOfXValues = aXValues.size();
		}
		
		// Window fractions scaled to value indices, e.g. 200 values with left 0.25 and right 0.75
		// give 50..150, 100 values visible.
		float fLowerLimit = nNumberOfXValues * m_RectZoomLineChart.left;
		float fUpperLimit = nNumberOfXValues * m_RectZoomLineChart.right;
		float fMaxValues = fUpperLimit - fLowerLimit;
		
		// Inverse of GetXPos without its half-slot offset; with width 532, position 282 maps to 50
		// + 250*100/500 = 100.
		int nCurCursorValue = (int)(((m_nCurCursorPos - m_nYAxisWidth) * fMaxValues / (m_tDcLineChart.getWidth() - m_nYAxisWidth)) + fLowerLimit);
		return nCurCursorValue;
	}
	
	public boolean SetXValue(int nXValue) {
		boolean bResult = false;
		
		int nNumberOfXValues = 0;
		if (m_tCategoryXAxis.getDataSource() != null) {
			ArrayList<String> aXValues = (ArrayList<String>)m_tCategoryXAxis.getDataSource();
			nNumberOfXValues = aXValues.size();
		}
		
		// Value must be within the data source
		if (nXValue < nNumberOfXValues) {
			// Check visible range
			float fLowerLimit = nNumberOfXValues * m_RectZoomLineChart.left;
			float fUpperLimit = nNumberOfXValues * m_RectZoomLineChart.right;
			
			if (nXValue >= fLowerLimit && nXValue <= fUpperLimit) {
				// Get real xPos of cursor on chart
				m_nCurCursorPos = GetXPos(nXValue);
				RefreshCursor();
				
				bResult = true;
			}
		}
		
		return bResult;
	}
	
	/**
	 * This function returns the xpos on the chart of the xvalue you give in
	 */
	public int GetXPos(int m_nXValue) {
		int nXPos;
		
		int nNumberOfXValues = 0;
		if (m_tCategoryXAxis.getDataSource() != null) {
			ArrayList<String> aXValues = (ArrayList<String>)m_tCategoryXAxis.getDataSource();
			nNumberOfXValues = aXValues.size();
		}
		
		float fLowerLimit = nNumberOfXValues * m_RectZoomLineChart.left;
		float fUpperLimit = nNumberOfXValues * m_RectZoomLineChart.right;
		float fMaxValues = fUpperLimit - fLowerLimit;
		
		if (fMaxValues > 0.0F)
			nXPos = (int)(((m_nXValue - fLowerLimit) * (m_tDcLineChart.getWidth() - m_nYAxisWidth) / fMaxValues) + m_nYAxisWidth) + (int)((m_tDcLineChart.getWidth() - m_nYAxisWidth) / fMaxValues / 2);
		else
			nXPos = m_nYAxisWidth;
		
		return nXPos;
	}
}
