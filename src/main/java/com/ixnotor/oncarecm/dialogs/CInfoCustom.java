/*
 * Shows a message dialog with up to three buttons and an optional progress bar, and reports which
 * button was pressed. The caller sets the title, text, progress bar, callback "what" value and a
 * button flag for each button before the dialog is created. onCreate then turns each flag into
 * button text and a callback value. SetContentControlEvents puts the text and progress bar state
 * into the layout. Each button click sends its callback value through CallBack and then dismisses
 * the dialog.
 */
package com.ixnotor.oncarecm.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.pubic.Constants;

public class CInfoCustom extends CDialogFragment
{
	/**
	 * Message body; it is only read when SetContentControlEvents builds the content, so a SetText
	 * call made after that does not change the view.
	 */
	private String m_sText;
	/**
	 * Second CallBack argument for each button, filled in onCreate from the matching flag; it
	 * stays -1 when the flag matches none of the seven cases.
	 */
	private int m_nCallBackMessageButton1 = -1;
	private int m_nCallBackMessageButton2 = -1;
	private int m_nCallBackMessageButton3 = -1;
	/**
	 * Flags the caller stores through SetButton1..3. They are -1 until set and are only read in
	 * onCreate, so they have to be set before the dialog is created.
	 */
	private int m_nBtn1InfoCustomDialogFlag = -1;
	private int m_nBtn2InfoCustomDialogFlag = -1;
	private int m_nBtn3InfoCustomDialogFlag = -1;
	/**
	 * First argument of every CallBack and shared by all three buttons, so the receiver tells the
	 * buttons apart by the second argument; it is 0 unless SetCallBackMessageWhat is called.
	 */
	private int m_nCallBackMessageWhat = 0;
	private boolean m_bProgessbarVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		// This layout must hold tv_InfoCustomText and pb_InfoCustomProgressBar, which
		// SetContentControlEvents looks up.
		m_nDialogContentResource = R.layout.view_info_custom;
		
		// button flag -> button text and callback message
		switch (m_nBtn1InfoCustomDialogFlag)
		{
		// Example: SetButton1(BTN_INFO_CUSTOM_DIALOG_OK) ends here, so button 1 gets the sOK text
		// and Button1Click later reports PARAM_CB_MSG_OK.
		case Constants.BTN_INFO_CUSTOM_DIALOG_YES:
			m_sButton1Text = getActivity().getResources().getString(R.string.sYes);
			m_nCallBackMessageButton1 = Constants.PARAM_CB_MSG_YES;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_NO:
			m_sButton1Text = getActivity().getResources().getString(R.string.sNo);
			m_nCallBackMessageButton1 = Constants.PARAM_CB_MSG_NO;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_OK:
			m_sButton1Text = getActivity().getResources().getString(R.string.sOK);
			m_nCallBackMessageButton1 = Constants.PARAM_CB_MSG_OK;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_CANCEL:
			m_sButton1Text = getActivity().getResources().getString(R.string.sCancel);
			m_nCallBackMessageButton1 = Constants.PARAM_CB_MSG_CANCEL;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_ERASE:
			m_sButton1Text = getActivity().getResources().getString(R.string.sErase);
			m_nCallBackMessageButton1 = Constants.PARAM_CB_MSG_ERASE;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_SYNC:
			m_sButton1Text = getActivity().getResources().getString(R.string.sSync);
			m_nCallBackMessageButton1 = Constants.PARAM_CB_MSG_SYNC;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_REPEAT:
			m_sButton1Text = getActivity().getResources().getString(R.string.sRepeat);
			m_nCallBackMessageButton1 = Constants.PARAM_CB_MSG_REPEAT;
			break;
		}

		// Same mapping for button 2; an unmatched flag leaves m_sButton2Text as it was and
		// m_nCallBackMessageButton2 at -1.
		switch (m_nBtn2InfoCustomDialogFlag)
		{
		case Constants.BTN_INFO_CUSTOM_DIALOG_YES:
			m_sButton2Text = getActivity().getResources().getString(R.string.sYes);
			m_nCallBackMessageButton2 = Constants.PARAM_CB_MSG_YES;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_NO:
			m_sButton2Text = getActivity().getResources().getString(R.string.sNo);
			m_nCallBackMessageButton2 = Constants.PARAM_CB_MSG_NO;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_OK:
			m_sButton2Text = getActivity().getResources().getString(R.string.sOK);
			m_nCallBackMessageButton2 = Constants.PARAM_CB_MSG_OK;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_CANCEL:
			m_sButton2Text = getActivity().getResources().getString(R.string.sCancel);
			m_nCallBackMessageButton2 = Constants.PARAM_CB_MSG_CANCEL;
		    break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_ERASE:
			m_sButton2Text = getActivity().getResources().getString(R.string.sErase);
			m_nCallBackMessageButton2 = Constants.PARAM_CB_MSG_ERASE;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_SYNC:
			m_sButton2Text = getActivity().getResources().getString(R.string.sSync);
			m_nCallBackMessageButton2 = Constants.PARAM_CB_MSG_SYNC;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_REPEAT:
			m_sButton2Text = getActivity().getResources().getString(R.string.sRepeat);
			m_nCallBackMessageButton2 = Constants.PARAM_CB_MSG_REPEAT;
			break;
		}
		
		// Same mapping for button 3, with the same result when the flag matches no case.
		switch (m_nBtn3InfoCustomDialogFlag)
		{
		case Constants.BTN_INFO_CUSTOM_DIALOG_YES:
			m_sButton3Text = getActivity().getResources().getString(R.string.sYes);
			m_nCallBackMessageButton3 = Constants.PARAM_CB_MSG_YES;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_NO:
			m_sButton3Text = getActivity().getResources().getString(R.string.sNo);
			m_nCallBackMessageButton3 = Constants.PARAM_CB_MSG_NO;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_OK:
			m_sButton3Text = getActivity().getResources().getString(R.string.sOK);
			m_nCallBackMessageButton3 = Constants.PARAM_CB_MSG_OK;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_CANCEL:
			m_sButton3Text = getActivity().getResources().getString(R.string.sCancel);
			m_nCallBackMessageButton3 = Constants.PARAM_CB_MSG_CANCEL;
		    break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_ERASE:
			m_sButton3Text = getActivity().getResources().getString(R.string.sErase);
			m_nCallBackMessageButton3 = Constants.PARAM_CB_MSG_ERASE;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_SYNC:
			m_sButton3Text = getActivity().getResources().getString(R.string.sSync);
			m_nCallBackMessageButton3 = Constants.PARAM_CB_MSG_SYNC;
			break;
		case Constants.BTN_INFO_CUSTOM_DIALOG_REPEAT:
			m_sButton3Text = getActivity().getResources().getString(R.string.sRepeat);
			m_nCallBackMessageButton3 = Constants.PARAM_CB_MSG_REPEAT;
			break;
		}
	}

	public void SetTitle(String sTitle)
	{
		this.m_sTitle = sTitle;
	}

	public void SetText(String sText)
	{
		this.m_sText = sText;
	}

	/**
	 * Only records the choice; the bar is switched when SetContentControlEvents runs, so this has
	 * to be called before the content is built.
	 */
	@Override
	public void SetProgressBarVisible(boolean bVisible)
	{
		this.m_bProgessbarVisible = bVisible;
	}
	
	public void SetCallBackMessageWhat(int nCallBackMessageWhat)
	{
		this.m_nCallBackMessageWhat = nCallBackMessageWhat;
	}

	public void SetButton1(int nBtnInfoCustomDialogFlag)
	{
		this.m_nBtn1InfoCustomDialogFlag = nBtnInfoCustomDialogFlag;
	}
	
	public void SetButton2(int nBtnInfoCustomDialogFlag)
	{
		this.m_nBtn2InfoCustomDialogFlag = nBtnInfoCustomDialogFlag;
	}
	
	public void SetButton3(int nBtnInfoCustomDialogFlag)
	{
		this.m_nBtn3InfoCustomDialogFlag = nBtnInfoCustomDialogFlag;
	}

	/**
	 * Lets the base class set up its controls first, then fills the message and sets the bar to
	 * VISIBLE or GONE; GONE means a hidden bar takes no space in the layout.
	 */
	@Override
	public void SetContentControlEvents(View tView)
	{
		super.SetContentControlEvents(tView);
		
		TextView tTvInfoCustomText = (TextView) tView.findViewById(R.id.tv_InfoCustomText);
		tTvInfoCustomText.setText(this.m_sText);
		
		ProgressBar tPbInfoCustomProgressBar = (ProgressBar) tView.findViewById(R.id.pb_InfoCustomProgressBar);
		if (this.m_bProgessbarVisible)
		    tPbInfoCustomProgressBar.setVisibility(View.VISIBLE);
		else
			tPbInfoCustomProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Example: with what set to 7 and button 1 mapped to YES, the receiver gets 7 and
	 * PARAM_CB_MSG_YES, and then the dialog is dismissed.
	 */
	@Override
	public void Button1Click()
	{
		super.Button1Click();	
		
		// report the chosen button to the caller
		CallBack(this.m_nCallBackMessageWhat, this.m_nCallBackMessageButton1);
		
		dismiss();
	}

	/**
	 * Same as Button1Click, but it reports the value mapped from the button 2 flag.
	 */
	@Override
	public void Button2Click()
	{
		super.Button2Click();	
		
		// report the chosen button to the caller
		CallBack(this.m_nCallBackMessageWhat, this.m_nCallBackMessageButton2);
		
		dismiss();
	}

	/**
	 * Same as Button1Click, but it reports the value mapped from the button 3 flag.
	 */
	@Override
	public void Button3Click()
	{
		super.Button3Click();	
		
		// report the chosen button to the caller
		CallBack(this.m_nCallBackMessageWhat, this.m_nCallBackMessageButton3);
		
		dismiss();
	}
}
