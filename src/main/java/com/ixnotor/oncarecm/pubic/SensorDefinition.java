/*
 * Maps sensor ids to shared sensor catalogue entries and looks them up. GetSensorInformation fills
 * in the channel count on the stored entry and returns it, or returns null when the id is unknown.
 */
package com.ixnotor.oncarecm.pubic;

import android.util.SparseArray;

import com.ixnotor.oncarecm.pubic.Types.TSensorInformation;

public class SensorDefinition {
	private final static Types.TSensorInformation ASINTERN =
			new Types.TSensorInformation(){{sName = "Internal acceleration sensor"; nTyp = 7; fSensity = -1f;}};

	private final static Types.TSensorInformation AS1100 =
			new Types.TSensorInformation(){{sName = "AS1100"; nTyp = 1; fSensity = 100f;}};

	private final static SparseArray<TSensorInformation> m_aSensorInformation =
			new SparseArray<Types.TSensorInformation>(){{append(1, ASINTERN);
														 append(2, AS1100);
														 }};

	/**
	 * Id 1 yields the internal entry and id 2 the AS1100 entry. The returned object is the static
	 * table entry itself, so nChannels is written onto it and any change a caller makes stays in
	 * the table.
	 */
	public static TSensorInformation GetSensorInformation(int nSensorId ) {
		TSensorInformation  SensorInformation = new TSensorInformation();
		SensorInformation = m_aSensorInformation.get(nSensorId);
		if(SensorInformation != null) {
			SensorInformation.nChannels = Functions.GetChannelCount(SensorInformation.nTyp);
		}
		else {
			SensorInformation = null;
		}
		return SensorInformation;
	}
}
