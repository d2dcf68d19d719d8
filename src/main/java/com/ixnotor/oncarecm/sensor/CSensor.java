/*
 * Base sensor whose readiness check, start and stop all return true without doing anything, plus a
 * helper that trims the chart's x labels to the data actually received.
 */
package com.ixnotor.oncarecm.sensor;

import com.ixnotor.oncarecm.line_chart.CDataSourceXValues;
import com.ixnotor.oncarecm.line_chart.CLineSerie;
import com.ixnotor.oncarecm.pubic.Functions;

import java.util.ArrayList;

public class CSensor
{

    public CSensor()
    {
    }

    public boolean IsSensorReady()
    {
        return true;
    }

    public boolean StartScan()
    {
        return true;
    }

    public boolean StopScan()
    {
        return true;
    }

    ///---------------------------------------------------------------------------------------------------------
    protected int CheckXValues(CDataSourceXValues DataSourceXValues, ArrayList<CLineSerie> aDataSourceYValues)
    {
        int nMaxCountOfSeriesValues;
        ArrayList<Integer> aValues = new ArrayList<Integer>();

        Functions.GetMaxCountOfYValue(aDataSourceYValues);

        for (int i = 0; i < aDataSourceYValues.size(); i++)
        {
            // The longest y series sets the real count.
            aValues.add(aDataSourceYValues.get(i).GetCountOfValue());
        }

        nMaxCountOfSeriesValues = Functions.GetMax(aValues);

        // drop the x values beyond the longest series
        for (int i = (DataSourceXValues.GetCountOfValue() - 1); i >= nMaxCountOfSeriesValues; i--)
        {
            // Removal runs from the last index down so lower indexes stay valid; for example, 1000
            // labels and a longest series of 640 remove indexes 999 to 640 and return 640.
            DataSourceXValues.RemoveValue(i);
        }

        return nMaxCountOfSeriesValues;
    }
}
