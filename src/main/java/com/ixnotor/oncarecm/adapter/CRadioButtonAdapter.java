/*
 * Shows a single-choice list in which each row has a text and a radio button mirroring the item's
 * m_bIsSelected flag. SelectItem clears every flag and sets one, and getView copies the flags into
 * the radio buttons when rows are drawn. The constructor passes no list, so items are added
 * afterwards.
 */
package com.ixnotor.oncarecm.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CRadioButtonItem;

public class CRadioButtonAdapter extends ArrayAdapter<CRadioButtonItem> 
{
	Context m_tContext;
	int  m_nLayoutResourceId;
	
	public CRadioButtonAdapter(Context tContext, int nLayoutResourceId) 
	{
		super(tContext, nLayoutResourceId);
		m_tContext = tContext;
		m_nLayoutResourceId = nLayoutResourceId;
	}
	
	public void SelectItem(int nId)
	{
		// nId is used as a position: SelectItem(2) flags the third item, and a position outside
		// the list throws.
		DeselectAllUnits();
		getItem(nId).m_bIsSelected = true;
	}
	
	private void DeselectAllUnits()
	{
		for(int i=0; i<this.getCount(); i++)
		{
			getItem(i).m_bIsSelected = false;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
    {
		View view = convertView;
	       
		if(view == null)
    	{
    		LayoutInflater inflater = ((Activity)m_tContext).getLayoutInflater();
	       	view = inflater.inflate(m_nLayoutResourceId, parent, false);          
    	}

		// Get the text and the selection state from the data object
		CRadioButtonItem pItem = getItem(position);
            	
		TextView tTvText = (TextView)view.findViewById(R.id.tv_Item);
		tTvText.setText(pItem.m_sText);

		RadioButton tRbChecked = (RadioButton)view.findViewById(R.id.rb_Item);
		// Set on every bind because a recycled row keeps the previous check state.
		tRbChecked.setChecked(pItem.m_bIsSelected);
        
		return view;   
	}
	
    @Override 
    public boolean areAllItemsEnabled() 
    {
        return false; 
    }

}
