/*
 * Shows a dialog preference that lets the user pick one entry of
 * Constants.AVAILABLE_UNITS_OF_MEASUREMENT from a radio-button list and stores the chosen index
 * under the shared unit key. The constructor fills the adapter and marks the stored index as
 * selected. onBindDialogView attaches the list and saves the choice on tap. onDialogClosed reads
 * the stored value again to refresh the summary. The stored value is used directly as an adapter
 * position, so it must lie between zero and the number of units minus one.
 */
package com.ixnotor.oncarecm.preferencedialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder;
import com.ixnotor.oncarecm.adapter.CRadioButtonAdapter;
import com.ixnotor.oncarecm.pubic.Constants;

public class PreferenceUnitOfAcceleration extends CDialogPreference
{
    /**
     * Holds one radio item per unit; the item at position i carries index i, so positions and
     * stored values are the same numbers.
     */
    private ArrayAdapter<CAdapterHolder.CRadioButtonItem> m_aUnitsOfAcceleration = null;

    public PreferenceUnitOfAcceleration(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        m_sSharedKey = Constants.SHARED_KEY_UNIT_OF_MEASUREMENT;
        m_nDialogContentResource = R.layout.preference_unit_of_acceleration;
        m_nDefaultValue = Constants.DEFAULT_VALUE_INDEX_UNITS_OF_MEASUREMENT;
        m_sPreferenceUnit = "";
        m_bVisibleOkBtn = false;

        m_aUnitsOfAcceleration = new CRadioButtonAdapter(getContext(), R.layout.adapter_radiobutton_item);

        for(int i=0; i<Constants.AVAILABLE_UNITS_OF_MEASUREMENT.length; i++)
        {
            CAdapterHolder.CRadioButtonItem UnitItem = new CAdapterHolder.CRadioButtonItem(i, Constants.AVAILABLE_UNITS_OF_MEASUREMENT[i], false);
            m_aUnitsOfAcceleration.add(UnitItem);
        }

        // Reading the stored value here lets the summary show the current unit before the dialog
        // is first opened.
        m_nPreferenceValue = GetPreferenceValue();
        ((CRadioButtonAdapter)m_aUnitsOfAcceleration).SelectItem(m_nPreferenceValue);
        SetPreferenceSummary(m_aUnitsOfAcceleration.getItem(m_nPreferenceValue).m_sText);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue)
    {
        super.onSetInitialValue(restore, defaultValue);

        if (restore)
        {
            m_nPreferenceValue = GetPreferenceValue();
        }
        else{

            // With no saved value, the default index from the framework is used as it is and is
            // not saved here.
            m_nPreferenceValue = (Integer) defaultValue;
        }

        ((CRadioButtonAdapter)m_aUnitsOfAcceleration).SelectItem(m_nPreferenceValue);
        SetPreferenceSummary(m_aUnitsOfAcceleration.getItem(m_nPreferenceValue).m_sText);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        ListView tLvUnitOfAcceleration = (ListView) view.findViewById(R.id.lv_UnitOfMeasurements);
        tLvUnitOfAcceleration.setAdapter(m_aUnitsOfAcceleration);
        tLvUnitOfAcceleration.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // All flags are cleared first so that only the tapped row stays marked.
                for(int i=0; i<m_aUnitsOfAcceleration.getCount(); i++)
                {
                    ((CAdapterHolder.CRadioButtonItem)m_aUnitsOfAcceleration.getItem(i)).m_bIsSelected = false;
                }

                ((CAdapterHolder.CRadioButtonItem)parent.getItemAtPosition(position)).m_bIsSelected = true;
                m_aUnitsOfAcceleration.notifyDataSetChanged();
                // The list position becomes the stored value; with three units, tapping the third
                // row stores 2.
                m_nPreferenceValue = position;

                SetPreferenceValue(m_nPreferenceValue);
                // The value is already saved, so the dialog closes on the first tap and
                // onDialogClosed then takes the new summary from storage.
                getDialog().dismiss();
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);

        m_nPreferenceValue = GetPreferenceValue();
        SetPreferenceSummary(m_aUnitsOfAcceleration.getItem(m_nPreferenceValue).m_sText);

    }
}
