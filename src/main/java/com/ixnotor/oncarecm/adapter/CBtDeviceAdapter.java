/*
 * Fills list rows with Bluetooth device names and MAC addresses from CBtDeviceItem entries.
 * Enabled entries are drawn white and can be clicked, while the rest are drawn grey and isEnabled
 * blocks them. EnableDevice and DisableAllDevices only change the m_bEnabled flags and do not
 * notify the list, so rows already on screen change colour only after the caller refreshes the
 * view.
 */
package com.ixnotor.oncarecm.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixnotor.oncarecm.R;

public class CBtDeviceAdapter extends ArrayAdapter<CAdapterHolder.CBtDeviceItem> 
{
	/**
	 * Must be an Activity, because getView casts it to reach the layout inflater.
	 */
	Context m_tContext;
	/**
	 * Layout inflated for each new row; it must contain tv_DeviceName and tv_MacAddress.
	 */
	int m_nLayoutResourceId;

//-------------------------------------------------------------------------------------------------
// Constructor
//-------------------------------------------------------------------------------------------------
	
	// create CBtDeviceAdapter
	
	public CBtDeviceAdapter(Context tContext, int nLayoutResourceId) 
	{
		super(tContext, nLayoutResourceId);
		
		m_tContext = tContext;
		m_nLayoutResourceId = nLayoutResourceId;
		
		return;
	}

//-------------------------------------------------------------------------------------------------
// getView
//-------------------------------------------------------------------------------------------------
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        View row = convertView;
        
        if (row == null) 
        {
        	// A Context that is not an Activity throws ClassCastException here.
        	LayoutInflater inflater = ((Activity) m_tContext).getLayoutInflater();
            row = inflater.inflate(m_nLayoutResourceId, parent, false);
        }
        
        // A recycled row keeps the previous item's state, so colour, text and visibility are all
        // set again below.
        CAdapterHolder.CBtDeviceItem pItem = getItem(position);
        
        // get textview
        TextView tTvDeviceName = (TextView) row.findViewById(R.id.tv_DeviceName);
        TextView tTvMacAddress = (TextView) row.findViewById(R.id.tv_MacAddress);
        
        // set item color
        if (pItem.m_bEnabled) 
        {
        	tTvDeviceName.setTextColor(m_tContext.getResources().getColor(R.color.col_white));
        	tTvMacAddress.setTextColor(m_tContext.getResources().getColor(R.color.col_white));
        } 
        else 
        {
        	tTvDeviceName.setTextColor(m_tContext.getResources().getColor(R.color.col_voithgraymedium));
        	tTvMacAddress.setTextColor(m_tContext.getResources().getColor(R.color.col_voithgraymedium));
        }
        
        // set item data
        tTvDeviceName.setText(pItem.m_sDeviceName);
        // An empty address hides the second line entirely; a null address throws
        // NullPointerException.
        if(pItem.m_sMacAddress.equals("") == true){
        	tTvMacAddress.setVisibility(View.GONE);
        }
        else{
        	// a recycled row may have the address hidden
        	tTvMacAddress.setVisibility(View.VISIBLE);
        	tTvMacAddress.setText(pItem.m_sMacAddress);
        }
        
        return row;
    }

//-------------------------------------------------------------------------------------------------
// areAllItemsEnabled
//-------------------------------------------------------------------------------------------------
	
	public boolean areAllItemsEnabled()
	{
		// isEnabled makes disabled devices unclickable.
		return false;
	}
	
//-------------------------------------------------------------------------------------------------
// isEnabled
//-------------------------------------------------------------------------------------------------
	
	public boolean isEnabled(int position)
	{
		CAdapterHolder.CBtDeviceItem pItem = getItem(position);
		// Drives clickability from the same flag that chooses the row colour.
		return pItem.m_bEnabled;
	}

//-------------------------------------------------------------------------------------------------
// EnableDevice
//-------------------------------------------------------------------------------------------------
	
	public void EnableDevice(String sMacAddress)
	{
	    // Only the first entry with a matching address is enabled; later duplicates stay as they
	    // are, and no match changes nothing.
	    for(int nIndex = 0; nIndex < getCount(); nIndex++)
	    {
	        if(getItem(nIndex).m_sMacAddress.equals(sMacAddress) == true)
	        {
	            getItem(nIndex).m_bEnabled = true;
	            break;
	        }
	    }
	}
	
//-------------------------------------------------------------------------------------------------
// DisableAllDevices
//-------------------------------------------------------------------------------------------------
	
	public void DisableAllDevices()
	{
	    // Clears every flag; the caller can then enable single devices with EnableDevice.
	    for(int nIndex = 0; nIndex < getCount(); nIndex++)
	    {
	        getItem(nIndex).m_bEnabled = false;
	    }

	    return;
	}
	
}
