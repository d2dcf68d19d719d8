/*
 * Keeps two separate float lists: the current values and a matching list of default values. The
 * two lists differ on writes past the end. SetValue ignores an out-of-range index, while
 * SetDefaultValue appends instead. Both getters return 0 for an index past the end and NaN for a
 * stored null. m_aDataSource is protected so that a subclass can hand the live list to a chart
 * series.
 */
package com.ixnotor.oncarecm.line_chart;

import java.util.ArrayList;

public class CDataSourceYValues {
	protected ArrayList<Float> m_aDataSource = null;
	private ArrayList<Float> m_aDataSourceDefault = null;
	
	public CDataSourceYValues() {
		m_aDataSource = new ArrayList<Float>();
		m_aDataSourceDefault = new ArrayList<Float>();
	}
	
	public void Destroy() {
		m_aDataSource.clear();
		m_aDataSource = null;
		
		m_aDataSourceDefault.clear();
		m_aDataSourceDefault = null;
	}
	
	public void AddValue(float fValue) {
		m_aDataSource.add(fValue);
	}
	
	/**
	 * An index at or past the end is silently ignored here, with no append, unlike
	 * SetDefaultValue.
	 */
	public void SetValue(int nIndex, float fValue) {
		if (m_aDataSource.size() > nIndex)
			m_aDataSource.set(nIndex, fValue);
	}
	
	public void AddDefaultValue(float fValue) {
		m_aDataSourceDefault.add(fValue);
	}
	
	public void SetDefaultValue(int nIndex, float fValue) {
		if (m_aDataSourceDefault.size() > nIndex)
			m_aDataSourceDefault.set(nIndex, fValue);
		else
			AddDefaultValue(fValue);
	}
	
	public void ClearValues() {
		m_aDataSource.clear();
		m_aDataSourceDefault.clear();
	}
	
	public int GetCountOfValue() {
		return m_aDataSource.size();
	}
	
	public int GetCountOfDefaultValue() {
		return m_aDataSourceDefault.size();
	}
	
	public float GetValue(int nIndex) {
		float fValue = 0;
		
		if (m_aDataSource.size() > nIndex) {
			Float fTmpValue = m_aDataSource.get(nIndex);
			
			// A null element is reported as NaN, which keeps it apart from the 0 returned for an
			// index that is out of range.
			if (fTmpValue != null)
				fValue = fTmpValue.floatValue();
			else
				fValue = Float.NaN;
		}
		
		return fValue; 
	}
	
	public float GetDefaultValue(int nIndex) {
		float fValue = 0;
		
		if (m_aDataSourceDefault.size() > nIndex) {
			Float fTmpValue = m_aDataSourceDefault.get(nIndex);
			
			if (fTmpValue != null)
				fValue = fTmpValue.floatValue();
			else
				fValue = Float.NaN;
		}
		
		return fValue; 
	}
	
	public ArrayList<Float> GetDataSource() {
		return m_aDataSource;
	}
	
	public ArrayList<Float> GetDataSourceDefault() {
		return m_aDataSourceDefault;
	}
}
