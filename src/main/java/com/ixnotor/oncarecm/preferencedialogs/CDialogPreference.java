package com.ixnotor.oncarecm.preferencedialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Base of the app's dialog preferences: an int stored in the default shared preferences under
 * m_sSharedKey, shown in a dialog with the content layout m_nDialogContentResource.
 * Subclasses set the fields after super(), so they are read only when the dialog is built.
 */
public class CDialogPreference extends DialogPreference
{
    protected String m_sSharedKey;
    protected int m_nDialogContentResource;
    protected int m_nDefaultValue;
    protected String m_sPreferenceUnit = "";
    protected boolean m_bVisibleOkBtn = true;
    protected int m_nPreferenceValue;

    public CDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView()
    {
        return LayoutInflater.from(getContext()).inflate(m_nDialogContentResource, null);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        if (!m_bVisibleOkBtn)
        {
            // With no OK button the dialog never closes with a positive result, so the subclass
            // has to store the value itself.
            builder.setPositiveButton(null, null);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // An XML default is read as an int, with m_nDefaultValue as its fallback.
        return a.getInt(index, m_nDefaultValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        // Cancel leaves the stored value as it was.
        if (positiveResult)
        {
            SetPreferenceValue(m_nPreferenceValue);
        }
    }

    // Read directly, because the subclass constructor calls this before the preference is attached.
    protected int GetPreferenceValue()
    {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(m_sSharedKey, m_nDefaultValue);
    }

    protected void SetPreferenceValue(int nValue)
    {
        // commit() writes synchronously, so a read right after this sees the new value.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt(m_sSharedKey, nValue).commit();
    }

    protected void SetPreferenceSummary(String sSummary)
    {
        // The unit is appended as is, so with the default "" the summary is the text alone.
        setSummary(sSummary + m_sPreferenceUnit);
    }
}
