package com.ixnotor.oncarecm.pubic;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.adapter.CAdapterHolder;
import com.ixnotor.oncarecm.app_objects.CFileManager;
import com.ixnotor.oncarecm.line_chart.CLineSerie;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the whole application.
 */
public class Functions {

	/**
	 * Byte order of every integer on the wire (device and route server).
	 */
	public static final ByteOrder PROTOCOL_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

	/**
	 * Acceleration of one G in each unit index: 0 = m/s², 1 = mG, 2 = G.
	 */
	private static final float[] ONE_G_IN_UNIT = {9.81f, 1000.0f, 1.0f};

//-------------------------------------------------------------------------------------------------
// bytes and strings
//-------------------------------------------------------------------------------------------------
	public static byte[] IntToByte(int nValue) {
		// Example: 1 becomes the bytes 01 00 00 00.
		return ByteBuffer.allocate(4).order(PROTOCOL_BYTE_ORDER).putInt(nValue).array();
	}

	/**
	 * Returns -1 when the array holds no 4 bytes at nOffset.
	 */
	public static int ByteToInt(byte[] aData, int nOffset) {
		if (aData == null || nOffset < 0 || nOffset + 4 > aData.length)
			return -1;
		return ByteBuffer.wrap(aData, nOffset, 4).order(PROTOCOL_BYTE_ORDER).getInt();
	}

	/**
	 * One char per byte, so a position in the string is the position in the list.
	 */
	public static String ByteArrayListToString(ArrayList<Byte> aBytes) {
		StringBuilder sb = new StringBuilder(aBytes.size());
		for (Byte b : aBytes)
			sb.append((char)(b & 0xff));
		return sb.toString();
	}

	/**
	 * UTF-16LE without byte order mark (the server's wide chars).
	 */
	public static byte[] StringToBytesWideChar(String sText) {
		// Two bytes per char, for example "AB" becomes 41 00 42 00.
		return sText.getBytes(StandardCharsets.UTF_16LE);
	}

	public static byte[] StringToBytesASCII(String sText) {
		// Chars outside ASCII become '?'.
		return sText.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Reads a NUL-padded ASCII field; "" if the array is too short.
	 */
	public static String BytesASCIIToString(byte[] aData, int nOffset, int nLen) {
		if (aData == null || nOffset < 0 || nOffset + nLen > aData.length)
			return "";
		int nEnd = nOffset;
		// Stops at the first NUL, so "AB\0\0" in a 4-byte field gives "AB"; trim() also drops
		// space padding.
		while (nEnd < nOffset + nLen && aData[nEnd] != 0)
			nEnd++;
		return new String(aData, nOffset, nEnd - nOffset, StandardCharsets.US_ASCII).trim();
	}

//-------------------------------------------------------------------------------------------------
// time
//-------------------------------------------------------------------------------------------------
	public static Types.TTimeInfo GetUTCTime() {
		Types.TTimeInfo TimeInfo = new Types.TTimeInfo();
		TimeInfo.lTimestamp = System.currentTimeMillis();
		// A new formatter on every call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		TimeInfo.sTimeUTC = format.format(new Date(TimeInfo.lTimestamp));
		return TimeInfo;
	}

//-------------------------------------------------------------------------------------------------
// values
//-------------------------------------------------------------------------------------------------
	/**
	 * Largest element, 0 for an empty list.
	 */
	public static int GetMax(ArrayList<Integer> aValues) {
		int nMax = 0;
		for (int i = 0; i < aValues.size(); i++)
			if (i == 0 || aValues.get(i) > nMax)
				nMax = aValues.get(i);
		return nMax;
	}

	/**
	 * Largest value count over the series, 0 for none.
	 */
	public static int GetMaxCountOfYValue(ArrayList<CLineSerie> aSeries) {
		ArrayList<Integer> aCounts = new ArrayList<Integer>();
		if (aSeries != null)
			for (CLineSerie Serie : aSeries)
				aCounts.add(Serie.GetCountOfValue());
		return GetMax(aCounts);
	}

	/**
	 * Converts an acceleration between the unit indices (0 = m/s², 1 = mG, 2 = G).
	 */
	public static float ConvertValue(float fValue, int nFromUnitIndex, int nToUnitIndex) {
		// Goes through G. Example: 9.81 from 0 to 1 is 9.81 / 9.81 * 1000 = 1000 mG. An index
		// outside 0..2 throws.
		return fValue / ONE_G_IN_UNIT[nFromUnitIndex] * ONE_G_IN_UNIT[nToUnitIndex];
	}

	/**
	 * The sensor type is its channel flag mask (IEPE1..3), so each set bit is one channel.
	 */
	public static int GetChannelCount(int nSensorType) {
		// A negative type, such as the -1 of a failed read, counts as no channel.
		if (nSensorType < 0)
			return 0;
		// Bits other than the three IEPE flags are ignored; IEPE1 | IEPE3 gives 2.
		return Integer.bitCount(nSensorType & (Constants.ONCARECM_CHANNEL_FLAG_IEPE1 | Constants.ONCARECM_CHANNEL_FLAG_IEPE2 | Constants.ONCARECM_CHANNEL_FLAG_IEPE3));
	}

//-------------------------------------------------------------------------------------------------
// application and screen
//-------------------------------------------------------------------------------------------------
	public static String GetErrorText(Activity tActivity, int nErrorCode) {
		return ErrorDefinition.GetError(tActivity, nErrorCode);
	}

	public static String GetApplicationVersion(Activity tActivity) {
		try {
			return tActivity.getPackageManager().getPackageInfo(tActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Shows a toast from any thread; bLong selects the long duration.
	 */
	public static void SetToastText(final String sText, final Activity tActivity, final boolean bLong) {
		// runOnUiThread runs the toast at once on the UI thread and posts it from any other
		// thread.
		tActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(tActivity, sText, bLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void SetLanguage(Activity tActivity, String sLanguageTag) {
		Locale locale = new Locale(sLanguageTag);
		// Locale.setDefault also changes number and date formatting for the whole process.
		Locale.setDefault(locale);
		Resources res = tActivity.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		// Only resources loaded after this use the new language; views already shown keep their
		// text.
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public static int GetScreenOrientation(Activity tActivity) {
		return tActivity.getResources().getConfiguration().orientation;
	}

	public static int GetDisplayWidth(Activity tActivity) {
		DisplayMetrics metrics = tActivity.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static int GetDisplayHeight(Activity tActivity) {
		DisplayMetrics metrics = tActivity.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	/**
	 * Puts a view into the action bar, or clears it with null.
	 */
	public static void SetActionBarView(Activity tActivity, View tView) {
		ActionBar actionBar = tActivity.getActionBar();
		// getActionBar() is null when the theme has no action bar, and then nothing happens.
		if (actionBar != null)
			actionBar.setCustomView(tView);
	}

	public static void SetButtonEnabled(LinearLayout tLlButton, ImageView tImgButton, TextView tTvButton, Activity tActivity, boolean bEnabled) {
		if (tLlButton != null)
			tLlButton.setEnabled(bEnabled);
		if (tImgButton != null)
			tImgButton.setEnabled(bEnabled);
		if (tTvButton != null)
			tTvButton.setTextColor(tActivity.getResources().getColor(bEnabled ? R.color.col_voithblue : R.color.col_voithgraymedium));
	}

	/**
	 * Status 0..3 (no values, some values, deactivated, all values); bBlue picks the blue set,
	 * which has no "no values" picture.
	 */
	public static void SetMeasurementStatusIcon(ImageView tImageView, int nStatus, boolean bBlue) {
		int nResource;
		switch (nStatus) {
			case Constants.MEASURING_STATUS_SOME_VALUES:
				nResource = bBlue ? R.drawable.img_measurement_status_blue_some_values : R.drawable.img_measurement_status_some_values;
				break;
			case Constants.MEASURING_STATUS_DEACTIVATE:
				nResource = bBlue ? R.drawable.img_measurement_status_blue_deactivate : R.drawable.img_measurement_status_deactivate;
				break;
			case Constants.MEASURING_STATUS_ALL_VALUES:
				nResource = bBlue ? R.drawable.img_measurement_status_blue_all_values : R.drawable.img_measurement_status_all_values;
				break;
			// Also covers any unknown status.
			default:
				nResource = R.drawable.img_measurement_status_no_values;
				break;
		}
		tImageView.setImageResource(nResource);
	}

//-------------------------------------------------------------------------------------------------
// route
//-------------------------------------------------------------------------------------------------
	/**
	 * A section is done (3) when none of its points is without values, none (0) when all are,
	 * else it has some values (1). Deactivated points count as done.
	 */
	public static void SetSectionStatus(CAdapterHolder.CMeasuringPointSectionItem Section, ArrayList<CAdapterHolder.CMeasuringPointItem> aMeasuringPoints) {
		// A null list counts as empty, which makes the section "no values".
		int nCount = aMeasuringPoints == null ? 0 : aMeasuringPoints.size();
		int nNoValues = 0;
		int nOpen = 0;
		for (int i = 0; i < nCount; i++) {
			int nStatus = aMeasuringPoints.get(i).GetMeasuringStatus();
			if (nStatus == Constants.MEASURING_STATUS_NO_VALUES)
				nNoValues++;
			// Deactivated and all-values points are not open. Example: statuses {3, 2} give done,
			// {0, 3} give some values.
			if (nStatus == Constants.MEASURING_STATUS_NO_VALUES || nStatus == Constants.MEASURING_STATUS_SOME_VALUES)
				nOpen++;
		}
		// Checked first, so an empty section is "no values" even though nOpen is 0 too.
		if (nNoValues == nCount)
			Section.SetMeasuringStatus(Constants.MEASURING_STATUS_NO_VALUES);
		else if (nOpen == 0)
			Section.SetMeasuringStatus(Constants.MEASURING_STATUS_ALL_VALUES);
		else
			Section.SetMeasuringStatus(Constants.MEASURING_STATUS_SOME_VALUES);
	}

	public static void RemoveCSVFile(CFileManager FileManager, CAdapterHolder.CMeasuringPointItem MeasuringPoint) {
		File fileCSV = new File(MeasuringPoint.GetCSVFilePath());
		if (fileCSV.exists())
			fileCSV.delete();
	}

//-------------------------------------------------------------------------------------------------
// files
//-------------------------------------------------------------------------------------------------
	/**
	 * Deletes everything inside the folder and keeps the folder.
	 */
	public static void PurgeDirectory(File dir) {
		// listFiles() is null when dir is not a directory or cannot be read.
		File[] aFiles = dir.listFiles();
		if (aFiles == null)
			return;
		for (File file : aFiles) {
			// The contents go first because File.delete() fails on a folder that is not empty.
			if (file.isDirectory())
				PurgeDirectory(file);
			file.delete();
		}
	}

	public static void CopyByteStream(InputStream InStream, OutputStream OutStream) throws IOException {
		// Copies until end of stream; neither stream is flushed or closed here, so the caller owns
		// them.
		byte[] aBuffer = new byte[8192];
		int nRead;
		while ((nRead = InStream.read(aBuffer)) != -1)
			OutStream.write(aBuffer, 0, nRead);
	}

	public static String GetFileExtension(File file) {
		String sName = file.getName();
		int nPos = sName.lastIndexOf('.');
		// Only the part after the last dot: "a.tar.gz" gives "gz", a name with no dot gives "".
		return nPos < 0 ? "" : sName.substring(nPos + 1);
	}

	public static String GetFileNameWithoutExtension(String sFileName) {
		int nPos = sFileName.lastIndexOf('.');
		return nPos < 0 ? sFileName : sFileName.substring(0, nPos);
	}

	public static boolean IsSubstringInFirstPos(String sText, String sPrefix) {
		// A null text gives false; a null prefix throws.
		return sText != null && sText.startsWith(sPrefix);
	}

	/**
	 * Decodes a picture so that its longer side is at most about nMaxSize pixels; null on failure.
	 */
	public static Bitmap DecodeFileToBitmap(File file, int nMaxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int nSampleSize = 1;
		// Powers of two. Example: 4000 px wide with nMaxSize 1000 gives 2, then 4 (4000 / 4 =
		// 1000), and stops at 8 (500). A size of 0 or less keeps full size.
		while (nMaxSize > 0 && Math.max(options.outWidth, options.outHeight) / (nSampleSize * 2) >= nMaxSize)
			nSampleSize *= 2;
		// New options, so inJustDecodeBounds is off for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = nSampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Copies the picture that the picker or camera returned into fileDest and shows it in
	 * tPreview if one is given. Returns 0 on success, -1 on failure.
	 */
	public static int SetAttachementImage(Intent data, Activity tActivity, File fileDest, ImageView tPreview, int nPreviewSize) {
		if (data == null || data.getData() == null)
			return -1;
		try {
			fileDest.getParentFile().mkdirs();
			InputStream InStream = tActivity.getContentResolver().openInputStream(data.getData());
			OutputStream OutStream = new FileOutputStream(fileDest);
			try {
				CopyByteStream(InStream, OutStream);
			} finally {
				InStream.close();
				OutStream.close();
			}
		} catch (IOException | SecurityException e) {
			return -1;
		}
		// The preview is decoded from the copied file and only after the copy succeeded.
		if (tPreview != null && nPreviewSize > 0)
			tPreview.setImageBitmap(DecodeFileToBitmap(fileDest, nPreviewSize));
		return 0;
	}
}
