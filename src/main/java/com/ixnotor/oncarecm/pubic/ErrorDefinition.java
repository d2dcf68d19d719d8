/*
 * Maps numeric error codes from the communication, FFT calculation, device and login paths to
 * localized message strings. A static table, built once, pairs each code with a string resource
 * id, and GetError resolves that id through the given Activity's resources.
 */
package com.ixnotor.oncarecm.pubic;

import android.app.Activity;
import android.util.SparseIntArray;

import com.ixnotor.oncarecm.R;

public class ErrorDefinition {

	/**
	 * Filled by the instance initializer of an anonymous subclass. If two constants share a value,
	 * the later append replaces the earlier mapping.
	 */
	private static final SparseIntArray m_aErrorInformation = new SparseIntArray() {{
		append(Constants.ERROR_SONS_EXCEPTION, R.string.sErrorTextExcption);
		
		append(Constants.ERROR_SONS_COMM_TIMEOUT, R.string.sErrorTextCommTimeOut);
		append(Constants.ERROR_SONS_RECV_DATA_ERROR, R.string.sErrorTextRecvDataError);
		append(Constants.ERROR_SONS_SEND_DATA_ERROR, R.string.sErrorTextSendDataError);
		append(Constants.ERROR_SONS_NO_BT_CONNECTION, R.string.sErrorTextNoBTConnection);
		append(Constants.ERROR_SONS_NO_TCP_IP_CONNECTION, R.string.sErrorTextNoTCPIPConnection);
		append(Constants.ERROR_SONS_INVALID_CSV_FILE, R.string.sErrorTextInvalidCSVFile);
		append(Constants.ERROR_SONS_WRITE_DATA_ERROR, R.string.sErrorTextWriteDataError);
		append(Constants.ERROR_SONS_SENSOR_NOT_ACCEPTED, R.string.sErrorTextSensorNotAccepted);
		append(Constants.ERROR_SONS_CALC_FFT_ERROR, R.string.sErrorTextCalcFFTError);
		
		append(Constants.ERROR_ONCARECM_CONNECTION_LOST, R.string.sErrorTextConnectionLost);
		append(Constants.ERROR_ONCARECM_INVALID_CMD, R.string.sErrorTextInvalidCmd);
		append(Constants.ERROR_ONCARECM_DEVICE_NOT_AVAILABLE, R.string.sErrorTextDeviceNotAvailable);
		append(Constants.ERROR_ONCARECM_INVALID_PARAMETER, R.string.sErrorTextInvalidParameter);
		append(Constants.ERROR_ONCARECM_MAX_THREAD_COUNT, R.string.sErrorTextMaxThreadCount);
		append(Constants.ERROR_ONCARECM_FLASH, R.string.sErrorTextFlash);
		
		append(Constants.ERROR_SONS_ONCARECM_VC_USER_NOT_EXISTS, R.string.sErrorTextUserNotExists);
		append(Constants.ERROR_SONS_ONCARECM_VC_PASSWORD_WRONG, R.string.sErrorTextPasswordWrong);
		append(Constants.ERROR_SONS_ONCARECM_VC_ACCESSDENIED, R.string.sErrorTextAccessDenied);
		append(Constants.ERROR_SONS_ONCARECM_VC_SERVER_OLDER, R.string.sErrorTextServerOlder);
		append(Constants.ERROR_SONS_ONCARECM_VC_SERVER_NEWER, R.string.sErrorTextServerNewer);
	}};
	
	public static String GetError(Activity tActivity, int nErrorCode) {
		Integer nStringResource;
		
		// SparseIntArray.get returns 0 for a code that is not in the table. Android resource ids
		// are never 0, so 0 here means the code is unknown, and the generic unknown-error text is
		// returned instead.
		nStringResource = m_aErrorInformation.get(nErrorCode);
		if (nStringResource != 0)
			return tActivity.getResources().getString((int)nStringResource);
		else
			return (tActivity.getResources().getString(R.string.sErrorTextUnknown));
	}
}
