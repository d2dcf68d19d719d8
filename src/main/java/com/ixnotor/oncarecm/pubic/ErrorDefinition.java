package com.ixnotor.oncarecm.pubic;

import android.app.Activity;
import android.util.SparseIntArray;

import com.ixnotor.oncarecm.R;

public class ErrorDefinition {

	/**
	 * Maps negative error codes to string resources; negative codes from other places are also
	 * listed here.
	 */
	private static final SparseIntArray m_aErrorInformation = new SparseIntArray() {{
		append(-1, R.string.sErrorTextExcption);
		
		append(-2, R.string.sErrorTextCommTimeOut);
		append(-3, R.string.sErrorTextRecvDataError);
		append(-4, R.string.sErrorTextSendDataError);
		append(-5, R.string.sErrorTextNoBTConnection);
		append(-6, R.string.sErrorTextNoTCPIPConnection);
		append(-7, R.string.sErrorTextInvalidCSVFile);
		append(-8, R.string.sErrorTextWriteDataError);
		append(-9, R.string.sErrorTextSensorNotAccepted);
		append(-10, R.string.sErrorTextCalcFFTError);
		
		append(-3001, R.string.sErrorTextConnectionLost);
		append(-3002, R.string.sErrorTextInvalidCmd);
		append(-3003, R.string.sErrorTextDeviceNotAvailable);
		append(-3004, R.string.sErrorTextInvalidParameter);
		append(-3005, R.string.sErrorTextMaxThreadCount);
		append(-3006, R.string.sErrorTextFlash);
		
		append(-303, R.string.sErrorTextUserNotExists);
		append(-304, R.string.sErrorTextPasswordWrong);
		append(-311, R.string.sErrorTextAccessDenied);
		append(-312, R.string.sErrorTextServerOlder);
		append(-313, R.string.sErrorTextServerNewer);
	}};
	
	public static String GetError(Activity tActivity, int nErrorCode) {
		Integer nStringResource;
		
		nStringResource = m_aErrorInformation.get(nErrorCode);
		// SparseIntArray returns 0 for unknown codes, which is the sign to fall back to the
		// unknown-error text.
		if (nStringResource != 0)
			return tActivity.getResources().getString((int)nStringResource);
		else
			return (tActivity.getResources().getString(R.string.sErrorTextUnknown));
	}
}
