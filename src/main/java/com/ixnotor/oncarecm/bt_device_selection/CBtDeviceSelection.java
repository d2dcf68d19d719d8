package com.ixnotor.oncarecm.bt_device_selection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder;
import com.ixnotor.oncarecm.adapter.CBtDeviceAdapter;
import com.ixnotor.oncarecm.dialogs.CDialogFragment;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.Types;

/**
 * Dialog that lists nearby Bluetooth devices whose names start with an accepted prefix. Picking a
 * row sends message 401 with a Types.TDeviceInformation holding name and MAC address. The optional
 * second button sends message 400.
 */
public class CBtDeviceSelection extends CDialogFragment {


    //Controls
    private Button m_tBtnScanForDevices;
    private ProgressBar m_tPbDeviceDialogDevices;
    private ListView m_tLvDevice;
    //Variables
    private ArrayAdapter<CAdapterHolder.CBtDeviceItem> m_aDevices = null;

    private BluetoothAdapter m_tBluetoothAdapter;

    private boolean m_bShowDemoButton = false;

    /**
     * Must be called before onCreate(), because the second button text is chosen there from this
     * flag.
     */
    public void ShowDemoButton(boolean bShowDemoButton) {
        m_bShowDemoButton = bShowDemoButton;
    }

    /*
        The onCreate() is only used to fill the dialog
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_sTitle = getActivity().getResources().getString(R.string.sBtDeviceDialogTitle);
        m_nDialogContentResource = R.layout.view_bt_device_selection;
        m_sButton1Text = getActivity().getResources().getString(R.string.sCancel);
        // An empty button text makes the base dialog hide that button, so the second button only
        // appears when the flag is set.
        if (m_bShowDemoButton == true) {
            m_sButton2Text = getActivity().getResources().getString(R.string.sBtDeviceDialogStartInternalSensor);
        } else {
            m_sButton2Text = "";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Discovery is stopped on destroy so the adapter does not keep scanning after the dialog
        // is gone.
        if (m_tBluetoothAdapter != null) {
            m_tBluetoothAdapter.cancelDiscovery();
        }
        // The receiver is registered in SetContentControlEvents(), so that method must have run
        // before destroy, or unregistering throws.
        getActivity().unregisterReceiver(BluetoothBroadcastReceiver);
        //Release the device list
        m_aDevices.clear();
        // The list is emptied first, and the field is then dropped so the adapter can be released.
        m_aDevices = null;
    }

    @Override
    public void SetContentControlEvents(View tView) {
        super.SetContentControlEvents(tView);
        //Set the click events on the controls
        SetControlEvents(tView);

        //Fill the list view with our adapter
        m_aDevices = new CBtDeviceAdapter(getActivity(), R.layout.adapter_bt_device_item);
        // The adapter must exist before the receiver is registered, because ACTION_FOUND and
        // ACTION_DISCOVERY_FINISHED both add rows to it.
        m_tLvDevice.setAdapter(m_aDevices);
        //Create the actions to register
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        //Register the action for a BR
        getActivity().registerReceiver(BluetoothBroadcastReceiver, filter);
        //Create the actions to register
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        //Register the action for a BR
        getActivity().registerReceiver(BluetoothBroadcastReceiver, filter);

        /*
            Now try to get the bluetooth adapter object
         */
        m_tBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the scan button stays disabled and a single row with an
        // empty address explains why.
        if (m_tBluetoothAdapter != null) {
            //Anyway activate the bt-device
            m_tBluetoothAdapter.enable();
            // Busy-waits on the UI thread in 10 ms steps until Bluetooth reports enabled, since
            // discovery cannot start before then. After 5 s without it the initial search is
            // skipped; the scan button can still start one.
            int nWaitSteps = 0;
            while (!m_tBluetoothAdapter.isEnabled()) {
                if (++nWaitSteps > 500) {
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and skips the initial search; the scan button
                    // can still start one.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            SearchForBtDevices();
        } else {
            m_tBtnScanForDevices.setEnabled(false);
            String sNoBluetoothDevice = getResources().getText(R.string.sBtDeviceDialogNoBluetoothDevice).toString();
            CAdapterHolder.CBtDeviceItem RowItem = new CAdapterHolder.CBtDeviceItem(sNoBluetoothDevice, "");
            m_aDevices.add(RowItem);
        }
    }

    @Override
    public void Button1Click() {
        super.Button1Click();
        //Button 1 will indicate cancel
        dismiss();
    }

    @Override
    public void Button2Click() {
        super.Button2Click();
        dismiss();
        CallBack(Constants.CB_MSG_BT_SELECTION_LOAD_DEMO_MODE);
    }

    private void SetControlEvents(View tView) {
        //Map the variables by the resources
        m_tBtnScanForDevices = (Button) tView.findViewById(R.id.btn_ScanForDevices);
        m_tBtnScanForDevices.setOnClickListener(BtnScanForDevices);
        m_tLvDevice = (ListView) tView.findViewById(R.id.lv_Devices);
        m_tLvDevice.setOnItemClickListener(ListViewItemClick);
        m_tPbDeviceDialogDevices = (ProgressBar) tView.findViewById(R.id.pb_DeviceDialogPairedDevices);
        m_tPbDeviceDialogDevices.setVisibility(View.GONE);
    }


    /*------------------------------------------------------------------------*/
    /*------------------------------* PRIVATE *-------------------------------*/
    /*------------------------------------------------------------------------*/
    //Check if the device name is in the accepted bluetooth names

    private boolean IsDeviceNameAccepted(String sDeviceName) {
        boolean IsDeviceNameAccepted = false;
        //iterate over the entrys and check agains pos 0 of the strings

        for (int i = 0; i < Constants.ACCEPTED_BLUETOOTH_NAME.length; i++) {
            // Accepts a name as soon as any entry of Constants.ACCEPTED_BLUETOOTH_NAME matches at
            // position 0. With an empty list the result is false.
            IsDeviceNameAccepted = Functions.IsSubstringInFirstPos(sDeviceName, Constants.ACCEPTED_BLUETOOTH_NAME[i]);
            if (IsDeviceNameAccepted == true) {
                break;
            }
        }
        return IsDeviceNameAccepted;
    }

    /**
     * Starts a new discovery. The scan button stays disabled and the progress bar stays visible
     * until ACTION_DISCOVERY_FINISHED arrives.
     */
    private void SearchForBtDevices() {
        //Disable the scan button
        m_tBtnScanForDevices.setEnabled(false);
        /*
            Stop the discovery if we are searching
         */
        if (m_tBluetoothAdapter.isDiscovering()) {
            // A running discovery is cancelled so that startDiscovery() below begins a fresh scan.
            m_tBluetoothAdapter.cancelDiscovery();
        }
        //Disable all items
        ((CBtDeviceAdapter) m_aDevices).DisableAllDevices();
        // Rows already present are shown as disabled while the new scan runs.
        m_aDevices.notifyDataSetChanged();

        //activate the progress bar
        m_tPbDeviceDialogDevices.setVisibility(View.VISIBLE);
        //Indicate the bluetooth device that we also want to search for devices
        m_tBluetoothAdapter.startDiscovery();
    }
    /*------------------------------------------------------------------------*/
    /*------------------------------* LISTENER *------------------------------*/
    /*------------------------------------------------------------------------*/
    //OneClick Listener for updating the bt adapters
    private View.OnClickListener BtnScanForDevices = new View.OnClickListener() {
        // Clears the old results so that only devices found by this scan are listed.
        @Override
        public void onClick(View v) {
            //clear all created adapter items
            m_aDevices.clear();
            //Call the method to search for devices
            SearchForBtDevices();
        }
    };

    private AdapterView.OnItemClickListener ListViewItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {
            //disable the discovery if we are in searching-mode
            if (m_tBluetoothAdapter != null && m_tBluetoothAdapter.isDiscovering()) {
                // Discovery is cancelled before returning the selection, so scanning does not
                // continue while the caller connects.
                m_tBluetoothAdapter.cancelDiscovery();
            }
            //get selected item from adapter
            CAdapterHolder.CBtDeviceItem RowItem = (CAdapterHolder.CBtDeviceItem) parent.getItemAtPosition(position);
            //build a device information object
            Types.TDeviceInformation DeviceInformation = new Types.TDeviceInformation();
            // Placeholder rows ("no device", "nothing found") have an empty address and are passed
            // on like real devices.
            DeviceInformation.m_sDeviceName = RowItem.m_sDeviceName;
            DeviceInformation.m_sMacAddress = RowItem.m_sMacAddress;
            //call back to inform we have a selection
            CallBack(Constants.CB_MSG_BT_SELECTION_CONNECT_DEVICE, DeviceInformation);
            dismiss();
        }
    };

   /*
      Receiver for the bluetooth manager
      For every found bluetooth device with an accepted name an item
      is inserted into an adapter. This adapter will fill a list view
  */

    private final BroadcastReceiver BluetoothBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //add the name and address to an array adapter to show in a list view
                //check if the name is a valid name for the supported devices
                if (IsDeviceNameAccepted(device.getName()) == true) {
                    // Devices with an empty address are not listed, because the address is what
                    // the caller uses to identify the device.
                    if (device.getAddress().equals("") == false) {
                        CAdapterHolder.CBtDeviceItem RowItem = new CAdapterHolder.CBtDeviceItem(device.getName(), device.getAddress());
                        RowItem.m_bEnabled = true;
                        m_aDevices.add(RowItem);
                    }
                }
            }
            // When discovery is finished
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // End of discovery: the progress bar is hidden and the scan button is enabled
                // again.
                m_tPbDeviceDialogDevices.setVisibility(View.GONE);
                m_tBtnScanForDevices.setEnabled(true);
                // When no device was found, one row with the not-found text and an empty address
                // is added instead.
                if (m_aDevices.getCount() == 0) {
                    String sNoDevicesAvailable = getResources().getText(R.string.sBtDeviceDialogNoDevicesFound).toString();
                    CAdapterHolder.CBtDeviceItem RowItem = new CAdapterHolder.CBtDeviceItem(sNoDevicesAvailable, "");
                    m_aDevices.add(RowItem);
                }
            }
        }
    };


}
