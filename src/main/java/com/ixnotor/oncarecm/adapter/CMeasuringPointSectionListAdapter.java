/*
 * Binds a list of measuring point sections, each row showing the section's name and a status icon
 * that Functions.SetMeasurementStatusIcon chooses from the item's measuring status. Rows are
 * recycled, so both views are set on every call. The context must be an Activity because its
 * layout inflater is used.
 */
package com.ixnotor.oncarecm.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CMeasuringPointSectionItem;
import com.ixnotor.oncarecm.pubic.Functions;

import java.util.ArrayList;

public class CMeasuringPointSectionListAdapter extends ArrayAdapter<CMeasuringPointSectionItem> 
{
	Context m_tContext;
	int m_nLayoutResourceId;
	
	public CMeasuringPointSectionListAdapter(Context tContext, int nLayoutResourceId, ArrayList<CMeasuringPointSectionItem> aMeasuringPointSectionList)
    {
        super(tContext, nLayoutResourceId, aMeasuringPointSectionList);
        m_tContext = tContext;
        m_nLayoutResourceId = nLayoutResourceId;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
       // A recycled row is reused as is and inflated only when missing; the name and icon are
       // overwritten below, so no old data remains.
       View view = convertView;
       if(view == null)
       {
	       LayoutInflater inflater = ((Activity)m_tContext).getLayoutInflater();
	       view = inflater.inflate(m_nLayoutResourceId, parent, false);         
       }
       
       CMeasuringPointSectionItem pItem = getItem(position);
       
       TextView tTvMeasuringPointSectionName = (TextView)view.findViewById(R.id.tv_MeasuringPointSectionName);
       tTvMeasuringPointSectionName.setText(pItem.GetSectionName());
       ImageView tImgMeasuringStatus = (ImageView)view.findViewById(R.id.img_MeasuringStatus);
       Functions.SetMeasurementStatusIcon(tImgMeasuringStatus, pItem.GetMeasuringStatus(), false);
      	
       return view;   
    }
    
    @Override 
    public boolean areAllItemsEnabled() 
    {
        // Makes the list ask isEnabled per row; as it is not overridden here, the inherited
        // version answers.
        return false; 
    }
}
