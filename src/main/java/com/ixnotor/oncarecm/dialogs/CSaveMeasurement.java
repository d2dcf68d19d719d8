/*
 * Runs the dialog that saves a measurement into its own folder under the application measurement
 * path, optionally emailing the result. SetValues must run before onCreate, which reads its flag
 * to pick the title and button labels; SetContentControlEvents then proposes a folder name and
 * loads any existing picture. Button2Click picks or confirms the folder and sends a yes message to
 * SaveMeasurementCallbackHandler, which shows a progress dialog and starts CThrSaveMeasurement.
 * The worker writes the CSV, picture and chart screenshots and reports back through the same
 * handler, whose cancel, error and done branches clean up, toast, or mail the folder's files.
 */
package com.ixnotor.oncarecm.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.line_chart.CDataSourceXValues;
import com.ixnotor.oncarecm.line_chart.CLineChart;
import com.ixnotor.oncarecm.line_chart.CLineSerie;
import com.ixnotor.oncarecm.pubic.CCSVManager;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.Types;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class CSaveMeasurement extends CDialogFragment
{
	/**
	 * X values and the Y series below are passed unchanged to BuildCSVFileSync by the worker
	 * thread.
	 */
	private CDataSourceXValues m_DataSourceXValues;
	private ArrayList<CLineSerie> m_aLineSerieYValues;
	private boolean m_bIsSaveAndMail;
	private String m_sMeasurmentName;
	private EditText m_tEdMeasurmentName;
	private EditText m_tEdComment;
	private EditText m_tEdMeasuringLocation;
	private ImageView m_tImgPictureView;
	private CheckBox m_tCbSaveChartScreenshots;
	private TextView m_tEdPictureFile;
	/**
	 * Worker currently saving; the cancel branch and the worker's own end set it back to null.
	 */
	private CThrSaveMeasurement m_thrSaveMeasurement;
	private Types.TMeasurementInformation m_MeasurementInformation;
	/**
	 * Folder chosen in Button2Click; the worker writes into it and the error and cancel branches
	 * delete it again.
	 */
	private File m_fileSaveFolder;
	/**
	 * Index of the default name proposed in SetContentControlEvents, written back to the settings
	 * only after a save finishes without error or cancel.
	 */
	private int m_nCurNumberOfStoredMeasurement;
	/**
	 * Progress dialog shown while the worker runs; it shares the save handler and message code, so
	 * its cancel button reply lands in the same switch as the save result.
	 */
	private CInfoCustom m_StoringMeasuredData;
	private CCSVManager m_CSVManager;
	/**
	 * Picture staged in the temp folder; null means no picture, and the worker moves it into the
	 * save folder.
	 */
	private File m_filePicture = null;
	private CLineChart m_frTimeSeries = null;
	private CLineChart m_frFrequency = null;
	private CLineChart m_frFrequencyIntegral = null;
	
	/**
	 * Only stores references; call before the fragment is created, because onCreate and
	 * SetContentControlEvents read these fields.
	 */
	public  void SetValues( boolean					bIsSaveAndMail,
							CDataSourceXValues 		DataSourceXValues, 
							ArrayList<CLineSerie> 	aLineSerieYValues,
							CLineChart 				frTimeSeries,
							CLineChart 				frFrequency,
							CLineChart 				frFrequencyIntegral,
							Types.TMeasurementInformation		MeasurementInformation )
	{
		m_DataSourceXValues			= DataSourceXValues;
		m_aLineSerieYValues 		= aLineSerieYValues;
		m_bIsSaveAndMail  			= bIsSaveAndMail;
		m_frTimeSeries 				= frTimeSeries;
		m_frFrequency 				= frFrequency;	
		m_frFrequencyIntegral 		= frFrequencyIntegral;
		m_MeasurementInformation	= MeasurementInformation;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{    	
		// Configures the progress dialog up front so the handler's yes branch only has to show it.
		m_StoringMeasuredData = new CInfoCustom();
    	m_StoringMeasuredData.SetParam(m_AppObjects, SaveMeasurementCallbackHandler);
    	m_StoringMeasuredData.SetCallBackMessageWhat(Constants.CB_MSG_MEASUREMENT_SAVE);
    	m_StoringMeasuredData.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_CANCEL);
    	m_StoringMeasuredData.SetProgressBarVisible(true);
    	m_StoringMeasuredData.SetTitle(getResources().getString(R.string.sStoringMeasuredDataTitle));
    	m_StoringMeasuredData.SetText(getResources().getString(R.string.sStoringMeasuredDataText));
    	
    	// The mail flag decides both the title here and the second button label below, and later
    	// whether the done branch sends mail or just toasts.
    	if (m_bIsSaveAndMail)
    		m_sTitle = getActivity().getResources().getString(R.string.sSaveMeasurementEmailTitle);
    	else
    		m_sTitle = getActivity().getResources().getString(R.string.sSaveMeasurementTitle);
    	
    	m_nDialogContentResource = R.layout.view_save_measurement;
		m_bScrolledDialog = true;
    	m_sButton1Text = getActivity().getResources().getString(R.string.sCancel);
    	if (m_bIsSaveAndMail)
    		m_sButton2Text = getActivity().getResources().getString(R.string.sEMail);
    	else
    		m_sButton2Text = getActivity().getResources().getString(R.string.sSave);
    	
    	m_CSVManager = new CCSVManager();
    	
    	// The base fields for title, layout and button texts are all assigned before
    	// super.onCreate runs.
    	super.onCreate(savedInstanceState);      
    }
	
	@Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Dropping the CSV manager here is why Cancel checks it for null before forwarding the
        // cancel.
        m_StoringMeasuredData = null;
        m_CSVManager = null;
    }
	
	@Override
    public void SetContentControlEvents(View tView)
	{
		super.SetContentControlEvents(tView);
		
		boolean bIsResourceExists = false;
		File fileCurSaveFolder = null;
		
		m_tEdMeasurmentName = (EditText)tView.findViewById(R.id.ed_MeasurmentName);
		
		// A stored CSV name whose folder still exists means an earlier saved measurement is being
		// saved again, so its name is prefilled as text instead of as a hint.
		if (!m_MeasurementInformation.GetCSVFileName().equals(""))
		{
			fileCurSaveFolder = new File( m_AppObjects.m_FileManager.GetApplicationMeasurementPath() + File.separator + Functions.GetFileNameWithoutExtension(m_MeasurementInformation.GetCSVFileName()));
			
			if (fileCurSaveFolder.exists())
			{
				m_tEdMeasurmentName.setText(Functions.GetFileNameWithoutExtension(m_MeasurementInformation.GetCSVFileName()));
				bIsResourceExists = true;
			}
		}
		
		if (!bIsResourceExists)
		{
			// Starts from the last persisted index, which is only used if all fifty default
			// folders already exist.
			m_nCurNumberOfStoredMeasurement = m_AppObjects.m_ApplicationSettings.GetCurNumberOfStoredMeasurement();
			
			boolean bIsFileFound = false;
			// Proposes the first default name, from suffix 0 to 49, that has no folder yet; for
			// example, with folders _0 and _1 present, _2 is chosen.
			for (int i = 0 ; i < 50 ; ++i)
			{
				fileCurSaveFolder = new File( m_AppObjects.m_FileManager.GetApplicationMeasurementPath() + File.separator + getResources().getString(R.string.sSaveMeasurementDefaultName) + "_" + Integer.toString(i));
				if (!fileCurSaveFolder.isDirectory())
				{
					m_nCurNumberOfStoredMeasurement = i;
					bIsFileFound = true;
					break;
				}
			}
			
			if (!bIsFileFound)
			{
				// Every default name is taken, so the persisted index advances cyclically and that
				// existing folder is proposed; a stored 12 gives 13, a stored 49 wraps to 0.
				if (m_nCurNumberOfStoredMeasurement >= 49)
					m_nCurNumberOfStoredMeasurement = 0;
				else
					m_nCurNumberOfStoredMeasurement++;
				
				fileCurSaveFolder = new File( m_AppObjects.m_FileManager.GetApplicationMeasurementPath() + File.separator + getResources().getString(R.string.sSaveMeasurementDefaultName) + "_" + Integer.toString(m_nCurNumberOfStoredMeasurement));
			}
			
			// Set as a hint, not text, so Button2Click falls back to it when the field is left
			// empty.
			m_tEdMeasurmentName.setHint(fileCurSaveFolder.getName());
		}
		
		m_tEdComment = (EditText)tView.findViewById(R.id.ed_Comment);
		m_tEdComment.setText(m_MeasurementInformation.GetComment());
		m_tEdMeasuringLocation = (EditText)tView.findViewById(R.id.ed_MeasuringLocation);
		m_tEdMeasuringLocation.setText(m_MeasurementInformation.GetMeasuringLocationName());
		
		
		m_tImgPictureView = (ImageView)tView.findViewById(R.id.img_PictureView);
		m_tEdPictureFile = (TextView)tView.findViewById(R.id.ed_PictureFile);
		m_tCbSaveChartScreenshots = (CheckBox)tView.findViewById(R.id.cb_SaveChartScreenshots);
		
		// The picture is looked up in fileCurSaveFolder, which is either the existing measurement
		// folder or the proposed default folder.
		if ( !m_MeasurementInformation.GetResourceName().equals(""))
		{	
			File tmpAttachement = new File(fileCurSaveFolder.getAbsolutePath() + File.separator + m_MeasurementInformation.GetResourceName());
			
			if ( tmpAttachement.exists() )
			{
				// The picture is copied into the temp folder because the worker purges the save
				// folder before moving m_filePicture into it; the temp copy survives that purge.
				m_filePicture = new File( m_AppObjects.m_FileManager.GetApplicationTempPath() + File.separator +  m_MeasurementInformation.GetResourceName());
				
				try
				{
					InputStream 	InStream = new FileInputStream( tmpAttachement );
					OutputStream 	OutStream = new FileOutputStream( m_filePicture.getPath() );
					Functions.CopyByteStream( InStream, OutStream );
					m_filePicture.createNewFile();
					InStream.close();
					OutStream.flush();
					OutStream.close();
					
					// Loads the copied picture as a preview; copy or read failures are only
					// logged, leaving the preview empty.
					Bitmap bmpPicture = Functions.DecodeFileToBitmap(m_filePicture, 100);
					m_tImgPictureView.setImageBitmap( bmpPicture );
					m_tEdPictureFile.setText( m_filePicture.getName() );
				}
				catch (FileNotFoundException e2)
				{
					e2.printStackTrace();
				} 
				catch (IOException e2)
				{
					e2.printStackTrace();
				}
			}
		}
		
		LinearLayout tLlBtnAttachement = (LinearLayout)tView.findViewById(R.id.ll_BtnAddPicture);	
		tLlBtnAttachement.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LoadAttachement();
			}
		});
	}
    
    /**
     * Opens a chooser with the gallery picker as the main choice and the camera offered as an
     * extra entry; the result comes back in onActivityResult under ACTIVITY_REQUEST_GET_IMAGE.
     */
    private void LoadAttachement()
    {
    	//Create the Intents for the chooser
    	Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
    	galleryIntent.setType("image/*");
    	galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
    	
    	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	
    	Intent chooser = new Intent(Intent.ACTION_CHOOSER);
    	chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);
    	chooser.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.sSaveMeasurementSelectPicture));
    	 
    	Intent[] intentArray = { cameraIntent };
    	chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
    	startActivityForResult(chooser, Constants.ACTIVITY_REQUEST_GET_IMAGE);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode) 
    	{
    		case Constants.ACTIVITY_REQUEST_GET_IMAGE:
    			if (resultCode == Activity.RESULT_OK)
    			{
    				// A result without a data URI is ignored, leaving any earlier picture in
    				// place.
    				if (data != null && data.getData() != null)
    				{
						String sFilename = getResources().getString(R.string.sSaveMeasurementPictureFilenameJPG);
						// Every picked picture goes to the same fixed temp file name, so a new
						// pick replaces the previous one.
						m_filePicture = new File( m_AppObjects.m_FileManager.GetApplicationTempPath() + File.separator + sFilename );
						
						// The label is only updated when SetAttachementImage returns 0; on any
						// other result the label keeps its previous text.
						if ( Functions.SetAttachementImage(data, getActivity(), m_filePicture, m_tImgPictureView, 100) == 0 )
							m_tEdPictureFile.setText( sFilename );
    				}
    			}
        		
    			break;
    			
    		// Returning from the mail app ends the dialog; the save itself was already finished
    		// before the mail intent was started.
    		case Constants.ACTIVITY_REQUEST_SEND_EMAIL:
        		dismiss();
    			
    			break;
    	}
	}
	
	@Override 
	public void Button1Click()
	{
		super.Button1Click();
		// Clearing the temp folder discards any picture copied or picked while the dialog was
		// open.
		Functions.PurgeDirectory(new File( m_AppObjects.m_FileManager.GetApplicationTempPath() ));
		dismiss();
	}
	
	@Override
	public void Button2Click()
	{
		super.Button2Click();
		 
		// An empty field falls back to the hint proposed in SetContentControlEvents.
		if ( m_tEdMeasurmentName.getText().toString().equals(""))
			m_sMeasurmentName =  m_tEdMeasurmentName.getHint().toString();
		else
			m_sMeasurmentName =  m_tEdMeasurmentName.getText().toString();

		m_fileSaveFolder = new File( m_AppObjects.m_FileManager.GetApplicationMeasurementPath() + File.separator + m_sMeasurmentName); 
		// An existing folder is not overwritten directly; the confirm dialog gets the same handler
		// and message code, so its reply is handled by the same switch as the direct path.
		if (m_fileSaveFolder.isDirectory()) 
		{
			CInfoCustom MeasurementExistsDialog = new CInfoCustom();
			MeasurementExistsDialog.SetParam(m_AppObjects, SaveMeasurementCallbackHandler);
			MeasurementExistsDialog.SetCallBackMessageWhat(Constants.CB_MSG_MEASUREMENT_SAVE);
			MeasurementExistsDialog.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_NO);
			MeasurementExistsDialog.SetButton2(Constants.BTN_INFO_CUSTOM_DIALOG_YES);
			MeasurementExistsDialog.SetTitle(getResources().getString(R.string.sMeasurementNameAlreadyExistsTitle));
			MeasurementExistsDialog.SetText(getResources().getString(R.string.sMeasurementNameAlreadyExistsText));
			MeasurementExistsDialog.show(getFragmentManager(), Constants.FRAGMENT_TAG_MEASUREMENT_NAME_ALREADY_EXISTS);
		}
		else
		{
			// A new folder is created here and the save starts at once through the same yes
			// message the confirm dialog would send.
			m_fileSaveFolder.mkdir(); 
			SaveMeasurementCallbackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_SAVE, Constants.PARAM_CB_MSG_YES, -1).sendToTarget(); 
		}
	}
	
	/**
	 * Runs on the thread that created the fragment, so UI work here is done on that thread even
	 * for results the worker sends.
	 */
	private final Handler SaveMeasurementCallbackHandler = new Handler()
    {
		@Override
		public void handleMessage(Message tMessage)
		{
			switch (tMessage.what)
			{
    	    	case Constants.CB_MSG_MEASUREMENT_SAVE:
	    	    	switch (tMessage.arg1)
	    	    	{
	    	    		case Constants.PARAM_CB_MSG_YES:
	    		    		// Storing can take a while, so an info dialog is shown and the
	    		    		// storing runs in another thread to keep the UI responsive.
	    					m_StoringMeasuredData.show(getFragmentManager(), Constants.FRAGMENT_TAG_STORING_MEASURED_DATA);
	    					m_thrSaveMeasurement = new CThrSaveMeasurement();
	    					m_thrSaveMeasurement.start();
	    	    			break;
	    	    			
	    	    		case Constants.PARAM_CB_MSG_CANCEL: 
	    	    			// Cancel joins the worker with a timeout, so this branch may block
	    	    			// until the worker stops or the timeout passes.
	    	    			CThrSaveMeasurement thrSaveMeasurement = m_thrSaveMeasurement;
	    	    			if (thrSaveMeasurement != null)
	    	    			{
	    	    				thrSaveMeasurement.Cancel();
	    	    				m_thrSaveMeasurement = null;
	    	    			}
	    	    			
	    	    			// A cancelled save removes the whole folder, including a folder that
	    	    			// existed before and was confirmed for overwrite.
	    	    			if (m_fileSaveFolder.exists())
	    	    			{
		    	    			Functions.PurgeDirectory(m_fileSaveFolder);
		       		   	    	m_fileSaveFolder.delete();
	    	    			}
	    	    			
	    	    			CallBack(tMessage.what, tMessage.arg1, tMessage.arg2, tMessage.obj);
	    	    			
	    	    			break;
	    	    			
	    	    		case Constants.PARAM_CB_MSG_ERROR:
	    	    			if (m_fileSaveFolder.exists())
	    	    			{
	    	    				Functions.PurgeDirectory(m_fileSaveFolder);
	    	    				m_fileSaveFolder.delete();
	    	    			}
	    	    			
	    	    			// arg2 carries the result code from BuildCSVFileSync, which is turned
	    	    			// into a message text for the toast.
	    	    			Functions.SetToastText(Functions.GetErrorText(getActivity(), tMessage.arg2), getActivity(), false);
	    	    			
	    	    			break;
	    	    			
	    	    		case Constants.PARAM_CB_MSG_DONE:
	    	    			// The picture was already moved into the save folder, so clearing temp
	    	    			// only removes leftovers.
	    	    			Functions.PurgeDirectory(new File( m_AppObjects.m_FileManager.GetApplicationTempPath() ));
	    	    			
	    	    			if (m_bIsSaveAndMail)
	    	    			{
	    	    				ArrayList<Uri> aUris = new ArrayList<Uri>();
	    	    				// Only plain files in the save folder are attached, as file URIs;
	    	    				// subfolders are skipped.
	    	    				for(File file : m_fileSaveFolder.listFiles())
	    	    				{
	    	    					if (!file.isDirectory())
	    	    					{
	    	    						 Uri tUri = Uri.fromFile(file);
	    	    						 aUris.add(tUri);
	    	    					}
	    	    				}
	    	    				Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
	    	    				emailIntent.setType("plain/text");
	    	    				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "VC CMS mobile");
	    	    				emailIntent.putExtra(Intent.EXTRA_STREAM, aUris);
	    	    				// The dialog stays open until the mail activity returns, where
	    	    				// onActivityResult dismisses it.
	    	    				startActivityForResult(emailIntent, Constants.ACTIVITY_REQUEST_SEND_EMAIL);
	    	    			}
	    	    			else
	    	    			{
	    	    				Functions.SetToastText(getResources().getString(R.string.sMeasurementSave) + ' ' + m_fileSaveFolder.getPath(), getActivity(), true);
	    	    				dismiss();
	    	    			}
	    	    			
	    	    			// Reports the finished folder path to the dialog's caller in both the
	    	    			// mail and the save-only case.
	    	    			CallBack(Constants.CB_MSG_MEASUREMENT_SAVE, Constants.PARAM_CB_MSG_DONE, m_fileSaveFolder.getPath());
	       		            
	    	    			break;
	    	    	}
    	    	break;
			}
		}
    };
    
    /**
     * Writes the CSV, then optional screenshots, off the UI thread, and reports through
     * SaveMeasurementCallbackHandler; m_bCancel is set by Cancel and m_bError by a failed CSV
     * build.
     */
    private class CThrSaveMeasurement extends Thread
	{
    	private boolean m_bCancel = false;
    	private boolean m_bError = false;
    	
		public CThrSaveMeasurement()
		{
		}
		
		@Override
		public void run()
		{	
			
			// Delete old files if something is there
			Functions.PurgeDirectory(m_fileSaveFolder);
			
			// renameTo moves the staged picture into the save folder, and its name is recorded in
			// the measurement information so a later reopen can find it.
			if ( m_filePicture != null )
			{
				if ( m_filePicture.exists() )
				{
					String sPictureFileName = m_filePicture.getName();
					String sNewPictureFilePath =  m_fileSaveFolder.getPath() + File.separator +  sPictureFileName;
					m_filePicture.renameTo(new File(sNewPictureFilePath));
					m_MeasurementInformation.SetResourceName( m_filePicture.getName() );
				}
			}
			
			// The CSV file takes the folder's name, so a folder named Test holds Test.csv, which
			// SetContentControlEvents later uses to recognise the folder.
			String sCSVFilePath = m_fileSaveFolder.getPath() + File.separator + m_sMeasurmentName + ".csv";
			
			m_MeasurementInformation.SetComment(m_tEdComment.getText().toString());
			m_MeasurementInformation.SetMeasuringLocationName(m_tEdMeasuringLocation.getText().toString());
			m_MeasurementInformation.SetCSVFileName( m_sMeasurmentName + ".csv");
			
			int nResult = m_CSVManager.BuildCSVFileSync( sCSVFilePath, m_DataSourceXValues, m_aLineSerieYValues, m_MeasurementInformation);
			
			if (nResult != Constants.ERROR_SONS_SUCCESS)
			{
				m_bError = true;
				
				// A result equal to the cancel code is treated as a user cancel: no error toast is
				// sent, but the error flag still skips the screenshots and the done message.
				if (nResult != Constants.PARAM_CB_MSG_CANCEL)
					SaveMeasurementCallbackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_SAVE, Constants.PARAM_CB_MSG_ERROR, nResult).sendToTarget();
			}
			
			if  (!m_bError && m_tCbSaveChartScreenshots.isChecked())
			{
				if (!m_bCancel)
				{
					// Asks the caller to bring the time series chart forward; the half-second
					// sleep gives it time to be shown before its drawing cache is read.
					CallBack(Constants.CB_MSG_MEASUREMENT_SCREENSHOT_FRAGMENT, Constants.FRAGMENT_TIMESERIES); // Storing time series
					
					try
					{
						sleep(500);
					} 
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					} // Show, what currently going on
					
					File fileScreenshot = new File( m_fileSaveFolder.getPath() + File.separator + getResources().getString(R.string.sSaveMeasurementTimeSeriesFilenameJPG) );
					try
					{
						if (fileScreenshot.exists())
							fileScreenshot.delete();
						
						fileScreenshot.createNewFile();
						FileOutputStream ostream = new FileOutputStream(fileScreenshot);
						m_frTimeSeries.GetLineChartView().setDrawingCacheEnabled(true);
						Bitmap DrawingCache = m_frTimeSeries.GetLineChartView().getDrawingCache();
						// The chart's drawing cache is compressed as JPEG at quality 90; any
						// failure deletes the partial file, logs, and moves on to the next chart.
						DrawingCache.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
						ostream.close();
						m_frTimeSeries.GetLineChartView().setDrawingCacheEnabled(false);
					}
					catch (Exception e)
					{
						if (fileScreenshot.exists())
							fileScreenshot.delete();
						
						e.printStackTrace();
					}
				}
				
				// Each chart step checks the cancel flag again, so a cancel stops the remaining
				// screenshots.
				if (!m_bCancel)
				{
					CallBack(Constants.CB_MSG_MEASUREMENT_SCREENSHOT_FRAGMENT, Constants.FRAGMENT_FREQUENCY); // Storing frequency
					
					try
					{
						sleep(500);
					} 
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					} // Show, what currently going on
					
					File fileScreenshot = new File( m_fileSaveFolder.getPath() + File.separator + getResources().getString(R.string.sSaveMeasurementFrequencyFilenameJPG) );
					try
					{
						if (fileScreenshot.exists())
							fileScreenshot.delete();
						
						fileScreenshot.createNewFile();
						FileOutputStream ostream = new FileOutputStream(fileScreenshot);
						m_frFrequency.GetLineChartView().setDrawingCacheEnabled(true);
						// Unlike the other two charts, this one builds its drawing cache
						// explicitly before reading it.
						m_frFrequency.GetLineChartView().buildDrawingCache();
						Bitmap DrawingCache = m_frFrequency.GetLineChartView().getDrawingCache();
						DrawingCache.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
						ostream.close();
						m_frFrequency.GetLineChartView().setDrawingCacheEnabled(false);
					}
					catch (Exception e)
					{
						if (fileScreenshot.exists())
							fileScreenshot.delete();
						
						e.printStackTrace();
					}
				}
				
				if (!m_bCancel)
				{
					// Same capture sequence for the frequency integral chart.
					CallBack(Constants.CB_MSG_MEASUREMENT_SCREENSHOT_FRAGMENT, Constants.FRAGMENT_FREQUENCY_INTEGRAL); // Storing frequency integral
					
					try
					{
						sleep(500);
					} 
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					} // Show, what currently going on
					
					File fileScreenshot = new File( m_fileSaveFolder.getPath() + File.separator + getResources().getString(R.string.sSaveMeasurementFrequencyIntegralFilenameJPG) );
					try
					{
						if (fileScreenshot.exists())
							fileScreenshot.delete();
						
						fileScreenshot.createNewFile();
						FileOutputStream ostream = new FileOutputStream(fileScreenshot);
						m_frFrequencyIntegral.GetLineChartView().setDrawingCacheEnabled(true);
						Bitmap DrawingCache = m_frFrequencyIntegral.GetLineChartView().getDrawingCache();
						DrawingCache.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
						ostream.close();
						m_frFrequencyIntegral.GetLineChartView().setDrawingCacheEnabled(false);
					}
					catch (Exception e)
					{
						if (fileScreenshot.exists())
							fileScreenshot.delete();
						
						e.printStackTrace();
					}
				}
			}
			// The progress dialog is closed on every path, including error and cancel, on the UI
			// thread after its show has run.
			final CInfoCustom tStoringMeasuredData = m_StoringMeasuredData;
			// A local copy is posted because onDestroyView may set the field to null before the
			// posted dismiss runs.
			SaveMeasurementCallbackHandler.post(new Runnable() { @Override public void run() { tStoringMeasuredData.dismiss(); } });
			
			// The settings index and the done message only follow a complete save; error and
			// cancel leave both unchanged.
			if ( m_bCancel == false && m_bError == false )
			{
				m_AppObjects.m_ApplicationSettings.SetCurNumberOfStoredMeasurement(m_nCurNumberOfStoredMeasurement);
				SaveMeasurementCallbackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_SAVE, Constants.PARAM_CB_MSG_DONE, -1).sendToTarget();
			}
			
			// Clears the dialog's reference to this worker under the dialog's monitor once the run
			// is over.
			synchronized(CSaveMeasurement.this)
			{
				m_thrSaveMeasurement = null;
			}
		}
		
		/**
		 * Called from the handler's cancel branch: sets the flag checked between steps, forwards
		 * the cancel to the CSV build, then waits for the worker up to TERMINATE_THREAD_TIMOUT_MS.
		 */
		public void Cancel()
		{
			m_bCancel = true;
			
			if (m_CSVManager !=null)
				m_CSVManager.Cancel();
			
			try
			{
				join(Constants.TERMINATE_THREAD_TIMOUT_MS);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

}
