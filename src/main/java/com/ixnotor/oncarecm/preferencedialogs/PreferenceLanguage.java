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

import java.util.Locale;

/**
 * Dialog preference that picks one entry of Constants.AVAILABLE_LANGUAGES, each shown by its
 * language's name; the stored integer is the list index that GetLanguageTag reads.
 */
public class PreferenceLanguage extends CDialogPreference
{
    private ArrayAdapter<CAdapterHolder.CRadioButtonItem> m_aLanguages = null;

    public PreferenceLanguage(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        m_sSharedKey = Constants.SHARED_KEY_LANGUAGE;
        m_nDialogContentResource = R.layout.preference_language;
        m_nDefaultValue = Constants.DEFAULT_VALUE_INDEX_LANGUAGE;
        // The value is stored in the item click listener instead, because onDialogClosed only
        // stores on a positive result.
        m_bVisibleOkBtn = false;

        // Filled once here; position i in the adapter is index i of AVAILABLE_LANGUAGES.
        m_aLanguages = new CRadioButtonAdapter(getContext(), R.layout.adapter_radiobutton_item);

        for(int i=0; i<Constants.AVAILABLE_LANGUAGES.length; i++)
        {
            // Each name is shown in its own language, so a user can find theirs whatever the
            // current UI language is.
            Locale tLocale = new Locale(Constants.AVAILABLE_LANGUAGES[i]);
            m_aLanguages.add(new CAdapterHolder.CRadioButtonItem(i, tLocale.getDisplayLanguage(tLocale), false));
        }

        // The stored index must be below AVAILABLE_LANGUAGES.length, or getItem below fails.
        m_nPreferenceValue = GetPreferenceValue();
        ((CRadioButtonAdapter)m_aLanguages).SelectItem(m_nPreferenceValue);
        SetPreferenceSummary(m_aLanguages.getItem(m_nPreferenceValue).m_sText);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        ListView tLvLanguages = (ListView) view.findViewById(R.id.lv_Languages);
        tLvLanguages.setAdapter(m_aLanguages);
        // A tap marks the tapped language, stores its position and closes the dialog at once; a
        // changed language rebuilds the settings screen, which shows it as the summary.
        tLvLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ((CRadioButtonAdapter)m_aLanguages).SelectItem(position);
                // Redraws the radio buttons so only the tapped one stays checked.
                m_aLanguages.notifyDataSetChanged();
                m_nPreferenceValue = position;

                // Stored before dismiss(), since a dismissed dialog reports no positive result and
                // onDialogClosed would skip the save.
                SetPreferenceValue(m_nPreferenceValue);
                getDialog().dismiss();
            }
        });
    }
}
