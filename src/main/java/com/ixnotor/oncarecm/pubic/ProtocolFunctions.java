package com.ixnotor.oncarecm.pubic;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Readers of the framed protocol shared by the OnCareCM device and the route server.
 *
 * Frame: "*START" (6 bytes) | total length incl. header (int @6) | message type (int @10) |
 * TAN (int @14) | payload (@18).
 * Payload of an answer or device message: command code (int @0) | error code (int @4) | data (@8).
 * Scan block data: scan flags (@8) | block number (@12) | sample counts IEPE1, IEPE2, IEPE3, DI,
 * AI20mA (@16..@32) | int16 samples (@36), channel after channel.
 * Integers use the byte order of Functions.IntToByte. Readers return -1 (or null) on short input.
 */
public class ProtocolFunctions {

	private static final int SCAN_HEAD_LEN = 36;

	private static int FrameInt(ArrayList<Byte> aFrame, int nOffset) {
		// A buffer that does not yet hold the 4 bytes gives -1.
		if (aFrame == null || aFrame.size() < nOffset + 4)
			return -1;
		byte[] aInt = new byte[4];
		for (int i = 0; i < 4; i++)
			aInt[i] = aFrame.get(nOffset + i);
		return Functions.ByteToInt(aInt, 0);
	}

//-------------------------------------------------------------------------------------------------
// frame
//-------------------------------------------------------------------------------------------------
	public static int GetMessageLen(ArrayList<Byte> aFrame) {
		return FrameInt(aFrame, 6);
	}

	public static int GetMessageFlag(ArrayList<Byte> aFrame) {
		return FrameInt(aFrame, 10);
	}

	public static int GetMessageTAN(ArrayList<Byte> aFrame) {
		return FrameInt(aFrame, 14);
	}

	public static int GetCommandLen(ArrayList<Byte> aFrame) {
		int nLen = GetMessageLen(aFrame);
		// A missing length stays -1 and is not turned into a negative payload length.
		return nLen < 0 ? -1 : nLen - Constants.MESSAGE_HEAD_LEN;
	}

	/**
	 * The payload of the frame at the start of the buffer, null if the length is invalid.
	 */
	public static byte[] GetCommandMessage(ArrayList<Byte> aFrame) {
		int nLen = GetMessageLen(aFrame);
		if (nLen < Constants.MESSAGE_HEAD_LEN)
			return null;
		// A frame still being received is cut to the bytes already in the buffer, so the payload
		// can be shorter than the length says; bytes of a following frame are not copied.
		nLen = Math.min(nLen, aFrame.size());
		byte[] aPayload = new byte[nLen - Constants.MESSAGE_HEAD_LEN];
		for (int i = 0; i < aPayload.length; i++)
			aPayload[i] = aFrame.get(Constants.MESSAGE_HEAD_LEN + i);
		return aPayload;
	}

//-------------------------------------------------------------------------------------------------
// command
//-------------------------------------------------------------------------------------------------
	public static int GetCommandCode(byte[] aPayload) {
		return Functions.ByteToInt(aPayload, 0);
	}

	public static int GetCommandErrorCode(byte[] aPayload) {
		return Functions.ByteToInt(aPayload, 4);
	}

	/**
	 * The data after the command header, up to nLen bytes of payload.
	 */
	public static byte[] GetDataFromCommand(byte[] aPayload, int nLen) {
		nLen = Math.min(nLen, aPayload.length);
		// A payload of only the command head, or less, gives an empty array, never null.
		if (nLen <= Constants.MESSAGE_COMMAND_HEAD_LEN)
			return new byte[0];
		return Arrays.copyOfRange(aPayload, Constants.MESSAGE_COMMAND_HEAD_LEN, nLen);
	}

	/**
	 * Size of the XML that follows @12, limited to the bytes that are there.
	 */
	public static int GetRouteListDataSize(byte[] aPayload) {
		int nSize = Functions.ByteToInt(aPayload, 8);
		if (nSize < 0)
			return 0;
		// Example: a stated size of 500 with a 112-byte payload gives 100.
		return Math.min(nSize, aPayload.length - 12);
	}

//-------------------------------------------------------------------------------------------------
// scan blocks
//-------------------------------------------------------------------------------------------------
	public static int GetScanFlags(byte[] aPayload) {
		return Functions.ByteToInt(aPayload, 8);
	}

	public static int GetScanSampleBlockNo(byte[] aPayload) {
		return Functions.ByteToInt(aPayload, 12);
	}

	public static int GetScanSampleLenghtIEPE1(byte[] aPayload) {
		return Functions.ByteToInt(aPayload, 16);
	}

	public static int GetScanSampleLenghtIEPE2(byte[] aPayload) {
		return Functions.ByteToInt(aPayload, 20);
	}

	public static int GetScanSampleLenghtIEPE3(byte[] aPayload) {
		return Functions.ByteToInt(aPayload, 24);
	}

	public static int GetScanSampleLenghtDI(byte[] aPayload) {
		return Functions.ByteToInt(aPayload, 28);
	}

	public static int GetScanSampleLenghtAI20mA(byte[] aPayload) {
		return Functions.ByteToInt(aPayload, 32);
	}

	/**
	 * nSamples int16 values from @36, null if the block is shorter.
	 */
	public static short[] GetScanSampleData(byte[] aPayload, int nSamples) {
		// 2L keeps 2 * nSamples from overflowing int for large counts.
		if (aPayload == null || nSamples < 0 || SCAN_HEAD_LEN + 2L * nSamples > aPayload.length)
			return null;
		short[] aSamples = new short[nSamples];
		// The short view starts at @36, so aSamples[0] is the first sample.
		java.nio.ByteBuffer.wrap(aPayload, SCAN_HEAD_LEN, 2 * nSamples).order(Functions.PROTOCOL_BYTE_ORDER).asShortBuffer().get(aSamples);
		return aSamples;
	}

	/**
	 * Volts per digit of an AD converter with the given span (Vpp) and resolution.
	 */
	public static float DigitalToAnalogFactor(int nRangeVpp, int nBits) {
		// Example: 20 Vpp at 16 bits gives 20 / 65536, about 0.000305 V per digit.
		return nRangeVpp / (float)(1 << nBits);
	}

	/**
	 * Factor from volts to the unit index, for a sensor of the given sensitivity in mV/G.
	 */
	public static float GetMeasurementUnitFactor(int nUnitIndex, float fSensity) {
		// A sensitivity of zero or less gives factor 0 instead of a division by zero.
		if (fSensity <= 0)
			return 0;
		// 1000 / mV-per-G is G per volt. Example: 100 mV/G gives 10 G/V, which is 10000 in mG.
		return Functions.ConvertValue(1000.0f / fSensity, Constants.UNIT_INDEX_G, nUnitIndex);
	}
}
