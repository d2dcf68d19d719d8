/*
 * Holds the x-axis category labels as a growable list of strings. The list is handed out directly
 * by GetDataSource, not copied, and after Destroy any further call fails because the list is null.
 */
package com.ixnotor.oncarecm.line_chart;

import java.util.ArrayList;

public class CDataSourceXValues {
	private ArrayList<String> m_aDataSource = null;
	
	public CDataSourceXValues() {
		m_aDataSource = new ArrayList<String>();
	}
	
	public void Destroy() {
		m_aDataSource.clear();
		m_aDataSource = null;
	}
	
	public void AddValue(String sValue) {
		m_aDataSource.add(sValue);
	}
	
	/**
	 * An index at or past the end appends instead: with size 2, SetValue(5, "a") stores "a" at
	 * index 2.
	 */
	public void SetValue(int nIndex, String sValue) {
		if (m_aDataSource.size() > nIndex)
			m_aDataSource.set(nIndex, sValue);
		else
			AddValue(sValue);
	}
	
	public void ClearValue() {
		m_aDataSource.clear();
	}
	
	public int GetCountOfValue() {
		return m_aDataSource.size();
	}
	
	public String GetValue(int nIndex) {
		return ((nIndex < m_aDataSource.size()) ? m_aDataSource.get(nIndex) : ""); 
	}
	
	public void RemoveValue(int nIndex) {
		m_aDataSource.remove(nIndex);
	}
	
	public ArrayList<String> GetDataSource() {
		return m_aDataSource;
	}
}
