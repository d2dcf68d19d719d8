/*
 * Draws the rows of a popup menu, each a text and an icon taken from resource ids held in the
 * item. Rows are read from the list passed to the constructor, and recycled views are reused. The
 * context must be an Activity because its layout inflater is used.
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
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CPopupMenuItem;

import java.util.ArrayList;

public class CPopupMenuAdapter extends ArrayAdapter<CPopupMenuItem> 
{
	int m_nLayoutResourceId;
    Context m_tContext;
    ArrayList<CPopupMenuItem> m_aData;

    public CPopupMenuAdapter(Context tContext, int nLayoutResourceId, ArrayList<CPopupMenuItem> aData) 
    {
        super(tContext, nLayoutResourceId, aData);
        m_nLayoutResourceId = nLayoutResourceId;
        m_tContext = tContext;
        m_aData = aData;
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
	   
	   CPopupMenuItem pItem = m_aData.get(position);
	   
	   TextView tTvText = (TextView)view.findViewById(R.id.tv_PopupMenuItem);
	   // m_nTextResId and m_nIconResId are resource ids, so setText and setImageResource look them
	   // up rather than show the numbers.
	   tTvText.setText(pItem.m_nTextResId);
	   
	   ImageView tImgImage = (ImageView)view.findViewById(R.id.img_PopupMenuItemImage);
	   tImgImage.setImageResource(pItem.m_nIconResId);
	     
       return view;   
    }
}
