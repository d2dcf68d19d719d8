/*
 * Runs the measuring screen for one route whose points are grouped into sections. SetValues
 * supplies the route, its sections and each section's point list, and must be called before the
 * view is built because SetControlEvents reads the route name. The user picks a section, then
 * works through its points; SelectionMeasuringPoint rebuilds the point list each time and keeps
 * the current section and point indexes. Adapter buttons, the running measurement, the dialogs and
 * image results all report back through RouteMeasurementCallBackHandler. That handler changes the
 * shared state and forwards anything it does not handle to the parent through CallBack.
 */
package com.ixnotor.oncarecm.route;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnotor.oncarecm.CFragment;
import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.activity.CShowPicture;
import com.ixnotor.oncarecm.adapter.CAdapterHolder;
import com.ixnotor.oncarecm.adapter.CMeasuringPointListAdapter;
import com.ixnotor.oncarecm.adapter.CMeasuringPointSectionListAdapter;
import com.ixnotor.oncarecm.dialogs.CInfoCustom;
import com.ixnotor.oncarecm.pubic.CCSVManager;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;

import java.io.File;
import java.util.ArrayList;

public class CRouteMeasurement extends CFragment
{
	private CAdapterHolder.CRouteItem m_RouteItem;
	private ArrayList<CAdapterHolder.CMeasuringPointSectionItem> m_aSection;
	/**
	 * Point lists are keyed by the value of GetSection() on a section item, not by the section's
	 * list position, so lookups always go through m_aSection.get(index).GetSection().
	 */
	private SparseArray<ArrayList<CAdapterHolder.CMeasuringPointItem>> m_aMeasuringPoint;
	/**
	 * Chooses the "continue" rather than the "start" label in SetMenuTitleView; Start and Break
	 * both set it to true.
	 */
	private boolean m_bContinueRoute;
	/**
	 * True after Start/Continue and false after Break; it decides which of the two route buttons
	 * is enabled and is passed to each new point list adapter.
	 */
	private boolean m_bIsRouteStartContinue;
	/**
	 * Records which panel is showing, the section list or the point list; the Start handler and
	 * the back key branch on it.
	 */
	private boolean m_bIsSectionVisible;
	
	private ArrayAdapter<CAdapterHolder.CMeasuringPointSectionItem> m_aMeasuringPointSectionList;
	/**
	 * Points of the section on screen; Next compares the point index against its size to decide
	 * whether to move on to the next section.
	 */
	private ArrayList<CAdapterHolder.CMeasuringPointItem> m_aCurrentMeasuringPoint;
	private ArrayAdapter<CAdapterHolder.CMeasuringPointItem> m_aMeasuringPointList;
	
	private ListView m_tLvSections;
	private ListView m_tLvMeasuringPoints;
	private LinearLayout m_tLlSectionsContent;
	private LinearLayout m_tLlMeasuringPointsContent;
	private LinearLayout m_tLlMeasuringPointsSectionTitle;
	private TextView m_tTvMeasuringPointSectionName;
	private ImageView m_tImgMeasuringPointSectionStatus;
	private LinearLayout m_tLlBtnPreviousMeasuringPoint;
	private ImageView m_tImgBtnPreviousMeasuringPoint;
	private LinearLayout m_tLlBtnNextMeasuringPoint;
	private ImageView m_tImgBtnNextMeasuringPoint;
	
	private LinearLayout m_tLlRouteStartContinue;
	private ImageView m_tImgRouteStartContinue;
	private TextView m_tTvRouteStartContinue;	
	private LinearLayout m_tLlRouteBreak;
	private ImageView m_tImgRouteBreak;
	private TextView m_tTvRouteBreak;
	private LinearLayout m_tLlRouteSynchronize;	
	private ImageView m_tImgRouteSynchronize;
	private TextView m_tTvRouteSynchronize;
	
	private CAdapterHolder.CMeasuringPointSectionItem m_CurrentSelectedMeasuringPointSection;
	private CAdapterHolder.CMeasuringPointItem m_CurrentSelectedMeasuringPoint;
	/**
	 * These two indexes are also written to the route settings by Start and Break, so a later
	 * Continue from the section list resumes at this point.
	 */
	private int m_nCurrentSectionItemIndex;
	private int m_nCurrentMeasuringPointItemIndex;
	
	/**
	 * At most one measurement is held; it is destroyed before a new one replaces it and again when
	 * the view is destroyed.
	 */
	private CRouteMeasurementAction m_RouteMeasurementAction = null;
	private boolean m_bIsMeasurementInProgress = false;
	
	/**
	 * Holds the sync dialog only while it is open; DONE and ERROR dismiss it and clear this field.
	 */
	private CRouteMeasurementSync m_RouteMeasurementSync = null;
	
	/**
	 * The root view is kept so SetMenuTitleView can rebuild the title after a state change or a
	 * configuration change.
	 */
	private View m_Curview;
	/**
	 * On first creation the section list is shown; later recreations of the view return to the
	 * point that was selected before.
	 */
	private boolean m_bFirstView = true;
	
	/**
	 * Choosing a section requests point 0; the adapter may correct that index inside
	 * SelectionMeasuringPoint.
	 */
	private AdapterView.OnItemClickListener SectionItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			SelectionMeasuringPoint(arg2, 0);
		}
	};	
	
	/**
	 * Choosing a point keeps the current section and passes only the new point position.
	 */
	private AdapterView.OnItemClickListener MeasuringPointItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			SelectionMeasuringPoint(m_nCurrentSectionItemIndex, arg2);
		}
	};		
	
	private View.OnClickListener MeasuringPointsSectionTitle = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			SectionVisible(true);
		}
	};	
	
	/**
	 * From the section list, this resumes at the indexes stored in the route settings. From the
	 * point list, it starts at the shown point and stores that point as the resume position.
	 */
	private View.OnClickListener RouteStartContinueClick = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			m_bContinueRoute = true;
			m_bIsRouteStartContinue = true;
			// The title is rebuilt so the enabled states follow the new flag values.
			SetMenuTitleView(m_Curview);
			if(m_bIsSectionVisible)
				SelectionMeasuringPoint(m_AppObjects.m_RouteSettings.GetCurrentSectionIndex(), m_AppObjects.m_RouteSettings.GetCurrentMeasuringPointIndex());
			else
			{
				SelectionMeasuringPoint(m_nCurrentSectionItemIndex, m_nCurrentMeasuringPointItemIndex);
				m_AppObjects.m_RouteSettings.SetCurrentSectionIndex(m_nCurrentSectionItemIndex);				
				m_AppObjects.m_RouteSettings.SetCurrentMeasuringPointIndex(m_nCurrentMeasuringPointItemIndex);
			}
		}
	};	
	
	/**
	 * Break clears the start flag and stores the current indexes, so Continue from the section
	 * list can resume at this point.
	 */
	private View.OnClickListener RouteBreakClick = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			m_bContinueRoute = true;
			m_bIsRouteStartContinue = false;
			SetMenuTitleView(m_Curview);
			// The point list is only rebuilt when it is showing, so its adapter receives the new
			// start flag; if the section list is open, it stays open.
			if(!m_bIsSectionVisible)
				SelectionMeasuringPoint(m_nCurrentSectionItemIndex, m_nCurrentMeasuringPointItemIndex);
			m_AppObjects.m_RouteSettings.SetCurrentSectionIndex(m_nCurrentSectionItemIndex);
			m_AppObjects.m_RouteSettings.SetCurrentMeasuringPointIndex(m_nCurrentMeasuringPointItemIndex);
		}
	};	

	/**
	 * Offers cancel, erase and sync; the answer comes back as CB_MSG_ROUTE_SYNC, whose handler
	 * branch acts on PARAM_CB_MSG_ERASE and PARAM_CB_MSG_SYNC.
	 */
	private View.OnClickListener RouteSynchronizeClick = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			CInfoCustom SyncRouteDialog = new CInfoCustom();
			SyncRouteDialog.SetParam(m_AppObjects, RouteMeasurementCallBackHandler);
			SyncRouteDialog.SetCallBackMessageWhat(Constants.CB_MSG_ROUTE_SYNC);
			SyncRouteDialog.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_CANCEL);
			SyncRouteDialog.SetButton2(Constants.BTN_INFO_CUSTOM_DIALOG_ERASE);
			SyncRouteDialog.SetButton3(Constants.BTN_INFO_CUSTOM_DIALOG_SYNC);
			SyncRouteDialog.SetTitle(getResources().getString(R.string.sSyncRouteTitle));
			SyncRouteDialog.SetText(getResources().getString(R.string.sSyncRouteText));
			SyncRouteDialog.show(getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_SYNC);						
		}
	};			
	
	/**
	 * Steps back one point, or from point 0 to the last point of the previous section. Example:
	 * section 2 at point 0, with section 1 holding 4 points, moves to section 1, point 3. The
	 * button is disabled at the first point of the first section.
	 */
	private View.OnClickListener PreviousMeasuringPointClick = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			if(m_nCurrentMeasuringPointItemIndex != 0)
				m_nCurrentMeasuringPointItemIndex--;
			else
			{
				m_nCurrentSectionItemIndex--;
				m_nCurrentMeasuringPointItemIndex = m_aMeasuringPoint.get(m_aSection.get(m_nCurrentSectionItemIndex).GetSection()).size()-1;
			}
			SelectionMeasuringPoint(m_nCurrentSectionItemIndex, m_nCurrentMeasuringPointItemIndex);
		}
	};	
	
	/**
	 * Steps forward one point, or from the last point to point 0 of the next section. The button
	 * is disabled at the last point of the last section.
	 */
	private View.OnClickListener NextMeasuringPointClick = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			if(m_nCurrentMeasuringPointItemIndex < (m_aCurrentMeasuringPoint.size()-1))
				m_nCurrentMeasuringPointItemIndex++;
			else
			{
				m_nCurrentSectionItemIndex++;
				m_nCurrentMeasuringPointItemIndex = 0;
			}
			SelectionMeasuringPoint(m_nCurrentSectionItemIndex, m_nCurrentMeasuringPointItemIndex);			
		}
	};	
	
	/**
	 * Central dispatcher for the adapter buttons, the measurement action, the dialogs and the
	 * image follow-ups. Message codes it does not handle go to the parent through CallBack.
	 */
	private Handler RouteMeasurementCallBackHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			int nProgress;
			
			switch(msg.what)
			{
				// Progress is split into bands: waiting covers 0 to 30, samples cover 30 to 80 and
				// CSV building covers 80 to 100.
				case Constants.CB_MSG_MEASUREMENT_WAIT:
					switch(msg.arg1)
					{
						case Constants.PARAM_CB_MSG_PROGRESS:
							nProgress = 0;
							// Maps a 0 to 100 percent value onto 0 to 30 with integer division;
							// for example, arg2 50 gives 15 and arg2 33 gives 9.
							nProgress += (30*msg.arg2)/100;
							((CMeasuringPointListAdapter)m_aMeasuringPointList).SetProgressProgress(nProgress);
							break;
					}
					break;
				case Constants.CB_MSG_MEASUREMENT_START:
					switch(msg.arg1)
					{
						// Once the start is reported done, the start/stop, details and resource
						// buttons are locked in the list.
						case Constants.PARAM_CB_MSG_DONE:
				    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetStartStopButtonEnabled(false, true);
				    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetDetailsButtonEnabled(false);
				    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetResourceButtonEnabled(false);
							break;
						// Any earlier action is destroyed first so only one runs. If Start returns
						// false, the screen is left unchanged and does not enter in-progress mode.
						case Constants.PARAM_CB_MSG_KLICK:	
							if(m_RouteMeasurementAction != null)
								m_RouteMeasurementAction.Destroy();
							m_RouteMeasurementAction = new CRouteMeasurementAction(getActivity(), m_AppObjects, m_CurrentSelectedMeasuringPoint, RouteMeasurementCallBackHandler);
							if(m_RouteMeasurementAction.Start())
							{
								SetMeasurementInProgress(true);
								// The point's previous CSV file is removed once the new
								// measurement has started.
								Functions.RemoveCSVFile(m_AppObjects.m_FileManager, m_CurrentSelectedMeasuringPoint);
								((CMeasuringPointListAdapter)m_aMeasuringPointList).SetStartStopButtonEnabled(false, false);
					    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetDetailsButtonEnabled(false);
					    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetResourceButtonEnabled(false);
					    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetProgressBarVisible(true);
							}
							break;
					}
					break;
				case Constants.CB_MSG_MEASUREMENT_STOP:
					switch(msg.arg1)
					{
						// Buttons stay locked until the action reports
						// CB_MSG_MEASUREMENT_COMPLETE, which restores them.
						case Constants.PARAM_CB_MSG_KLICK:
				    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetStartStopButtonEnabled(false, false);
				    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetDetailsButtonEnabled(false);
				    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetResourceButtonEnabled(false);
				    		if(m_RouteMeasurementAction != null)
				    			m_RouteMeasurementAction.Stop();
				    		break;
						// A manual stop is posted again as COMPLETE with CANCEL, so it runs
						// through the same cleanup path on a later pass of the message loop.
						case Constants.PARAM_CB_MSG_MANUAL:
				    		RouteMeasurementCallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_COMPLETE, Constants.PARAM_CB_MSG_CANCEL, -1).sendToTarget();
				    		break;
					}					
					break;
				// Sets the point's status from arg1. On error or cancel the CSV file is removed,
				// so only a completed measurement leaves a file. For any arg1, the buttons are
				// then restored, the list rebuilt and in-progress mode ended.
				case Constants.CB_MSG_MEASUREMENT_COMPLETE:
					if(msg.arg1 == Constants.PARAM_CB_MSG_DONE)
					{
						m_CurrentSelectedMeasuringPoint.SetMeasuringStatus(Constants.MEASURING_STATUS_ALL_VALUES);
						Functions.SetToastText(getResources().getString(R.string.sRouteMeasuringDone), getActivity(), true);																								
					}
					if(msg.arg1 == Constants.PARAM_CB_MSG_ERROR)
					{
						m_CurrentSelectedMeasuringPoint.SetMeasuringStatus(Constants.MEASURING_STATUS_NO_VALUES);
						Functions.SetToastText(getResources().getString(R.string.sRouteMeasuringNotSuccessful), getActivity(), true);																								
						Functions.RemoveCSVFile(m_AppObjects.m_FileManager, m_CurrentSelectedMeasuringPoint);
					}
					if(msg.arg1 == Constants.PARAM_CB_MSG_CANCEL)
					{
						m_CurrentSelectedMeasuringPoint.SetMeasuringStatus(Constants.MEASURING_STATUS_NO_VALUES);
						Functions.SetToastText(getResources().getString(R.string.sRouteMeasuringCancel), getActivity(), true);																								
						Functions.RemoveCSVFile(m_AppObjects.m_FileManager, m_CurrentSelectedMeasuringPoint);
					}
					((CMeasuringPointListAdapter)m_aMeasuringPointList).SetStartStopButtonEnabled(true, true);
		    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetDetailsButtonEnabled(true);
		    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetResourceButtonEnabled(true);
		    		((CMeasuringPointListAdapter)m_aMeasuringPointList).SetProgressBarVisible(false);
		    		// The section's status is recomputed from its points before the list is
		    		// rebuilt, so the header icon shows the new result.
		    		Functions.SetSectionStatus(m_CurrentSelectedMeasuringPointSection, m_aCurrentMeasuringPoint);
		    		// This reselect runs before in-progress mode ends, so the Previous/Next
		    		// enabled states are already set when the locks are lifted.
		    		SelectionMeasuringPoint(m_nCurrentSectionItemIndex, m_nCurrentMeasuringPointItemIndex);
		    		SetMeasurementInProgress(false);					
					break;
				case Constants.CB_MSG_MEASUREMENT_SAMPLE_COUNT:
					nProgress = 30;
					// Maps the sample count onto 30 to 80; for example, sample 5 of 10 gives 30 +
					// 250/10 = 55.
					nProgress += (50*msg.arg1)/msg.arg2;
					((CMeasuringPointListAdapter)m_aMeasuringPointList).SetProgressProgress(nProgress);
					break;
				case Constants.CB_MSG_ROUTE_SYNC:
					switch(msg.arg1)
					{
						// When sync succeeds, the sync dialog is closed and a confirmation is
						// shown; its OK arrives as CB_MSG_ROUTE_SYNC_COMPLETED.
						case Constants.PARAM_CB_MSG_DONE:
							if(m_RouteMeasurementSync != null)
							{
								m_RouteMeasurementSync.dismiss();
								m_RouteMeasurementSync = null;
							}
							CInfoCustom RouteCompleted = new CInfoCustom();
							RouteCompleted.SetParam(m_AppObjects, RouteMeasurementCallBackHandler);
							RouteCompleted.SetCallBackMessageWhat(Constants.CB_MSG_ROUTE_SYNC_COMPLETED);
							RouteCompleted.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_OK);
							RouteCompleted.SetTitle(getResources().getString(R.string.sRouteMeasurementSyncCompletedTitle));
							RouteCompleted.SetText(getResources().getString(R.string.sRouteMeasurementSyncCompletedText));
							RouteCompleted.show(getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_SYNC_COMPLETED);
							break;
						case Constants.PARAM_CB_MSG_ERROR:
							if(m_RouteMeasurementSync != null)
							{
								m_RouteMeasurementSync.dismiss();
								m_RouteMeasurementSync = null;
							}
							CInfoCustom RouteSync = new CInfoCustom();
							RouteSync.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_OK);
							RouteSync.SetTitle(getResources().getString(R.string.sRouteMeasurementSyncErrorTitle));
							// The text is the base message, a newline, the text for error code
							// arg2, then the code in brackets; for example, code 12 ends in "
							// (12)".
							RouteSync.SetText(new StringBuilder(getResources().getString(R.string.sRouteMeasurementSyncErrorText)).append("\n").append(Functions.GetErrorText(getActivity(), msg.arg2)).append(" (").append(Integer.toString(msg.arg2)).append(")").toString());
							RouteSync.show(getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_SYNC_ERROR);						
							break;
						// Erasing asks for confirmation first; the answer arrives as
						// CB_MSG_ROUTE_ERASE.
						case Constants.PARAM_CB_MSG_ERASE:
							CInfoCustom RouteErase = new CInfoCustom();
							RouteErase.SetParam(m_AppObjects, RouteMeasurementCallBackHandler);
							RouteErase.SetCallBackMessageWhat(Constants.CB_MSG_ROUTE_ERASE);
							RouteErase.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_NO);
							RouteErase.SetButton2(Constants.BTN_INFO_CUSTOM_DIALOG_YES);
							RouteErase.SetTitle(getResources().getString(R.string.sRouteEraseTitle));
							RouteErase.SetText(getResources().getString(R.string.sRouteEraseText));
							RouteErase.show(getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_ERASE);							
							break;
						case Constants.PARAM_CB_MSG_SYNC:
							// Sync starts only when every section reports
							// MEASURING_STATUS_ALL_VALUES. The loop stops at the first section
							// that does not, and an empty section list counts as complete.
							boolean bAreAllMeasuringPointsDone = true;
							for(int i = 0; i < m_aSection.size(); i++)
							{
								if(m_aSection.get(i).GetMeasuringStatus() != Constants.MEASURING_STATUS_ALL_VALUES)
								{
									bAreAllMeasuringPointsDone = false;
									break;
								}
							}
							if(bAreAllMeasuringPointsDone)
							{
								m_RouteMeasurementSync = new CRouteMeasurementSync();
								m_RouteMeasurementSync.SetParam(m_AppObjects, RouteMeasurementCallBackHandler);
								// The sync dialog receives the same section and point collections
								// this screen edits, not copies made here.
								m_RouteMeasurementSync.SetValues(m_RouteItem, m_aSection, m_aMeasuringPoint);				
								m_RouteMeasurementSync.show(getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_SYNC_ACTION);
							}	
							else
							{
								CInfoCustom RouteNotCompletely = new CInfoCustom();
								RouteNotCompletely.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_OK);
								RouteNotCompletely.SetTitle(getResources().getString(R.string.sRouteNotCompletelyTitle));
								RouteNotCompletely.SetText(getResources().getString(R.string.sRouteNotCompletelyText));
								RouteNotCompletely.show(getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_NOT_COMPLETELY);								
							}
							break;
					}
					break;
				// After sync, the route settings are reset to no loaded route and index 0/0, the
				// route directory is purged and the home screen is shown.
				case Constants.CB_MSG_ROUTE_SYNC_COMPLETED:
					if(msg.arg1 == Constants.PARAM_CB_MSG_OK)
					{
						m_AppObjects.m_RouteSettings.SetRouteMeasurementLoadDone(false);							
						m_AppObjects.m_RouteSettings.SetCurrentSectionIndex(0);
						m_AppObjects.m_RouteSettings.SetCurrentMeasuringPointIndex(0);
						Functions.PurgeDirectory(new File(m_AppObjects.m_FileManager.GetApplicationRoutePath()));
						CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_HOME);
					}
					break;
				// On Yes, erase purges the route directory and goes home; unlike sync completion,
				// it leaves the route settings untouched.
				case Constants.CB_MSG_ROUTE_ERASE:
					if(msg.arg1 == Constants.PARAM_CB_MSG_YES)
					{
						Functions.PurgeDirectory(new File(m_AppObjects.m_FileManager.GetApplicationRoutePath()));	
						CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_HOME);
					}
					break;
				// After the home screen is requested, clicking Break runs its handler, which
				// stores the current indexes as the resume position.
				case Constants.CB_MSG_ROUTE_BREAK:
					if(msg.arg1 == Constants.PARAM_CB_MSG_YES)
					{
						CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_HOME);							
						m_tLlRouteBreak.performClick();
					}
					break;
				case Constants.CB_MSG_ROUTE_MEASUREMENT_DETAILS:
					// Details are handed to the parent together with the current section and point
					// indexes.
					CallBack(Constants.CB_MSG_ROUTE_MEASUREMENT_DETAILS, m_nCurrentSectionItemIndex, m_nCurrentMeasuringPointItemIndex);
					break;			    	
				case Constants.CB_MSG_ROUTE_MEASUREMENT_RESOURCE:
					// With arg1 1, obj carries an existing picture file to show; any other value
					// opens the chooser to pick a new attachment.
					if(msg.arg1 == 1)
					{
						File file = (File) msg.obj;
						Intent intentPicture = new Intent(getActivity(), CShowPicture.class);
						intentPicture.putExtra("FilePath", file.getPath());
						intentPicture.putExtra("MeasuringPointId", m_CurrentSelectedMeasuringPoint.GetId());
						startActivityForResult(intentPicture, Constants.ACTIVITY_REQUEST_SHOW_IMAGE);				
					}
					else
						LoadAttachement();
					break;					
				case Constants.CB_MSG_ROUTE_MEASUREMENT_GET_IMAGE:
					// Sent from onActivityResult; rebuilding the list shows the new attachment
					// state.
					if(msg.arg1 == Constants.PARAM_CB_MSG_DONE)
						SelectionMeasuringPoint(m_nCurrentSectionItemIndex, m_nCurrentMeasuringPointItemIndex);	
					break;					
				// Consumed here so it is not passed on to the parent
				case Constants.CB_MSG_ROUTE_MEASUREMENT_ACTION:
					// Consumed here so it is not passed on to the parent
					break;
				case Constants.CB_MSG_CSV_BUILD:
					if(msg.arg1 == Constants.PARAM_CB_MSG_PROGRESS)
					{
						nProgress = 80;
						// Maps CSV progress onto 80 to 100; for example, 50 percent gives 80 + 10
						// = 90.
						nProgress += (20*msg.arg2)/100;
						((CMeasuringPointListAdapter)m_aMeasuringPointList).SetProgressProgress(nProgress);
					}
					break;
				default:
		    		// Any other message code goes to the parent with all its arguments unchanged.
		    		CallBack(msg.what, msg.arg1, msg.arg2, msg.obj);	
					break;						
			}
		}
	};	
	
    /**
     * Keeps references to the caller's route, sections and point map; later status and resource
     * changes made here act on those same objects.
     */
    public void SetValues(CAdapterHolder.CRouteItem RouteItem, ArrayList<CAdapterHolder.CMeasuringPointSectionItem> aSection, SparseArray<ArrayList<CAdapterHolder.CMeasuringPointItem>> aMeasuringPoint, boolean bContinueRoute)
    {
    	m_RouteItem = RouteItem;
    	m_aSection = aSection;
    	m_aMeasuringPoint = aMeasuringPoint;
    	m_bContinueRoute = bContinueRoute;
    }    
    
	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		// The layout is inflated on every call; when m_bRestart is set, the bare layout is
		// returned without wiring controls or selecting anything.
		m_Curview = inflater.inflate(R.layout.lay_route_measurement, container, false);	
		
		if(!m_bRestart)
		{
			SetControlEvents(m_Curview);
			if(m_bFirstView)
			{
				m_bIsRouteStartContinue = false;
				SectionVisible(true);
				m_bFirstView = false;
			}		
			else
			{
				// A rebuilt view recomputes the section status and reselects the earlier point so
				// the point list shows again.
				Functions.SetSectionStatus(m_CurrentSelectedMeasuringPointSection, m_aCurrentMeasuringPoint);
				SelectionMeasuringPoint(m_nCurrentSectionItemIndex, m_nCurrentMeasuringPointItemIndex);																			
			}
		}		
        
		return m_Curview;
	}		
	
	@Override
	public void onDestroyView()
	{	
		super.onDestroyView();
    	
    	// Destroys the measurement action and clears the custom action bar view set for landscape.
    	if(m_RouteMeasurementAction != null)
    		m_RouteMeasurementAction.Destroy();
    	
    	Functions.SetActionBarView(getActivity(), null);
	}	    
	
	/**
	 * Binds the list and panel views to fields and attaches their listeners. SetMenuTitleView runs
	 * first so the route buttons exist before any selection code enables them.
	 */
	private void SetControlEvents(View tView)
	{
        TextView tTvRouteName = (TextView) tView.findViewById(R.id.tv_RouteName);
        tTvRouteName.setText(m_RouteItem.GetName());

        SetMenuTitleView(tView);
        
        m_tLvSections = (ListView) tView.findViewById(R.id.lv_Sections);
        m_tLvMeasuringPoints = (ListView) tView.findViewById(R.id.lv_MeasuringPoints);
        m_tLlSectionsContent = (LinearLayout) tView.findViewById(R.id.ll_SectionsContent);
        m_tLlMeasuringPointsContent = (LinearLayout) tView.findViewById(R.id.ll_MeasuringPointsContent);
        m_tLlMeasuringPointsSectionTitle = (LinearLayout) tView.findViewById(R.id.ll_MeasuringPointsSectionTitle);
        m_tTvMeasuringPointSectionName = (TextView) tView.findViewById(R.id.tv_MeasuringPointSectionName);
        m_tImgMeasuringPointSectionStatus = (ImageView) tView.findViewById(R.id.img_MeasuringPointSectionStatus);       
        m_tLlBtnPreviousMeasuringPoint = (LinearLayout) tView.findViewById(R.id.ll_BtnPreviousMeasuringPoint);
        m_tImgBtnPreviousMeasuringPoint = (ImageView) tView.findViewById(R.id.img_BtnPreviousMeasuringPoint);     
        m_tLlBtnNextMeasuringPoint = (LinearLayout) tView.findViewById(R.id.ll_BtnNextMeasuringPoint);       
        m_tImgBtnNextMeasuringPoint = (ImageView) tView.findViewById(R.id.img_BtnNextMeasuringPoint);          
               
        m_tLvSections.setOnItemClickListener(SectionItemClick);
        m_tLvMeasuringPoints.setOnItemClickListener(MeasuringPointItemClick);
        m_tLlMeasuringPointsSectionTitle.setOnClickListener(MeasuringPointsSectionTitle);
        m_tLlBtnPreviousMeasuringPoint.setOnClickListener(PreviousMeasuringPointClick);
        m_tLlBtnNextMeasuringPoint.setOnClickListener(NextMeasuringPointClick);                
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    
		SetMenuTitleView(m_Curview);
	}	
	
	/**
	 * Inflates a new title bar on every call: in portrait it goes into the layout's frame, in
	 * landscape into the action bar. The route button fields are looked up again each time, so
	 * they always point at the newest title, which SetMeasurementInProgress relies on.
	 */
	private void SetMenuTitleView(View tView)
	{
		View tViewRouteTitle = LayoutInflater.from(getActivity()).inflate(R.layout.title_menu_route_measurement, null);
		FrameLayout tFlMenuTitle = (FrameLayout) tView.findViewById(R.id.fl_TitleMenu);
		View tViewDivider = tView.findViewById(R.id.view_Divider);
		
		if(Functions.GetScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT)
		{
	        tViewDivider.setVisibility(View.VISIBLE);
			tFlMenuTitle.removeAllViews();
			tFlMenuTitle.addView(tViewRouteTitle);
			tFlMenuTitle.setVisibility(View.VISIBLE);	
			Functions.SetActionBarView(getActivity(), null);	
		}
		else
		{
			tViewDivider.setVisibility(View.GONE);
			tFlMenuTitle.removeAllViews();
			tFlMenuTitle.setVisibility(View.GONE);
			Functions.SetActionBarView(getActivity(), tViewRouteTitle);
		}
		
        m_tLlRouteStartContinue = (LinearLayout) tViewRouteTitle.findViewById(R.id.ll_RouteStartContinue);
        m_tLlRouteStartContinue.setOnClickListener(RouteStartContinueClick);
        m_tImgRouteStartContinue = (ImageView) tViewRouteTitle.findViewById(R.id.img_RouteStartContinue);
        m_tTvRouteStartContinue = (TextView) tViewRouteTitle.findViewById(R.id.tv_RouteStartContinue);
        if(m_bContinueRoute)
            m_tTvRouteStartContinue.setText(getResources().getString(R.string.sRouteContinue));	            	        		
        else
            m_tTvRouteStartContinue.setText(getResources().getString(R.string.sRouteStart));
        m_tLlRouteBreak = (LinearLayout) tViewRouteTitle.findViewById(R.id.ll_RouteBreak);
        m_tLlRouteBreak.setOnClickListener(RouteBreakClick);
        m_tImgRouteBreak = (ImageView) tViewRouteTitle.findViewById(R.id.img_RouteBreak);
        m_tTvRouteBreak = (TextView) tViewRouteTitle.findViewById(R.id.tv_RouteBreak);
        m_tLlRouteSynchronize = (LinearLayout) tViewRouteTitle.findViewById(R.id.ll_RouteSynchronize);	            
        m_tLlRouteSynchronize.setOnClickListener(RouteSynchronizeClick);
        m_tImgRouteSynchronize = (ImageView) tViewRouteTitle.findViewById(R.id.img_RouteSynchronize);
        m_tTvRouteSynchronize = (TextView) tViewRouteTitle.findViewById(R.id.tv_RouteSynchronize);
        
        // After Start/Continue only Break and Sync are enabled; otherwise Start and Sync are. Sync
        // is enabled in both cases.
        if(m_bIsRouteStartContinue)
        {
    		Functions.SetButtonEnabled(m_tLlRouteStartContinue, m_tImgRouteStartContinue, m_tTvRouteStartContinue, getActivity(), false);
    		Functions.SetButtonEnabled(m_tLlRouteBreak, m_tImgRouteBreak, m_tTvRouteBreak, getActivity(), true);	         
    		Functions.SetButtonEnabled(m_tLlRouteSynchronize, m_tImgRouteSynchronize, m_tTvRouteSynchronize, getActivity(), true);
        }
        else
        {
    		Functions.SetButtonEnabled(m_tLlRouteStartContinue, m_tImgRouteStartContinue, m_tTvRouteStartContinue, getActivity(), true);
    		Functions.SetButtonEnabled(m_tLlRouteBreak, m_tImgRouteBreak, m_tTvRouteBreak, getActivity(), false);	         
    		Functions.SetButtonEnabled(m_tLlRouteSynchronize, m_tImgRouteSynchronize, m_tTvRouteSynchronize, getActivity(), true);            	
        }
	}
	
	/**
	 * Showing the sections creates a new section adapter each time, so status changes appear, and
	 * hides Previous/Next, which only apply to the point list.
	 */
	private void SectionVisible(boolean bVisible)
	{
		m_bIsSectionVisible = bVisible;
		
		if(bVisible)
		{
			// Init ListAdapter
			m_aMeasuringPointSectionList = new CMeasuringPointSectionListAdapter(getActivity(), R.layout.adapter_measuring_point_section_item, m_aSection);
			m_tLvSections.setAdapter(m_aMeasuringPointSectionList);
        	m_tLlSectionsContent.setVisibility(View.VISIBLE);
			m_tLlMeasuringPointsContent.setVisibility(View.GONE);
			m_tLlBtnPreviousMeasuringPoint.setVisibility(View.GONE);
			m_tLlBtnNextMeasuringPoint.setVisibility(View.GONE);
		}
		else
		{
        	m_tLlSectionsContent.setVisibility(View.GONE);
			m_tLlMeasuringPointsContent.setVisibility(View.VISIBLE);
			m_tLlBtnPreviousMeasuringPoint.setVisibility(View.VISIBLE);
			m_tLlBtnNextMeasuringPoint.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Entering progress mode disables the point list, the section title, Previous/Next and all
	 * three route buttons. Leaving it re-enables the list and title and rebuilds the title so the
	 * route buttons follow the start flag again.
	 */
	private void SetMeasurementInProgress(boolean bIsInProgress)
	{
		m_bIsMeasurementInProgress = bIsInProgress;
		
		if(bIsInProgress)
		{
			m_tLvMeasuringPoints.setEnabled(false);
			m_tLlMeasuringPointsSectionTitle.setEnabled(false);
    		Functions.SetButtonEnabled(m_tLlBtnPreviousMeasuringPoint, m_tImgBtnPreviousMeasuringPoint, null, getActivity(), false);
    		Functions.SetButtonEnabled(m_tLlBtnNextMeasuringPoint, m_tImgBtnNextMeasuringPoint, null, getActivity(), false);        		
    		Functions.SetButtonEnabled(m_tLlRouteStartContinue, m_tImgRouteStartContinue, m_tTvRouteStartContinue, getActivity(), false);
    		Functions.SetButtonEnabled(m_tLlRouteBreak, m_tImgRouteBreak, m_tTvRouteBreak, getActivity(), false);	         
    		Functions.SetButtonEnabled(m_tLlRouteSynchronize, m_tImgRouteSynchronize, m_tTvRouteSynchronize, getActivity(), false);	               		
		}
		else
		{
			m_tLvMeasuringPoints.setEnabled(true);
			m_tLlMeasuringPointsSectionTitle.setEnabled(true);
			SetMenuTitleView(m_Curview);
		}
	}
	
	/**
	 * During a measurement this only warns. On the section list it asks whether to break the
	 * route, with the answer arriving as CB_MSG_ROUTE_BREAK. On the point list it returns to the
	 * sections. The method returns false on every path.
	 */
	@Override
	public boolean OnBackPressed()
	{
		if(m_bIsMeasurementInProgress)
		{
			CInfoCustom DialogMeasurementIsRunning = new CInfoCustom();
			DialogMeasurementIsRunning.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_OK);
			DialogMeasurementIsRunning.SetTitle(getResources().getString(R.string.sMeasurementIsRunningTitle));
			DialogMeasurementIsRunning.SetText(getResources().getString(R.string.sMeasurementIsRunningText));
			DialogMeasurementIsRunning.show(getFragmentManager(), Constants.FRAGMENT_TAG_MEASUREMENT_IS_RUNNING);					
		}
		else
		{
			if(m_bIsSectionVisible)
			{
				CInfoCustom DialogBreakRoute = new CInfoCustom();
				DialogBreakRoute.SetParam(m_AppObjects, RouteMeasurementCallBackHandler);
				DialogBreakRoute.SetCallBackMessageWhat(Constants.CB_MSG_ROUTE_BREAK);
				DialogBreakRoute.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_NO);
				DialogBreakRoute.SetButton2(Constants.BTN_INFO_CUSTOM_DIALOG_YES);
				DialogBreakRoute.SetTitle(getResources().getString(R.string.sRouteMeasurementBreakTitle));
				DialogBreakRoute.SetText(getResources().getString(R.string.sRouteMeasurementBreakText));
				DialogBreakRoute.show(getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_BREAK);
			}
			else
				SectionVisible(true);
		}
		return false;
	}
	
	/**
	 * Selects a point and always switches to the point panel. The previous adapter is destroyed
	 * before a new one is built for the section's points. The adapter's SelectMeasuringPointIndex
	 * returns the index actually used, which replaces the requested one in the field and in the
	 * selected point.
	 */
	private void SelectionMeasuringPoint(int nSectionItemIndex, int nMeasuringPointItemIndex)
	{
		m_CurrentSelectedMeasuringPointSection = m_aSection.get(nSectionItemIndex);
		m_nCurrentSectionItemIndex = nSectionItemIndex;
		m_nCurrentMeasuringPointItemIndex = nMeasuringPointItemIndex;
		
		// Init ListAdapter
		m_aCurrentMeasuringPoint = m_aMeasuringPoint.get(m_CurrentSelectedMeasuringPointSection.GetSection());
		if(m_aMeasuringPointList != null)
			((CMeasuringPointListAdapter)m_aMeasuringPointList).Destroy();
		m_aMeasuringPointList = new CMeasuringPointListAdapter(getActivity(), R.layout.adapter_measuring_point_item, m_aCurrentMeasuringPoint, m_bIsRouteStartContinue, m_AppObjects, RouteMeasurementCallBackHandler);
		int i = ((CMeasuringPointListAdapter)m_aMeasuringPointList).SelectMeasuringPointIndex(nMeasuringPointItemIndex);
		m_nCurrentMeasuringPointItemIndex = i;
		m_CurrentSelectedMeasuringPoint = m_aCurrentMeasuringPoint.get(i);
		m_tLvMeasuringPoints.setAdapter(m_aMeasuringPointList);
		m_tLvMeasuringPoints.setSelection(i);
		m_tTvMeasuringPointSectionName.setText(m_CurrentSelectedMeasuringPointSection.GetSectionName());
		Functions.SetMeasurementStatusIcon(m_tImgMeasuringPointSectionStatus, m_CurrentSelectedMeasuringPointSection.GetMeasuringStatus(), false);
		
		// Button states follow the position in the whole route, not only in the section: the first
		// point of the first section has no Previous, the last point of the last section has no
		// Next, and a route of a single point has neither.
		if(nSectionItemIndex == 0 && i == 0)
		{			
			// Next stays available from the first point when there are more sections or more
			// points; for example, 1 section with 3 points gives true, and 1 section with 1 point
			// gives false.
			boolean bNext = m_aSection.size() > 1 || m_aCurrentMeasuringPoint.size() > 1;
			m_tLlBtnPreviousMeasuringPoint.setEnabled(false);
			m_tImgBtnPreviousMeasuringPoint.setEnabled(false);
			m_tLlBtnNextMeasuringPoint.setEnabled(bNext);
			m_tImgBtnNextMeasuringPoint.setEnabled(bNext);
		}
		else
		{
			// Uses i, the index returned by the adapter, so the last-point check matches the row
			// that is actually selected.
			if(nSectionItemIndex == (m_aSection.size()-1) && i == (m_aCurrentMeasuringPoint.size()-1))
			{
				m_tLlBtnPreviousMeasuringPoint.setEnabled(true);
				m_tImgBtnPreviousMeasuringPoint.setEnabled(true);
				m_tLlBtnNextMeasuringPoint.setEnabled(false);
				m_tImgBtnNextMeasuringPoint.setEnabled(false);
			}
			else
			{
				m_tLlBtnPreviousMeasuringPoint.setEnabled(true);
				m_tImgBtnPreviousMeasuringPoint.setEnabled(true);
				m_tLlBtnNextMeasuringPoint.setEnabled(true);
				m_tImgBtnNextMeasuringPoint.setEnabled(true);
			}
		}
		
		SectionVisible(false);																															
	}
	
    /**
     * Opens a chooser with the gallery as the main choice and the camera as an extra one; the
     * result returns under ACTIVITY_REQUEST_GET_IMAGE.
     */
    private void LoadAttachement()
    {    	
    		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
    		galleryIntent.setType("image/*");
    		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
    		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		
    		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
    		chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);
    		chooser.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.sSaveMeasurementSelectPicture));
    		    		
    		Intent[] intentArray =  { cameraIntent };
    		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
    		
    		startActivityForResult(chooser, Constants.ACTIVITY_REQUEST_GET_IMAGE);    			
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// ACTIVITY_REQUEST_GET_IMAGE is handled whatever the result code;
		// ACTIVITY_REQUEST_SHOW_IMAGE handles only the new-resource and delete results.
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
			case Constants.ACTIVITY_REQUEST_GET_IMAGE:
				if(resultCode == Activity.RESULT_OK)
				{
					if(data != null && data.getData() != null)
					{
						// The picture is named after the point id, for example id 17 gives
						// "17.jpg", stored under routePath/section/17/17.jpg.
						String sFilename = new StringBuilder(Integer.toString(m_CurrentSelectedMeasuringPoint.GetId())).append(".jpg").toString();
						File filePicture = new File(new StringBuilder(m_AppObjects.m_FileManager.GetApplicationRoutePath()).append(File.separator).append(Integer.toString(m_CurrentSelectedMeasuringPoint.GetSection())).append(File.separator).append(Integer.toString(m_CurrentSelectedMeasuringPoint.GetId())).append(File.separator).append(sFilename).toString());
    					// Only a return value of 0 updates the CSV line and the point's resource
    					// name.
    					if(Functions.SetAttachementImage(data, getActivity(), filePicture, null, -1) == 0)
    					{
    						File fileCSV = new File(m_CurrentSelectedMeasuringPoint.GetCSVFilePath());
    						// The CSV line is written only if the point already has a CSV file;
    						// the resource name held in memory is set either way.
    						if(fileCSV.exists())
    						{
    							CCSVManager CSVManager = new CCSVManager();
    							CSVManager.SetLine(fileCSV.getPath(), Constants.CSV_RESOURCE_FILE, filePicture.getName());
							}
    						m_CurrentSelectedMeasuringPoint.SetResourceName(filePicture.getName()); 						
    					}
					}	
				}
				// Posted for every result, including a cancelled pick, so the list is always
				// rebuilt.
				RouteMeasurementCallBackHandler.obtainMessage(Constants.CB_MSG_ROUTE_MEASUREMENT_GET_IMAGE, Constants.PARAM_CB_MSG_DONE, -1).sendToTarget();
				break;
			case Constants.ACTIVITY_REQUEST_SHOW_IMAGE:
				switch(resultCode)
				{
					case Constants.ACTIVITY_RESULT_NEW_RESOURCE:
						// The new resource name is the file name part of the path the picture
						// activity returns.
						String sResourceFilePath = data.getStringExtra("ResourceFilePath");
						File fileResource = new File(sResourceFilePath);
						
						File fileCSV = new File(m_CurrentSelectedMeasuringPoint.GetCSVFilePath());
						if(fileCSV.exists())
						{
							CCSVManager CSVManager = new CCSVManager();
							CSVManager.SetLine(fileCSV.getPath(), Constants.CSV_RESOURCE_FILE, fileResource.getName());
						}
						m_CurrentSelectedMeasuringPoint.SetResourceName(fileResource.getName());
						
						SelectionMeasuringPoint(m_nCurrentSectionItemIndex, m_nCurrentMeasuringPointItemIndex);
						break;
					// Deleting clears the resource entry to an empty string in both the CSV file,
					// if one exists, and the point item.
					case Constants.ACTIVITY_RESULT_DELETE:						
						File fileCSV2 = new File(m_CurrentSelectedMeasuringPoint.GetCSVFilePath());
						if(fileCSV2.exists())
						{
							CCSVManager CSVManager = new CCSVManager();
							CSVManager.SetLine(fileCSV2.getPath(), Constants.CSV_RESOURCE_FILE, "");
						}
						m_CurrentSelectedMeasuringPoint.SetResourceName("");
						
						SelectionMeasuringPoint(m_nCurrentSectionItemIndex, m_nCurrentMeasuringPointItemIndex);
						break;
				}
				break;
		}
	}	
}
