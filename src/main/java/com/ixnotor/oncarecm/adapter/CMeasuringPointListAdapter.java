/*
 * Shows a list of measuring points in which only the selected row expands into a panel with a
 * picture, a details button and a start/stop button. Clicks on that panel become messages for the
 * owner's Handler. getView binds every row and, for the selected row, stores its item and child
 * views in fields. The click listeners and the public Set methods act on those fields, so they
 * only work once the selected row has been drawn. Selection lives in each item's flag, set through
 * the Select and DeSelect methods.
 */
package com.ixnotor.oncarecm.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CMeasuringPointItem;
import com.ixnotor.oncarecm.app_objects.CAppObjects;
import com.ixnotor.oncarecm.dialogs.CInfoCustom;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;

import java.io.File;
import java.util.ArrayList;

public class CMeasuringPointListAdapter extends ArrayAdapter<CMeasuringPointItem> 
{
	private Context m_tContext;
	private int m_nLayoutResourceId;
	private ArrayList<CMeasuringPointItem> m_aMeasuringPointList;
	/**
	 * True while the start/stop button is in stop mode; written only by SetStartStopButtonEnabled
	 * as the inverse of its bIsStart argument, and read by the start/stop click to choose between
	 * stop and start.
	 */
	private boolean m_bIsStartMeasurement;
	/**
	 * Whether getView found a picture file for the selected row; it becomes arg1 of the resource
	 * message.
	 */
	private boolean m_bIsResourceExist;
	/**
	 * getView passes this to all three Set...ButtonEnabled calls, so it decides whether the
	 * selected row's buttons accept clicks.
	 */
	private boolean m_bIsRouteStartContinue;
	/**
	 * Item of the last selected row bound in getView; the start/stop click reads its measuring
	 * status.
	 */
	private CMeasuringPointItem m_CurreneSelectedMeasuringPointItem;
	private CAppObjects m_AppObjects;
	
	/**
	 * Picture decoded for the selected row; Destroy recycles it.
	 */
	private Bitmap m_bmpPicture;
	/**
	 * These view fields point at children of the selected row and are reassigned each time getView
	 * draws that row; they stay null until that first happens.
	 */
	private ImageView m_tImgMeasuringPointStartStop;
	private ImageView m_tImgMeasuringPointDetails;
	private ImageView m_tImgMeasuringPointResource;
	private TextView m_tTvMeasuringPointStartStop;
	private TextView m_tTvMeasuringPointDetails;
	private LinearLayout m_tLlMeasuringPointStartStop;
	private LinearLayout m_tLlMeasuringPointDetails;
	private LinearLayout m_tLlMeasuringPointResource;
	/**
	 * Can name a file that does not exist when no picture was found for the selected row.
	 */
	private File m_fileResource;
	private ProgressBar m_tPbMeasuringPointName;
	private ProgressBar m_tPbMeasurement;
	
    /**
     * Owner's Handler, which receives every request raised from the row's buttons.
     */
    private Handler m_CallBackHandler;
    
    public CMeasuringPointListAdapter(Context tContext, int nLayoutResourceId, ArrayList<CMeasuringPointItem> aMeasuringPointList, boolean bIsRouteStartContinue, CAppObjects AppObjects, Handler CallBackHandler)
    {
        super(tContext, nLayoutResourceId, aMeasuringPointList);
        m_tContext = tContext;
        m_nLayoutResourceId = nLayoutResourceId;
        m_aMeasuringPointList = aMeasuringPointList;
        m_bIsRouteStartContinue = bIsRouteStartContinue;
        m_AppObjects = AppObjects;
        m_CallBackHandler = CallBackHandler;
        m_bIsStartMeasurement = false;
    }
    
    //**************************************************************************************************************************
    public void Destroy()
    {
    	// Frees the decoded picture's pixel memory; a recycled bitmap must not be drawn again, so
    	// call this only once the list is no longer shown.
    	if(m_bmpPicture != null)
        {
    		m_bmpPicture.recycle();
    		m_bmpPicture = null;
        }
    }
    
    //**************************************************************************************************************************
	private OnClickListener MeasuringPointResourceClick = new OnClickListener() 
	{
	    public void onClick(View v) 
	    {
	    	// arg1 is 1 when a picture was found and 0 otherwise, and obj carries m_fileResource
	    	// in both cases, so the receiver gets the path whether it shows a picture or adds one.
	    	m_CallBackHandler.obtainMessage(Constants.CB_MSG_ROUTE_MEASUREMENT_RESOURCE, m_bIsResourceExist ? 1 : 0, 0, m_fileResource).sendToTarget();
	    }
	};
   //**************************************************************************************************************************
	private OnClickListener MeasuringPointDetails = new OnClickListener() 
	{
	    public void onClick(View v) 
	    {
	    	// No item or argument goes with this message, only its code.
	    	m_CallBackHandler.obtainMessage(Constants.CB_MSG_ROUTE_MEASUREMENT_DETAILS).sendToTarget();
	    }
	};
	//**************************************************************************************************************************
	private OnClickListener MeasuringPointStartStopClick = new OnClickListener() 
	{
	    public void onClick(View v) 
	    {
	    	// While a measurement runs, a click always means stop, whatever the point's status.
	    	if(m_bIsStartMeasurement == true)
	    	{
	    		// Measurement is running: request stop
	    		m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_STOP, Constants.PARAM_CB_MSG_KLICK, -1).sendToTarget();
	    		
	    	}
	    	else
	    	{
	    		// A point with status MEASURING_STATUS_ALL_VALUES already has a measurement, so a
	    		// start goes out only after the user answers this dialog; the answer comes back to
	    		// RouteMeasurementCallBackHandler with what set to CB_MSG_MEASUREMENT_START.
	    		if(m_CurreneSelectedMeasuringPointItem.GetMeasuringStatus() == Constants.MEASURING_STATUS_ALL_VALUES)
	    		{
	    			CInfoCustom MeasuremetAlreadyExists = new CInfoCustom();
	    			MeasuremetAlreadyExists.SetParam(m_AppObjects, RouteMeasurementCallBackHandler);
	    			MeasuremetAlreadyExists.SetCallBackMessageWhat(Constants.CB_MSG_MEASUREMENT_START);
	    			MeasuremetAlreadyExists.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_NO);
	    			MeasuremetAlreadyExists.SetButton2(Constants.BTN_INFO_CUSTOM_DIALOG_YES);
	    			// The context is cast to Activity for resources and the fragment manager, so
	    			// the adapter must be built with an Activity.
	    			MeasuremetAlreadyExists.SetTitle(((Activity) m_tContext).getResources().getString(R.string.sRouteMeasurementAlreadyExistsTitle));
	    			MeasuremetAlreadyExists.SetText(((Activity) m_tContext).getString(R.string.sRouteMeasurementAlreadyExistsText));
	    			MeasuremetAlreadyExists.show(((Activity) m_tContext).getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_MEASUREMENT_ALREADY_EXISTS);
	    		}
	    		else if(m_CurreneSelectedMeasuringPointItem.GetMeasuringStatus() == Constants.MEASURING_STATUS_DEACTIVATE)
	    		{
	    			CInfoCustom MeasuremetDeactivate = new CInfoCustom();
	    			MeasuremetDeactivate.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_OK);
	    			MeasuremetDeactivate.SetTitle(((Activity) m_tContext).getResources().getString(R.string.sRouteMeasurementActivateRequestTitle));
	    			MeasuremetDeactivate.SetText(((Activity) m_tContext).getString(R.string.sRouteMeasurementActivateRequestText));
	    			MeasuremetDeactivate.show(((Activity) m_tContext).getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_MEASUREMENT_ACTIVATE_REQUEST);
	    		}
	    		else
	    		{
	    			// Request start
	    			m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_START, Constants.PARAM_CB_MSG_KLICK, -1).sendToTarget();
	    		}
	    	}
	    }
	};
	
	//**************************************************************************************************************************
	@SuppressLint("HandlerLeak")
	Handler RouteMeasurementCallBackHandler = new Handler() 
    {
        // Drops every message except the dialog answer handled below.
        @Override
        public void handleMessage(Message msg) 
        { 
        	switch (msg.what) 
            {
	            case Constants.CB_MSG_MEASUREMENT_START: // answer of the "measurement already exists" dialog
	            	// Only a yes forwards the start, with the same arguments as a direct start
	            	// click; no or any other answer sends nothing.
	            	if(msg.arg1 == Constants.PARAM_CB_MSG_YES)
	            	{
	            		m_CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_START, Constants.PARAM_CB_MSG_KLICK, -1).sendToTarget();
	            	}
	            	break;
	            	
	            
                default:
                    break;
            }
        }
    };
    
    //**************************************************************************************************************************
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
       // Rows are recycled, so both branches below must set every property they touch; inflation
       // happens only when no old view is given.
       View view = convertView;
       if(view == null)
       {
	       LayoutInflater inflater = ((Activity)m_tContext).getLayoutInflater();
	       view = inflater.inflate(m_nLayoutResourceId, parent, false);            
       }
       
       CMeasuringPointItem pItem = getItem(position);
       
       TextView tTvMeasuringPointName = (TextView)view.findViewById(R.id.tv_MeasuringPointName);
       tTvMeasuringPointName.setText(pItem.GetMeasuringPointName());
       ImageView tImgMeasuringStatus = (ImageView)view.findViewById(R.id.img_MeasuringStatus);
       Functions.SetMeasurementStatusIcon(tImgMeasuringStatus, pItem.GetMeasuringStatus(), false);
       
       LinearLayout tLlMeasuringPointSelected = (LinearLayout)view.findViewById(R.id.ll_MeasuringPointSelected);
       
       // If more than one item is flagged, whichever selected row is drawn last owns the fields.
       if(pItem.GetSelected() == true)
       {
    	   tLlMeasuringPointSelected.setVisibility(LinearLayout.VISIBLE);
    	   
    	   m_CurreneSelectedMeasuringPointItem = pItem;
    	   tTvMeasuringPointName.setTypeface(Typeface.DEFAULT_BOLD);
    	   view.setBackgroundColor(m_tContext.getResources().getColor(R.color.col_voithbluemedium));
           
           // Reset before the lookup so a row without a picture never reports the previous result.
           m_bIsResourceExist = false;
           m_tImgMeasuringPointResource = (ImageView)view.findViewById(R.id.img_MeasuringPointResource);
           m_bmpPicture = null;
           
           // Get measuring point resource
           m_fileResource = new File(pItem.GetMeasuringFolder() + File.separator + Integer.toString(pItem.GetId()) + ".jpg");
           // First tries <folder>/<id>.jpg, so id 17 gives 17.jpg; only when that is missing and
           // the item reports a resource does it try RESOURCE_NAME_VC with the item's extension.
           // If neither exists, the add-picture icon is shown.
           if(m_fileResource.exists() == true)
           {
               m_bmpPicture = Functions.DecodeFileToBitmap(m_fileResource, 300);
               m_tImgMeasuringPointResource.setImageBitmap(m_bmpPicture);
               m_bIsResourceExist = true;
           }
           else
           {
        	   if(pItem.GetResourceExists() == true)
               {
            	   m_fileResource = new File(pItem.GetMeasuringFolder() + File.separator + Constants.RESOURCE_NAME_VC + "." + pItem.GetResourceExtension());
            	   if(m_fileResource.exists() == true)
            	   {
                       m_bmpPicture = Functions.DecodeFileToBitmap(m_fileResource, 300);
                       m_tImgMeasuringPointResource.setImageBitmap(m_bmpPicture);
                       m_bIsResourceExist = true;
                   }
               }
           }
           if(m_bIsResourceExist == false)
           {
               m_tImgMeasuringPointResource.setImageResource(R.drawable.draw_btn_add_picture);
           }
           
           // Each panel is made visible and wired on every bind, so a recycled view that was
           // unselected before gets its listeners.
           m_tLlMeasuringPointResource = (LinearLayout)view.findViewById(R.id.ll_MeasuringPointResource);
           m_tLlMeasuringPointResource.setVisibility(LinearLayout.VISIBLE);
           m_tLlMeasuringPointResource.setOnClickListener(MeasuringPointResourceClick);
           
           m_tLlMeasuringPointDetails = (LinearLayout)view.findViewById(R.id.ll_MeasuringPointDetails);
           m_tLlMeasuringPointDetails.setVisibility(LinearLayout.VISIBLE);
           m_tLlMeasuringPointDetails.setOnClickListener(MeasuringPointDetails);
           
           m_tImgMeasuringPointDetails = (ImageView)view.findViewById(R.id.img_MeasuringPointDetails);
           m_tTvMeasuringPointDetails = (TextView)view.findViewById(R.id.tv_MeasuringPointDetails);
           
           m_tLlMeasuringPointStartStop = (LinearLayout)view.findViewById(R.id.ll_MeasuringPointStartStop);
           m_tLlMeasuringPointStartStop.setVisibility(LinearLayout.VISIBLE);
           m_tLlMeasuringPointStartStop.setOnClickListener(MeasuringPointStartStopClick);
           
           m_tImgMeasuringPointStartStop = (ImageView)view.findViewById(R.id.img_MeasuringPointStartStop);
           m_tTvMeasuringPointStartStop = (TextView)view.findViewById(R.id.tv_MeasuringPointStartStop);
           m_tPbMeasuringPointName = (ProgressBar)view.findViewById(R.id.pb_MeasuringPointName);
           m_tPbMeasurement = (ProgressBar)view.findViewById(R.id.pb_Measurement);
           
           // The button keeps its mode, so a redraw during a running measurement still offers
           // the stop.
           SetStartStopButtonEnabled(!m_bIsStartMeasurement, m_bIsRouteStartContinue);
           
           // The details and picture buttons follow the same route flag as start/stop.
           SetDetailsButtonEnabled(m_bIsRouteStartContinue);
           
           SetResourceButtonEnabled(m_bIsRouteStartContinue);
       }
       else
       {
    	   // A recycled view may have been the selected row, so its panel, bold text and highlight
    	   // are reset here.
    	   tLlMeasuringPointSelected.setVisibility(LinearLayout.GONE);
    	   tTvMeasuringPointName.setTypeface(Typeface.DEFAULT);
    	   view.setBackgroundColor(m_tContext.getResources().getColor(android.R.color.transparent));
       }
       return view;   
    }
    
    //**************************************************************************************************************************
    @Override
    public boolean isEnabled(int i) 
    {
    	// The selected row reports itself disabled, so tapping it again does not fire the list's
    	// item click.
    	CMeasuringPointItem pItem = getItem(i);
		return !pItem.GetSelected();
    }
    
    //**************************************************************************************************************************
    @Override 
    public boolean areAllItemsEnabled() 
    {
    	// Makes the list ask isEnabled for each row.
    	return false; 
    }
    
    //**************************************************************************************************************************
    public CMeasuringPointItem SelectMeasuringPoint(int nMeasuringPoint)
	{
    	// Flags each item whose id equals nMeasuringPoint and clears the rest; with ids 5, 8, 9,
    	// asking for 8 selects the second item. If none matches, such as 42, the first item is
    	// selected and returned, so the list must not be empty. Repeated ids all get flagged and
    	// the last is returned.
    	CMeasuringPointItem CurrentSelectedMeasuringPoint = null;
    	boolean bMeasuringPointExist = false;
		for (int i = 0; i < m_aMeasuringPointList.size(); i++) 
		{ 
			if(m_aMeasuringPointList.get(i).GetId() == nMeasuringPoint)
			{
				m_aMeasuringPointList.get(i).SetSelected(true);
				CurrentSelectedMeasuringPoint = m_aMeasuringPointList.get(i);
				bMeasuringPointExist = true;
			}
			else
			{
				m_aMeasuringPointList.get(i).SetSelected(false);
			}
		}
		if(bMeasuringPointExist == false)
		{
			m_aMeasuringPointList.get(0).SetSelected(true);
			CurrentSelectedMeasuringPoint = m_aMeasuringPointList.get(0);
		}
		return CurrentSelectedMeasuringPoint;
		
	}
    
  //**************************************************************************************************************************
    public int SelectMeasuringPointIndex(int nMeasuringPointItemIndex)
	{
		// The index must not be negative; one at or past the end falls back to the first item, so
		// 5 in a list of 3 selects and returns 0.
		DeSelectAllMeasuringPoint();
		
		if(nMeasuringPointItemIndex < m_aMeasuringPointList.size())
		{
			m_aMeasuringPointList.get(nMeasuringPointItemIndex).SetSelected(true);
		}
		else{
			m_aMeasuringPointList.get(0).SetSelected(true);
			nMeasuringPointItemIndex = 0;
		}
		return nMeasuringPointItemIndex;
	}
    
    //**************************************************************************************************************************
    public void DeSelectAllMeasuringPoint()
	{
		// Only the flags change; rows show it on their next getView.
		for (int i = 0; i < m_aMeasuringPointList.size(); i++) 
		{
				m_aMeasuringPointList.get(i).SetSelected(false);
		}
	}
    
  //**************************************************************************************************************************
    private void SetButtonEnabled(LinearLayout tLlButton, ImageView tImgButton, TextView tTvButton, boolean bEnabled)
    {
    	// Each view may be null before the selected row is drawn; the resource button passes no
    	// text view, so only its panel and image change.
    	if(tLlButton != null)
    	{
    		tLlButton.setEnabled(bEnabled);
    	}
    	if(tImgButton != null)
    	{	
    		tImgButton.setEnabled(bEnabled);
    	}
        if(tTvButton != null)
        {	
        	// Enabled text gets the blue colour and disabled text the grey one.
        	if(bEnabled == true)
        	{
        		tTvButton.setTextColor(m_tContext.getResources().getColor(R.color.col_voithblue));
        	}
        	else
        	{
        		tTvButton.setTextColor(m_tContext.getResources().getColor(R.color.col_voithgraymedium));
        	}
        }
    }
  //**************************************************************************************************************************
    public void SetStartStopButtonEnabled(boolean bIsStart, boolean bEnabled)
    {
    	// Unlike SetButtonEnabled, these views are not null-checked, so call this only after the
    	// selected row has been drawn.
    	if(bIsStart == true)
    	{
    		m_tTvMeasuringPointStartStop.setText(m_tContext.getResources().getString(R.string.sRouteMeasuringPointStart));
    		m_tImgMeasuringPointStartStop.setImageResource(R.drawable.draw_btn_start);
    	}
    	else
    	{
    		m_tTvMeasuringPointStartStop.setText(m_tContext.getResources().getString(R.string.sRouteMeasuringPointStop));
    		m_tImgMeasuringPointStartStop.setImageResource(R.drawable.draw_btn_stop);
    	}
    	
    	// Recording the mode lets getView redraw in the same mode and lets the click choose stop
    	// or start.
    	m_bIsStartMeasurement = !bIsStart;
    	SetButtonEnabled(m_tLlMeasuringPointStartStop, m_tImgMeasuringPointStartStop, m_tTvMeasuringPointStartStop, bEnabled);
    }
    
  //**************************************************************************************************************************
    public void SetDetailsButtonEnabled(boolean bEnabled)
    {
    	SetButtonEnabled(m_tLlMeasuringPointDetails, m_tImgMeasuringPointDetails, m_tTvMeasuringPointDetails, bEnabled);
    }
    
    //**************************************************************************************************************************
    public void SetResourceButtonEnabled(boolean bEnabled)
    {
    	SetButtonEnabled(m_tLlMeasuringPointResource, m_tImgMeasuringPointResource, null, bEnabled);
    }
    
    //**************************************************************************************************************************
    public void SetProgressBarVisible(boolean bVisible)
    {
    	 // GONE rather than INVISIBLE, so hidden bars take no space; either bar is skipped while
    	 // null.
    	 if(m_tPbMeasuringPointName != null)
 		{
    		 if(bVisible == true)
    		 {
    			 m_tPbMeasuringPointName.setVisibility(View.VISIBLE);
    		 }
    		 else
    		 {
    			 m_tPbMeasuringPointName.setVisibility(View.GONE);
    		 }
 		}
    	 if(m_tPbMeasurement != null)
  		{
    		 if(bVisible == true)
    		 {
    			 m_tPbMeasurement.setVisibility(View.VISIBLE);
    		 }
    		 else
    		 {
    			 m_tPbMeasurement.setVisibility(View.GONE);
    		 }
  		}
    }
    
  //**************************************************************************************************************************
    public void SetProgressProgress(int nProgress)
    {
    	 // Does nothing until the selected row has been drawn.
    	 if(m_tPbMeasurement != null)
   		{
	    	 m_tPbMeasurement.setProgress(nProgress);
	     }
    }
}
