/*
 * Extends the y-value store into one chart line, with a colour from Constants.COLOR_DATALINE and
 * the name "DataLine_<index>". Each value that is added or set first widens the attached numeric
 * y-axis, so the axis range only ever grows. GetLineSerie builds the chart library's LineSeries
 * the first time it is called, and it captures both axes and the live value list at that moment.
 * SetCategoryXAxis and SetNumericYAxis therefore need to be called before that first call.
 */
package com.ixnotor.oncarecm.line_chart;

import android.graphics.Color;

import com.norvania.controls.axes.CategoryXAxis;
import com.norvania.controls.axes.NumericYAxis;
import com.norvania.controls.valuecategory.LineSeries;
import com.norvania.controls.valuecategory.ValueCategorySeries;
import com.norvania.graphics.SolidColorBrush;
import com.ixnotor.oncarecm.pubic.Constants;

public class CLineSerie extends CDataSourceYValues {
	private ValueCategorySeries m_LineSerie;

	private String m_sLineName;
	private CategoryXAxis m_CategoryXAxis = null;
	private NumericYAxis m_NumericYAxis = null;
	private int m_nLineColor;
	private boolean m_bVisible;
	
	public CLineSerie(int nLineIndex) {
		super();
		
		if (Constants.COLOR_DATALINE.length > nLineIndex)
			m_nLineColor = Color.parseColor(Constants.COLOR_DATALINE[nLineIndex]);
		else
			m_nLineColor = Color.parseColor(Constants.COLOR_DATALINE[0]);
		
		m_bVisible = true;
		m_sLineName = "DataLine_" + Integer.toString(nLineIndex);
	}

	@Override
    public void Destroy() {
		if (m_LineSerie != null)
			m_LineSerie = null;

		super.Destroy();
	}
	

	// ----------------------------------------------------------
	
	public void SetCategoryXAxis(CategoryXAxis tCategoryXAxis) {
		m_CategoryXAxis = tCategoryXAxis;
	}
	
	public void SetNumericYAxis(NumericYAxis tNumericYAxis) {
		m_NumericYAxis = tNumericYAxis;
	}
	
	public int GetLineColor() {
		return m_nLineColor;
	}
	
	public String GetLineName() {
		return m_sLineName;
	}
	
	@Override
	public void AddValue(float fValue) {
		SetYAxisRange(fValue);
		super.AddValue(fValue);
	}
	
	@Override
	public void SetValue(int nIndex, float fValue) {
		// The axis is widened even when the index is out of range and the base SetValue ignores
		// the write.
		SetYAxisRange(fValue);
		super.SetValue(nIndex, fValue);
	}
	
	/**
	 * Worked example: with max 40, a value of 50 sets max to 55, and with min 0, a value of -20
	 * sets min to -22. After that, if min is above -1 and also above -max*1%, it becomes -max*1%.
	 * So max 55 with min 0 gives a min of -0.55.
	 */
	private void SetYAxisRange(float fValue) {
		if (m_NumericYAxis != null) {
			if (fValue > m_NumericYAxis.getMaximumValue())
				m_NumericYAxis.setMaximumValue(fValue + Math.abs(fValue * 0.1F));
			
			if (fValue < m_NumericYAxis.getMinimumValue())
				m_NumericYAxis.setMinimumValue(fValue - Math.abs(fValue * 0.1F));
			
			// Every minimum axes which is between -1 and 0 will not have a step
			// So the minimum should be minimum -1% of the maximum
			// E.g.: Max = 10 => Min = -0.1
			if (m_NumericYAxis.getMinimumValue() > -1.0F)
				if (((m_NumericYAxis.getMaximumValue() * -1.0F) * 0.01F) < m_NumericYAxis.getMinimumValue())
					m_NumericYAxis.setMinimumValue((m_NumericYAxis.getMaximumValue() * -1.0F) * 0.01F);
		}
	}
	
	public ValueCategorySeries GetLineSerie() {
		if (m_LineSerie == null) {
			m_LineSerie = new LineSeries();
			m_LineSerie.setValueMember(m_sLineName);
			m_LineSerie.setCategoryAxis(m_CategoryXAxis);
			m_LineSerie.setValueAxis(m_NumericYAxis);
			m_LineSerie.setDataSource(m_aDataSource);
			m_LineSerie.setThickness(2);
			m_LineSerie.setBrush(new SolidColorBrush(m_nLineColor));
		}
		else {
			// Later calls reuse the same series and only tell it that the shared list has changed,
			// so the axes or the colour set after the first call are not applied.
			m_LineSerie.notifyDataReset();
		}
		
		return m_LineSerie;
	}
	
	public void SetVisible(boolean bVisible) {
		m_bVisible = bVisible;
	}
	
	public boolean IsVisible() {
		return m_bVisible;
	}
}
