/*
 * Groups the app's small data holders as static nested classes, so each can be created without a
 * Types instance. Most are records with public fields: a device name and MAC pair, a mutable int
 * box, a byte command with its own length, a send/receive pair with an answer flag and TAN, sensor
 * catalogue entries, time info, and loaded CSV columns. CSeekBarHandling turns seek bar positions
 * into values from a fixed table. TMeasurementInformation holds one measurement's settings and
 * results behind getter/setter pairs, and it resolves localized names against base names.
 */
package com.ixnotor.oncarecm.pubic;

import com.ixnotor.oncarecm.adapter.CAdapterHolder;

import java.util.ArrayList;

public class Types {
	
	/**
	 * Turns a seek bar position into a value from a fixed table, so the bar runs from 0 to
	 * GetMaxIndex() and its steps can map to uneven values; with {10, 20, 50}, GetMaxIndex() is 2,
	 * GetValue(1) is 20 and GetLastValue() is 50.
	 */
	public static class CSeekBarHandling {
		/**
		 * Stored as given, not copied, so later writes to the caller's array show up here; a null
		 * or empty array makes the value getters throw.
		 */
		int[] m_aValueArray;
		
		public CSeekBarHandling(int[] aValueArray) {
			m_aValueArray = aValueArray;
		}
		
		/**
		 * Not bounds-checked, so an nIndex outside 0..length-1 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public int GetValue(int nIndex) {
			return m_aValueArray[nIndex];
		}
		
		/**
		 * length - 1 is the highest valid index and so the maximum position for the bar; an empty
		 * array yields -1.
		 */
		public int GetMaxIndex() {
			return m_aValueArray.length - 1;
		}
		
		public int GetFirstValue() {
			return m_aValueArray[0];
		}
		
		public int GetLastValue() {
			return m_aValueArray[m_aValueArray.length - 1];
		}
	}
	
	public static class TDeviceInformation {
		public String m_sDeviceName;
		public String m_sMacAddress;
	}
	
	public static class TInteger {
		public int nValue;
	}
	
	/**
	 * nLen is kept apart from aData.length, and the two start as null and 0 until a caller fills
	 * them, so readers should not assume they agree.
	 */
	public static class TCommandMessage {
		public byte[] aData = null;
		public int nLen = 0;
	}
	
	/**
	 * Pairs an outgoing command with the slot for its reply; the constructor creates both messages
	 * so neither field is null on a new instance, while bIsAnswerAvailable starts false and nTAN
	 * starts at 0.
	 */
	public static class TMessageStackList {
		public TCommandMessage SendMessage;
		public TCommandMessage ReceiveMessage;
		public boolean bIsAnswerAvailable;
		public int nTAN;
		
		public TMessageStackList() {
			SendMessage = new TCommandMessage();
			ReceiveMessage = new TCommandMessage();
		}
	}
	
	/**
	 * The constructor sets every field to "" or -1 as an unset marker; SensorDefinition's table
	 * entries override sName, nTyp and fSensity, and nChannels is filled only when an entry is
	 * looked up.
	 */
	public static class TSensorInformation {
		public String sName;
		public int nTyp;
		public float fSensity;
		public int nChannels;

		public TSensorInformation() {
			sName = "";
			nTyp = -1;
			fSensity = -1;
			nChannels = -1;
		}
	}
	
	public static class TTimeInfo {
		public String sTimeUTC;
		public long lTimestamp;
	}
	
	/**
	 * Holds one column of strings and three columns of floats, each starting as an empty list,
	 * together with the measuring point item they were loaded for.
	 */
	public static class TCSVLoadMeasurementData {
		public ArrayList<String> aDataX = new ArrayList<String>();
		public ArrayList<Float> aDataY1 = new ArrayList<Float>();
		public ArrayList<Float> aDataY2 = new ArrayList<Float>();
		public ArrayList<Float> aDataY3 = new ArrayList<Float>();
		public CAdapterHolder.CMeasuringPointItem MeasuringPointItem;
		
		/**
		 * Empties the four lists so the object can be refilled, but leaves MeasuringPointItem set.
		 */
		public void Destroy() {
			aDataX.clear();
			aDataY1.clear();
			aDataY2.clear();
			aDataY3.clear();
		}
	}
	
	/**
	 * Most fields start at -1 or "" as unset markers, so a getter returning one of those means the
	 * setter was not called or was called with that value. The setters store their argument
	 * without checks, null strings included.
	 */
	public static class TMeasurementInformation {
		private int m_nId = -1;
		private int m_nSection = -1;
		
		private String m_sMeasuringLocationName = "";
		private String m_sMeasuringPointName = "";
		private String m_sMeasuringPointLanguageName = "";
		private String m_sSectionName = "";
		private String m_sSectionLanguageName = "";
		private String m_sInstruction = "";
		private int m_nRFID = -1;
		private String m_sMeasuringPointTool = "";
		private int m_nSensor = -1;
		
		private int m_nAccelerationSensorSampleRate = -1;
		private int m_nAccelerationSensorSampleCount = -1;
		/**
		 * Fixed parameter slots: six int and six float values for the acceleration sensor, and two
		 * of each for the analog and digital sensors; the indexed accessors below never check
		 * nIndex.
		 */
		private int[] m_nAccelerationSensorParam = new int[6];
		private float[] m_fAccelerationSensorParam = new float[6]; 

		private int m_nAnalogSensorSampleRate = -1;
		private int m_nAnalogSensorSampleCount = -1;
		private String m_sAnalogSensorName = "";
		private int m_nAnalogSensorType = -1;
		private String m_sAnalogSensorUnit = "";
		private float m_fAnalogSensorConversionFactor = -1;
		private int[] m_nAnalogSensorParam = new int[2];
		private float[] m_fAnalogSensorParam = new float[2]; 
		
		private int m_nDigitalSensorSampleRate = -1;
		/**
		 * Starts at 0, while the acceleration and analog sample counts start at -1.
		 */
		private int m_nDigitalSensorSampleCount = 0;
		private String m_sDigitalSensorName = "";
		private int m_nDigitalSensorType = -1;
		private String m_sDigitalSensorUnit = "";
		private float m_fDigitalSensorConversionFactor = -1;
		private int[] m_nDigitalSensorParam = new int[2];
		private float[] m_fDigitalSensorParam = new float[2]; 

		private boolean m_bResourceExists = false;
		private String m_sResourceExtension = "";
		private String m_sResourceName = "";

		private int m_nMeasuringStatus = 0;

		private String m_sComment = "";

		private int m_nChannels = 0;
		private boolean m_bIsInternalSensor = false;
		private String m_sSensorName = "";
		private float m_fSensorSensity = -1;
				
		
		private String m_sOnCareCMDeviceName = "";
		private String m_sApplicationVersion = "";
		private int m_nUnitIndex = -1;
		
		private int m_nRealSampleCount = 0;
		private String m_sProjectName = "";
		private String m_sMeasurementStartTime = "";
		private long m_lMeasurementStartTimeTimestamp = -1;
		
		private String m_sCSVFileName = "";
		
		private String m_sUsername = "";

		public void SetId(int nId) {
			m_nId = nId;
		}
		
		public int GetId() {
			return m_nId;
		}
		
		public void SetSection(int nSection) {
			m_nSection = nSection;
		}
		
		public int GetSection() {
			return m_nSection;
		}
		
		public void SetMeasuringLocationName(String sMeasuringLocationName) {
			m_sMeasuringLocationName = sMeasuringLocationName;
		}
		
		public String GetMeasuringLocationName() {
			return m_sMeasuringLocationName;
		}
		
		public void SetMeasuringPointName(String sMeasuringPointName) {
			m_sMeasuringPointName = sMeasuringPointName;
		}
		
		/**
		 * Prefers the language-specific name and falls back to the base name only when that name
		 * is the empty string. With base "Pump A", a language name "" returns "Pump A" and "Pumpe
		 * A" returns "Pumpe A". A null language name makes equals throw NullPointerException.
		 */
		public String GetMeasuringPointName() {
			if(GetMeasuringPointLanguageName().equals("")) {
				return m_sMeasuringPointName;
			}
			else {
				return GetMeasuringPointLanguageName();
			}
		}
		
		public void SetMeasuringPointLanguageName(String sMeasuringPointLanguageName) {
			m_sMeasuringPointLanguageName = sMeasuringPointLanguageName;
		}
		
		/**
		 * Private, so outside code gets only the resolved name from GetMeasuringPointName.
		 */
		private String GetMeasuringPointLanguageName() {
			return m_sMeasuringPointLanguageName;
		}
		
		public void SetSectionName(String sSectionName) {
			m_sSectionName = sSectionName;
		}
		
		/**
		 * Same fallback as GetMeasuringPointName, applied to m_sSectionName and
		 * m_sSectionLanguageName, with the same NullPointerException on a null language name.
		 */
		public String GetSectionName() {
			if(GetSectionLanguageName().equals("")) {
				return m_sSectionName;
			}
			else {
				return GetSectionLanguageName();
			}
			
		}
		
		public void SetSectionLanguageName(String sSectionLanguageName) {
			m_sSectionLanguageName = sSectionLanguageName;
		}
		
		/**
		 * Private, so outside code gets only the resolved section name from GetSectionName.
		 */
		private String GetSectionLanguageName() {
			return m_sSectionLanguageName;
		}
		
		public void SetInstruction(String sInstruction) {
			m_sInstruction = sInstruction;
		}
		
		public String GetInstruction() {
			return m_sInstruction;
		}
		
		public void SetRFID(int nRFID) {
			m_nRFID = nRFID;
		}
		
		public int GetRFID() {
			return m_nRFID;
		}
		
		public void SetMeasuringPointTool(String sMeasuringPointTool) {
			m_sMeasuringPointTool = sMeasuringPointTool;
		}
		
		public String GetMeasuringPointTool() {
			return m_sMeasuringPointTool;
		}
		
		public void SetSensor(int nSensor) {
			m_nSensor = nSensor;
		}
		
		public int GetSensor() {
			return m_nSensor;
		}
		
		public void SetAccelerationSensorSampleRate(int nAccelerationSensorSampleRate) {
			m_nAccelerationSensorSampleRate = nAccelerationSensorSampleRate;
		}
		
		public int GetAccelerationSensorSampleRate() {
			return m_nAccelerationSensorSampleRate;
		}
		
		public void SetAccelerationSensorSampleCount(int nAccelerationSensorSampleCount) {
			m_nAccelerationSensorSampleCount = nAccelerationSensorSampleCount;
		}
		
		public int GetAccelerationSensorSampleCount() {
			return m_nAccelerationSensorSampleCount;
		}
		
		/**
		 * nIndex must be 0..5, the size of both acceleration parameter arrays; any other index
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public void SetAccelerationSensorIParam(int nIndex, int nValue) {
			m_nAccelerationSensorParam[nIndex] = nValue;
		}
		
		public int GetAccelerationSensorIParam(int nIndex) {
			return m_nAccelerationSensorParam[nIndex];
		}
		
		public void SetAccelerationSensorFParam(int nIndex, float fValue) {
			m_fAccelerationSensorParam[nIndex] = fValue;
		}
		
		public float GetAccelerationSensorFParam(int nIndex) {
			return m_fAccelerationSensorParam[nIndex];
		}

		public void SetAnalogSensorSampleRate(int nAnalogSensorSampleRate) {
			m_nAnalogSensorSampleRate = nAnalogSensorSampleRate;
		}
		
		public int GetAnalogSensorSampleRate() {
			return m_nAnalogSensorSampleRate;
		}
		
		public void SetAnalogSensorSampleCount(int nAnalogSensorSampleCount) {
			m_nAnalogSensorSampleCount = nAnalogSensorSampleCount;
		}
		
		public int GetAnalogSensorSampleCount() {
			return m_nAnalogSensorSampleCount;
		}
		
		public void SetAnalogSensorName(String sAnalogSensorName) {
			m_sAnalogSensorName = sAnalogSensorName;
		}
		
		public String GetAnalogSensorName() {
			return m_sAnalogSensorName;
		}
		
		public void SetAnalogSensorType(int nAnalogSensorType) {
			m_nAnalogSensorType = nAnalogSensorType;
		}
		
		public int GetAnalogSensorType() {
			return m_nAnalogSensorType;
		}
		
		public void SetAnalogSensorUnit(String sAnalogSensorUnit) {
			m_sAnalogSensorUnit = sAnalogSensorUnit;
		}
		
		public String GetAnalogSensorUnit() {
			return m_sAnalogSensorUnit;
		}
		
		public void SetAnalogSensorConversionFactor(float fAnalogSensorConversionFactor) {
			m_fAnalogSensorConversionFactor = fAnalogSensorConversionFactor;
		}
		
		public float GetAnalogSensorConversionFactor() {
			return m_fAnalogSensorConversionFactor;
		}
		
		/**
		 * nIndex must be 0 or 1, because the analog arrays hold two slots; index 2 already throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public void SetAnalogSensorIParam(int nIndex, int nValue) {
			m_nAnalogSensorParam[nIndex] = nValue;
		}
		
		public int GetAnalogSensorIParam(int nIndex) {
			return m_nAnalogSensorParam[nIndex];
		}
		
		public void SetAnalogSensorFParam(int nIndex, float fValue) {
			m_fAnalogSensorParam[nIndex] = fValue;
		}
		
		public float GetAnalogSensorFParam(int nIndex) {
			return m_fAnalogSensorParam[nIndex];
		}

		public void SetDigitalSensorSampleRate(int nDigitalSensorSampleRate) {
			m_nDigitalSensorSampleRate = nDigitalSensorSampleRate;
		}
		
		public int GetDigitalSensorSampleRate() {
			return m_nDigitalSensorSampleRate;
		}
		
		public void SetDigitalSensorSampleCount(int nDigitalSensorSampleCount) {
			m_nDigitalSensorSampleCount = nDigitalSensorSampleCount;
		}
		
		public int GetDigitalSensorSampleCount() {
			return m_nDigitalSensorSampleCount;
		}
		
		public void SetDigitalSensorName(String sDigitalSensorName) {
			m_sDigitalSensorName = sDigitalSensorName;
		}
		
		public String GetDigitalSensorName() {
			return m_sDigitalSensorName;
		}
		
		public void SetDigitalSensorType(int nDigitalSensorType) {
			m_nDigitalSensorType = nDigitalSensorType;
		}
		
		public int GetDigitalSensorType() {
			return m_nDigitalSensorType;
		}
		
		public void SetDigitalSensorUnit(String sDigitalSensorUnit) {
			m_sDigitalSensorUnit = sDigitalSensorUnit;
		}
		
		public String GetDigitalSensorUnit() {
			return m_sDigitalSensorUnit;
		}
		
		public void SetDigitalSensorConversionFactor(float fDigitalSensorConversionFactor) {
			m_fDigitalSensorConversionFactor = fDigitalSensorConversionFactor;
		}
		
		public float GetDigitalSensorConversionFactor() {
			return m_fDigitalSensorConversionFactor;
		}
		
		/**
		 * nIndex must be 0 or 1, because the digital arrays hold two slots; any other index throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public void SetDigitalSensorIParam(int nIndex, int nValue) {
			m_nDigitalSensorParam[nIndex] = nValue;
		}
		
		public int GetDigitalSensorIParam(int nIndex) {
			return m_nDigitalSensorParam[nIndex];
		}
		
		public void SetDigitalSensorFParam(int nIndex, float fValue) {
			m_fDigitalSensorParam[nIndex] = fValue;
		}
		
		public float GetDigitalSensorFParam(int nIndex) {
			return m_fDigitalSensorParam[nIndex];
		}
		
		public void SetResourceExists(boolean bResourceExists) {
			m_bResourceExists = bResourceExists;
		}
		
		/**
		 * Returns a Boolean autoboxed from the primitive field, so the result is never null.
		 */
		public Boolean GetResourceExists() {
			return m_bResourceExists;
		}
		
		public void SetResourceExtension(String sResourceExtension) {
			m_sResourceExtension = sResourceExtension;
		}
		
		public String GetResourceExtension() {
			return m_sResourceExtension;
		}

		public void SetMeasuringStatus(int nMeasuringStatus) {
			m_nMeasuringStatus = nMeasuringStatus;
		}
		
		public int GetMeasuringStatus() {
			return m_nMeasuringStatus;
		}

		public void SetResourceName(String sResourceName) {
			m_sResourceName = sResourceName;
		}
		
		public String GetResourceName() {
			return m_sResourceName;
		}
		
		public void SetComment(String sComment) {
			m_sComment = sComment;
		}
		
		public String GetComment() {
			return m_sComment;
		}
		
		/**
		 * Set on its own, apart from the TSensorInformation channel count; nothing in this class
		 * keeps the two equal.
		 */
		public void SetChannels(int nChannels) {
			m_nChannels = nChannels;
		}
		
		public int GetChannels() {
			return m_nChannels;
		}
		
		public void SetIsInternalSensor(boolean bIsInternalSensor) {
			m_bIsInternalSensor = bIsInternalSensor;
		}
		
		public boolean GetIsInternalSensor() {
			return m_bIsInternalSensor;
		}
		
		public void SetSensorName(String sSensorName) {
			m_sSensorName = sSensorName;
		}
		
		public String GetSensorName() {
			return m_sSensorName;
		}
		
		public void SetSensorSensity(float fSensorSensity) {
			m_fSensorSensity = fSensorSensity;
		}
		
		public float GetSensorSensity() {
			return m_fSensorSensity;
		}
		
		public void SetOnCareCMDeviceName(String sOnCareCMDeviceName) {
			m_sOnCareCMDeviceName = sOnCareCMDeviceName;
		}
		
		public String GetOnCareCMDeviceName() {
			return m_sOnCareCMDeviceName;
		}
		
		public String GetApplicationVersion() {
			return m_sApplicationVersion;
		}
		
		public void SetApplicationVersion(String sApplicationVersion) {
			m_sApplicationVersion = sApplicationVersion;
		}
		
		public void SetUnitIndex(int nUnitIndex) {
			m_nUnitIndex = nUnitIndex;
		}
		
		public int GetUnitIndex() {
			return m_nUnitIndex;
		}
		
		/**
		 * Starts at 0 and is independent of the configured sample counts for the three sensor
		 * kinds.
		 */
		public void SetRealSampleCount(int nRealSampleCount) {
			m_nRealSampleCount = nRealSampleCount;
		}
		
		public int GetRealSampleCount() {
			return m_nRealSampleCount;
		}
		
		public void SetProjectName(String sProjectName) {
			m_sProjectName = sProjectName;
		}
		
		public String GetProjectName() {
			return m_sProjectName;
		}
		
		public void SetMeasurementStartTime(String sMeasurementStartTime) {
			m_sMeasurementStartTime = sMeasurementStartTime;
		}
		
		public String GetMeasurementStartTime() {
			return m_sMeasurementStartTime;
		}

		/**
		 * Starts at -1 and is independent of the string start time; each setter changes only its
		 * own field, so callers must set both to keep them consistent.
		 */
		public void SetMeasurementStartTimeTimestamp(long lMeasurementStartTimeTimestamp) {
			m_lMeasurementStartTimeTimestamp = lMeasurementStartTimeTimestamp;
		}
		
		public long GetMeasurementStartTimeTimestamp() {
			return m_lMeasurementStartTimeTimestamp;
		}
		
		public void SetCSVFileName(String sCSVFileName) {
			m_sCSVFileName = sCSVFileName;
		}
		
		public String GetCSVFileName() {
			return m_sCSVFileName;
		}
		
		/**
		 * Like every other string field, starts as "" and takes whatever is passed, null included.
		 */
		public void SetUsername(String sUsername) {
			m_sUsername = sUsername;
		}
		
		public String GetUsername() {
			return m_sUsername;
		}
	}
}
