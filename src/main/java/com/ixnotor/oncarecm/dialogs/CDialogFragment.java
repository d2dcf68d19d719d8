/*
 * Provides the base for the app's dialogs. A subclass sets the title, the content layout id and up
 * to three button texts in its own onCreate after calling super. onCreateView then inflates the
 * plain or the scrolled frame, inflates the content layout, lets the subclass wire it in
 * SetContentControlEvents, and shows only the buttons whose text is not empty. Button clicks go to
 * the overridable Button1Click to Button3Click. SetParam supplies the app objects and a Handler,
 * and each CallBack overload posts a Message to that Handler, using -1 for unused ints and null
 * for no object.
 */
package com.ixnotor.oncarecm.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.app_objects.CAppObjects;
import com.ixnotor.oncarecm.pubic.Functions;

public class CDialogFragment extends DialogFragment {

    private View m_CurView;

    /**
     * Null until SetParam is called; subclasses such as the info dialog read shared objects from
     * it.
     */
    protected CAppObjects m_AppObjects;


    /**
     * Layout id that is inflated into ll_Content. A subclass must set it in onCreate, because
     * onCreateView uses it.
     */
    protected int m_nDialogContentResource;

    protected String m_sTitle = "";
    /**
     * Selects dialog_main_scroll and turns on the window resize in the layout listener. It must be
     * set before onCreateView runs.
     */
    protected boolean m_bScrolledDialog = false;
    protected String m_sButton1Text = "";
    protected String m_sButton2Text = "";
    protected String m_sButton3Text = "";

    private TextView m_tTvBtnText1;
    private LinearLayout m_tLlBtn1;
    private TextView m_tTvBtnText2;
    private LinearLayout m_tLlBtn2;
    private TextView m_tTvBtnText3;
    private LinearLayout m_tLlBtn3;
    private ProgressBar m_tPbTitle;

    /**
     * Set when onCreate receives saved state; onStart then dismisses the recreated dialog.
     */
    protected boolean m_bRestart = false;

    /**
     * Receives the CallBack messages. When it is null, SendCallBack drops them.
     */
    private Handler m_CallBackHandler;

    /**
     * Display width last used to size a scrolled dialog; 0 means the dialog has not been sized
     * yet.
     */
    private int m_nCurrentDisplayWidth = 0;


    /**
     * With retain off, a recreated fragment is a new instance that never gets this call, so it has
     * no handler or app objects; onStart dismisses it.
     */
    public void SetParam(CAppObjects AppObjects, Handler CallBackHandler) {
        m_AppObjects = AppObjects;
        m_CallBackHandler = CallBackHandler;
        setRetainInstance(false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back key and outside touches do not close the dialog, so only code calling dismiss,
        // normally a button handler, closes it.
        setCancelable(false);
			/*
			 * Change the dialog scheme of this window
			 */
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppBaseDialogTheme);
        //A saved state means the dialog is recreated and will be dismissed in onStart()
        if (savedInstanceState != null) {
            m_bRestart = true;
        } else {
            m_bRestart = false;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
			/*
			 * Inflate the layout for this fragment
			 */
        if (m_bScrolledDialog) {
            m_CurView = inflater.inflate(R.layout.dialog_main_scroll, container);
        } else {
            m_CurView = inflater.inflate(R.layout.dialog_main, container);
        }
        ViewTreeObserver vto = m_CurView.getViewTreeObserver();
        // Runs on every layout pass, but resizes only on the first pass or when the display width
        // has changed. For example, a 1080 x 1920 display gives a 972 x 1728 window, and rotating
        // changes the width, which triggers a resize to the new 90 percent.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (m_bScrolledDialog == true) {
                    //We have to change the size of the dialog if we are in an scrolled dialog
                    if (m_nCurrentDisplayWidth == 0) {
                        //save the display Width
                        m_nCurrentDisplayWidth = Functions.GetDisplayWidth(getActivity());
                        getDialog().getWindow().setLayout((int) (Functions.GetDisplayWidth(getActivity()) * 0.9), (int) (Functions.GetDisplayHeight(getActivity()) * 0.9));
                    } else if (m_nCurrentDisplayWidth != Functions.GetDisplayWidth(getActivity())) {
                        //save the display Width
                        m_nCurrentDisplayWidth = Functions.GetDisplayWidth(getActivity());
                        getDialog().getWindow().setLayout((int) (Functions.GetDisplayWidth(getActivity()) * 0.9), (int) (Functions.GetDisplayHeight(getActivity()) * 0.9));
                    }
                }
            }
        });

        // Builds the content and buttons before the view is returned, so the subclass controls
        // exist by the time the dialog is shown.
        SetControlEvents(m_CurView);
        return m_CurView;
    }

    @Override
    public void onStart() {
        // Dismisses a dialog that was restored from saved state before it starts again.
        if (m_bRestart) {
            dismiss();
        }
        super.onStart();
    }

    private void SetControlEvents(View tView)
    {
        // SetContentControlEvents runs before the button and progress bar fields below are
        // assigned, so SetButton1Enabled to SetButton3Enabled and SetProgressBarVisible can only
        // be used after this method finishes.
        LayoutInflater inflater = LayoutInflater.from(getActivity());

			/*
			 * Now fill the content field with diffrent layouts
			 */
        LinearLayout tLlContent = (LinearLayout) tView.findViewById(R.id.ll_Content);
        //inflate the dynamic layout
        View tNewView = inflater.inflate(m_nDialogContentResource, null);
        //set the controls of the new inflate layout
        SetContentControlEvents(tNewView);
        //add the content of the inflater to our current layout
        tLlContent.addView(tNewView);
			/*
			 * Title
			 */
        TextView tTvTitle = (TextView) tView.findViewById(R.id.tv_Title);
        tTvTitle.setText(m_sTitle);
			/*
			 * Button 1
			 */
        m_tLlBtn1 = (LinearLayout) tView.findViewById(R.id.ll_Btn1);
        m_tTvBtnText1 = (TextView) tView.findViewById(R.id.tv_BtnText1);
        m_tLlBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button1Click();
            }
        });
        // An empty text hides the button with GONE, so it takes no space; its click listener is
        // still attached.
        if (m_sButton1Text.equals("") == false) {
            m_tLlBtn1.setVisibility(View.VISIBLE);
            m_tTvBtnText1.setText(m_sButton1Text);
        } else {
            m_tLlBtn1.setVisibility(View.GONE);
        }

			/*
			 * Button 2
			 */
        m_tLlBtn2 = (LinearLayout) tView.findViewById(R.id.ll_Btn2);
        m_tTvBtnText2 = (TextView) tView.findViewById(R.id.tv_BtnText2);
        m_tLlBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button2Click();
            }
        });
        if (m_sButton2Text.equals("") == false) {
            m_tLlBtn2.setVisibility(View.VISIBLE);
            m_tTvBtnText2.setText(m_sButton2Text);
        } else {
            m_tLlBtn2.setVisibility(View.GONE);
        }
			/*
			 * Button 3
			 */
        m_tLlBtn3 = (LinearLayout) tView.findViewById(R.id.ll_Btn3);
        m_tTvBtnText3 = (TextView) tView.findViewById(R.id.tv_BtnText3);
        m_tLlBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button3Click();
            }
        });
        if (m_sButton3Text.equals("") == false) {
            m_tLlBtn3.setVisibility(View.VISIBLE);
            m_tTvBtnText3.setText(m_sButton3Text);
        } else {
            m_tLlBtn3.setVisibility(View.GONE);
        }
        /*
           Set the progress bar of the dialog invisible
		  -------------------------------------------------------------------------*/
        m_tPbTitle = (ProgressBar) tView.findViewById(R.id.pb_Title);
        // The title progress bar starts hidden, and subclasses toggle it through
        // SetProgressBarVisible.
        m_tPbTitle.setVisibility(View.GONE);

    }

    /**
     * Covers buttons 1 and 2 only; button 3 keeps its state.
     */
    public void SetAllButtonsEnabled(boolean bEnabled) {
        SetButton1Enabled(bEnabled);
        SetButton2Enabled(bEnabled);
    }

    public void SetButton1Enabled(boolean bEnabled) {
        if (bEnabled == true) {
            // The colour shows the state, while setEnabled on the LinearLayout is what stops
            // clicks from reaching the click listener.
            m_tTvBtnText1.setTextColor(getResources().getColor(R.color.col_voithblue));
        } else {
            m_tTvBtnText1.setTextColor(getResources().getColor(R.color.col_voithgraylight));
        }
        m_tLlBtn1.setEnabled(bEnabled);
    }

    public void SetButton2Enabled(boolean bEnabled) {
        if (bEnabled == true) {
            m_tTvBtnText2.setTextColor(getResources().getColor(R.color.col_voithblue));
        } else {
            m_tTvBtnText2.setTextColor(getResources().getColor(R.color.col_voithgraylight));
        }
        m_tLlBtn2.setEnabled(bEnabled);
    }

    public void SetButton3Enabled(boolean bEnabled) {
        if (bEnabled == true) {
            m_tTvBtnText3.setTextColor(getResources().getColor(R.color.col_voithblue));
        } else {
            m_tTvBtnText3.setTextColor(getResources().getColor(R.color.col_voithgraylight));
        }
        m_tLlBtn3.setEnabled(bEnabled);
    }

    public void SetProgressBarVisible(boolean bVisible)
    {
        if (bVisible == true) {
            m_tPbTitle.setVisibility(View.VISIBLE);
        } else {
            m_tPbTitle.setVisibility(View.GONE);
        }
    }


    //Methods to be overridden in the application implemented dialog fragments

    public void SetContentControlEvents(View tView) {
    }

    public void Button1Click() {
    }

    public void Button2Click() {
    }

    public void Button3Click() {
    }




    protected void CallBack(int what) {
        // Unused int arguments are sent as -1 and a missing object as null, so receivers must
        // treat -1 as "not given".
        SendCallBack(what, -1, -1, null);
    }

    protected void CallBack(int what, Object obj) {
        SendCallBack(what, -1, -1, obj);
    }

    protected void CallBack(int what, int arg1) {
        SendCallBack(what, arg1, -1, null);
    }

    protected void CallBack(int what, int arg1, int arg2) {
        SendCallBack(what, arg1, arg2, null);
    }

    protected void CallBack(int what, int arg1, Object obj) {
        SendCallBack(what, arg1, -1, obj);
    }

    protected void CallBack(int what, int arg1, int arg2, Object obj) {
        SendCallBack(what, arg1, arg2, obj);
    }

    private void SendCallBack(int what, int arg1, int arg2, Object obj) {
        // The message is queued on the handler's thread, so the receiver runs later, not inside
        // this call, even if the dialog has been dismissed just before.
        if (m_CallBackHandler != null) {
            m_CallBackHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }


}
