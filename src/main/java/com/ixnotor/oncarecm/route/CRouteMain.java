/*
 * Hosts one route child at a time in fl_RouteContent and switches between them on messages sent to
 * RouteMainCallBackHandler. On a fresh view it opens CRouteHome in continue mode when a route
 * exists and its measurement load is done; otherwise it shows the CRouteLogin dialog. A successful
 * login opens CRouteList, any other login result sends the activity back to the home fragment, and
 * a route performed from the list opens CRouteHome. All other messages pass through CallBack to
 * the activity. m_frCurrentFragment records the shown child so back presses and progress checks
 * reach it.
 */
package com.ixnotor.oncarecm.route;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnotor.oncarecm.CFragment;
import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CRouteItem;
import com.ixnotor.oncarecm.dialogs.CDialogFragment;
import com.ixnotor.oncarecm.pubic.Constants;

/**
 * Top level of the route screen (60): logs in to the route server (100), shows the route list
 * (120) and then the picked route (110, CRouteHome). A route whose load was done is continued
 * without login.
 */
public class CRouteMain extends CFragment {

  private static final String FRAGMENT_TAG_ROUTE_MAIN_HOME = "FRAGMENT_ROUTE_MAIN_HOME";

  /**
   * Set by ShowFragment and compared with m_frRouteHome to decide where back presses go.
   */
  private CFragment m_frCurrentFragment;
  private CRouteHome m_frRouteHome;
  private CRouteLogin m_RouteLoginDialog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View tView = inflater.inflate(R.layout.lay_route, container, false);
    // When m_bRestart is set, no child or dialog is created here.
    if(m_bRestart==false) {
      // Continuing passes an empty CRouteItem with the continue flag, so the route does not come
      // from the list.
      if(m_AppObjects.m_RouteSettings.IsRouteExist() && m_AppObjects.m_RouteSettings.IsRouteMeasurementLoadDone())
        ShowRouteHome(new CRouteItem(), true);
      else {
        m_RouteLoginDialog=new CRouteLogin();
        // The dialog reports its result to this fragment's handler as CB_MSG_ROUTE_SERVER_LOGIN.
        m_RouteLoginDialog.SetParam(m_AppObjects, RouteMainCallBackHandler);
        m_RouteLoginDialog.show(getFragmentManager(), Constants.FRAGMENT_TAG_ROUTE_LOGIN);
      }
    }
    return tView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The login dialog is dismissed together with the view so it does not stay open over another
    // screen.
    if(m_RouteLoginDialog!=null) {
      m_RouteLoginDialog.dismiss();
      m_RouteLoginDialog=null;
    }
    // The child is removed so it is not left in the fragment manager after this view is gone.
    if(m_frCurrentFragment!=null)
      getFragmentManager().beginTransaction().remove(m_frCurrentFragment).commit();
  }

  private void ShowFragment(CFragment frFragment, String sTag) {
    getFragmentManager()
      .beginTransaction()
      .replace(R.id.fl_RouteContent, frFragment, sTag)
      .commit();
    // Recorded at once, although commit() runs the replace later, so back and progress checks
    // already see the new child.
    m_frCurrentFragment=frFragment;
  }

  private void ShowRouteList() {
    CRouteList frRouteList=new CRouteList();
    frRouteList.SetParam(m_AppObjects, RouteMainCallBackHandler);
    ShowFragment(frRouteList, Constants.FRAGMENT_TAG_ROUTE_LIST);
    CallBack(10, getString(R.string.sRouteListTitle));
  }

  private void ShowRouteHome(CRouteItem RouteItem, boolean bContinueRoute) {
    m_frRouteHome=new CRouteHome();
    m_frRouteHome.SetParam(m_AppObjects, RouteMainCallBackHandler);
    m_frRouteHome.SetRouteItem(RouteItem);
    m_frRouteHome.SetContinueRoute(bContinueRoute);
    ShowFragment(m_frRouteHome, FRAGMENT_TAG_ROUTE_MAIN_HOME);
    CallBack(10, getString(R.string.sRouteTitle));
  }

  @Override
  public boolean OnBackPressed() {
    // Only route home handles back itself; for any other child, or for none, true is returned.
    if(m_frCurrentFragment==m_frRouteHome && m_frRouteHome!=null)
      return m_frRouteHome.OnBackPressed();
    return true;
  }

  @Override
  public boolean IsInProgress() {
    return m_frCurrentFragment!=null && m_frCurrentFragment.IsInProgress();
  }

  /**
   * 202 is the login result (0 = logged in, 1000 = cancelled), 200/1004 a route picked in the
   * list; everything else goes on to the activity.
   */
  Handler RouteMainCallBackHandler=new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
      case Constants.CB_MSG_ROUTE_SERVER_LOGIN:
        // The dialog dismisses itself after sending this message, so only the reference is dropped
        // here.
        m_RouteLoginDialog=null;
        if(msg.arg1==Constants.ERROR_SONS_SUCCESS)
          ShowRouteList();
        else
          CallBack(Constants.CB_MSG_FRAGMENT_SET, Constants.FRAGMENT_HOME);
        break;
      case Constants.CB_MSG_ROUTE_LOAD:
        // Without the perform flag or a CRouteItem, this case falls through to default and the
        // message is forwarded unchanged.
        if(msg.arg1==Constants.PARAM_CB_MSG_PERFORM && msg.obj instanceof CRouteItem) {
          ShowRouteHome((CRouteItem)msg.obj, false);
          break;
        }
      default:
        CallBack(msg.what, msg.arg1, msg.arg2, msg.obj);
        break;
      }
    }
  };

  /**
   * Login dialog: user name and password, checked by the route server.
   */
  public static class CRouteLogin extends CDialogFragment {
    private EditText m_tEdUsername;
    private EditText m_tEdPassword;
    private TextView m_tTvErrorText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      m_sTitle=getActivity().getResources().getString(R.string.sRouteLoginTitle);
      m_nDialogContentResource=R.layout.view_route_login;
      m_sButton1Text=getActivity().getResources().getString(R.string.sCancel);
      m_sButton2Text=getActivity().getResources().getString(R.string.sLogin);
    }

    @Override
    public void SetContentControlEvents(View tView) {
      super.SetContentControlEvents(tView);
      m_tEdUsername=(EditText)tView.findViewById(R.id.ed_Username);
      m_tEdPassword=(EditText)tView.findViewById(R.id.ed_Password);
      m_tTvErrorText=(TextView)tView.findViewById(R.id.tv_ErrorText);
      // The fields start with the credentials held in the route settings.
      m_tEdUsername.setText(m_AppObjects.m_RouteSettings.GetRouteUsername());
      m_tEdPassword.setText(m_AppObjects.m_RouteSettings.GetRoutePassword());
    }

    @Override
    public void Button1Click() {
      super.Button1Click();
      CallBack(Constants.CB_MSG_ROUTE_SERVER_LOGIN, Constants.PARAM_CB_MSG_CANCEL);
      dismiss();
    }

    @Override
    public void Button2Click() {
      super.Button2Click();
      m_tTvErrorText.setText("");
      // The buttons stay disabled and the progress bar stays shown until LoginCallBackHandler gets
      // the server's answer, which prevents a second login request.
      SetAllButtonsEnabled(false);
      SetProgressBarVisible(true);
      m_AppObjects.m_CommunicationInterfaceTCPIP.Login(m_tEdUsername.getText().toString(), m_tEdPassword.getText().toString(),
          m_AppObjects.m_ApplicationSettings.GetLanguageTag(), LoginCallBackHandler);
    }

    Handler LoginCallBackHandler=new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // No answer is handled before SetContentControlEvents has bound the views.
        if(m_tTvErrorText==null)
          return;
        SetProgressBarVisible(false);
        SetAllButtonsEnabled(true);
        switch(msg.arg1) {
        case Constants.ERROR_SONS_SUCCESS:
          // Credentials are stored only after the server has accepted them.
          m_AppObjects.m_RouteSettings.SetRouteUsername(m_tEdUsername.getText().toString());
          m_AppObjects.m_RouteSettings.SetRoutePassword(m_tEdPassword.getText().toString());
          CallBack(Constants.CB_MSG_ROUTE_SERVER_LOGIN, Constants.ERROR_SONS_SUCCESS);
          dismiss();
          break;
        // An unknown user and a wrong password show the same message.
        case Constants.ERROR_SONS_ONCARECM_VC_USER_NOT_EXISTS:
        case Constants.ERROR_SONS_ONCARECM_VC_PASSWORD_WRONG:
          m_tTvErrorText.setText(R.string.sLoginIncorrectUsernameOrPassword);
          break;
        case Constants.ERROR_SONS_NO_TCP_IP_CONNECTION:
          m_tTvErrorText.setText(R.string.sLoginUnableToConnect);
          break;
        default:
          m_tTvErrorText.setText(R.string.sLoginCommunicationError);
          break;
        }
      }
    };
  }
}
