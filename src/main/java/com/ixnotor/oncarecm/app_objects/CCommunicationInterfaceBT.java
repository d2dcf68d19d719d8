/*
 * Wraps a Bluetooth link to the measurement device. Each command method packs a 4-byte command
 * code plus optional 4-byte integer parameters and sends it with SendCommandMessage_ACKReq under a
 * fresh TAN. It then checks that the response answers the same command before decoding its
 * payload. Unsolicited messages arriving through Callback are queued when their TAN matches the
 * last StartScan's TAN and no communication error is flagged. Callers poll CommandMessageAvailable
 * and drain the queue with GetCommandMessage. Device status changes from the Bluetooth layer are
 * relayed to the handler given to the constructor.
 */
package com.ixnotor.oncarecm.app_objects;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ixnotor.oncarecm.bluetooth.CBluetoothCommunication;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.ProtocolFunctions;
import com.ixnotor.oncarecm.pubic.Types;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CCommunicationInterfaceBT
{
	private Handler m_ActionHandler;
	/**
	 * FIFO queue of scan messages, guarded by m_Mutex in the add, size, read and clear methods.
	 */
	private ArrayList<Types.TCommandMessage> m_aCommandMessages = null;
	private final Lock   m_Mutex = new ReentrantLock();
	private Context      m_tContext;
	/**
	 * When true, Callback drops incoming messages instead of queuing them.
	 */
	private boolean      m_bCommunicationError;
	private int         m_nTAN;
	/**
	 * TAN of the last StartScan; only incoming messages carrying this TAN are queued.
	 */
	private int         m_nMeasurementTAN;



	private CBluetoothCommunication m_BluetoothCommunication;

	private final Handler m_DeviceActionHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			// only message 20 from the Bluetooth layer is passed on
			case Constants.CB_MSG_DEVICE_STATUS_CHANGE:
				// Only what, arg1 and arg2 are forwarded; the message object is not.
				m_ActionHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();
				break;				
			}
		}
	};

	CBluetoothCommunication.IFBluetoothCommunication Callback = new CBluetoothCommunication.IFBluetoothCommunication()
	{

		@Override
		public void onGetCommandMessage(int nResponseTAN,byte[] aCommandMessage, int nLen) 
		{  
			if(m_bCommunicationError == false)
			{
			  if(m_nMeasurementTAN == nResponseTAN)
			  {
			    SetCommandMessage(aCommandMessage,nLen);
			  }
			}
		}
	};

	/**
	 * tContext must be an Activity because it is cast to one for CBluetoothCommunication; any
	 * other Context type throws ClassCastException.
	 */
	public CCommunicationInterfaceBT(Context tContext,Handler ActionHandler) 
	{
		m_ActionHandler = ActionHandler;
		m_tContext = tContext;
		m_aCommandMessages = new ArrayList<Types.TCommandMessage>();
		m_BluetoothCommunication = new CBluetoothCommunication(m_DeviceActionHandler,(Activity)m_tContext,Callback);
		m_bCommunicationError = false;
		m_nTAN = 0;		
	}

	/**
	 * Disconnects first, then drops the link and the queue; any later method call on this object
	 * throws NullPointerException.
	 */
	public void Destroy()
	{
		m_BluetoothCommunication.Disconnect();
		m_BluetoothCommunication = null;
		m_aCommandMessages.clear();
		m_aCommandMessages = null;
	}
	
	/**
	 * Trace: at 1000000 the next call returns 1000001, and the call after that resets to 0 and
	 * returns 1, so TANs run from 1 to 1000001.
	 */
	private int  GetNewTAN()
	{
		if(m_nTAN > 1000000)
		{
			m_nTAN = 0;
		}
		m_nTAN++;
		return m_nTAN;
	}
	
	public void SetCommunicationError(boolean bCommunicationError)
	{
		m_bCommunicationError = bCommunicationError;
	}

	public int ConnectToDevice(String sDeviceName,String sDeviceMacAddress)
	{
		m_BluetoothCommunication.Connect(sDeviceMacAddress);
		// Always returns success; the result does not say whether Connect established the link.
		return Constants.ERROR_SONS_SUCCESS;
	}

	public int ReConnectToDevice()
	{
		m_BluetoothCommunication.Reconnect();
		return Constants.ERROR_SONS_SUCCESS;
	}

	public int DisconnectDevice()
	{
		m_BluetoothCommunication.Disconnect();
		return Constants.ERROR_SONS_SUCCESS;
	}

	public boolean IsDeviceConnected()
	{
		return m_BluetoothCommunication.IsDeviceConnected();
	}
	
	public int CommandMessageAvailable()
	{
		int nListSize;
		m_Mutex.lock();
		nListSize = m_aCommandMessages.size();
		m_Mutex.unlock();
		return nListSize;		
	}
	
	/**
	 * Precondition: CommandMessageAvailable() must be above 0, because get(0) on an empty list
	 * throws IndexOutOfBoundsException. The method copies the oldest message into the caller's
	 * object and removes it, so messages leave in arrival order.
	 */
	public void GetCommandMessage(Types.TCommandMessage CommandMessage)
	{
		m_Mutex.lock();	
		Types.TCommandMessage tmpCommandMessage = m_aCommandMessages.get(0);
		CommandMessage.nLen = tmpCommandMessage.nLen;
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

	public int GetVersion(StringBuilder sVersion)
	{
		int nReturnCode = 0;
		int nResult;
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();		
		byte[] aData = new byte[4];
		int nTAN = GetNewTAN();
		sVersion.append("");
		int nCommandCode = Constants.CMD_ONCARECM_GET_VERSION;
		// The request is only the 4-byte command code, with no parameters.
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4); 

		nResult = m_BluetoothCommunication.SendCommandMessage_ACKReq(aData,aData.length,ReqCommandMessage,nTAN);
		if(nResult != Constants.ERROR_SONS_SUCCESS)
		{
			nReturnCode = nResult;
		}
		else
		{
			// The response is validated only after a successful send. Its header must echo
			// nCommandCode, and the device's error code becomes the result.
			nResult = CheckCommandMessage(nCommandCode,ReqCommandMessage);
			if(nResult != Constants.ERROR_SONS_SUCCESS)
			{
				nReturnCode = nResult;
			}	
			else
			{
				// The payload bytes are turned into text with the platform default charset.
				byte[] aReceivedData = ProtocolFunctions.GetDataFromCommand(ReqCommandMessage.aData,ReqCommandMessage.nLen);
				sVersion.append(new String(aReceivedData));
			}
		}			
		// Stays 0 when both the send and the check succeed; otherwise it holds the first failing
		// code.
		return nReturnCode;
	}
	
	public int EnableADC()
	{
		int nReturnCode = 0;
		int nResult;
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();
		
		byte[] aData = new byte[8];
		int nTAN = GetNewTAN();

		int nCommandCode = Constants.CMD_ONCARECM_ENABLE_ADC;
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);  
		// The second int is the enable flag: 1 here and 0 in DisableADC, which sends this same
		// command code.
		System.arraycopy(Functions.IntToByte(1), 0, aData, 4, 4);
		nResult = m_BluetoothCommunication.SendCommandMessage_ACKReq(aData,aData.length,ReqCommandMessage,nTAN);
		if(nResult != Constants.ERROR_SONS_SUCCESS)
		{
			nReturnCode = nResult;
		}
		else
		{
			nResult = CheckCommandMessage(nCommandCode,ReqCommandMessage);
			if(nResult != Constants.ERROR_SONS_SUCCESS)
			{
				nReturnCode = nResult;
			}				
		}
		return nReturnCode;
	}
	
	public int DisableADC()
	{
		int nReturnCode = 0;
		int nResult;
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();
		
		byte[] aData = new byte[8];
		int nTAN = GetNewTAN();
		
		int nCommandCode = Constants.CMD_ONCARECM_ENABLE_ADC;
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);  
		System.arraycopy(Functions.IntToByte(0), 0, aData, 4, 4);
		nResult = m_BluetoothCommunication.SendCommandMessage_ACKReq(aData,aData.length,ReqCommandMessage,nTAN);
		if(nResult != Constants.ERROR_SONS_SUCCESS)
		{
			nReturnCode = nResult;
		}
		else
		{
			nResult = CheckCommandMessage(nCommandCode,ReqCommandMessage);
			if(nResult != Constants.ERROR_SONS_SUCCESS)
			{
				nReturnCode = nResult;
			}				
		}
		return nReturnCode;
	}

	public boolean IsADCEnabled()
	{
		boolean bIsEnabled = false;
		int nResult;
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();

		byte[] aData = new byte[4];
		int nTAN = GetNewTAN();

		int nCommandCode = Constants.CMD_ONCARECM_GET_ADC_STATUS;
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4); 
		nResult = m_BluetoothCommunication.SendCommandMessage_ACKReq(aData,aData.length,ReqCommandMessage,nTAN);
		if(nResult == Constants.ERROR_SONS_SUCCESS)
		{
			nResult = CheckCommandMessage(nCommandCode,ReqCommandMessage);
			if(nResult == Constants.ERROR_SONS_SUCCESS)
			{
				byte[] aReceivedData = ProtocolFunctions.GetDataFromCommand(ReqCommandMessage.aData,ReqCommandMessage.nLen);
				// Any send or check failure, or a status other than 1, yields false, so a failed
				// query looks the same as a disabled ADC.
				int nStatus = Functions.ByteToInt(aReceivedData, 0);
				if(nStatus == 1)
				{
					bIsEnabled = true;
				}
			}	
		}
		return bIsEnabled;
	}


	public int StartScan(int nChannelFlags,int nSampleRate,int nSampleCount,int nFilterType,int nLowerFrequency,int nHigherFrequency)
	{
		int nReturnCode = 0;
		int nResult;
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();
		
		byte[] aData = new byte[28];
		int nTAN = GetNewTAN();
		// Set before the send, so Callback accepts scan data tagged with this TAN from the first
		// message on.
		m_nMeasurementTAN = nTAN;

		int nCommandCode = Constants.CMD_ONCARECM_STARTSCAN;
		// Layout of the 28 bytes: command code at offset 0, then channel flags, sample rate,
		// sample count, filter type, lower frequency and higher frequency at offsets 4, 8, 12, 16,
		// 20 and 24.
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4); 
		System.arraycopy(Functions.IntToByte(nChannelFlags), 0, aData, 4, 4);
		System.arraycopy(Functions.IntToByte(nSampleRate), 0, aData, 8, 4);
		System.arraycopy(Functions.IntToByte(nSampleCount), 0, aData, 12, 4);
		System.arraycopy(Functions.IntToByte(nFilterType), 0, aData, 16, 4);
		System.arraycopy(Functions.IntToByte(nLowerFrequency), 0, aData, 20, 4);
		System.arraycopy(Functions.IntToByte(nHigherFrequency), 0, aData, 24, 4);

		nResult = m_BluetoothCommunication.SendCommandMessage_ACKReq(aData,aData.length,ReqCommandMessage,nTAN);
		if(nResult != Constants.ERROR_SONS_SUCCESS)
		{
			nReturnCode = nResult;
		}
		else
		{
			nResult = CheckCommandMessage(nCommandCode,ReqCommandMessage);
			if(nResult != Constants.ERROR_SONS_SUCCESS)
			{
				nReturnCode = nResult;
			}				
		}
		return nReturnCode;
	}

	public int StopScan()
	{
		int nReturnCode = 0;
		int nResult;
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();

		byte[] aData = new byte[4];
		int nTAN = GetNewTAN();

		int nCommandCode = Constants.CMD_ONCARECM_STOPSCAN;
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4); 

		nResult = m_BluetoothCommunication.SendCommandMessage_ACKReq(aData,aData.length,ReqCommandMessage,nTAN);
		if(nResult != Constants.ERROR_SONS_SUCCESS)
		{
			nReturnCode = nResult;
		}
		else
		{
			nResult = CheckCommandMessage(nCommandCode,ReqCommandMessage);
			if(nResult != Constants.ERROR_SONS_SUCCESS)
			{
				nReturnCode = nResult;
			}				
		}
		return nReturnCode;
	}


	public int GetBatteryLevel(StringBuilder sBatteryLevel)
	{
		int nReturnCode = 0;
		int nResult;
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();	
		byte[] aData = new byte[4];
		int nTAN = GetNewTAN();
		sBatteryLevel.append("");
		int nCommandCode = Constants.CMD_ONCARECM_GET_ACCU_STATUS;
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);  
		nResult = m_BluetoothCommunication.SendCommandMessage_ACKReq(aData,aData.length,ReqCommandMessage,nTAN);
		if(nResult != Constants.ERROR_SONS_SUCCESS)
		{
			nReturnCode = nResult;
		}
		else
		{
			nResult = CheckCommandMessage(nCommandCode,ReqCommandMessage);
			if(nResult != Constants.ERROR_SONS_SUCCESS)
			{
				nReturnCode = nResult;
			}	
			else
			{
				byte[] aReceivedData = ProtocolFunctions.GetDataFromCommand(ReqCommandMessage.aData,ReqCommandMessage.nLen);
				// The level is the int at byte offset 8 of the payload; a value of 87 is appended
				// as the text 87 %.
				int nBatteryLevel = Functions.ByteToInt(aReceivedData,8);
				sBatteryLevel.append(new String(Integer.toString(nBatteryLevel) + " %"));				
			}
		}			
		return nReturnCode;
	}

	public int GetSensorId(Types.TInteger nSensorId)
	{
		int nReturnCode = 0;
		int nResult;
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();	
		byte[] aData = new byte[4];
		int nTAN = GetNewTAN();
		// Reset first so the caller sees 0 whenever the query fails.
		nSensorId.nValue = 0;
		int nCommandCode = Constants.CMD_ONCARECM_GET_SENSOR_ID;
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);  
		nResult = m_BluetoothCommunication.SendCommandMessage_ACKReq(aData,aData.length,ReqCommandMessage,nTAN);
		if(nResult != Constants.ERROR_SONS_SUCCESS)
		{
			nReturnCode = nResult;
		}
		else
		{
			nResult = CheckCommandMessage(nCommandCode,ReqCommandMessage);
			if(nResult != Constants.ERROR_SONS_SUCCESS)
			{
				nReturnCode = nResult;
			}	
			else
			{
				byte[] aReceivedData = ProtocolFunctions.GetDataFromCommand(ReqCommandMessage.aData,ReqCommandMessage.nLen);
				nSensorId.nValue = Functions.ByteToInt(aReceivedData,0);
			}
		}			
		return nReturnCode;
	}

	public int GetDeviceName(StringBuilder sDeviceName)
	{
		int nReturnCode = 0;
		int nResult;
		Types.TCommandMessage ReqCommandMessage = new Types.TCommandMessage();	
		byte[] aData = new byte[4];
		int nTAN = GetNewTAN();
		sDeviceName.append("");
		int nCommandCode = Constants.CMD_ONCARECM_GET_DEVICENAME;
		System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);  
		nResult = m_BluetoothCommunication.SendCommandMessage_ACKReq(aData,aData.length,ReqCommandMessage,nTAN);
		if(nResult != Constants.ERROR_SONS_SUCCESS)
		{
			nReturnCode = nResult;
		}
		else
		{
			nResult = CheckCommandMessage(nCommandCode,ReqCommandMessage);
			if(nResult != Constants.ERROR_SONS_SUCCESS)
			{
				nReturnCode = nResult;
			}	
			else
			{
				byte[] aReceivedData = ProtocolFunctions.GetDataFromCommand(ReqCommandMessage.aData,ReqCommandMessage.nLen);
				sDeviceName.append(new String(aReceivedData));
			}
		}			
		return nReturnCode;
	}



	// returns -3 if the response is shorter than 8 bytes or answers another command
	private int CheckCommandMessage(int nSentCommandCode, Types.TCommandMessage CommandMessage)
	{
		int nResult = Constants.ERROR_SONS_RECV_DATA_ERROR;

		if(Constants.MESSAGE_COMMAND_HEAD_LEN <= CommandMessage.nLen)
		{
			if(nSentCommandCode == ProtocolFunctions.GetCommandCode(CommandMessage.aData))
			{
				// When the header is long enough and echoes the sent code, the result is the error
				// code the device put in its header.
				nResult = ProtocolFunctions.GetCommandErrorCode(CommandMessage.aData);
			}			
		}		
		return nResult;
	}

	private void SetCommandMessage(byte[] aCommandMessage,int nLen)
	{
		// The bytes are copied before taking the lock, so the lock is held only for the add and
		// the queued entry does not share the caller's array.
		Types.TCommandMessage tmpCommandMessage = new Types.TCommandMessage();
		tmpCommandMessage.nLen = nLen;
		tmpCommandMessage.aData = new byte[nLen];
		System.arraycopy(aCommandMessage, 0, tmpCommandMessage.aData, 0, nLen);			
		m_Mutex.lock();	
		m_aCommandMessages.add(tmpCommandMessage);				
		m_Mutex.unlock();	
	}
}
