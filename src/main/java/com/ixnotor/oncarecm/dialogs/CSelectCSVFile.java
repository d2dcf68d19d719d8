/*
 * Shows a dialog listing every CSV file found under the application's measurement folder and its
 * subfolders. onCreate only sets the title, the content layout and the Cancel button text. The
 * list itself is built later, in SetContentControlEvents, which binds the list view, fills the
 * adapter through AddCSVFileFromFolder and attaches it. Tapping a row sends the chosen file to the
 * owner through CallBack and closes the dialog, and Cancel just closes it.
 */
package com.ixnotor.oncarecm.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder;
import com.ixnotor.oncarecm.adapter.CCSVFileSelectAdapter;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;

import java.io.File;

public class CSelectCSVFile extends CDialogFragment {
	private ListView m_tLvCSVFiles;
	/**
	 * Created in SetContentControlEvents and emptied and released in onDestroy.
	 */
	private ArrayAdapter<CAdapterHolder.CCSVFileItem> m_aCSVFiles = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Title
		m_sTitle = getActivity().getResources().getString(R.string.sSelectCSVFileTitle);
		
		// View
		m_nDialogContentResource = R.layout.view_select_csv_file;
		
		// Buttons
		m_sButton1Text = getActivity().getResources().getString(R.string.sCancel);	
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	m_aCSVFiles.clear();
    	m_aCSVFiles = null;
    }
	
	@Override
	public void SetContentControlEvents(View tView) {
		super.SetContentControlEvents(tView);
		
		// This has to run before the adapter is attached, because it assigns m_tLvCSVFiles, which
		// setAdapter uses further down.
		SetControlEvents(tView);
		
		m_aCSVFiles = new CCSVFileSelectAdapter(getActivity(), R.layout.adapter_csv_file_item);
		
		// Add files to the list
		
		// Add files recursively
		this.AddCSVFileFromFolder(new File(m_AppObjects.m_FileManager.GetApplicationMeasurementPath()));
		
		// If no CSV file was found, one row is added that shows the "no file" message and has an
		// empty path, so the list is never blank.
		if (m_aCSVFiles.getCount() == 0) {
			CAdapterHolder.CCSVFileItem CSVFileItem = new CAdapterHolder.CCSVFileItem(getResources().getString(R.string.sSelectCSVFileNoCSVFileAvailable), "");
			m_aCSVFiles.add(CSVFileItem);
		}
		
		// Fill CSV Filelist
		m_tLvCSVFiles.setAdapter(m_aCSVFiles);
	}
	
	@Override
	public void Button1Click() {
		super.Button1Click();
		
		this.dismiss();
	}

	
	// ---------------------------------------------------------------
	
	/**
	 * Add recursively all the csv files from folder
	 */
	public void AddCSVFileFromFolder(File fFolder) {
		File[] aFiles = fFolder.listFiles();
		// Folder missing or not readable
		if (aFiles == null)
			return;
		
		// Entries are handled in the order listFiles returns them, and a subfolder's files are
		// added at the point where that folder comes up, before the entries that follow it.
		for (File file : aFiles) {
			if (file.isDirectory()) {
				// First add all files in folder (recursive)
				this.AddCSVFileFromFolder(file);
			}
			
	        // This extension test also runs for directories, once their contents have been added.
	        if (Functions.GetFileExtension(file).equals("csv")) {
	        	CAdapterHolder.CCSVFileItem CSVFileItem = new CAdapterHolder.CCSVFileItem(file.getName(), file.getPath());
	        	m_aCSVFiles.add(CSVFileItem);
	        }
		}
	}

	// ---------------------------------------------------------------
	
	private void SetControlEvents(View tView) {
		m_tLvCSVFiles = (ListView) tView.findViewById(R.id.lv_CSVFiles);
		m_tLvCSVFiles.setOnItemClickListener(ListViewItemClick);
	}
	
	private AdapterView.OnItemClickListener ListViewItemClick = new AdapterView.OnItemClickListener() {
		// ---------------------------------------------------------------
		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
			// The row's m_sFilePath is the full path stored by AddCSVFileFromFolder, so the File
			// built from it points at the same file that was listed.
			CAdapterHolder.CCSVFileItem RowItem = (CAdapterHolder.CCSVFileItem) parent.getItemAtPosition(position);
			File fileCSV = new File(RowItem.m_sFilePath);
			CSelectCSVFile.this.CallBack(Constants.CB_MSG_MEASUREMENT_LOAD_CSV_FILE, Constants.PARAM_CB_MSG_PERFORM, fileCSV);
			
			CSelectCSVFile.this.dismiss();
		}
	};
}
