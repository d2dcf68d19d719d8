/*
 * Loads one route and hosts the screens that show it, swapping child fragments inside
 * fl_RouteContentHome. onCreateView builds the progress dialog and the measurement fragment,
 * handing that fragment the shared section list and measuring-point map, then LoadRoute either
 * posts a load result at once (continuing a route) or asks the TCP/IP interface to fetch the route
 * asynchronously. Load results, dialog buttons and child requests all arrive at
 * RouteHomeCallBackHandler. A success starts a worker thread that parses the route into the shared
 * collections and, for a new route, downloads resources into per-section and per-point folders,
 * then shows the measurement fragment.
 */
package com.ixnotor.oncarecm.route;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnotor.oncarecm.CFragment;
import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder;
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CMeasuringPointItem;
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CMeasuringPointSectionItem;
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CRouteItem;
import com.ixnotor.oncarecm.dialogs.CInfoCustom;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.route.xml_parser.CXMLMeasuringPointListParser;

import java.io.File;
import java.util.ArrayList;

public class CRouteHome extends CFragment { 

  /**
   * Child fragment currently placed in the container; onDestroyView removes it, and OnBackPressed
   * delegates to it while the measurement screen is shown.
   */
  private CFragment m_frCurrentFragment;
  private CRouteMeasurement m_frRouteMeasurement;
  private CRouteMeasurementDetails m_frRouteMeasurementDetails;
  private CRouteMeasurementCharts m_frRouteMeasurementCharts;
  private int m_nCurFragmentId;
  private CRouteItem m_RouteItem = new CRouteItem();
  /**
   * The same instances are given to CRouteMeasurement and refilled by the parser thread, so the
   * child sees parsed data without being handed new lists.
   */
  private ArrayList<CMeasuringPointSectionItem> m_aSection;
  /**
   * Keyed by section number (GetSection()), not by position in m_aSection.
   */
  private SparseArray<ArrayList<CMeasuringPointItem>> m_aMeasuringPoint;
  /**
   * Position in m_aSection, set from arg1 of CB_MSG_ROUTE_MEASUREMENT_DETAILS; the point id below
   * is a position in that section's list, from arg2.
   */
  private int m_nCurrentSectionId;
  private int m_nCurrentMeasuringPointId;
  private boolean m_bContinueRoute;
  private CInfoCustom m_RouteLoadDialog;
  private CThrParseRouteFromXMLFile m_thrParseRouteFromXMLFile;
  
  public void SetRouteItem(CRouteItem RouteItem) {m_RouteItem=RouteItem;}
  /**
   * Clearing the load-done flag for a new route means a later cancel purges the route folder.
   */
  public void SetContinueRoute(boolean bContinueRoute) {
    m_bContinueRoute=bContinueRoute;  
    if(!m_bContinueRoute)
      m_AppObjects.m_RouteSettings.SetRouteMeasurementLoadDone(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View tView = inflater.inflate(R.layout.lay_route_home, container, false);    
    // Setup and loading run only when m_bRestart is false, so a recreated view keeps the existing
    // collections and child fragments.
    if(m_bRestart==false) {
      m_aSection=new ArrayList<CMeasuringPointSectionItem>();
      m_aMeasuringPoint=new SparseArray<ArrayList<CAdapterHolder.CMeasuringPointItem>>();
      m_RouteLoadDialog=new CInfoCustom();
      m_RouteLoadDialog.SetParam(m_AppObjects, RouteHomeCallBackHandler);
      m_RouteLoadDialog.SetCallBackMessageWhat(Constants.CB_MSG_ROUTE_LOAD_DIALOG);
      m_RouteLoadDialog.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_CANCEL);
      m_RouteLoadDialog.SetProgressBarVisible(true);
      m_RouteLoadDialog.SetTitle(getResources().getString(R.string.sLoadRouteTitle));
      m_RouteLoadDialog.SetText(getResources().getString(R.string.sLoadRouteText));
      m_frRouteMeasurement=new CRouteMeasurement();
      m_frRouteMeasurement.SetParam(m_AppObjects, RouteHomeCallBackHandler);
      // Must precede LoadRoute so the child already holds the collections the worker thread fills.
      m_frRouteMeasurement.SetValues(m_RouteItem, m_aSection, m_aMeasuringPoint, m_bContinueRoute); 
      LoadRoute();
    }
    return tView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if(m_RouteLoadDialog!=null) {
      m_RouteLoadDialog.dismiss();
      m_RouteLoadDialog=null;
    }
    if(m_frCurrentFragment!=null)
      getFragmentManager().beginTransaction().remove(m_frCurrentFragment).commit();
    Functions.SetActionBarView(getActivity(), null);
  }

  // 130 = Messung, 140 = Messdetails, 150 = Diagramme
  private void SetFragment(int nFragmentId) {
    // The measurement fragment is reused, while details and charts are rebuilt each time for the
    // selected point. Example: m_nCurrentSectionId 1 whose section has GetSection() 7 reads
    // m_aMeasuringPoint.get(7), then the entry at m_nCurrentMeasuringPointId.
    switch (nFragmentId) {
      case Constants.FRAGMENT_ROUTE_MEASUREMENT:
        getFragmentManager()
          .beginTransaction()
          .replace(R.id.fl_RouteContentHome, m_frRouteMeasurement, Constants.FRAGMENT_TAG_ROUTE_MEASUREMENT)
          .commit(); 
        m_nCurFragmentId=nFragmentId;
        m_frCurrentFragment=m_frRouteMeasurement;
      break;
      case Constants.FRAGMENT_ROUTE_MEASUREMENT_DETAILS:
        m_frRouteMeasurementDetails=new CRouteMeasurementDetails();
        m_frRouteMeasurementDetails.SetParam(m_AppObjects, RouteHomeCallBackHandler);
        m_frRouteMeasurementDetails.SetValues(m_aMeasuringPoint.get(m_aSection.get(m_nCurrentSectionId).GetSection()).get(m_nCurrentMeasuringPointId)); 
        getFragmentManager()
        .beginTransaction()
        .replace(R.id.fl_RouteContentHome, m_frRouteMeasurementDetails, Constants.FRAGMENT_TAG_ROUTE_MEASUREMENT_DETAILS)
        .commit(); 
        m_nCurFragmentId=nFragmentId;
        m_frCurrentFragment=m_frRouteMeasurementDetails; 
      break;
      case Constants.FRAGMENT_ROUTE_MEASUREMENT_CHARTS:
        m_frRouteMeasurementCharts=new CRouteMeasurementCharts();
        m_frRouteMeasurementCharts.SetParam(m_AppObjects, RouteHomeCallBackHandler);
        m_frRouteMeasurementCharts.SetValues(m_aMeasuringPoint.get(m_aSection.get(m_nCurrentSectionId).GetSection()).get(m_nCurrentMeasuringPointId)); 
        getFragmentManager()
          .beginTransaction()
          .replace(R.id.fl_RouteContentHome, m_frRouteMeasurementCharts, Constants.FRAGMENT_TAG_ROUTE_MEASUREMENT_CHARTS)
          .commit(); 
        m_nCurFragmentId=nFragmentId;
        m_frCurrentFragment=m_frRouteMeasurementCharts; 
      break;
    }    
  }

  @Override
  public boolean OnBackPressed() {
    // Back from charts returns to a new details screen for the same point, and back from details
    // returns to the measurement screen; both return false, while an unset screen returns true.
    boolean bResult=false;
    switch(m_nCurFragmentId) {
      case Constants.FRAGMENT_ROUTE_MEASUREMENT:
        bResult=m_frCurrentFragment.OnBackPressed();
        break;          
      case Constants.FRAGMENT_ROUTE_MEASUREMENT_DETAILS:
        SetFragment(Constants.FRAGMENT_ROUTE_MEASUREMENT); 
        break;
      case Constants.FRAGMENT_ROUTE_MEASUREMENT_CHARTS:
        SetFragment(Constants.FRAGMENT_ROUTE_MEASUREMENT_DETAILS); 
        break;
      default:
        bResult=true;
        break;
    }
    return bResult;
  }
  
  private void LoadRoute() {
    m_RouteLoadDialog.show(getActivity().getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_LOAD);
    // A continued route skips the download and goes straight to the handler's load-result branch;
    // the 0 travels in obj, so arg1 keeps its default of 0.
    if(m_bContinueRoute)
      RouteHomeCallBackHandler.obtainMessage(Constants.CB_MSG_ROUTE_LOAD, Integer.valueOf(0)).sendToTarget();
    else {
      m_AppObjects.m_CommunicationInterfaceTCPIP.GetRouteAsync(m_RouteItem.GetId(), RouteHomeCallBackHandler);
    }
  }
  
  /**
   * Built without an explicit Looper, so it runs on the thread that creates the fragment; the
   * worker thread reaches the UI only through this handler.
   */
  Handler RouteHomeCallBackHandler=new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
      case Constants.CB_MSG_ROUTE_FRAGMET_SET:
        SetFragment(msg.arg1);
        break;
      case Constants.CB_MSG_ROUTE_LOAD:
        switch(msg.arg1) {
        case Constants.ERROR_SONS_SUCCESS:
          ParseRouteFromXMLFile();
        break;
        case Constants.PARAM_CB_MSG_CANCEL:
          // Files are purged only if no load has completed for this route, so a continued route's
          // data survives a cancel.
          if(!m_AppObjects.m_RouteSettings.IsRouteMeasurementLoadDone())
            Functions.PurgeDirectory(new File(m_AppObjects.m_FileManager.GetApplicationRoutePath()));
          CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_HOME);
        break;
        case Constants.PARAM_CB_MSG_REPEAT:
          LoadRoute();
          break;
        default:
          LoadRouteError(msg.arg1);
          break;
        }
        break;
      case Constants.CB_MSG_ROUTE_LOAD_DIALOG:
          switch(msg.arg1) {
          // Progress-dialog Cancel stops the network receive and the worker; the field is copied
          // first because the worker clears it when it ends.
          case Constants.PARAM_CB_MSG_CANCEL:            
            m_AppObjects.m_CommunicationInterfaceTCPIP.CancelReceiveMessage();
            CThrParseRouteFromXMLFile thrParse=m_thrParseRouteFromXMLFile;
            if(thrParse!=null)
              thrParse.Cancel();
            break;
          }
        break;
      case Constants.CB_MSG_ROUTE_MEASUREMENT_DETAILS:
        m_nCurrentSectionId=msg.arg1;
        m_nCurrentMeasuringPointId=msg.arg2;
        SetFragment(Constants.FRAGMENT_ROUTE_MEASUREMENT_DETAILS);
        break;
      case Constants.CB_MSG_ROUTE_MEASUREMENT_CHARTS:
        SetFragment(Constants.FRAGMENT_ROUTE_MEASUREMENT_CHARTS);
        break;
      default:
        // Messages not handled here, including those from child fragments, are forwarded to the
        // parent.
        CallBack(msg.what, msg.arg1, msg.arg2, msg.obj);
        break;
      }
    }
  };
  
  private void ParseRouteFromXMLFile() {
    m_thrParseRouteFromXMLFile=new CThrParseRouteFromXMLFile();
    m_thrParseRouteFromXMLFile.start();
  }
  
  /**
   * The error dialog reports through CB_MSG_ROUTE_LOAD, so its Cancel and Repeat buttons reach the
   * PARAM_CB_MSG_CANCEL and PARAM_CB_MSG_REPEAT branches of the handler.
   */
  private void LoadRouteError(int nErrorCode) {    
    CInfoCustom LoadRouteErrorDialog=new CInfoCustom();
    LoadRouteErrorDialog.SetParam(m_AppObjects, RouteHomeCallBackHandler);
    LoadRouteErrorDialog.SetCallBackMessageWhat(Constants.CB_MSG_ROUTE_LOAD);
    LoadRouteErrorDialog.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_CANCEL);
    LoadRouteErrorDialog.SetButton2(Constants.BTN_INFO_CUSTOM_DIALOG_REPEAT);
    LoadRouteErrorDialog.SetTitle(getResources().getString(R.string.sLoadRouteErrorTitle));
    LoadRouteErrorDialog.SetText(getResources().getString(R.string.sLoadRouteErrorText)+"\n("+Functions.GetErrorText(getActivity(), nErrorCode)+")");
    LoadRouteErrorDialog.show(getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_ERROR);
    m_RouteLoadDialog.dismiss();
  }
  
  private class CThrParseRouteFromXMLFile extends Thread {
    private CXMLMeasuringPointListParser m_XMLRouteParser;
    private boolean bTerminate;
    public CThrParseRouteFromXMLFile() {
      bTerminate=false;
    }
    public void run() {
      m_XMLRouteParser=new CXMLMeasuringPointListParser(m_AppObjects);
      // Both collections are emptied first so a repeated load does not append to the previous
      // result.
      m_aSection.clear();
      m_aMeasuringPoint.clear();
      int nResult=m_XMLRouteParser.XMLParse(m_RouteItem, m_aSection, m_aMeasuringPoint);
      // Resources laden, wenn nicht fortführen einer bereits begonnenen Tour
      if(nResult==Constants.ERROR_SONS_SUCCESS&&!m_bContinueRoute) {
        // The outer loop stops on cancel or a failed download; the break below leaves only the
        // inner loop, and the nResult check then ends the outer one.
        for(int nSection=0;nSection<m_aSection.size()&&!bTerminate&&nResult==Constants.ERROR_SONS_SUCCESS;nSection++) {
          File fMeasuringPointSelectionFolder=new File(m_AppObjects.m_FileManager.GetApplicationRoutePath()+File.separator+Integer.toString(m_aSection.get(nSection).GetSection()));
          if(!fMeasuringPointSelectionFolder.isDirectory())
            fMeasuringPointSelectionFolder.mkdir();
          for(int nMpItem=0;nMpItem<m_aMeasuringPoint.get(m_aSection.get(nSection).GetSection()).size()&&!bTerminate;nMpItem++) {
            File fMeasuringPointFolder=new File(fMeasuringPointSelectionFolder.getPath()+File.separator+Integer.toString(m_aMeasuringPoint.get(m_aSection.get(nSection).GetSection()).get(nMpItem).GetId()));
            if(!fMeasuringPointFolder.isDirectory())
              fMeasuringPointFolder.mkdir();
            if(m_aMeasuringPoint.get(m_aSection.get(nSection).GetSection()).get(nMpItem).GetResourceExists()) {
              nResult=m_AppObjects.m_CommunicationInterfaceTCPIP.GetResourceSync(m_aMeasuringPoint.get(m_aSection.get(nSection).GetSection()).get(nMpItem).GetId(), fMeasuringPointFolder);
              if(nResult!=Constants.ERROR_SONS_SUCCESS) // Download fehlgeschlagen
                break;
            }            
          }
        }
        // A cancelled download is reported as PARAM_CB_MSG_CANCEL, which the handler treats like
        // the Cancel button and purges the files.
        if(bTerminate)
          nResult=Constants.PARAM_CB_MSG_CANCEL;
      }
      if(nResult==Constants.ERROR_SONS_SUCCESS) {
        // The flag is set before posting, so a later cancel no longer purges the loaded route.
        m_AppObjects.m_RouteSettings.SetRouteMeasurementLoadDone(true);
        // The dialog and the fragment transaction are handed to the UI thread.
        RouteHomeCallBackHandler.post(new Runnable() {
          public void run() {
            m_RouteLoadDialog.dismiss();
            SetFragment(Constants.FRAGMENT_ROUTE_MEASUREMENT);
          }
        });
      }
      else
        RouteHomeCallBackHandler.obtainMessage(Constants.CB_MSG_ROUTE_LOAD, nResult, -1).sendToTarget();
      // Clearing the field tells the UI thread there is no running worker left to cancel.
      synchronized(CRouteHome.this) {
        m_thrParseRouteFromXMLFile=null;
      }
    }
    /**
     * Called on the UI thread; join blocks it until the worker ends or the timeout passes.
     */
    public void Cancel() {
      bTerminate=true;
      if(m_XMLRouteParser!=null)
        m_XMLRouteParser.Cancel();
      try {
        join(Constants.TERMINATE_THREAD_TIMOUT_MS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      m_XMLRouteParser=null;
    }
  }
  
           
}
