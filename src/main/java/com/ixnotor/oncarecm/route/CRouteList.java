/*
 * Fetches the list of available routes and shows it in a ListView; tapping a row hands the chosen
 * CRouteItem to the parent through CallBack. onCreateView builds the progress dialog, the adapter
 * over m_aRouteList and the click listener, then LoadRouteList asks the TCP/IP interface to fetch
 * the list asynchronously. Results and dialog buttons arrive at RouteListCallBackHandler, where a
 * success starts a worker thread that parses and deletes the downloaded XML file and posts the
 * items back to the UI thread, and a failure opens an error dialog offering Cancel and Repeat.
 */
package com.ixnotor.oncarecm.route;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnotor.oncarecm.CFragment;
import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CRouteItem;
import com.ixnotor.oncarecm.adapter.CRouteListAdapter;
import com.ixnotor.oncarecm.dialogs.CInfoCustom;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.route.xml_parser.CXMLRouteListParser;

import java.io.File;
import java.util.ArrayList;

public class CRouteList extends CFragment {
  private CInfoCustom m_RouteListLoadDialog;
  /**
   * Backing list of the adapter; set to null in onDestroyView, which the worker's posted runnable
   * checks before touching the UI.
   */
  private ArrayList<CRouteItem> m_aRouteList;
  private ArrayAdapter<CRouteItem> m_aRouteListAdapter;
  private ListView m_tLvRouteList;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View tView = inflater.inflate(R.layout.lay_route_list, container, false);
    if(m_bRestart==false) {
      m_RouteListLoadDialog = new CInfoCustom();
      m_RouteListLoadDialog.SetParam(m_AppObjects, RouteListCallBackHandler);
      m_RouteListLoadDialog.SetCallBackMessageWhat(Constants.CB_MSG_ROUTE_LIST_LOAD_DIALOG);
      m_RouteListLoadDialog.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_CANCEL);
      m_RouteListLoadDialog.SetProgressBarVisible(true);
      m_RouteListLoadDialog.SetTitle(getResources().getString(R.string.sLoadRouteListTitle));
      m_RouteListLoadDialog.SetText(getResources().getString(R.string.sLoadRouteListText));
      m_aRouteList = new ArrayList<CRouteItem>();
      m_aRouteListAdapter = new CRouteListAdapter(getActivity(),R.layout.adapter_route_list_item,m_aRouteList);
      SetControlEvents(tView);
      LoadRouteList();
    }
    return tView;
  }

  @Override
  public void onDestroyView() {
    // Nulling the list makes a parse result that arrives after the view is gone be dropped.
    if(m_aRouteList!=null) {
      m_aRouteList.clear();
      m_aRouteList=null;
    }
    if(m_RouteListLoadDialog!=null) {
      m_RouteListLoadDialog.dismiss();
      m_RouteListLoadDialog=null;
    }
    super.onDestroyView();
  }
  
  private void SetControlEvents(View tView) {
    m_tLvRouteList=(ListView)tView.findViewById(R.id.lv_RouteList);    
    m_tLvRouteList.setAdapter(m_aRouteListAdapter);
    m_tLvRouteList.setOnItemClickListener(RouteListItemClick);
  }
  
  private void LoadRouteList() {
    m_RouteListLoadDialog.show(getActivity().getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_LIST_LOAD);
    m_AppObjects.m_CommunicationInterfaceTCPIP.GetRouteListAsync(RouteListCallBackHandler);
  }
  
  /**
   * Two stages: the first switch picks which messages count as load results and returns for all
   * others; the second acts on arg1 for both kinds. Example: progress-dialog Cancel cancels the
   * worker, then reaches PARAM_CB_MSG_CANCEL below and returns to the home fragment.
   */
  Handler RouteListCallBackHandler=new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
      case Constants.CB_MSG_ROUTE_LIST_LOAD:
        break;
      case Constants.CB_MSG_ROUTE_LIST_LOAD_DIALOG:
          switch(msg.arg1) {
          case Constants.PARAM_CB_MSG_CANCEL:            
            m_AppObjects.m_CommunicationInterfaceTCPIP.CancelReceiveMessage();
            CThrLoadRouteListFromXMLFile thrLoad=m_thrLoadRouteListFromXMLFile;
            if(thrLoad!=null)
              thrLoad.Cancel();
            break;
          }
        break;
      default:
        return;
      }
      // Ergebnisauswertung für beide Nachrichten
      switch(msg.arg1) {
      case Constants.ERROR_SONS_SUCCESS:
        // Success from the asynchronous download means the list file is on disk and can be parsed.
        LoadRouteListFromXMLFile();
        break;
      case Constants.PARAM_CB_MSG_CANCEL:
        CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_HOME);
        break;
      case Constants.PARAM_CB_MSG_REPEAT:
        LoadRouteList();
        break;
      default:
        LoadRouteListError(msg.arg1);
        break;
      }
    }
  };
  
  AdapterView.OnItemClickListener RouteListItemClick = new AdapterView.OnItemClickListener() {
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
      // The tapped route travels as the message object together with PARAM_CB_MSG_PERFORM.
      CallBack(Constants.CB_MSG_ROUTE_LOAD, Constants.PARAM_CB_MSG_PERFORM, (CRouteItem) arg0.getItemAtPosition(arg2));
    }
  };
  
  private CThrLoadRouteListFromXMLFile m_thrLoadRouteListFromXMLFile;
  
  private void LoadRouteListFromXMLFile() {
    m_thrLoadRouteListFromXMLFile=new CThrLoadRouteListFromXMLFile();
    m_thrLoadRouteListFromXMLFile.start();
  }
  
  /**
   * The error dialog reports through CB_MSG_ROUTE_LIST_LOAD, so its buttons land in the handler's
   * result switch as cancel or repeat.
   */
  private void LoadRouteListError(int nErrorCode) {    
    CInfoCustom LoadRouteListErrorDialog=new CInfoCustom();
    LoadRouteListErrorDialog.SetParam(m_AppObjects, RouteListCallBackHandler);
    LoadRouteListErrorDialog.SetCallBackMessageWhat(Constants.CB_MSG_ROUTE_LIST_LOAD);
    LoadRouteListErrorDialog.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_CANCEL);
    LoadRouteListErrorDialog.SetButton2(Constants.BTN_INFO_CUSTOM_DIALOG_REPEAT);
    LoadRouteListErrorDialog.SetTitle(getResources().getString(R.string.sLoadRouteListErrorTitle));
    LoadRouteListErrorDialog.SetText(getResources().getString(R.string.sLoadRouteListErrorText)+"\n("+Functions.GetErrorText(getActivity(), nErrorCode)+")");
    LoadRouteListErrorDialog.show(getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_LIST_ERROR);
    m_RouteListLoadDialog.dismiss();
  }
  
  private class CThrLoadRouteListFromXMLFile extends Thread {
    private CXMLRouteListParser m_XMLRouteListParser;
    public void run() {
      // The routes are parsed into a list of their own; the adapter's list is refilled on the UI
      // thread, where the change is signalled.
      final ArrayList<CRouteItem> aRouteList=new ArrayList<CRouteItem>();
      String sRouteListFile=m_AppObjects.m_FileManager.GetApplicationRoutePath()+File.separator+Constants.APPLICATION_FILE_ROUTE_LIST_XML;
      m_XMLRouteListParser=new CXMLRouteListParser(sRouteListFile);
      int nResult=m_XMLRouteListParser.XMLParse(aRouteList);
      // The downloaded file is removed whether parsing succeeded or not.
      File fRouteListFile=new File(sRouteListFile);
      if(fRouteListFile.exists())
        fRouteListFile.delete();
      if(nResult==Constants.ERROR_SONS_SUCCESS) {
        // Dialog and adapter changes have to come from the UI thread.
        RouteListCallBackHandler.post(new Runnable() {
          
          @Override
          public void run() {
            if(m_aRouteList==null)   // The list's view was left meanwhile
              return;
            m_RouteListLoadDialog.dismiss();
            m_aRouteList.clear();
            m_aRouteList.addAll(aRouteList);
            m_aRouteListAdapter.notifyDataSetChanged();
          }
        });
      }
      else
        RouteListCallBackHandler.obtainMessage(Constants.CB_MSG_ROUTE_LIST_LOAD, nResult, -1).sendToTarget();
      // Clearing the field tells the UI thread there is no running worker left to cancel.
      synchronized(CRouteList.this) {
        m_thrLoadRouteListFromXMLFile=null;
      }
    }
    /**
     * Unlike the route loader, there is no terminate flag; stopping relies on the parser's own
     * Cancel, after which the UI thread waits on join.
     */
    public void Cancel() {
      if(m_XMLRouteListParser!=null)
        m_XMLRouteListParser.Cancel();
      try {
        // Waits up to 5 seconds for this thread, which may already have cleared the field.
        join(Constants.TERMINATE_THREAD_TIMOUT_MS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      m_XMLRouteListParser=null;
    }
  }
}
