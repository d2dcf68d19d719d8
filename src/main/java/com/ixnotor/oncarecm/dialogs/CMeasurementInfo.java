/*
 * Shows a read-only, scrolled dialog with the details of one measurement and an OK button.
 * SetValues supplies the measurement information and the folder it was loaded from; these are read
 * when the content is built. SetControlEvents fills the fixed fields. It shows the device,
 * project, comment and location sections only when they have content. It shows an image attachment
 * only when the named file exists in that folder.
 */
package com.ixnotor.oncarecm.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.Types;

import java.io.File;

public class CMeasurementInfo extends CDialogFragment
{
	/**
	 * Folder where the attachment named by GetResourceName is looked up; when it is null, no
	 * attachment is shown.
	 */
	private File m_fCurSaveLoadFolder;
	private Types.TMeasurementInformation m_MeasurementInformation;
		
	/**
	 * Must be called before the content is built, because SetControlEvents reads both fields then.
	 */
	public void SetValues(Types.TMeasurementInformation MeasurementInformation, File fCurSaveLoadFolder)
	{
		this.m_MeasurementInformation = MeasurementInformation;
		this.m_fCurSaveLoadFolder = fCurSaveLoadFolder;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
	
		m_sTitle = getActivity().getResources().getString(R.string.sMeasurementInfoDialogTitle);
		
		// dialog specific UI values
		m_nDialogContentResource = R.layout.view_measurement_info;		
		this.m_bScrolledDialog = true;

		//set button text
		m_sButton1Text = getActivity().getResources().getString(R.string.sOK);
	}
	
	/**
	 * The base class sets up its controls first, then the measurement fields are filled.
	 */
	@Override
	public void SetContentControlEvents(View tView)
	{
		super.SetContentControlEvents(tView);
		
		SetControlEvents(tView);
	}
	
	/**
	 * The getters used with equals must return non-null strings: project name, comment, location
	 * and resource name.
	 */
	private void SetControlEvents(View tView)
	{		
		TextView tTvMeasurementInfoDialogAppVersion = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogAppVersion);	
		TableRow tTrMeasurementInfoDialogDevice = (TableRow) tView.findViewById(R.id.tr_MeasurementInfoDialogDevice);
		TextView tTvMeasurementInfoDialogDevice = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogDevice);	
		TextView tTvMeasurementInfoDialogSensor = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogSensor);	
		
		tTvMeasurementInfoDialogAppVersion.setText(m_MeasurementInformation.GetApplicationVersion());
		// The device row is only shown for an external sensor, with its device name; for an
		// internal sensor it is removed from the layout.
		if (m_MeasurementInformation.GetIsInternalSensor())
			tTrMeasurementInfoDialogDevice.setVisibility(View.GONE);
		else
		{
			tTrMeasurementInfoDialogDevice.setVisibility(View.VISIBLE);
			tTvMeasurementInfoDialogDevice.setText(m_MeasurementInformation.GetOnCareCMDeviceName());
		}
		tTvMeasurementInfoDialogSensor.setText(m_MeasurementInformation.GetSensorName());
				
		TextView tTvMeasurementInfoDialogStartTime = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogStartTime);
		TextView tTvMeasurementInfoDialogNumberOfChannels = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogNumberOfChannels);
		TextView tTvMeasurementInfoDialogSampleCount = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogSampleCount);
		TextView tTvMeasurementInfoDialogSampleRate = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogSampleRate);
		
		tTvMeasurementInfoDialogStartTime.setText(m_MeasurementInformation.GetMeasurementStartTime());
		tTvMeasurementInfoDialogNumberOfChannels.setText(Integer.toString(m_MeasurementInformation.GetChannels()));
		tTvMeasurementInfoDialogSampleCount.setText(Integer.toString(m_MeasurementInformation.GetRealSampleCount()));
		// Example: a rate of 1000 shows "1000 " followed by the Hz unit string.
		tTvMeasurementInfoDialogSampleRate.setText(Integer.toString(m_MeasurementInformation.GetAccelerationSensorSampleRate()) + " " + Constants.UNIT_STRING_HZ);
		
		// The project, comment and location sections are only ever switched to VISIBLE here, so an
		// empty value keeps whatever visibility the layout gives them.
		if (m_MeasurementInformation.GetProjectName().equals("") == false)
		{
			TextView tTvMeasurementInfoDialogProject = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogProject);
			tTvMeasurementInfoDialogProject.setVisibility(View.VISIBLE);
			
			TableLayout tTlMeasurementInfoDialogProject = (TableLayout) tView.findViewById(R.id.tl_MeasurementInfoDialogProject);
			tTlMeasurementInfoDialogProject.setVisibility(View.VISIBLE);
			
		    TextView tTvMeasurementInfoDialogProjectName = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogProjectName);		
		    tTvMeasurementInfoDialogProjectName.setText(m_MeasurementInformation.GetProjectName());
		}
		
		if (m_MeasurementInformation.GetComment().equals("") == false)
		{
			TextView tTvMeasurementInfoDialogComment = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogComment);
			tTvMeasurementInfoDialogComment.setVisibility(View.VISIBLE);
			
			TableLayout tTlMeasurementInfoDialogComment = (TableLayout) tView.findViewById(R.id.tl_MeasurementInfoDialogComment);
			tTlMeasurementInfoDialogComment.setVisibility(View.VISIBLE);
			
		    TextView tTvMeasurementInfoDialogCommentText = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogCommentText);		
		    tTvMeasurementInfoDialogCommentText.setText(m_MeasurementInformation.GetComment());
		}
		
		if (m_MeasurementInformation.GetMeasuringLocationName().equals("") == false)
		{
			TextView tTvMeasurementInfoDialogMeasuringLocation = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogMeasuringLocation);
			tTvMeasurementInfoDialogMeasuringLocation.setVisibility(View.VISIBLE);
			
			TableLayout tTlMeasurementInfoDialogMeasuringLocation = (TableLayout) tView.findViewById(R.id.tl_MeasurementInfoDialogMeasuringLocation);
			tTlMeasurementInfoDialogMeasuringLocation.setVisibility(View.VISIBLE);
			
		    TextView tTvMeasurementInfoDialogMeasuringLocationText = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogMeasuringLocationText);		
		    tTvMeasurementInfoDialogMeasuringLocationText.setText(m_MeasurementInformation.GetMeasuringLocationName());
		}
		
		TextView tTvMeasurementInfoDialogAttachement = (TextView) tView.findViewById(R.id.tv_MeasurementInfoDialogAttachement);
		ImageView tImgMeasurementInfoDialogAttachement = (ImageView) tView.findViewById(R.id.img_MeasurementInfoDialogAttachement);
		
		// Both attachment views are hidden first, so they appear only when the resource name is
		// set, the folder is known and the file exists.
		tTvMeasurementInfoDialogAttachement.setVisibility(View.GONE);
		tImgMeasurementInfoDialogAttachement.setVisibility(View.GONE);
		
		if (m_MeasurementInformation.GetResourceName().equals("") == false)
		    if (m_fCurSaveLoadFolder != null)
		    {
                // The path is the folder path, a separator and the resource name, for example
                // folder "data" and name "a.jpg" give "data/a.jpg" on Android.
                File tmpAttachement = new File(m_fCurSaveLoadFolder.getPath() + File.separator + m_MeasurementInformation.GetResourceName());
    		    if (tmpAttachement.exists() == true)
    	        {
                    Bitmap bmpAttachement;
    	        	        	
    	        	bmpAttachement = Functions.DecodeFileToBitmap(tmpAttachement, 500);
    	        	tImgMeasurementInfoDialogAttachement.setImageBitmap(bmpAttachement);
    		    			
    	        	tTvMeasurementInfoDialogAttachement.setVisibility(View.VISIBLE);
    		    	tImgMeasurementInfoDialogAttachement.setVisibility(View.VISIBLE);	
    		    }
		    }	
	} //SetControlEvents
	
	/**
	 * Only closes the dialog; no callback is sent.
	 */
	@Override
	public void Button1Click()
	{
		super.Button1Click();	
						
		dismiss();
	}
} //CMeasurementInfo
