/*
 * Fills a list of routes, each row showing the route's name and its instruction text. A view is
 * inflated only when no recycled row is given, and both texts are set on every call, so a reused
 * row never shows another route's data. The context must be an Activity because its layout
 * inflater is used.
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
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CRouteItem;

import java.util.ArrayList;

public class CRouteListAdapter extends ArrayAdapter<CRouteItem> 
{
	Context m_tContext;
	int m_nLayoutResourceId;
    
    public CRouteListAdapter(Context tContext, int nLayoutResourceId, ArrayList<CRouteItem> aRouteList)
    {
        super(tContext, nLayoutResourceId, aRouteList);
        m_tContext = tContext;
        m_nLayoutResourceId = nLayoutResourceId;
    }
    
    //**************************************************************************************************************************
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
       View view = convertView;
       if(view == null)
       {
	       LayoutInflater inflater = ((Activity)m_tContext).getLayoutInflater();
	       view = inflater.inflate(m_nLayoutResourceId, parent, false);            
       }
       // Get the name and the instruction from the data object
       CRouteItem pItem = getItem(position);
       
       TextView tTvRouteListItemName = (TextView)view.findViewById(R.id.tv_RouteListItemName);
       tTvRouteListItemName.setText(pItem.GetName());
       
       // tv_RouteListItemComment is the view that displays the route's instruction.
       TextView tTvRouteListItemInstruction = (TextView)view.findViewById(R.id.tv_RouteListItemComment);
       tTvRouteListItemInstruction.setText(pItem.GetInstruction());
               
       return view;   
    }
    
    //**************************************************************************************************************************
    @Override 
    public boolean areAllItemsEnabled() 
    {
        // Makes the list ask isEnabled per row; as none is defined here, the inherited isEnabled
        // decides.
        return false; 
    }
}
