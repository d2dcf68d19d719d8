/*
 * Fills list rows with CSV file names and paths from CCSVFileItem entries. An entry with an empty
 * path is drawn with a grey name and cannot be clicked, while any entry with a path is enabled and
 * takes its name colour from the path view. The rows and the enabled state both depend only on
 * whether m_sFilePath is empty.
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

public class CCSVFileSelectAdapter extends ArrayAdapter<CAdapterHolder.CCSVFileItem> {
    
    /**
     * Must be an Activity, because getView casts it to reach the layout inflater.
     */
    Context m_tContext;
    /**
     * Row layout; it must contain tv_FileName and tv_FilePath.
     */
    int m_nLayoutResourceId;

//-------------------------------------------------------------------------------------------------
// Constructor
//-------------------------------------------------------------------------------------------------
    
    public CCSVFileSelectAdapter(Context tContext, int nLayoutResourceId) 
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
        
        CAdapterHolder.CCSVFileItem pItem = getItem(position);
        
        // get textview
        TextView tTvFileName = (TextView) row.findViewById(R.id.tv_FileName);
        TextView tTvFilePath = (TextView) row.findViewById(R.id.tv_FilePath);
        
        // set item color
        if (pItem.m_sFilePath.equals("") == true) 
        {
            tTvFileName.setTextColor(m_tContext.getResources().getColor(R.color.col_voithgraymedium));
        }
        else
        {
            // A recycled row may still be grey; the path keeps the row's own colour.
            tTvFileName.setTextColor(tTvFilePath.getTextColors());
        }
        
        // set item data
        tTvFileName.setText(pItem.m_sFileName);
        // For a disabled entry the path line is set to the empty string.
        tTvFilePath.setText(pItem.m_sFilePath);
        
        return row;
    }

//-------------------------------------------------------------------------------------------------
// areAllItemsEnabled
//-------------------------------------------------------------------------------------------------
    
    public boolean areAllItemsEnabled()
    {
        return false;   // entries with an empty path are disabled
    }
    
//-------------------------------------------------------------------------------------------------
// isEnabled
//-------------------------------------------------------------------------------------------------
    
    public boolean isEnabled(int position)
    {
        CAdapterHolder.CCSVFileItem pItem = getItem(position);
        // A null path throws NullPointerException; entries must carry a path string, empty or not.
        return !pItem.m_sFilePath.equals("");
    }
    
}
