/*
 * Builds binary request messages for a server, sends each one through a CTCPIPCommunication object
 * that fills in the acknowledged reply, checks the reply header, and then either writes the reply
 * payload to a file or reports a result code. Login, GetRouteListAsync and GetRouteAsync run on an
 * AsyncTask background thread and report their outcome as Handler messages. GetResourceSync,
 * SetResource and SetMeasurementValues run on the caller's thread and return the code. Separately,
 * the callback handed to CTCPIPCommunication queues incoming command messages in a lock-guarded
 * list, which callers drain in arrival order with CommandMessageAvailable and GetCommandMessage.
 */
package com.ixnotor.oncarecm.app_objects;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.ProtocolFunctions;
import com.ixnotor.oncarecm.pubic.Types;
import com.ixnotor.oncarecm.tcpip.CTCPIPCommunication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CCommunicationInterfaceTCPIP 
{				
	private CApplicationSettings m_ApplicationSettings;
	private CTCPIPCommunication m_TCPIPCommunication;
	private CFileManager m_FileManager;
	/**
	 * Transaction counter shared by every request; GetNewTAN is its only writer.
	 */
	private int m_nTAN;
	/**
	 * While true, incoming command messages from the callback are dropped instead of queued.
	 */
	private boolean m_bCommunicationError;
	
	// Command Result Message network thread
	private ArrayList<Types.TCommandMessage> m_aCommandMessages = null;
	/**
	 * Guards m_aCommandMessages, which the callback fills and the polling methods read from
	 * another thread.
	 */
	private final Lock m_Mutex = new ReentrantLock();
		
	public CCommunicationInterfaceTCPIP(CApplicationSettings ApplicationSettings, CFileManager FileManager)
	{
		m_FileManager = FileManager;
		m_ApplicationSettings = ApplicationSettings;	
		m_aCommandMessages = new ArrayList<Types.TCommandMessage>();
		// Callback is an instance field initialised before this constructor body runs, so it is
		// already set when passed here.
		m_TCPIPCommunication = new CTCPIPCommunication(m_ApplicationSettings, Callback);		
		m_bCommunicationError = false;
		m_nTAN = 0;			
	}
	
	/**
	 * Must be the last call: every later method would dereference a null communication object or
	 * list.
	 */
	public void Destroy()
	{
		m_TCPIPCommunication.Disconnect();
		m_TCPIPCommunication = null;
		m_aCommandMessages.clear();		
		m_aCommandMessages = null;
	}
	
	/**
	 * Yields 1..1000001 and never 0; e.g. at 1000000 it returns 1000001, and the next call resets
	 * to 0 and returns 1.
	 */
	private int GetNewTAN()
	{
		if (m_nTAN > 1000000) m_nTAN = 0;		
		return ++m_nTAN;
	}
	
	public void SetCommunicationError(boolean bCommunicationError)
	{
		m_bCommunicationError=bCommunicationError;		
	}
	
	public void CancelReceiveMessage()
	{
		m_TCPIPCommunication.CancelReceiveMessage();			
	}
	
	/**
	 * Copies the first nLen bytes, so the caller's buffer can be reused after the call; the copy
	 * is appended to the tail, keeping arrival order.
	 */
	private void SetCommandMessage(byte[] aCommandMessage, int nLen)
	{
		Types.TCommandMessage tmpCommandMessage = new Types.TCommandMessage();
		
		tmpCommandMessage.nLen = nLen;
		tmpCommandMessage.aData = new byte[nLen];	
		System.arraycopy(aCommandMessage, 0, tmpCommandMessage.aData, 0, nLen);
		
		m_Mutex.lock();
		m_aCommandMessages.add(tmpCommandMessage);
		m_Mutex.unlock();
	}
	
	CTCPIPCommunication.IFTCPIPCommunication Callback = new CTCPIPCommunication.IFTCPIPCommunication()
	{
		@Override
		public void onGetCommandMessage(int nResponseTAN, byte[] aCommandMessage, int nLen)
		{
			if (!m_bCommunicationError)
			{				
				SetCommandMessage(aCommandMessage, nLen);				
			}						
		}	
	};

	/**
	 * Returns success at once; the real result arrives later as CB_MSG_ROUTE_SERVER_LOGIN with the
	 * code in arg1 and 0 in arg2, sent on success and on both failure paths.
	 */
	public int Login(final String sUsername, final String sPassword, final String sLanguageCode,
			final Handler CallBackHander)
	{
		new AsyncTask <Integer, Void, Integer>()
		{	
			@Override
			protected Integer doInBackground(Integer... params) 
			{																
				Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();
				// Layout: command code at 0..3, wide-char username at 4..131, wide-char password
				// at 132..259, ASCII language code at 260..263; any encoding longer than its slot
				// makes arraycopy throw.
				byte[] aData = new byte[264];
				int nTAN = GetNewTAN();
				int nCommandCode = Constants.CMD_ONCARECM_VC_LOGIN;
				System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);
				
				byte[] aTmp = Functions.StringToBytesWideChar(sUsername);
				System.arraycopy(aTmp, 0, aData, 4, aTmp.length);
				
				aTmp = Functions.StringToBytesWideChar(sPassword);
				System.arraycopy(aTmp, 0, aData, 132, aTmp.length);
				
				aTmp = Functions.StringToBytesASCII(sLanguageCode);
				System.arraycopy(aTmp, 0, aData, 260, aTmp.length);
				
				int nResult = m_TCPIPCommunication.SendCommandMessage_ACKReq(aData, aData.length,
																	ReqCommandMessage, nTAN);				
				if (nResult != Constants.ERROR_SONS_SUCCESS)
				{					
					CallBackHander.obtainMessage(Constants.CB_MSG_ROUTE_SERVER_LOGIN, nResult, 0).sendToTarget();
					return nResult;
				}
				else
				{										
					// A transport success still needs the reply to echo the same command and carry
					// a success error code.
					nResult = CheckCommandMessage(nCommandCode, ReqCommandMessage);
					if (nResult != Constants.ERROR_SONS_SUCCESS)
					{						
						CallBackHander.obtainMessage(Constants.CB_MSG_ROUTE_SERVER_LOGIN, nResult, 0).sendToTarget();
						return nResult;
					}
					else
					{																		
						CallBackHander.obtainMessage(Constants.CB_MSG_ROUTE_SERVER_LOGIN, nResult, 0).sendToTarget();						
						return nResult;
					}
				}								
			}						
		}.execute();
		       			         	
		return Constants.ERROR_SONS_SUCCESS;
	}
	
	/**
	 * Reports via CB_MSG_ROUTE_LIST_LOAD: arg2 is -1 when sending or the reply check fails, and 0
	 * after a file error or on success.
	 */
	public int GetRouteListAsync(final Handler GetRouteListHandler)
	{						
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();	
				// The request is only the 4-byte command code.
				byte[] aData = new byte[4];
				int nTAN = GetNewTAN();
				int nCommandCode = Constants.CMD_ONCARECM_VC_GET_ROUTE_LIST;
				System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);
								
				int nResult = m_TCPIPCommunication.SendCommandMessage_ACKReq(aData, aData.length,
																			ReqCommandMessage, nTAN);
				
				if (nResult != Constants.ERROR_SONS_SUCCESS)
				{
					GetRouteListHandler.obtainMessage(Constants.CB_MSG_ROUTE_LIST_LOAD, nResult, -1).sendToTarget();	
					return null;
				}
				
				nResult = CheckCommandMessage(nCommandCode, ReqCommandMessage);
				if (nResult != Constants.ERROR_SONS_SUCCESS)
				{					
					GetRouteListHandler.obtainMessage(Constants.CB_MSG_ROUTE_LIST_LOAD, nResult, -1).sendToTarget();
					return null;
				}
				
				try
				{				
					// FileOutputStream truncates, so each successful download replaces the
					// previous route list file.
					String sFile = m_FileManager.GetApplicationRoutePath() + File.separator + Constants.APPLICATION_FILE_ROUTE_LIST_XML;
					OutputStream tOutputStream = new FileOutputStream(new File(sFile));
						// The payload starts after a 12-byte reply prefix, and its length is read
						// from the reply itself.
						tOutputStream.write(ReqCommandMessage.aData, 12, 
										ProtocolFunctions.GetRouteListDataSize(ReqCommandMessage.aData));
						tOutputStream.close();						
				}
				catch(FileNotFoundException   e )
				{
					Log.e(Constants.LOG_TAG, "RouteList XML Exception: " + e);
				   
					nResult = Constants.ERROR_SONS_EXCEPTION;
					GetRouteListHandler.obtainMessage(Constants.CB_MSG_ROUTE_LIST_LOAD, nResult, 0).sendToTarget();
					return null;	
				}
				catch(IOException   e )
				{
					e.printStackTrace();			
				    Log.e(Constants.LOG_TAG, "RouteList XML Exception: " + e);
				    
				    nResult = Constants.ERROR_SONS_EXCEPTION;
					GetRouteListHandler.obtainMessage(Constants.CB_MSG_ROUTE_LIST_LOAD, nResult, 0).sendToTarget();
					return null;	
				}
				
				nResult = Constants.ERROR_SONS_SUCCESS;
				GetRouteListHandler.obtainMessage(Constants.CB_MSG_ROUTE_LIST_LOAD, nResult, 0).sendToTarget();
				return null;											
			}									
		}.execute();									
		
		return Constants.ERROR_SONS_SUCCESS;
	}
	
	/**
	 * Same flow as GetRouteListAsync, but the 8-byte request adds the route id at offset 4 and the
	 * reply goes to the route XML file read by CRouteSettings.IsRouteExist.
	 */
	public int GetRouteAsync(final int nRouteId, final Handler GetRouteHandler)
	{								
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();	
				byte[] aData = new byte[8];
				int nTAN = GetNewTAN();
				int nCommandCode = Constants.CMD_ONCARECM_VC_GET_ROUTE;
				System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);				
				System.arraycopy(Functions.IntToByte(nRouteId), 0, aData, 4, 4);
								
				int nResult = m_TCPIPCommunication.SendCommandMessage_ACKReq(aData, aData.length,
																	ReqCommandMessage, nTAN);
				
				if (nResult != Constants.ERROR_SONS_SUCCESS)
				{
					GetRouteHandler.obtainMessage(Constants.CB_MSG_ROUTE_LOAD, nResult, -1).sendToTarget();	
					return null;
				}
				
				nResult = CheckCommandMessage(nCommandCode, ReqCommandMessage);
				if (nResult != Constants.ERROR_SONS_SUCCESS)
				{					
					GetRouteHandler.obtainMessage(Constants.CB_MSG_ROUTE_LOAD, nResult, -1).sendToTarget();
					return null;
				}
				
				try
				{				
					String sFile = m_FileManager.GetApplicationRoutePath() + File.separator + Constants.APPLICATION_FILE_ROUTE_XML;
					OutputStream tOutputStream = new FileOutputStream(new File(sFile));
						tOutputStream.write(ReqCommandMessage.aData, 12, 
								ProtocolFunctions.GetRouteListDataSize(ReqCommandMessage.aData));
						tOutputStream.close();
				}
				catch(FileNotFoundException   e )
				{
					Log.e(Constants.LOG_TAG, "RouteList XML Exception: " + e);
				   
					nResult = Constants.ERROR_SONS_EXCEPTION;
					GetRouteHandler.obtainMessage(Constants.CB_MSG_ROUTE_LOAD, nResult, 0).sendToTarget();
					return null;	
				}
				catch(IOException   e )
				{
					e.printStackTrace();			
				    Log.e(Constants.LOG_TAG, "RouteList XML Exception: " + e);
				    
				    nResult = Constants.ERROR_SONS_EXCEPTION;
					GetRouteHandler.obtainMessage(Constants.CB_MSG_ROUTE_LOAD, nResult, 0).sendToTarget();
					return null;	
				}
				
				nResult = Constants.ERROR_SONS_SUCCESS;
				GetRouteHandler.obtainMessage(Constants.CB_MSG_ROUTE_LOAD, nResult, 0).sendToTarget();
				return null;											
			}									
		}.execute();									
		
		return Constants.ERROR_SONS_SUCCESS;				
	}
	
	/**
	 * Runs on the caller's thread and returns the final code: a transport or reply-check failure,
	 * ERROR_SONS_EXCEPTION on a file error, or success.
	 */
	public int GetResourceSync(int nMeasuringPointId, File fileSaveFolder)
	{
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();	
		byte[] aData = new byte[8];
		int nTAN = GetNewTAN();
		int nCommandCode = Constants.CMD_ONCARECM_VC_GET_RESOURCE;
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);				
		System.arraycopy(Functions.IntToByte(nMeasuringPointId), 0, aData, 4, 4);
						
		int nResult = m_TCPIPCommunication.SendCommandMessage_ACKReq(aData, aData.length,
															ReqCommandMessage, nTAN);
		
		if (nResult == Constants.ERROR_SONS_SUCCESS)
		{					
			nResult = CheckCommandMessage(nCommandCode, ReqCommandMessage);
			if (nResult == Constants.ERROR_SONS_SUCCESS)
			{								
				// Reply layout: extension text read at offset 8 with argument 16, resource size as
				// an int at 24, resource bytes from 28.
				String sFileExtension = Functions.BytesASCIIToString(ReqCommandMessage.aData, 8, 16);
				int nResourceDataSize = Functions.ByteToInt(ReqCommandMessage.aData, 24);
				
				try
				{
					// The file name is the fixed RESOURCE_NAME_VC plus the server-supplied
					// extension, so a new download with the same extension replaces the earlier
					// one.
					String sFile = fileSaveFolder.getPath() + File.separator +
							Constants.RESOURCE_NAME_VC + "." +
							sFileExtension;
					
					OutputStream tOutputStream = new FileOutputStream(new File(sFile));
						tOutputStream.write(ReqCommandMessage.aData, 28, nResourceDataSize);
						tOutputStream.close();
						nResult = Constants.ERROR_SONS_SUCCESS;					
				}
				catch(FileNotFoundException   e )
				{
					Log.e(Constants.LOG_TAG, "RouteList XML Exception: " + e);
				   
					nResult = Constants.ERROR_SONS_EXCEPTION;					
				}
				catch(IOException   e )
				{
					e.printStackTrace();			
				    Log.e(Constants.LOG_TAG, "RouteList XML Exception: " + e);
				    
				    nResult = Constants.ERROR_SONS_EXCEPTION;					
				}					
			}							
		}
		
		return nResult;
	}
	
	/**
	 * Sends a file as the resource of a measuring point and returns the transport, reply-check or
	 * ERROR_SONS_EXCEPTION code.
	 */
	public int SetResource(int nMeasuringPointId, String sUsername, File fileResource)
	{		
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();
		// The long length is cast to int, so the size field and buffer use that int value.
		int nFileSize = (int)fileResource.length();
		// 156-byte header: command at 0, point id at 4, ASCII extension at 8..23, wide-char
		// username at 24..151, file size at 152; a 1000-byte file gives a 1156-byte message.
		byte aData[] = new byte[nFileSize + 156];
		int nTAN = GetNewTAN();
		int nCommandCode = Constants.CMD_ONCARECM_VC_SET_RESOURCE;
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);
		System.arraycopy(Functions.IntToByte(nMeasuringPointId), 0, aData, 4, 4);
		
		byte[] aTmp = Functions.StringToBytesASCII(Functions.GetFileExtension(fileResource));
		System.arraycopy(aTmp, 0, aData, 8, aTmp.length);
		
		aTmp = Functions.StringToBytesWideChar(sUsername);
		System.arraycopy(aTmp, 0, aData, 24, aTmp.length);
		
		System.arraycopy(Functions.IntToByte(nFileSize), 0, aData, 152, 4);
		
		aTmp = new byte[nFileSize];
		try
		{
			FileInputStream tFileInputStream = new FileInputStream(fileResource);			
			tFileInputStream.read(aTmp);			
			tFileInputStream.close();
		}
		catch (Exception e)
		{			
			e.printStackTrace();
			return Constants.ERROR_SONS_EXCEPTION;
		}
		System.arraycopy(aTmp, 0, aData, 156, nFileSize);
			
		int nResult = m_TCPIPCommunication.SendCommandMessage_ACKReq(aData, aData.length,
															ReqCommandMessage, nTAN);
		if (nResult == Constants.ERROR_SONS_SUCCESS)
		{					
			nResult = CheckCommandMessage(nCommandCode, ReqCommandMessage);
			if (nResult == Constants.ERROR_SONS_SUCCESS)
			{
				nResult = Constants.ERROR_SONS_SUCCESS;				
			}
		}
				
		return nResult;		
	}

	/**
	 * 24-byte header of six ints (command, point id, route id, point index, point count, file
	 * size) followed by the CSV bytes; a 500-byte CSV gives 524 bytes.
	 */
	public int SetMeasurementValues(int nMeasuringPointId, int nRouteId, int nIndexOfMeasuringPoint, 
			int nNumberOfMeasuringPoints, File fileCSV)
	{			
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();
		int nFileSize = (int)fileCSV.length();
		byte aData[] = new byte[nFileSize + 24];
		int nTAN = GetNewTAN();
		int nCommandCode = Constants.CMD_ONCARECM_VC_SET_MEASUREMENT_VALUES;
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);
		System.arraycopy(Functions.IntToByte(nMeasuringPointId), 0, aData, 4, 4);
		System.arraycopy(Functions.IntToByte(nRouteId), 0, aData, 8, 4);
		System.arraycopy(Functions.IntToByte(nIndexOfMeasuringPoint), 0, aData, 12, 4);
		System.arraycopy(Functions.IntToByte(nNumberOfMeasuringPoints), 0, aData, 16, 4);
		System.arraycopy(Functions.IntToByte(nFileSize), 0, aData, 20, 4);				
		
		byte[] aTmp = new byte[nFileSize];
		try
		{
			FileInputStream tFileInputStream = new FileInputStream(fileCSV);			
			tFileInputStream.read(aTmp);			
			tFileInputStream.close();
		}
		catch (Exception e)
		{			
			e.printStackTrace();
			return Constants.ERROR_SONS_EXCEPTION;
		}
		System.arraycopy(aTmp, 0, aData, 24, nFileSize);
			
		int nResult = m_TCPIPCommunication.SendCommandMessage_ACKReq(aData, aData.length,
																ReqCommandMessage, nTAN);
		if (nResult == Constants.ERROR_SONS_SUCCESS)
		{					
			nResult = CheckCommandMessage(nCommandCode, ReqCommandMessage);
			if (nResult == Constants.ERROR_SONS_SUCCESS)
			{
				nResult = Constants.ERROR_SONS_SUCCESS;				
			}
		}
		
		
		return nResult;
	}
	
	/**
	 * Returns the queue size at the moment of the call; the callback may add more right after.
	 */
	public int CommandMessageAvailable()
	{
		m_Mutex.lock();
		int nListSize = m_aCommandMessages.size();
		m_Mutex.unlock();
		
		return nListSize;
	}
	
	/**
	 * Precondition: the queue is non-empty, since get(0) on an empty list throws; check
	 * CommandMessageAvailable first.
	 */
	public void GetCommandMessage(Types.TCommandMessage CommandMessage)
	{						
		m_Mutex.lock();
		
		Types.TCommandMessage tmpCommandMessage = m_aCommandMessages.get(0);
		CommandMessage.nLen = tmpCommandMessage.nLen;
		// Copies into the caller's object so it holds its own array after the queued entry is
		// removed.
		CommandMessage.aData = new byte[tmpCommandMessage.nLen];
		System.arraycopy(tmpCommandMessage.aData, 0, CommandMessage.aData, 0, tmpCommandMessage.nLen);
		m_aCommandMessages.remove(0);
								
		m_Mutex.unlock();	
	}
	
	public void ClearCommandMessageList()
	{
		m_Mutex.lock();
		m_aCommandMessages.clear();
		m_Mutex.unlock();
	}
	
	/**
	 * Returns ERROR_SONS_RECV_DATA_ERROR unless the reply is at least a header long and echoes the
	 * sent command code; otherwise returns the reply's own error code, which may be success.
	 */
	private int CheckCommandMessage(int nSentCommandCode, Types.TCommandMessage CommandMessage)
	{			
		int nResult = Constants.ERROR_SONS_RECV_DATA_ERROR;				
		
		if (Constants.MESSAGE_COMMAND_HEAD_LEN <= CommandMessage.nLen &&
			nSentCommandCode == ProtocolFunctions.GetCommandCode(CommandMessage.aData))
		{								
			nResult = ProtocolFunctions.GetCommandErrorCode(CommandMessage.aData);
		}							
		
		return nResult;
	}
}
