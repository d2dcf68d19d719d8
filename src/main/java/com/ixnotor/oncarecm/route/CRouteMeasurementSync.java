/*
 * Uploads a route's recorded measurement files and photos through the TCP/IP communication
 * interface on a background thread, while a dialog shows progress and offers a Cancel button.
 * SetValues must be called before onCreate, because onCreate starts the worker thread, which reads
 * the route, the section list and the measuring-point map. The worker posts progress to the UI
 * thread and reports an error or completion through CallBack. Cancel stops the worker, waits a
 * bounded time, and reports cancellation. Both the worker and the button clear
 * m_thrSynchronizeRoute while holding the dialog's lock.
 */
package com.ixnotor.oncarecm.route;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder;
import com.ixnotor.oncarecm.dialogs.CDialogFragment;
import com.ixnotor.oncarecm.pubic.Constants;

import java.io.File;
import java.util.ArrayList;

public class CRouteMeasurementSync extends CDialogFragment
{
	private CAdapterHolder.CRouteItem							m_RouteItem;
    private ArrayList<CAdapterHolder.CMeasuringPointSectionItem>m_aSection;
    /**
     * Keyed by each section's GetSection value; the worker expects a list for every section in
     * m_aSection.
     */
    private SparseArray<ArrayList<CAdapterHolder.CMeasuringPointItem>> m_aMeasuringPoint;
	
	private CThrSynchronizeRoute								m_thrSynchronizeRoute;
	
	private ProgressBar 										m_tPbRouteMeasurementSync;
	
	/**
	 * Only the references are stored, so the caller's lists are read by the worker thread while it
	 * runs.
	 */
	public void SetValues(CAdapterHolder.CRouteItem RouteItem, ArrayList<CAdapterHolder.CMeasuringPointSectionItem> aSection, SparseArray<ArrayList<CAdapterHolder.CMeasuringPointItem>> aMeasuringPoint)
	{
		m_RouteItem=RouteItem;
		m_aSection=aSection;
        m_aMeasuringPoint=aMeasuringPoint;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        this.m_sTitle=this.getActivity().getResources().getString(R.string.sRouteMeasurementSynchronisingTitle);
		this.m_nDialogContentResource=R.layout.view_route_measurement_sync;
		this.m_sButton1Text=this.getActivity().getResources().getString(R.string.sCancel);
		
		// The upload begins as soon as the dialog is created, with no separate start call.
		m_thrSynchronizeRoute=new CThrSynchronizeRoute();
		m_thrSynchronizeRoute.start();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void SetContentControlEvents(View tView)
	{
		super.SetContentControlEvents(tView);
		
		m_tPbRouteMeasurementSync=(ProgressBar)tView.findViewById(R.id.pb_RouteMeasurementSync);
	}
	
	@Override
	public void Button1Click()
	{
		super.Button1Click();
		
		// The field is copied to a local first because the worker may set it to null at any
		// moment.
		CThrSynchronizeRoute thrSynchronizeRoute=m_thrSynchronizeRoute;
		if(thrSynchronizeRoute!=null)   // The run may have ended already
			thrSynchronizeRoute.Cancel();
		synchronized(this)
		{
			m_thrSynchronizeRoute=null;
		}
		// Reported after Cancel returns, which waits at most the thread timeout.
		CallBack(Constants.CB_MSG_ROUTE_SYNC, Constants.PARAM_CB_MSG_CANCEL);
		dismiss();
	}
	
	private class CThrSynchronizeRoute extends Thread
	{
		/**
		 * Volatile so that a flag set from the UI thread is seen by the worker, which checks it
		 * once per measuring point.
		 */
		private volatile boolean m_bThreadTerminate=false;
		
		public CThrSynchronizeRoute()
		{
		}
		
		@Override
		public void run()
		{
			int						nCurMeasuringPoint, nNumberOfMeasuringPoints, nResult, i, j;
			boolean					bError;
			File					fileCSV, fileResource;
			ArrayList<CAdapterHolder.CMeasuringPointItem> aTmpMeasuringPoints;
			
			nCurMeasuringPoint=0;
			bError=false;
			nNumberOfMeasuringPoints=0;
			nResult=0;
			
			SetProgressBar(0);

			// Count measuring points to be synchronised
			for(i=0;i<m_aSection.size();i++)
			{
			    // Get current measuring point list
			    aTmpMeasuringPoints=m_aMeasuringPoint.get(m_aSection.get(i).GetSection());
				
				for(j=0;j<aTmpMeasuringPoints.size();j++)
				{
					if(aTmpMeasuringPoints.get(j).GetMeasuringStatus()!=Constants.MEASURING_STATUS_NO_VALUES)
						nNumberOfMeasuringPoints++;
				}
			}
			
			// With no points holding values, nothing is uploaded and DONE is still reported.
			if(nNumberOfMeasuringPoints>0)
			{
			    for(i=0;i<m_aSection.size();i++)
			    {
			        // Get current measuring point list
                    aTmpMeasuringPoints=m_aMeasuringPoint.get(m_aSection.get(i).GetSection());
                    
                    for(j=0;j<aTmpMeasuringPoints.size();j++)
                    {
                        if(aTmpMeasuringPoints.get(j).GetMeasuringStatus()!=Constants.MEASURING_STATUS_NO_VALUES)
                            nCurMeasuringPoint++;
                        // With 4 points holding values, the second of them gives 2*100/4 = 50; a
                        // point without values keeps the previous count, so the same percentage is
                        // shown again.
                        SetProgressBar(nCurMeasuringPoint*100/nNumberOfMeasuringPoints);
                        
                        // The CSV lives under the route path, then the section, then the point id,
                        // and is named after the id.
                        fileCSV=new File(m_AppObjects.m_FileManager.GetApplicationRoutePath()+File.separator+Integer.toString(aTmpMeasuringPoints.get(j).GetSection())+File.separator+Integer.toString(aTmpMeasuringPoints.get(j).GetId())+File.separator+Integer.toString(aTmpMeasuringPoints.get(j).GetId())+".csv");
                        if(fileCSV.exists())
                        {
                            // The running index and the total are passed along with the file.
                            nResult=m_AppObjects.m_CommunicationInterfaceTCPIP.SetMeasurementValues(aTmpMeasuringPoints.get(j).GetId(), m_RouteItem.GetId(), nCurMeasuringPoint, nNumberOfMeasuringPoints, fileCSV);
                            if(nResult!=Constants.ERROR_SONS_SUCCESS)
                            {
                                bError=true;
                                // This leaves only the inner loop; the check after it leaves the
                                // section loop as well.
                                break;
                            }
                        }
                        
                        // Looks for a photo in the same folder, which is uploaded under the route
                        // username.
                        fileResource=new File(m_AppObjects.m_FileManager.GetApplicationRoutePath()+File.separator+Integer.toString(aTmpMeasuringPoints.get(j).GetSection())+File.separator+Integer.toString(aTmpMeasuringPoints.get(j).GetId())+File.separator+Integer.toString(aTmpMeasuringPoints.get(j).GetId())+".jpg");
                        if(fileResource.exists())
                        {
                            nResult=m_AppObjects.m_CommunicationInterfaceTCPIP.SetResource(aTmpMeasuringPoints.get(j).GetId(), m_AppObjects.m_RouteSettings.GetRouteUsername(), fileResource);
                            
                            if(nResult!=Constants.ERROR_SONS_SUCCESS)
                            {
                                bError=true;
                                break;
                            }
                        }
                        
                        // Checked only after both uploads for a point finish, so an upload already
                        // in progress is never cut short.
                        if(m_bThreadTerminate)
                            break;
                    }
                    
                    if(bError||m_bThreadTerminate)
                        break;
			    }
			}
			
			// A cancelled run reports nothing here, since Button1Click already sent the cancel
			// message.
			if(bError)
				CallBack(Constants.CB_MSG_ROUTE_SYNC, Constants.PARAM_CB_MSG_ERROR, nResult);
			else if(!m_bThreadTerminate)
				CallBack(Constants.CB_MSG_ROUTE_SYNC, Constants.PARAM_CB_MSG_DONE);
				
			// Locks the outer dialog, the same monitor that Button1Click uses.
			synchronized(CRouteMeasurementSync.this)
			{
				m_thrSynchronizeRoute=null;
			}
		}
		
		public void Cancel()
		{
			m_bThreadTerminate=true;
			
			try
			{
				// If the worker is still inside an upload when the timeout passes, Cancel returns
				// while the thread keeps running.
				join(Constants.TERMINATE_THREAD_TIMOUT_MS);
			}
			catch(InterruptedException e)
			{
				// An interrupted wait is only logged, and the cancel continues.
				e.printStackTrace();
			}
		}
		
		private void SetProgressBar(final int nProgress)
		{
            // Progress bar updates must run on the UI thread, not on the sync thread; once the
            // dialog has gone there is none to update.
            Activity tActivity = getActivity();
            if (tActivity == null)
                return;
            tActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_tPbRouteMeasurementSync.setProgress(nProgress);
                }
            });
		}
	}
}
