/*
 * Keeps one Bluetooth link to a device and exchanges framed command messages over it. Connect or
 * Reconnect starts a CBtConnectThread. When its connect succeeds, it hands the socket to
 * RunBluetoothCommunication, which starts a CtBtRunningThread. That thread polls the input stream,
 * cuts the bytes into frames and routes them: scan commands go to the callback, and
 * acknowledgements fill the pending list that SendDataAndWaitForAnswer polls. The thread fields
 * and the connection status are switched under this object's monitor, and each status change is
 * posted to the device-action handler.
 */
package com.ixnotor.oncarecm.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.ProtocolFunctions;
import com.ixnotor.oncarecm.pubic.Types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CBluetoothCommunication
	{
	/**
	 * Called on the reading thread with the TAN of the incoming frame; CheckMessage has checked
	 * that nCommandLen does not exceed the array length, so the first nCommandLen bytes are the
	 * command.
	 */
	public interface IFBluetoothCommunication
		{
		void onGetCommandMessage(int nTAN, byte[] aCommandMessage, int nCommandLen);
		}

	IFBluetoothCommunication m_tCallback;
	private Activity m_MainActivity;
    private BluetoothAdapter m_BluetoothAdapter = null;
	private CBtConnectThread m_BtConnectThread;
    private CtBtRunningThread m_BtRunningThread;
    /**
     * Stored by Connect and reused by Reconnect, so Reconnect relies on an earlier Connect having
     * set it.
     */
    private String m_sCurrentMacAddress;
    private Handler m_DeviceActionHandler;
    private int m_nConnectionStatus;   // 0 none, 1 connecting, 2 reconnecting, 3 connected
    /**
     * Counts reconnect attempts starting at 1. It is reset to 1 after each successful connect and
     * compared with Constants.BT_RECONNECT_COUNT by both the connect thread and the disconnect
     * receiver.
     */
    private int m_nCurrentCountOfFailedReconnect;
    /**
     * Written by the reading thread after each poll: true when the last poll read nothing or the
     * link failed. SendDataAndWaitForAnswer advances its timeout only while this is true, so a
     * steady flow of data keeps a wait alive.
     */
    private boolean m_bNoData;

    /**
     * One connection attempt to m_BtDevice. It owns its socket only while m_BtConnectThread still
     * points at it; an attempt that has been replaced reports nothing and closes any socket it
     * obtained.
     */
    private class CBtConnectThread extends Thread
	    {
	    private BluetoothConnector.BluetoothSocketWrapper m_BluetoothSocketWrapper;
	    private final BluetoothDevice m_BtDevice;

	    public CBtConnectThread(BluetoothDevice BtDevice)
		    {
		    m_BtDevice = BtDevice;
	    	}

	    public void run()
		    {
		    if (m_BluetoothAdapter.isDiscovering())   // Cancel device discovery
			    {
			    m_BluetoothAdapter.cancelDiscovery();
		    	}
		    BluetoothConnector BtConnector = new BluetoothConnector(m_BtDevice, true, m_BluetoothAdapter, null);
            try
	    		{
				m_BluetoothSocketWrapper = BtConnector.connect(); 
	    		} 
            catch (IOException e)
	    		{
                if (m_BtConnectThread != this)   // A cancelled attempt reports nothing
	    			{
                	return;
	    			}
                // Trace with a limit of 3: Reconnect at counter 1 fails and the counter becomes 2
                // with a retry, then 3, then 4; when the attempt at 4 fails, 4 > 3, so the link is
                // given up after four attempts. A failed first Connect gives up at once.
                if (m_nConnectionStatus == Constants.BT_STATUS_RECONNECTING)
	    			{
                    // Try to reconnect
                    if(m_nCurrentCountOfFailedReconnect <= Constants.BT_RECONNECT_COUNT)
	    				{
                        m_nCurrentCountOfFailedReconnect++;
                        Reconnect();
	    				}
                    else
	    				{
                        BtConnectionFailed("");
	    				}
	    			}
                else
	    			{
                    BtConnectionFailed("");
	    			}
                return;
	    		}
            // Resetting here gives a later drop a full set of retries.
            m_nCurrentCountOfFailedReconnect = 1;
            synchronized(CBluetoothCommunication.this)  // This connect thread is done
				{
                if (m_BtConnectThread != this)   // Cancelled meanwhile: a newer attempt owns the link
					{
                	try
						{
                		m_BluetoothSocketWrapper.close();
						}
                	catch (IOException e)
						{
                		Log.e(Constants.LOG_TAG, "CBtConnectThread: close() socket failed", e);
						}
                	return;
					}
                // Clearing the field under the monitor means RunBluetoothCommunication finds no
                // connect thread to cancel, so this thread's cancel cannot close the socket just
                // obtained.
                m_BtConnectThread = null;
				}
			// Runs on this connect thread; the socket passes to a new reading thread and this
			// thread then ends.
			RunBluetoothCommunication(m_BluetoothSocketWrapper);
	    	}

	    /**
	     * Closes the socket if connect has already returned, then waits up to
	     * TERMINATE_THREAD_TIMOUT_MS through m_BtConnectThread, which callers still point at this
	     * thread when they call it. If connect has not returned yet, nothing is closed here; run
	     * later sees it was replaced and closes the socket itself.
	     */
	    public void cancel ()
		    {
            try
	    		{
                if (m_BluetoothSocketWrapper != null)   // No socket yet while still connecting
	    			{
                	m_BluetoothSocketWrapper.close();
                	m_BluetoothSocketWrapper = null;
	    			}
                try
	    			{
                	m_BtConnectThread.join(Constants.TERMINATE_THREAD_TIMOUT_MS);
                	}
                catch (InterruptedException e)
	    			{
                	e.printStackTrace();
                	}
	    		} 
            catch (IOException e)
	    		{
                Log.e(Constants.LOG_TAG, "CBtConnectThread: close() socket failed", e);
	    		}
	    	}

	    }

    /**
     * Owns one connected socket. run polls its input on this thread and reassembles frames, while
     * the send methods run on the caller's thread. The pending-message list they share is
     * therefore guarded by a fair lock.
     */
    private class CtBtRunningThread extends Thread
	    {
	    /**
	     * Bytes received but not yet consumed as complete frames; only ReadData and cancel change
	     * it.
	     */
	    ArrayList<Byte> m_aReadBytes = null;
		private ArrayList<Types.TMessageStackList> m_aMessageStackList = null;
		private final Lock m_Mutex = new ReentrantLock(true);
		private final BluetoothConnector.BluetoothSocketWrapper m_BluetoothSocketWrapper;
	    private boolean m_bThreadTerminate;
	    private final InputStream m_InStream;
	    private final OutputStream m_OutStream;

	    public CtBtRunningThread(BluetoothConnector.BluetoothSocketWrapper BluetoothSocketWrapper)
		    {
	    	
	    	m_BluetoothSocketWrapper = BluetoothSocketWrapper;
			m_aReadBytes = new ArrayList<Byte>();
	    	m_aMessageStackList = new ArrayList<Types.TMessageStackList>();
	    	m_bThreadTerminate = false;
	    	InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try
	    		{
            	tmpIn = m_BluetoothSocketWrapper.getInputStream();
                tmpOut = m_BluetoothSocketWrapper.getOutputStream();
            	}
            catch (IOException e)
	    		{
            	e.printStackTrace();
	    		}
            m_InStream = tmpIn;
            m_OutStream = tmpOut;
            
            // The receiver is registered for the life of this link and unregistered in cancel.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            m_MainActivity.registerReceiver(BluetoothBroadcastReceiver, filter);
	    	}

	    private final BroadcastReceiver BluetoothBroadcastReceiver = new BroadcastReceiver()
		    {
		    @Override
		    public void onReceive(Context context, Intent intent)
			    {
		    	String action = intent.getAction();
			    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
				    {
		    		// The status becomes none first, so Reconnect skips its connect-thread check
		    		// and only cancels this running thread, which also unregisters this receiver.
		    		// No reconnect is made once the counter has passed the limit.
		    		BtConnectionLost();
		    		if(m_nCurrentCountOfFailedReconnect <= Constants.BT_RECONNECT_COUNT)
		    		{
		    			Reconnect();
		    		}
		    		return;
			    	}
		    	}
		    };
		    	
	    /**
	     * The receiver is removed first so no further disconnect callbacks arrive. The flag then
	     * stops the loop within one poll of at most 50 ms, the join waits up to the timeout, and
	     * only after that are the buffers dropped and the socket closed.
	     */
	    public void cancel ()
		    {
            try
				{
            	m_MainActivity.unregisterReceiver(BluetoothBroadcastReceiver);
            	m_bThreadTerminate = true;
                try
	    			{
                	m_BtRunningThread.join(Constants.TERMINATE_THREAD_TIMOUT_MS);
                	}
                catch (InterruptedException e)
	    			{
                	e.printStackTrace();
	    			}
                m_aReadBytes.clear();
                m_aReadBytes = null;
				m_aMessageStackList.clear();
				m_aMessageStackList=null;
				m_BluetoothSocketWrapper.close();
				}
            catch (IOException e)
	    		{
                Log.e(Constants.LOG_TAG, "CtBtRunningThread: close() socket failed", e);
	    		}
	    	}

	    public void run()
		    {
            // A read fills at most one frame length; longer data arrives in several reads and
            // ReadData joins the pieces in m_aReadBytes.
            byte[] aBuffer = new byte[Constants.MESSAGE_FRAME_BYTE_LENGTH];
            int nReadBytes;
            // Keep listening to the InputStream while connected
            while (!m_bThreadTerminate)
	    		{
                try
	    			{
                	// Read from the InputStream

                	if (m_InStream.available() > 0)
					{
                    	nReadBytes = m_InStream.read(aBuffer);
					}
                	else
					{
                		 nReadBytes = 0;
					}

                    // The buffer is parsed when new bytes arrive; ReadData handles every complete
                    // frame, and an incomplete rest waits for more data.
                    if (nReadBytes > 0)
                    {
                    	m_bNoData = false;
                    	ReadData(aBuffer, nReadBytes);
                    }
                    else
					{
    					m_bNoData = true;
						try
						{
		    				// Sleeps 50 ms when there is nothing new.
		    				// This keeps the poll loop from spinning.
		    				this.sleep(50);
						}
						catch (InterruptedException e)
	                	{
	    					return;
	                	}
					}
	    			}
                catch (IOException e)
	    			{
                	Log.e(Constants.LOG_TAG, "CtBtRunningThread: Disconnected", e);
                	m_bNoData = true;   // No more data comes, so a waiting sender times out
                	BtConnectionLost();
                	// The thread stays tracked, so the next Connect, Reconnect or Disconnect
                	// cancels it, which closes its socket and unregisters its receiver.
                	return;
	    			}
	    		}
            synchronized(m_BtRunningThread)
				{
                m_BtRunningThread = null;
				}
	    	}

		/**
		 * Each pass aligns the buffer on the key, then either waits (header or frame incomplete),
		 * drops one byte (length too small), or handles one frame and erases exactly its length
		 * before looping. Example: with 60 bytes buffered and a header length of 40, one frame is
		 * handled, 20 bytes remain, and the loop searches them for the next key.
		 */
		private void ReadData(byte[] aBuffer, int nReadBytes)
		    {
			int nProtocolLen;
	    	
			if (nReadBytes > 0)
			    {
				AddData(m_aReadBytes, aBuffer, nReadBytes);
		    	}
			
		    while (KeySearch(m_aReadBytes)==true)
			    {
		    	if(Constants.MESSAGE_HEAD_LEN <= m_aReadBytes.size())
		    		{
			    	nProtocolLen = ProtocolFunctions.GetMessageLen(m_aReadBytes);
			    	if(nProtocolLen < Constants.MESSAGE_HEAD_LEN)
			    		{
			    		// A length below the header size is no frame. Dropping one byte makes
			    		// KeySearch look for the next "*START".
			    		EraseData(m_aReadBytes, 1);
			    		}
			    	else if(nProtocolLen <= m_aReadBytes.size())
			    		{
			    		CheckMessage(m_aReadBytes);
						
				    	EraseData(m_aReadBytes, nProtocolLen);
			    		}
			    		else
			    		{
			    		return;
			    		}
		    		}
		    		else
		    		{
			    		return;
		    		}
			    }
			}
			
		/**
		 * A null list or a non-positive count adds nothing.
		 */
		private void AddData(ArrayList<Byte> aReadBytes, byte[] aBuffer, int nReadBytes)
		    {
		    if (aReadBytes != null && nReadBytes > 0)
			    {
		    	for(int i=0; i<nReadBytes; i++)
			    	{
		    		aReadBytes.add(aBuffer[i]);
		    		}
		    	}
		    }
		    
		/**
		 * Decodes the buffer to a String and looks for MESSAGE_HEAD_KEY. When the key is found at
		 * position n, the n leading bytes are removed so the frame starts at index 0;
		 * "xy*START..." loses "xy". With no key the buffer is left as it is and false is returned.
		 */
		private boolean KeySearch(ArrayList<Byte> aReadBytes)
		    {
			boolean bKeyFind;
			int nPos;
		    String sTmpString;

		    bKeyFind = false;
		    sTmpString = Functions.ByteArrayListToString(aReadBytes);
		    nPos = sTmpString.indexOf(Constants.MESSAGE_HEAD_KEY);
	    	if(nPos >=0)
			    {
	    		bKeyFind = true;
	    		if(nPos>0)
				    {
	    			for(int i=0; i<nPos; i++)
	    				{
	    				aReadBytes.remove(0);
	    				}
				    }
			    }
		    
			return bKeyFind;
		    }

		/**
		 * Removes nLen leading bytes; asking for more bytes than are held does nothing, and asking
		 * for exactly the size clears the list.
		 */
		private void EraseData(ArrayList<Byte> aReadBytes, int nLen)
		    {
		    if(aReadBytes.size() >= nLen)
			    {
		    	if(aReadBytes.size() == nLen)
			    	{
		    		aReadBytes.clear();	
			    	}
		    	else
			    	{
			    	for(int i=0; i<nLen; i++)
				    	{
				    	aReadBytes.remove(0);
				    	}
			    	}
		    	}
		    }
		
		/**
		 * Reads flag, TAN and command from the frame at the head of the buffer. The length check
		 * keeps every later copy of nCommandLen bytes inside aCommandMessage.
		 */
		private void CheckMessage(ArrayList<Byte> aReadBytes)
		    {
		    int nFlags, nResponseTAN, nCommandLen, nCommandCode;
		    byte[] aCommandMessage;

		    nFlags = ProtocolFunctions.GetMessageFlag(aReadBytes);
			nResponseTAN = ProtocolFunctions.GetMessageTAN(aReadBytes);
			aCommandMessage = ProtocolFunctions.GetCommandMessage(aReadBytes);
			nCommandLen = ProtocolFunctions.GetCommandLen(aReadBytes);
			if (aCommandMessage == null || nCommandLen < 0 || nCommandLen > aCommandMessage.length)
				{
				Log.e(Constants.LOG_TAG, "CtBtRunningThread: invalid command length " + nCommandLen);
				return;
				}
			nCommandCode = ProtocolFunctions.GetCommandCode(aCommandMessage);
		    switch(nFlags)
			    {
	    		// An ACK-requesting RUNSCAN or ENDSCAN goes to the callback before the ACK is sent
	    		// back with the same TAN; other command codes get neither.
	    		case Constants.MESSAGE_TYPE_SEND_ACKREQ:
	    			{
	    			if(nCommandCode == Constants.CMD_ONCARECM_RUNSCAN || nCommandCode == Constants.CMD_ONCARECM_ENDSCAN)
	    				{
	    				m_tCallback.onGetCommandMessage(nResponseTAN, aCommandMessage, nCommandLen);
	    				SendAck(nCommandCode, nResponseTAN);
	    				}
	    			break;
	    			}
	    		case Constants.MESSAGE_TYPE_SEND_NOACKREQ:
					{
	    			if(nCommandCode == Constants.CMD_ONCARECM_RUNSCAN || nCommandCode == Constants.CMD_ONCARECM_ENDSCAN)
	    				{
					    m_tCallback.onGetCommandMessage(nResponseTAN, aCommandMessage, nCommandLen);
	    				}
					break;
					}
	    		// An ACK completes the pending entry with its TAN; frames with any other flag are
	    		// ignored.
	    		case Constants.MESSAGE_TYPE_ACK:
					{
					CheckMessageList(nResponseTAN, aCommandMessage, nCommandLen);
					break;
					}
			    }
		    }

		/**
		 * Fills the first pending entry whose TAN matches. An ACK with no matching entry, for
		 * example after a timeout removed it, is dropped.
		 */
		private void CheckMessageList(int nResponseTAN, byte[] aCommandMessage, int nCommandLen)
			{
			Types.TMessageStackList tmpMessageStackList;
			
			m_Mutex.lock();
			for(int i=0; i<m_aMessageStackList.size(); i++)
				{
				tmpMessageStackList = m_aMessageStackList.get(i);
				if(tmpMessageStackList.nTAN == nResponseTAN)
					{
					tmpMessageStackList.bIsAnswerAvailable = true;
					tmpMessageStackList.ReceiveMessage.nLen = nCommandLen;
					tmpMessageStackList.ReceiveMessage.aData = new byte [nCommandLen];
					System.arraycopy(aCommandMessage, 0, tmpMessageStackList.ReceiveMessage.aData, 0, nCommandLen);
					m_aMessageStackList.set(i, tmpMessageStackList);
					break;
					}
				}
			m_Mutex.unlock();
			}
		
		/**
		 * The payload is copied, so the caller may reuse its array; the entry starts without an
		 * answer.
		 */
		private void AddToMessageList(int nTAN, byte[] aCommandMessage, int nCommandLen)
			{
			Types.TMessageStackList tmpMessageStackList;
			tmpMessageStackList = new Types.TMessageStackList();
			
			tmpMessageStackList.nTAN = nTAN;
			tmpMessageStackList.bIsAnswerAvailable = false;
			tmpMessageStackList.SendMessage.nLen = nCommandLen;
			tmpMessageStackList.SendMessage.aData = new byte [nCommandLen];
			System.arraycopy(aCommandMessage, 0, tmpMessageStackList.SendMessage.aData, 0, nCommandLen);
			
			m_Mutex.lock();
			m_aMessageStackList.add(tmpMessageStackList);
			m_Mutex.unlock();
			}

		/**
		 * Returns true only when the first entry with nTAN has been answered, copying the answer
		 * into the caller's object.
		 */
		private boolean GetAnswerIfAvailable(int nTAN, Types.TCommandMessage ReqCommandMessage)
			{
			Types.TMessageStackList tmpMessageStackList;
			boolean bIsAnswerAvailable = false;

			m_Mutex.lock();
			for(int i=0; i<m_aMessageStackList.size(); i++)
				{
				tmpMessageStackList = m_aMessageStackList.get(i);
				if(tmpMessageStackList.nTAN == nTAN && tmpMessageStackList.bIsAnswerAvailable == true)
					{
					bIsAnswerAvailable = true;
					ReqCommandMessage.nLen = tmpMessageStackList.ReceiveMessage.nLen;
					ReqCommandMessage.aData = new byte [tmpMessageStackList.ReceiveMessage.nLen];
					System.arraycopy(tmpMessageStackList.ReceiveMessage.aData, 0, ReqCommandMessage.aData, 0, tmpMessageStackList.ReceiveMessage.nLen);
					break;
					}
				}
			m_Mutex.unlock();
			return bIsAnswerAvailable;
		
			}

		/**
		 * Removes the first entry with nTAN, answered or not.
		 */
		private void DeleteItemFromMessageList(int nTAN)
			{
			Types.TMessageStackList tmpMessageStackList;
			
			m_Mutex.lock();
			for(int i=0; i<m_aMessageStackList.size(); i++)
				{
				tmpMessageStackList = m_aMessageStackList.get(i);
				if(tmpMessageStackList.nTAN == nTAN)
					{
					tmpMessageStackList.SendMessage = null;
					tmpMessageStackList.ReceiveMessage = null;
					m_aMessageStackList.remove(i);
					break;
					}
				}
			m_Mutex.unlock();
			}
		
		/**
		 * Runs on the caller's thread. The entry is added before the write so that an ACK arriving
		 * right after it finds the entry. The loop polls every 20 ms and resets its counter
		 * whenever the reading thread saw data, so 500 quiet ticks in a row, at least 500 × 20 ms
		 * = 10 s, give ERROR_SONS_COMM_TIMEOUT.
		 */
		private int SendDataAndWaitForAnswer(byte[] aData, int nLen, int nMsgType, int nTAN, Types.TCommandMessage ReqCommandMessage)
			{
			boolean bWaitForAnswer = true;
			boolean bTimeOut = false;
			int nResult = Constants.ERROR_SONS_SUCCESS;
			int nTimer;

			AddToMessageList(nTAN, aData, nLen);

			nResult = SendData(aData, nLen, nMsgType, nTAN);
			if(nResult== Constants.ERROR_SONS_SUCCESS)
				{
				nTimer = 0;
				while(bWaitForAnswer && !bTimeOut)
					{
					if(GetAnswerIfAvailable(nTAN, ReqCommandMessage) == true)
						{
						nResult = Constants.ERROR_SONS_SUCCESS;
						break;
						}
					try
						{
						// sleep is static, so this pauses the calling thread, not the reading
						// thread.
						this.sleep(20);
						}
					catch (InterruptedException e)
						{
						return Constants.ERROR_SONS_EXCEPTION;
						}
					// The timeout only runs while no data is coming in
					if (m_bNoData == false)
						{
						nTimer = 0;
						}
					else
						{
						if (++nTimer >= 500)
							{
							nResult = Constants.ERROR_SONS_COMM_TIMEOUT;
							bTimeOut = true;
							break;
							}
						}
					}
				DeleteItemFromMessageList(nTAN);
				}

			return nResult;
			}
		
		/**
		 * ACK payload: the command code in bytes 0 to 3 and zero in bytes 4 to 7, sent without an
		 * ACK request under the incoming TAN.
		 */
		private int SendAck(int nCommandCode, int nResponseTAN)
			{
			byte[] aData = new byte[Constants.MESSAGE_COMMAND_HEAD_LEN];
			
			System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);
			System.arraycopy(Functions.IntToByte(0), 0, aData, 4, 4);
			
			return SendData(aData, aData.length, Constants.MESSAGE_TYPE_SEND_NOACKREQ, nResponseTAN);
			}
			
		/**
		 * Frame layout: key at offset 0, total length including the header at 6, message type at
		 * 10 and TAN at 14, each four bytes, then the payload at MESSAGE_HEAD_LEN. A 12-byte
		 * payload is sent as 12 + MESSAGE_HEAD_LEN bytes, with that sum in the length field.
		 */
		private int SendData(byte[] aData, int nLen, int nMsgType, int nTAN)
	    	{
	    	int nResult = Constants.ERROR_SONS_SUCCESS;
	    	
	    	byte[] aSendData = new byte[nLen + Constants.MESSAGE_HEAD_LEN]; 
	    	System.arraycopy(Constants.MESSAGE_HEAD_KEY.getBytes(), 0, aSendData, 0, Constants.MESSAGE_HEAD_KEY_LEN);
	    	System.arraycopy(Functions.IntToByte(aSendData.length), 0, aSendData, 6, 4);
	    	System.arraycopy(Functions.IntToByte(nMsgType), 0, aSendData, 10, 4);
	    	System.arraycopy(Functions.IntToByte(nTAN), 0, aSendData, 14, 4);
	    	System.arraycopy(aData, 0, aSendData, Constants.MESSAGE_HEAD_LEN, nLen);
	    	
			try
    			{
				m_OutStream.write(aSendData);
				nResult = Constants.ERROR_SONS_SUCCESS;
                }
            catch (IOException e)
	    		{
                Log.e(Constants.LOG_TAG, "ConnectedThread: Exception during write", e);
                nResult = Constants.ERROR_SONS_EXCEPTION;
	    		}
			return nResult;
	    	}
		}

	public CBluetoothCommunication(Handler DeviceActionHandler, Activity MainActivity, IFBluetoothCommunication tCallback)
		{
		m_MainActivity = MainActivity;
	    m_DeviceActionHandler = DeviceActionHandler;
	    m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		m_nConnectionStatus = Constants.BT_STATUS_NONE;
		m_nCurrentCountOfFailedReconnect = 1;
		m_tCallback = tCallback;
		m_BtConnectThread = null;
		m_BtRunningThread=null;
		}
	    
    /**
     * Cancels a pending attempt only while the status says connecting or reconnecting, cancels any
     * running link, then starts a new attempt and reports connecting with count 0. Being
     * synchronized, it waits for any send still blocked in an ACK wait.
     */
    public synchronized void Connect(String sDeviceMacAddress)
	    {
    	m_sCurrentMacAddress = sDeviceMacAddress;
        BluetoothDevice BtDevice = m_BluetoothAdapter.getRemoteDevice(m_sCurrentMacAddress);       // Get the BLuetoothDevice object
        if (m_nConnectionStatus == Constants.BT_STATUS_CONNECTING || m_nConnectionStatus == Constants.BT_STATUS_RECONNECTING)        // Cancel any thread attempting to make a connection
	        {
            if (m_BtConnectThread != null)
		        {
            	m_BtConnectThread.cancel();
		        m_BtConnectThread = null;
		        }
	        }
        if (m_BtRunningThread != null)        // Cancel any thread currently running a connection
	        {
        	m_BtRunningThread.cancel();
	        m_BtRunningThread = null;
	        }
        // Start the thread to connect with the given device
        m_BtConnectThread = new CBtConnectThread(BtDevice);
        m_BtConnectThread.start();
        SetConnectionStatus(Constants.BT_STATUS_CONNECTING, 0);
	    }

    /**
     * Same steps as Connect, but it reuses the stored address and reports reconnecting with the
     * current counter as the message's second argument.
     */
    public synchronized void Reconnect()
	    {
    	BluetoothDevice BtDevice = m_BluetoothAdapter.getRemoteDevice(m_sCurrentMacAddress);       // Get the BLuetoothDevice object
        if (m_nConnectionStatus == Constants.BT_STATUS_CONNECTING || m_nConnectionStatus == Constants.BT_STATUS_RECONNECTING)        // Cancel any thread attempting to make a connection
	        {
            if (m_BtConnectThread != null)
		        {
            	m_BtConnectThread.cancel();
		        m_BtConnectThread = null;
		        }
	        }
        if (m_BtRunningThread != null)        // Cancel any thread currently running a connection
	        {
        	m_BtRunningThread.cancel();
	        m_BtRunningThread = null;
	        }
        // Start the thread to connect with the given device
        m_BtConnectThread = new CBtConnectThread(BtDevice);
        m_BtConnectThread.start();
        SetConnectionStatus(Constants.BT_STATUS_RECONNECTING, m_nCurrentCountOfFailedReconnect);
	    }

    /**
     * Cancels both threads whatever the status is, then reports none.
     */
    public synchronized void Disconnect()
	    {
        if (m_BtConnectThread != null)         // Cancel any thread attempting to make a connection
	        {
            m_BtConnectThread.cancel();
	        m_BtConnectThread = null;
	        }
        if (m_BtRunningThread != null)         // Cancel any thread currently running a connection
	        {
        	m_BtRunningThread.cancel();
	        m_BtRunningThread = null;
	        }
        SetConnectionStatus(Constants.BT_STATUS_NONE, 0);
	    }

	/**
	 * Reads the status without the monitor, so it does not wait for a send in progress.
	 */
	public boolean IsDeviceConnected()
		{
		if(m_nConnectionStatus == Constants.BT_STATUS_CONNECTED)
			return true;
		else
			return false;
		}

    /**
     * Holds the monitor for the whole wait, so Connect, Disconnect and other sends wait until the
     * ACK arrives or the timeout ends.
     */
    public synchronized int SendCommandMessage_ACKReq(byte[] aData, int nLen, Types.TCommandMessage ReqCommandMessage, int nTAN)
	    {
        CtBtRunningThread r;
        
        if (m_nConnectionStatus != Constants.BT_STATUS_CONNECTED)
        	{
        	return Constants.ERROR_SONS_NO_BT_CONNECTION;
        	}
        r = m_BtRunningThread;
        return r.SendDataAndWaitForAnswer(aData, nLen, Constants.MESSAGE_TYPE_SEND_ACKREQ, nTAN, ReqCommandMessage);
	    }

    public synchronized int SendCommandMessage_NoACKReq(byte[] aData, int nLen, int nTAN)
	    {
        CtBtRunningThread r;

        if (m_nConnectionStatus != Constants.BT_STATUS_CONNECTED)
        	{
        	return Constants.ERROR_SONS_NO_BT_CONNECTION;
        	}
        r = m_BtRunningThread;
        return r.SendData(aData, nLen, Constants.MESSAGE_TYPE_SEND_NOACKREQ, nTAN);
	    }

    /**
     * Called from the connect thread after a successful connect; it replaces any running link with
     * one on the new socket and reports connected.
     */
    private synchronized void RunBluetoothCommunication(BluetoothConnector.BluetoothSocketWrapper BluetoothSocketWrapper)
	    {
        // Cancel the thread that completed the connection
        if (m_BtConnectThread != null)
	        {
        	m_BtConnectThread.cancel();
	        m_BtConnectThread = null;
	        }
        // Cancel any thread currently running a connection
        if (m_BtRunningThread != null)
	        {
        	m_BtRunningThread.cancel();
	        m_BtRunningThread = null;
	        }
        m_BtRunningThread = new CtBtRunningThread(BluetoothSocketWrapper);
        m_BtRunningThread.start();
        SetConnectionStatus(Constants.BT_STATUS_CONNECTED, 0);
	    }

	/**
	 * The status is posted as arg1 and the count as arg2; the handler receives them later on its
	 * own thread.
	 */
	private synchronized void SetConnectionStatus(int nConnectionStatus, int nReconnectCount)
		{
	    m_nConnectionStatus = nConnectionStatus;
	    m_DeviceActionHandler.obtainMessage(Constants.CB_MSG_DEVICE_STATUS_CHANGE, m_nConnectionStatus, nReconnectCount).sendToTarget();
		}

    /**
     * Both callers here pass an empty string, so only the plain error toast is shown; a non-empty
     * string would be added in parentheses on a new line. No reconnect follows.
     */
    private void BtConnectionFailed(String sErrorString){
        if(!sErrorString.equals("")){
        	Functions.SetToastText(m_MainActivity.getResources().getString(R.string.sConnectError)+" \n(" + sErrorString + ")", m_MainActivity, false);
        }
        else{
        	Functions.SetToastText(m_MainActivity.getResources().getString(R.string.sConnectError), m_MainActivity, false);
        }
        SetConnectionStatus(Constants.BT_STATUS_NONE, 0);
    }

    /**
     * Only shows the toast and sets the status to none; each caller decides whether to reconnect.
     */
    private void BtConnectionLost()
    	{
        Functions.SetToastText(m_MainActivity.getResources().getString(R.string.sDeviceLostError), m_MainActivity, false);
        SetConnectionStatus(Constants.BT_STATUS_NONE, 0);
    	}
	}
