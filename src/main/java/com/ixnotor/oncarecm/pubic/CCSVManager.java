/*
 * Writes a measurement to a CSV file as key,value header rows followed by a time series, reads or
 * replaces single header values, and parses such a file back into a TCSVLoadMeasurementData. A
 * build can run on an AsyncTask and report progress, error, cancel and done to a Handler under the
 * CB_MSG_CSV_BUILD code. The synchronous variant passes no handler and only returns a result code.
 * Build and load share m_bCancel under m_Mutex: each run clears it at its start and checks it once
 * per row, so Cancel() only stops a run that is already in progress on another thread. The loader
 * depends on the key names and the value-flag layout that the builder writes.
 */
package com.ixnotor.oncarecm.pubic;

import android.os.AsyncTask;
import android.os.Handler;

import com.ixnotor.oncarecm.line_chart.CDataSourceXValues;
import com.ixnotor.oncarecm.line_chart.CLineSerie;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;

public class CCSVManager
{
	/**
	 * Written by Cancel() on one thread and read by a running build or load on another, so every
	 * read and write in the loops goes through m_Mutex.
	 */
	private boolean m_bCancel;
	private final Lock m_Mutex = new ReentrantLock();

	/**
	 * The result code of the build is dropped here, so the caller learns the outcome only from the
	 * messages sent to CallBackHandler.
	 */
	public void BuildCSVFileAsync(final String sCSVFilePath,final CDataSourceXValues DataSourceXValues,  final ArrayList<CLineSerie> aLineSerieYValues,  final Types.TMeasurementInformation MeasurementInformation, final Handler CallBackHandler)
	{
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params)
			{
				BuildCSVFile(sCSVFilePath, DataSourceXValues, aLineSerieYValues, MeasurementInformation, CallBackHandler);
				return null;
			}
		}.execute();
	}

	/**
	 * Runs on the caller's thread and sends no messages; the returned code is the only result.
	 */
	public int BuildCSVFileSync(final String sCSVFilePath,final CDataSourceXValues DataSourceXValues,  final ArrayList<CLineSerie> aLineSerieYValues,  final Types.TMeasurementInformation MeasurementInformation)
	{
		return BuildCSVFile(sCSVFilePath, DataSourceXValues, aLineSerieYValues, MeasurementInformation, null);
	}

	private int BuildCSVFile(final String sCSVFilePath,final CDataSourceXValues DataSourceXValues,  final ArrayList<CLineSerie> aLineSerieYValues,  final Types.TMeasurementInformation MeasurementInformation, final Handler CallBackHandler)
	{
		m_Mutex.lock();
		// Clearing the flag at the start means a Cancel() issued before this call has no effect on
		// it.
		m_bCancel = false;
		m_Mutex.unlock();

		if(CallBackHandler != null)
		{
			// The second message argument is the progress percentage: 0 here, 20 after the header,
			// and up to just under 100 while rows are written.
			CallBackHandler.obtainMessage(Constants.CB_MSG_CSV_BUILD, Constants.PARAM_CB_MSG_PROGRESS, 0).sendToTarget();
		}

		try
		{
			// A dot separator with no grouping and at most four fraction digits keeps commas out
			// of the numbers, so 1234.56789 becomes "1234.5679" and 3.0 becomes "3".
			DecimalFormatSymbols tDecFormatSymbols = new DecimalFormatSymbols();
			tDecFormatSymbols.setDecimalSeparator('.');
			DecimalFormat tDecFormat = new DecimalFormat("#.####", tDecFormatSymbols);
			tDecFormat.setGroupingUsed(false);

			File fCSVFile = new File(sCSVFilePath);
			// Opening the stream without append replaces any existing file at this path.
			BufferedWriter BufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fCSVFile), "UTF-8"));

			//Write header
			BufWriter.write(Constants.CSV_FILE);
			BufWriter.newLine();
			BufWriter.write(Constants.CSV_FILE_NAME + "," +  fCSVFile.getName());
			BufWriter.newLine();

			Types.TTimeInfo TimeInfo = Functions.GetUTCTime();
			BufWriter.write(Constants.CSV_TIME_CREATED + "," + Long.toString(TimeInfo.lTimestamp) + "," + TimeInfo.sTimeUTC);
			BufWriter.newLine();

			BufWriter.write(Constants.CSV_RESOURCE_FILE + "," + MeasurementInformation.GetResourceName());
			BufWriter.newLine();
			// An empty user name still leaves an empty line, so the number of header rows stays
			// the same either way.
			if(!MeasurementInformation.GetUsername().equals(""))
				BufWriter.write(Constants.CSV_USER_NAME + "," + MeasurementInformation.GetUsername());
			BufWriter.newLine();
			BufWriter.newLine();

			BufWriter.write(Constants.CSV_COMMENT + "," + MeasurementInformation.GetComment());
			BufWriter.newLine();
			if(!MeasurementInformation.GetProjectName().equals(""))
				BufWriter.write(Constants.CSV_PROJECT_NAME + "," + MeasurementInformation.GetProjectName());
			BufWriter.newLine();
			BufWriter.write(Constants.CSV_MEASURING_LOCATION + "," + MeasurementInformation.GetMeasuringLocationName());
			BufWriter.newLine();
			BufWriter.write(Constants.CSV_APPLICATION_VERSION + "," + MeasurementInformation.GetApplicationVersion());
			BufWriter.newLine();
			if(!MeasurementInformation.GetOnCareCMDeviceName().equals(""))
				BufWriter.write(Constants.CSV_ONCARE_CM_DEVICE + "," + MeasurementInformation.GetOnCareCMDeviceName());
			BufWriter.newLine();

			BufWriter.write(Constants.CSV_SENSOR_NAME + "," + MeasurementInformation.GetSensorName());
			BufWriter.newLine();
			BufWriter.write(Constants.CSV_SENSOR_INTERNAL + "," + Boolean.toString(MeasurementInformation.GetIsInternalSensor()));
			BufWriter.newLine();
			BufWriter.write(Constants.CSV_SENSOR_TYPE + "," + Integer.toString(MeasurementInformation.GetSensor()));
			BufWriter.newLine();
			// A negative sensitivity is left out, and an empty line takes its place.
			if(MeasurementInformation.GetSensorSensity() >= 0)
				BufWriter.write(Constants.CSV_SENSOR_SENSITY + "," + Float.toString(MeasurementInformation.GetSensorSensity()) + ",(mV/G)");
			BufWriter.newLine();

			BufWriter.write(Constants.CSV_CHANNELS + "," + Integer.toString(MeasurementInformation.GetChannels()));
			BufWriter.newLine();
			BufWriter.write(Constants.CSV_SAMPLE_COUNT + "," + Integer.toString(MeasurementInformation.GetRealSampleCount()));
			BufWriter.newLine();
			BufWriter.write(Constants.CSV_SAMPLE_RATE + "," + Integer.toString(MeasurementInformation.GetAccelerationSensorSampleRate()) + ",(Hz)");
			BufWriter.newLine();
			BufWriter.write(Constants.CSV_MEASUREMENT_STATUS + "," + Integer.toString(MeasurementInformation.GetMeasuringStatus()));

			BufWriter.newLine();

			// Without both X and Y data only the header is written, and the build still reports
			// done and returns success.
			if((DataSourceXValues != null) && (aLineSerieYValues != null))
			{
				BufWriter.write(Constants.CSV_MEASUREMENT_START_TIME + "," +  Long.toString(MeasurementInformation.GetMeasurementStartTimeTimestamp()) + "," + MeasurementInformation.GetMeasurementStartTime());
				BufWriter.newLine();
				BufWriter.newLine();
				BufWriter.newLine();
				BufWriter.newLine();

				BufWriter.newLine();
				BufWriter.newLine();

				//Check all size of values
				if(MeasurementInformation.GetChannels() != aLineSerieYValues.size())
				{
					if(CallBackHandler != null)
						CallBackHandler.obtainMessage(Constants.CB_MSG_CSV_BUILD, Constants.PARAM_CB_MSG_ERROR, Constants.ERROR_SONS_WRITE_DATA_ERROR).sendToTarget();

					BufWriter.close();
					return Constants.ERROR_SONS_WRITE_DATA_ERROR;
				}
				for(int i=0; i<aLineSerieYValues.size(); i++)
				{
					// Every series must hold exactly as many values as there are X values, so that
					// each row has a value for every column.
					if(DataSourceXValues.GetCountOfValue() != aLineSerieYValues.get(i).GetCountOfDefaultValue())
					{
						if(CallBackHandler != null)
							CallBackHandler.obtainMessage(Constants.CB_MSG_CSV_BUILD, Constants.PARAM_CB_MSG_ERROR, Constants.ERROR_SONS_WRITE_DATA_ERROR).sendToTarget();

						BufWriter.close();
						return Constants.ERROR_SONS_WRITE_DATA_ERROR;
					}
				}

				BufWriter.write(Constants.CSV_TIMERIES_VALUE_FLAG);
				BufWriter.newLine();
				BufWriter.write("Time (ms)");
				BufWriter.write(",");

				// The column header names one axis per channel, so for example two channels give
				// "Time (ms),X,Y,(mG)".
				if(MeasurementInformation.GetChannels() > 2)
					BufWriter.write("X" + "," + "Y"  + "," + "Z"  + ",");
				else if(MeasurementInformation.GetChannels() > 1)
					BufWriter.write("X" + "," + "Y"  + ",");
				else
					BufWriter.write("X" + ",");

				BufWriter.write("(mG)");

				BufWriter.newLine();

				if(CallBackHandler != null)
					CallBackHandler.obtainMessage(Constants.CB_MSG_CSV_BUILD, Constants.PARAM_CB_MSG_PROGRESS, 20).sendToTarget();


				String sX = "";
				String sY = "";
				int nCurProgress = 0;
				for(int i=0; i<DataSourceXValues.GetCountOfValue(); i++)
				{
					// Commas in the time text are turned into dots so that they are not read as
					// separators, so "12,5" is written as "12.5".
					sX = DataSourceXValues.GetValue(i).replace(",", ".");


					BufWriter.write(sX + ",");

					// Uses the first GetChannels() series in order and puts commas only between
					// values, with none at the end of the row.
					for(int j=0; j<MeasurementInformation.GetChannels(); j++)
					{
						sY = tDecFormat.format(aLineSerieYValues.get(j).GetDefaultValue(i));
						BufWriter.write(sY);

						if(j<MeasurementInformation.GetChannels()-1)
							BufWriter.write(",");
					}

					// The last data row gets no line break, so the file ends right after its final
					// value.
					if(i < DataSourceXValues.GetCountOfValue()-1)
						BufWriter.newLine();

					// The flag is checked after each row has been written, so a cancelled build
					// leaves a file that ends partway through the data.
					m_Mutex.lock();
					if(m_bCancel)
					{
						m_Mutex.unlock();
						break;
					}
					m_Mutex.unlock();

					// Rows are mapped onto the range from 20 to 100 percent; with 1000 rows, row
					// 500 gives 500*80/1000 = 40 and sends 60. A message is sent only when that
					// whole number goes up.
					if(nCurProgress < (i*80)/DataSourceXValues.GetCountOfValue())
					{
						nCurProgress = (i*80)/DataSourceXValues.GetCountOfValue();

						if(CallBackHandler != null)
							CallBackHandler.obtainMessage(Constants.CB_MSG_CSV_BUILD, Constants.PARAM_CB_MSG_PROGRESS, nCurProgress + 20).sendToTarget();
					}

				}
			}

			BufWriter.close();

			// Returns PARAM_CB_MSG_CANCEL as the result code, so callers of the sync build must
			// check for that value alongside the error codes.
			if(m_bCancel)
			{
				if(CallBackHandler != null)
					CallBackHandler.obtainMessage(Constants.CB_MSG_CSV_BUILD, Constants.PARAM_CB_MSG_CANCEL, -1).sendToTarget();

				return Constants.PARAM_CB_MSG_CANCEL;
			}
			else
			{
				if(CallBackHandler != null)
					CallBackHandler.obtainMessage(Constants.CB_MSG_CSV_BUILD, Constants.PARAM_CB_MSG_DONE, -1).sendToTarget();

				return Constants.ERROR_SONS_SUCCESS;
			}

		}
		catch (IOException e)
		{
			// A write failure reports an error with -1 as the detail and falls through to return
			// ERROR_SONS_EXCEPTION.
			if(CallBackHandler != null)
			CallBackHandler.obtainMessage(Constants.CB_MSG_CSV_BUILD, Constants.PARAM_CB_MSG_ERROR, -1).sendToTarget();
		}


		return Constants.ERROR_SONS_EXCEPTION;
	}

	/**
	 * Replaces the first line whose first field equals sConstant with "sConstant,sText" and writes
	 * every line back. If no line matches, the file is rewritten with the same content, and a
	 * missing file is left alone.
	 */
	public void SetLine(String sCSVFilePath,  String sConstant, String sText)
	{
		File fileCSV = new File(sCSVFilePath);
		boolean bExists = fileCSV.exists();
		try{
			if(bExists)
			{
				ArrayList<String> aLines = (ArrayList)FileUtils.readLines(fileCSV, "UTF-8");

				for(int i=0; i<aLines.size(); i++)
				{
					String[] sSplits = aLines.get(i).split(",");
					// String.split drops trailing empty fields, so a line that is only "," yields
					// an empty array; this check covers that case.
					if(sSplits.length > 0 )
					{
						if(sSplits[0].equals(sConstant))
						{
							aLines.set(i, sConstant + "," + sText);//Change line
							break;
						}
					}
				}
				FileUtils.writeLines(fileCSV, aLines);

			}
		}catch(IOException ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Returns only the second field of the first matching line that has a value, so "Comment,a,b"
	 * gives "a". The result is null when the file is missing, when no line matches, or when
	 * matching lines have no value.
	 */
	public String GetLine(String sCSVFilePath,  String sConstant)
	{
		String sValue = null;
		File fileCSV = new File(sCSVFilePath);
		boolean bExists = fileCSV.exists();
		try{
			if(bExists)
			{
				ArrayList<String> aLines = (ArrayList)FileUtils.readLines(fileCSV, "UTF-8");

				for(int i=0; i<aLines.size(); i++)
				{
					String[] sSplits = aLines.get(i).split(",");
					if(sSplits.length > 0 )
					{
						if(sSplits[0].equals(sConstant))
						{
							if(sSplits.length > 1)
								return sSplits[1];
						}
					}
				}
			}
		}catch(IOException ex)
		{
			ex.printStackTrace();
		}

		return sValue;
	}




	/**
	 * Parses the header rows into MeasuringPointItem and the rows after the value flag into aDataX
	 * and aDataY1 to aDataY3. A read failure returns ERROR_SONS_INVALID_CSV_FILE. Number parse
	 * errors and too-short data rows are not caught here and pass on to the caller.
	 */
	public int LoadCSVFile(String sCSVFilePath, Types.TCSVLoadMeasurementData LoadMeasurementData)
	{
		// A Cancel() of an earlier build or load does not stop this load.
		m_Mutex.lock();
		m_bCancel = false;
		m_Mutex.unlock();

		try
		{
			File fCSVFile = new File(sCSVFilePath);
			boolean bExists = fCSVFile.exists();
			
			if(bExists)
			{
				String sValue = "";
				boolean bIsHeader = false;
				boolean bValueFlag = false;
				int nNumberOfLinesBeforeValue = 0;

				// The lists are cleared only when the file exists, so a missing file leaves the
				// earlier contents in place.
				LoadMeasurementData.aDataX.clear();
				LoadMeasurementData.aDataY1.clear();
				LoadMeasurementData.aDataY2.clear();
				LoadMeasurementData.aDataY3.clear();


				ArrayList<String> aLines = (ArrayList)FileUtils.readLines(fCSVFile, "UTF-8");

				for(int i=0; i<aLines.size(); i++)
				{
					String[] sSplits = aLines.get(i).split(",");
					if(sSplits != null)
					{
						if(sSplits.length > 0)
						{
							// A line whose first field is the CSV_FILE marker is the only thing
							// that marks the file as valid.
							if(sSplits[0].equals(Constants.CSV_FILE))
							{
								bIsHeader = true;
							}
							else
							{
								if(sSplits[0].equals(Constants.CSV_FILE_NAME))
								{
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetCSVFileName(sSplits[1]);
								}
								else if(sSplits[0].equals(Constants.CSV_RESOURCE_FILE))
								{
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetResourceName(sSplits[1]);
								}
								else if(sSplits[0].equals(Constants.CSV_USER_NAME))
								{
									// The text is all that follows the first comma; it may hold commas.
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetUsername(aLines.get(i).substring(sSplits[0].length() + 1));
								}
								else if(sSplits[0].equals(Constants.CSV_COMMENT))
								{
									// The text is all that follows the first comma; it may hold commas.
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetComment(aLines.get(i).substring(sSplits[0].length() + 1));
								}
								else if(sSplits[0].equals(Constants.CSV_PROJECT_NAME))
								{
									// The text is all that follows the first comma; it may hold commas.
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetProjectName(aLines.get(i).substring(sSplits[0].length() + 1));
								}
								else if(sSplits[0].equals(Constants.CSV_MEASURING_LOCATION))
								{
									// The text is all that follows the first comma; it may hold commas.
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetMeasuringLocationName(aLines.get(i).substring(sSplits[0].length() + 1));
								}
								else if(sSplits[0].equals(Constants.CSV_APPLICATION_VERSION))
								{
									// Keys read this way keep only the second field, so any text
									// after a further comma is lost.
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetApplicationVersion(sSplits[1]);
								}
								else if(sSplits[0].equals(Constants.CSV_ONCARE_CM_DEVICE))
								{
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetOnCareCMDeviceName(sSplits[1]);
								}
								else if(sSplits[0].equals(Constants.CSV_SENSOR_NAME))
								{
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetSensorName(sSplits[1]);
								}
								else if(sSplits[0].equals(Constants.CSV_SENSOR_INTERNAL))
								{
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetIsInternalSensor(Boolean.parseBoolean(sSplits[1]));
								}
								else if(sSplits[0].equals(Constants.CSV_SENSOR_TYPE))
								{
									// Integer.parseInt throws a NumberFormatException on text that
									// is not a number.
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetSensor(Integer.parseInt(sSplits[1]));
								}
								else if(sSplits[0].equals(Constants.CSV_SENSOR_SENSITY))
								{
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetSensorSensity(Float.parseFloat(sSplits[1]));
								}
								else if(sSplits[0].equals(Constants.CSV_CHANNELS))
								{
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetChannels(Integer.parseInt(sSplits[1]));
								}
								else if(sSplits[0].equals(Constants.CSV_SAMPLE_COUNT))
								{
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetRealSampleCount(Integer.parseInt(sSplits[1]));
								}
								else if(sSplits[0].equals(Constants.CSV_SAMPLE_RATE))
								{
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetAccelerationSensorSampleRate(Integer.parseInt(sSplits[1]));
								}
								else if(sSplits[0].equals(Constants.CSV_MEASUREMENT_STATUS))
								{
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetMeasuringStatus(Integer.parseInt(sSplits[1]));
								}

								else if(sSplits[0].equals(Constants.CSV_MEASUREMENT_START_TIME))
								{
									// The start time row has two values: the timestamp and the
									// readable time.
									if(sSplits.length > 1)
										LoadMeasurementData.MeasuringPointItem.SetMeasurementStartTimeTimestamp(Long.parseLong(sSplits[1]));

									if(sSplits.length > 2)
										LoadMeasurementData.MeasuringPointItem.SetMeasurementStartTime(sSplits[2]);
								}
								else if(sSplits[0].equals(Constants.CSV_TIMERIES_VALUE_FLAG))
								{
									// Every later line that matches no key is treated as part of
									// the time series.
									bValueFlag = true;
								}
								else
								{
									// Empty lines before the flag fall through to here and are
									// ignored, because the flag is not yet set.
									if(bValueFlag)
									{
										nNumberOfLinesBeforeValue++;
										// Count 1 is the column header written by the builder, and
										// data starts at count 2.
										if(nNumberOfLinesBeforeValue >= 2) //skip the column header line
										{
											// Dots go back to commas, which undoes the builder's
											// replacement, so "12.5" is stored as "12,5".
											LoadMeasurementData.aDataX.add(sSplits[0].replace(".", ","));

											// The column count comes from the CSV_CHANNELS row, so
											// that row must come before the data. A row with fewer
											// than channels plus one fields throws, and any
											// channels beyond the third are parsed but not kept.
											for(int j=0; j<LoadMeasurementData.MeasuringPointItem.GetChannels(); j++)
											{
												sValue = sSplits[j+1];
												Float fValue = Float.parseFloat(sValue);

												if(j==0)
													LoadMeasurementData.aDataY1.add(fValue);
												else if(j==1)
													LoadMeasurementData.aDataY2.add(fValue);
												else if(j==2)
													LoadMeasurementData.aDataY3.add(fValue);
											}
										}
									}
								}
							}
						}
					}

					// Checked once per line, so a Cancel() from another thread stops the read with
					// part of the data loaded.
					m_Mutex.lock();
					if(m_bCancel)
					{
						m_Mutex.unlock();
						break;
					}
					m_Mutex.unlock();
				}

				if(!bIsHeader)
					return Constants.ERROR_SONS_INVALID_CSV_FILE;  //Check file
				else
				{
					//Check required values
					if((LoadMeasurementData.MeasuringPointItem.GetChannels() == -1) ||
							(LoadMeasurementData.MeasuringPointItem.GetRealSampleCount() == -1) ||
							(LoadMeasurementData.MeasuringPointItem.GetAccelerationSensorSampleRate() == -1) ||
							(LoadMeasurementData.MeasuringPointItem.GetSensor() == -1) ||
							(LoadMeasurementData.MeasuringPointItem.GetSensorName().equals("")))
					{
						return Constants.ERROR_SONS_INVALID_CSV_FILE;  //Check file
					}
					else
					{
						// The number of data rows must equal the stated sample count, so a load
						// that was cancelled partway through normally fails here.
						if((LoadMeasurementData.aDataX.size() != LoadMeasurementData.MeasuringPointItem.GetRealSampleCount()))
							return Constants.ERROR_SONS_INVALID_CSV_FILE;   //Check file

						return Constants.ERROR_SONS_SUCCESS;  //OK
					}
				}
			}
			else
				return Constants.ERROR_SONS_INVALID_CSV_FILE;   //Check file

		}catch(IOException ex)
		{

		}

		// Reached only after an IOException from reading the file.
		return Constants.ERROR_SONS_INVALID_CSV_FILE;
	}



	/**
	 * Only affects a build or load that is running right now, because each of them clears the flag
	 * when it starts.
	 */
	public void Cancel()
	{
		m_Mutex.lock();
		m_bCancel = true;
		m_Mutex.unlock();
	}
}
