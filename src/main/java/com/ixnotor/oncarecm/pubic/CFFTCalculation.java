/*
 * Turns each measured acceleration time series into an amplitude spectrum and an integrated
 * spectrum for charting, doing the work in an AsyncTask. PerformAsync fills in a missing sample
 * rate, picks a power-of-two window and writes the shared frequency labels. It then calls FFT on
 * each series pair and FFTIntegrate on each resulting spectrum, and FFT tapers its buffers through
 * FlatTop before the transform. The caller learns the outcome only from a
 * CB_MSG_MEASUREMENT_CALC_FFT message on the given Handler, sent on the first error or once all
 * series are done.
 */
package com.ixnotor.oncarecm.pubic;

import android.os.AsyncTask;
import android.os.Handler;

import com.ixnotor.oncarecm.line_chart.CDataSourceXValues;
import com.ixnotor.oncarecm.line_chart.CLineSerie;

import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CFFTCalculation {

	/**
	 * The frequency and integral lists are read at the same index as the time series list, so they
	 * must hold at least as many entries, in matching order. The passed objects are changed in
	 * place on the background thread.
	 */
	public void PerformAsync(final Types.TMeasurementInformation MeasurementInformation, final int fFlatTopTeiler, final float fFlatTopAusgleich, final CDataSourceXValues DataSourceXAxisTimeSeries, final ArrayList<CLineSerie> aLineSeriesTimeSeries, final CDataSourceXValues DataSourceXAxisFrequency, final ArrayList<CLineSerie> aLineSeriesFrequency, final CDataSourceXValues DataSourceXAxisFrequencyIntegral, final ArrayList<CLineSerie> aLineSeriesFrequencyIntegral, final Handler CallBackHandler) {
		AsyncTask<Void, Void, Void> task;

		task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// The longest series sets the sample count used for the window and the time-axis
				// position read below.
				int nMaxCountOfSeriesValues = Functions.GetMaxCountOfYValue(aLineSeriesTimeSeries);
				int nAvailableCountOfValues;
				int nSampleSize;
				float fXValueSteps;
				int i;
				DecimalFormat formatter;
				CFFTCalculation FFTCalculation;
				int nResult;

				// A negative rate means none is known, so it is derived from the time stamp of the
				// last sample in milliseconds. For example, 1000 samples ending at "500,0" give
				// 1000 / 500 * 1000 = 2000 Hz; the comma is swapped for a dot so parseFloat
				// accepts it.
				if (MeasurementInformation.GetAccelerationSensorSampleRate() < 0) {
					String sTimeMillis = DataSourceXAxisTimeSeries.GetValue(nMaxCountOfSeriesValues - 1);
					float fTimeMillis = Float.parseFloat(sTimeMillis.replaceAll(",", "."));
					float fSampleRate = (1f / (fTimeMillis / nMaxCountOfSeriesValues)) * 1000f;
					MeasurementInformation.SetAccelerationSensorSampleRate((int)fSampleRate);
				}

				// The loop stops at the first power of two above the count, and the halving gives
				// the largest one not above it. 1000 samples reach 1024 and become 512, while
				// exactly 1024 samples climb to 2048 and drop back to 1024.
				nAvailableCountOfValues = 1;
				while (nAvailableCountOfValues <= nMaxCountOfSeriesValues) {
					nAvailableCountOfValues *= 2;
				}
				if (nAvailableCountOfValues > nMaxCountOfSeriesValues) {
					nAvailableCountOfValues /= 2;
				}

				// Bin width in Hz, e.g. 2000 / 512 = 3.90625 Hz; only the first half of the bins,
				// below half the sample rate, is labelled and kept.
				fXValueSteps = (float)MeasurementInformation.GetAccelerationSensorSampleRate() / (float)nAvailableCountOfValues;
				nSampleSize = nAvailableCountOfValues / 2;

				DataSourceXAxisFrequency.ClearValue();
				DataSourceXAxisFrequencyIntegral.ClearValue();
				for (i = 0;i < nSampleSize;i++) {
					if (i == 0) {
						// Both frequency axes share these labels; bin 0 gets a fixed string and
						// the others get at most two decimals.
						DataSourceXAxisFrequency.SetValue(i, " 0");
						DataSourceXAxisFrequencyIntegral.SetValue(i, " 0");
					} else {
						formatter = new DecimalFormat("#.##");

						String sNumber = formatter.format(i * fXValueSteps);
						DataSourceXAxisFrequency.SetValue(i, sNumber);
						DataSourceXAxisFrequencyIntegral.SetValue(i, sNumber);
					}
				}

				FFTCalculation = new CFFTCalculation();
				// Stops at the first failing series, so later spectra keep their old values and no
				// integral is computed.
				for (i = 0;i < aLineSeriesTimeSeries.size();i++) {
					nResult = FFTCalculation.FFT(aLineSeriesTimeSeries.get(i), aLineSeriesFrequency.get(i), nAvailableCountOfValues, fFlatTopTeiler, fFlatTopAusgleich);
					if (nResult != Constants.ERROR_SONS_SUCCESS) {
						CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_CALC_FFT, Constants.PARAM_CB_MSG_ERROR, nResult).sendToTarget();
						return null;
					}
				}
				for (i = 0;i < aLineSeriesFrequency.size();i++) {
					nResult = FFTCalculation.FFTIntegrate(aLineSeriesFrequency.get(i), aLineSeriesFrequencyIntegral.get(i), fXValueSteps);
					if (nResult != Constants.ERROR_SONS_SUCCESS) {
						CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_CALC_FFT, Constants.PARAM_CB_MSG_ERROR, nResult).sendToTarget();
						return null;
					}
				}

				// Success is reported with arg2 set to -1, since no error code applies.
				CallBackHandler.obtainMessage(Constants.CB_MSG_MEASUREMENT_CALC_FFT, Constants.PARAM_CB_MSG_DONE, -1).sendToTarget();
				return null;
			}
		};

		task.execute();
	}

	/**
	 * An empty time series leaves the frequency series untouched and still counts as success. The
	 * value and the default value of each sample go through the same window and transform, giving
	 * two parallel spectra.
	 */
	private int FFT(CLineSerie lsTimeSerie, CLineSerie lsFrequency, int nAvailableCountOfValues, int nFlatTopTeiler, float fFlatTopAusgleich) {
		if (lsTimeSerie.GetCountOfValue() > 0) {
			float[] fftValues;
			float[] fftValuesDefault;
			int i;
			int nResult;
			FloatFFT_1D FFT;
			FloatFFT_1D FFTDefault;
			int nSampleSize;
			float fTmpValue;
			float fTmpValueDefault;

			//	Die Werte für die Zeitreihe in den Buffer aktualisien
			fftValues = new float[nAvailableCountOfValues * 2];
			// Only the first nAvailableCountOfValues samples are read; the buffers are twice that
			// long, and realForward uses the first half.
			fftValuesDefault = new float[nAvailableCountOfValues * 2];
			for (i = 0;i < nAvailableCountOfValues;i++) {
				fftValues[i] = lsTimeSerie.GetValue(i);
				fftValuesDefault[i] = lsTimeSerie.GetDefaultValue(i);
			}

			//	Flat Top für den Buffer anwenden
			nResult = FlatTop(nAvailableCountOfValues, fftValues, nFlatTopTeiler);
			// Any window error is returned to PerformAsync, which reports it.
			if (nResult != Constants.ERROR_SONS_SUCCESS)
				return nResult;
			nResult = FlatTop(nAvailableCountOfValues, fftValuesDefault, nFlatTopTeiler);
			if (nResult != Constants.ERROR_SONS_SUCCESS)
				return nResult;

			FFT = new FloatFFT_1D(nAvailableCountOfValues);
			FFTDefault = new FloatFFT_1D(nAvailableCountOfValues);
			FFT.realForward(fftValues);
			FFTDefault.realForward(fftValuesDefault);
			nSampleSize = nAvailableCountOfValues / 2;

			lsFrequency.ClearValues();
			for (i = 0;i < nSampleSize;i++) {
				fTmpValue = 0;
				fTmpValueDefault = 0;
				if (i > 2) {
					// For i of 1 or more, realForward leaves the real and imaginary parts of bin i
					// in elements 2i and 2i+1. The magnitude is scaled by √2/N, so a sine of
					// amplitude A gives A/√2, its RMS value, and is then multiplied by the flat
					// top correction. Bins 0 to 2 are forced to zero, dropping DC and the lowest
					// frequencies.
					fTmpValue = (float) Math.sqrt(Math.pow(fftValues[i * 2], 2) + Math.pow(fftValues[(i * 2) + 1], 2)) / nAvailableCountOfValues * 1.4142f * fFlatTopAusgleich;
					fTmpValueDefault = (float) Math.sqrt(Math.pow(fftValuesDefault[i * 2], 2) + Math.pow(fftValuesDefault[(i * 2) + 1], 2)) / nAvailableCountOfValues * 1.4142f * fFlatTopAusgleich;
				}
				if (Float.isNaN(fTmpValue))
					fTmpValue = 0f;
				if (Float.isNaN(fTmpValueDefault))
					fTmpValueDefault = 0f;
				lsFrequency.AddValue(fTmpValue);
				lsFrequency.AddDefaultValue(fTmpValueDefault);
			}
		}

		return Constants.ERROR_SONS_SUCCESS;
	}

	/**
	 * Applies a raised-cosine taper in place to the first and last nHalfWidth samples and leaves
	 * the middle unchanged; failures come back as error codes, not exceptions.
	 */
	private int FlatTop(int nSampleCount, float[] fftValues, int nFlatTopTeiler)
	{
		try {
			// This is integer division, so Math.round changes nothing: 512 samples with divisor 8
			// give 64. A divisor of 1 fails the check below, a divisor of 0 throws and becomes
			// ERROR_SONS_EXCEPTION, and a divisor above the count gives 0, which throws on the
			// next division.
			int nHalfWidth = Math.round(nSampleCount / nFlatTopTeiler);
			if (nHalfWidth > (nSampleCount / 2))
				return Constants.ERROR_SONS_CALC_FFT_ERROR;

			// The half width must divide the count exactly: 512 with divisor 3 gives 170, and 3 *
			// 170 = 510 is rejected.
			int nCount = Math.round(nSampleCount / nHalfWidth);
			if (nCount * nHalfWidth != nSampleCount)
				return Constants.ERROR_SONS_CALC_FFT_ERROR;

			for (int i = 0; i < nHalfWidth; i++)
			{
				int nPos1 = i;
				int nPos2 = nSampleCount - 1 - i;
				// The factor rises from 0 at the edge (i = 0) toward 1 at i = nHalfWidth, e.g. 0.5
				// at i = 32 of 64; both ends are tapered as mirror images.
				float fFaktor = (float)((1.0f / 2.0f) * (1.0f - Math.cos(Math.PI * i / nHalfWidth)));

				fftValues[nPos1] *= fFaktor;
				fftValues[nPos2] *= fFaktor;
			}
		} catch (Exception ex) {
			return Constants.ERROR_SONS_EXCEPTION;
		}

		return Constants.ERROR_SONS_SUCCESS;
	}

	/**
	 * Only the spectrum's default values are used, and each result goes into both the values and
	 * the default values of the integral series.
	 */
	private int FFTIntegrate(CLineSerie lsFrequency, CLineSerie lsFrequencyIntegrate, float fXValueSteps) {
		if (lsFrequency.GetCountOfValue() > 0) {
			lsFrequencyIntegrate.ClearValues();

			for (int i = 0;i < lsFrequency.GetCountOfValue();i++) {
				float fFreq = i * fXValueSteps;
				// Each magnitude is multiplied by 9.81 and divided by 2πf. For example, 0.01 at
				// 15.625 Hz gives 0.0981 / 98.17 ≈ 0.001. A zero magnitude at bin 0 gives 0 / 0 =
				// NaN, which is set to 0 below.
				float fTmp = (float)(lsFrequency.GetDefaultValue(i) * 9.81f / (2 * Math.PI * fFreq));
				if (Float.isNaN(fTmp))
					fTmp = 0f;
				lsFrequencyIntegrate.AddValue(fTmp);
				lsFrequencyIntegrate.AddDefaultValue(fTmp);
			}
		}

		return Constants.ERROR_SONS_SUCCESS;
	}
}
