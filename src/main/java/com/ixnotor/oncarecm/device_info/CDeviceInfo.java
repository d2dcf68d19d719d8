/*
 * Shows an information dialog on top of the shared dialog base. onCreate sets the title, the
 * content layout and a single OK button; the base class then inflates that layout and passes it to
 * SetContentControlEvents. That method fills in the app version and, when the Bluetooth interface
 * reports a connected device, the stored device name and address plus the version and battery
 * level read from the device. When no device is connected, a "not connected" text takes the place
 * of the device table.
 */
package com.ixnotor.oncarecm.device_info;

import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.dialogs.CDialogFragment;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;

public class CDeviceInfo extends CDialogFragment {

    /*
        The onCreate() is only used to fill the dialog
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class reads these fields while it builds the view in onCreateView, so they must
        // be set here, after super.onCreate. Buttons 2 and 3 keep their empty text and are
        // therefore hidden.
        m_sTitle = getActivity().getResources().getString(R.string.sInfoDialogTitle);
        m_nDialogContentResource = R.layout.view_info;
        m_sButton1Text = getActivity().getResources().getString(R.string.sOK);
    }

    @Override
    public void SetContentControlEvents(View tView) {
        super.SetContentControlEvents(tView);
        //Fill the controls
        SetControlEvents(tView);
    }

    private void SetControlEvents(View tView) {
        //Map the variables by the resources
        TextView tTvInfoVersion = (TextView) tView.findViewById(R.id.tv_InfoVersion);
        tTvInfoVersion.setText(Functions.GetApplicationVersion(getActivity()));
        TextView tTvInfoDeviceNotConnected = (TextView) tView.findViewById(R.id.tv_InfoDeviceNotConnected);
        TableLayout tTlDeviceInfos = (TableLayout) tView.findViewById(R.id.tl_DeviceInfos);

        // With no interface object, neither branch runs, and both the text and the table keep the
        // visibility they have in the layout file.
        if (m_AppObjects.m_CommunicationInterfaceBT != null) {
            if (m_AppObjects.m_CommunicationInterfaceBT.IsDeviceConnected()) {
                // If the device is connected but there are no settings, visibility is likewise
                // left as the layout defines it.
                if (m_AppObjects.m_ApplicationSettings != null) {
                    tTvInfoDeviceNotConnected.setVisibility(View.GONE);
                    tTlDeviceInfos.setVisibility(View.VISIBLE);

                    TextView tTvInfoDeviceName = (TextView) tView.findViewById(R.id.tv_InfoDeviceName);
                    tTvInfoDeviceName.setText(m_AppObjects.m_ApplicationSettings.GetLastDeviceName());
                    TextView tTvInfoDeviceAddress = (TextView) tView.findViewById(R.id.tv_InfoDeviceAddress);
                    tTvInfoDeviceAddress.setText(m_AppObjects.m_ApplicationSettings.GetLastDeviceMacAddress());

                    TextView tTvInfoDeviceVersion = (TextView) tView.findViewById(R.id.tv_InfoDeviceVersion);
                    StringBuilder sbVersion = new StringBuilder();
                    String sVersion = "";
                    // GetVersion fills the builder and returns a status code. The text is used
                    // only on ERROR_SONS_SUCCESS; any other code shows the fixed error text
                    // instead.
                    if (m_AppObjects.m_CommunicationInterfaceBT.GetVersion(sbVersion) == Constants.ERROR_SONS_SUCCESS) {
                        sVersion = sbVersion.toString();
                    } else {
                        sVersion = "Communication Error";
                    }
                    tTvInfoDeviceVersion.setText(sVersion);

                    TextView tTvInfoDeviceBatteryLevel = (TextView) tView.findViewById(R.id.tv_InfoDeviceBatteryLevel);
                    StringBuilder sbBatteryLevel = new StringBuilder();
                    String sBatteryLevel = "";
                    // Both device queries run while the view is being built, so the dialog's view
                    // is returned only after both calls have returned.
                    if (m_AppObjects.m_CommunicationInterfaceBT.GetBatteryLevel(sbBatteryLevel) == Constants.ERROR_SONS_SUCCESS) {
                        sBatteryLevel = sbBatteryLevel.toString();
                    } else {
                        sBatteryLevel = "Communication Error";
                    }
                    tTvInfoDeviceBatteryLevel.setText(sBatteryLevel);
                }
            } else {
                tTvInfoDeviceNotConnected.setVisibility(View.VISIBLE);
                tTlDeviceInfos.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void Button1Click() {
        // Only button 1 is shown, so this is the single way to close the dialog.
        super.Button1Click();
        //Button 1 closes the dialog
        dismiss();
    }


}
