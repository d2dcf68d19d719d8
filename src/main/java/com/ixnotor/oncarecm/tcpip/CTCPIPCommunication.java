/*
 * Sends framed command messages to a server over TCP and receives framed messages from it. Connect
 * starts a connect thread that opens the socket with retries and blocks until that thread ends; on
 * success a running thread polls the input, reassembles frames and either hands them to the
 * callback or matches them by TAN as answers. Each public send method connects when needed, sends
 * one frame, waits for the answer in the ACK-request variant and then disconnects, so every send
 * uses its own connection. The outer object and both inner threads share the socket, the
 * connection status and the no-data flag.
 */
package com.ixnotor.oncarecm.tcpip;

import android.util.Log;

import com.ixnotor.oncarecm.app_objects.CApplicationSettings;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;
import com.ixnotor.oncarecm.pubic.ProtocolFunctions;
import com.ixnotor.oncarecm.pubic.Types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CTCPIPCommunication
{
	private CTCPIPConnectThread m_TCPIPConnectThread;			// Thread for Connection
	private CTCPIPRunningThread m_TCPIPRunningThread;			// Thread when running
	
	private IFTCPIPCommunication m_tIFCallback;

	private Socket m_TCPIPSocket = null;
	/**
	 * Attempt counter of the connect thread; it is reset to 1 at the start of each run, and
	 * retries go on while it is at most TCPIP_RECONNECT_COUNT.
	 */
	private int m_nCurrentCountOfFailedReconnect;
	private int m_nConnectionStatus;							// 0 = disconnected, 1 = connecting, 3 = connected
	/**
	 * Set by CancelReceiveMessage and cleared by Connect; Connect reads it after the join to tell
	 * a cancelled attempt from a failed one.
	 */
	private boolean m_bIsCancel = false;
	private CApplicationSettings m_ApplicationSettings;
	/**
	 * Written by the running thread on each poll: false after a read returned data, true after an
	 * empty poll. SendDataAndWaitForAnswer counts towards its timeout only while it is true.
	 */
	private boolean m_bNoData;

	public CTCPIPCommunication(CApplicationSettings ApplicationSettings, IFTCPIPCommunication tIFCallback)
	{
		m_ApplicationSettings = ApplicationSettings;

		m_nConnectionStatus = Constants.TCPIP_STATUS_NONE;
		m_nCurrentCountOfFailedReconnect = 1;

		m_tIFCallback = tIFCallback;
		m_TCPIPRunningThread = null;
	}

	/***********************************************************************************/
	
	public int Connect(String sIp, int nPort)
	{
		// Blocks the caller until the connect thread ends; that thread takes the address from the
		// application settings and uses the fixed server port. The status is read only after the
		// join, and connected is checked first, so a cancel that arrives after a successful
		// connect still returns success and starts a running thread on the new socket.
		int nReturnValue = Constants.ERROR_SONS_SUCCESS;
		
		m_bIsCancel = false;

		CTCPIPConnectThread tConnectThread = RunTCPIPConnect();

		try
		{
			// join() waits for all connect attempts, so the worst case is about four 1500 ms
			// timeouts, around 6 s. The thread clears m_TCPIPConnectThread when it ends, so the
			// local reference is joined.
			tConnectThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		// 1000 = aborted, -6 = no connection
		if (m_nConnectionStatus == Constants.TCPIP_STATUS_CONNECTED)
			RunTCPIPCommunication();
		else if (m_bIsCancel)
			nReturnValue = Constants.PARAM_CB_MSG_CANCEL;
		else
			nReturnValue = Constants.ERROR_SONS_NO_TCP_IP_CONNECTION;

		return (nReturnValue);
	}

	/***********************************************************************************/
	
	public synchronized void Disconnect()
	{
		// The running thread's cancel closes and nulls the socket itself, so the close below only
		// runs when no running thread existed. Status none makes the next send reconnect.
		if (m_TCPIPRunningThread != null)
		{
			m_TCPIPRunningThread.cancel();
			m_TCPIPRunningThread = null;
		}

		if (m_TCPIPSocket != null)
		{
			try
			{
				m_TCPIPSocket.close();
			}
			catch (IOException e)
			{
				Log.e(Constants.LOG_TAG, "CTCPIPRunningThread: close() socket failed", e);
			}
		}
		
		SetConnectionStatus(Constants.TCPIP_STATUS_NONE);
	}

	/***********************************************************************************/
	
	public void CancelReceiveMessage()
	{
		// Not synchronized, so another thread can call it while a synchronized send is blocked.
		// For a connect it only takes effect when the current attempt fails and then stops the
		// retries.
		m_bIsCancel = true;
		
		if (m_TCPIPConnectThread != null)
			m_TCPIPConnectThread.CancelConnection();
		
		if (m_TCPIPRunningThread != null)
			m_TCPIPRunningThread.CancelReceiveMessage();
	}

	/***********************************************************************************/
	
	public boolean IsDeviceConnected()
	{
		return (m_nConnectionStatus == Constants.TCPIP_STATUS_CONNECTED);
	}

	/***********************************************************************************/
	
	public synchronized int SendCommandMessage_ACKReq(byte[] aData, int nLen, Types.TCommandMessage ReqCommandMessage, int nTAN)
	{
		// Synchronized, so only one send uses the connection at a time. ReqCommandMessage is
		// filled only when success is returned, because a failed write, a cancel or a timeout
		// returns before any answer is copied.
		int nRet = Constants.ERROR_SONS_SUCCESS;

		if (m_nConnectionStatus != Constants.TCPIP_STATUS_CONNECTED)
		{
			nRet = Connect(m_ApplicationSettings.GetServerIpAddress(), Constants.VIBROCHECK_TCP_IP_SERVER_PORT);
			if (nRet != Constants.ERROR_SONS_SUCCESS)
				return (nRet);
		}

		nRet = m_TCPIPRunningThread.SendDataAndWaitForAnswer(aData, nLen, Constants.MESSAGE_TYPE_SEND_ACKREQ, nTAN, ReqCommandMessage);
		
		// Runs on every path once a connection exists, including timeout and cancel.
		Disconnect();
		
		return (nRet);
	}

	/***********************************************************************************/
	
	public synchronized int SendCommandMessage_NoACKReq(byte[] aData, int nLen, int nTAN)
	{
		// Same connect, send and disconnect sequence, but it returns as soon as the frame is
		// written, without waiting for an answer.
		int nRet = Constants.ERROR_SONS_SUCCESS;

		if (m_nConnectionStatus != Constants.TCPIP_STATUS_CONNECTED)
		{
			nRet = Connect(m_ApplicationSettings.GetServerIpAddress(), Constants.VIBROCHECK_TCP_IP_SERVER_PORT);
			if (nRet != Constants.ERROR_SONS_SUCCESS)
				return (nRet);
		}

		nRet = m_TCPIPRunningThread.SendData(aData, nLen, Constants.MESSAGE_TYPE_SEND_ACKREQ, nTAN);
		
		Disconnect();
		
		return (nRet);
	}

	/***********************************************************************************/
	
	private CTCPIPConnectThread RunTCPIPConnect()
	{
		// A running thread is cancelled first so that its socket is closed before the connect
		// thread replaces m_TCPIPSocket.
		if (m_TCPIPRunningThread != null)
		{
			m_TCPIPRunningThread.cancel();
			m_TCPIPRunningThread = null;
		}

		// Status 1 is set before start(), so it cannot overwrite the 3 or 0 the thread sets.
		SetConnectionStatus(Constants.TCPIP_STATUS_CONNECTING);

		// Start thread
		CTCPIPConnectThread tConnectThread = new CTCPIPConnectThread();
		// The local reference is returned because the thread clears this field when it ends,
		// possibly before Connect reaches join().
		m_TCPIPConnectThread = tConnectThread;
		tConnectThread.start();
		return tConnectThread;
	}

	/***********************************************************************************/
	
	private void RunTCPIPCommunication()
	{
		// The new running thread takes its streams from m_TCPIPSocket in its constructor, so this
		// must run only after the connect thread has left a connected socket there.
		if (m_TCPIPRunningThread != null)
		{
			m_TCPIPRunningThread.cancel();
			m_TCPIPRunningThread = null;
		}

		m_TCPIPRunningThread = new CTCPIPRunningThread();
		m_TCPIPRunningThread.start();
	}

	/***********************************************************************************/

	private void SetConnectionStatus(int nConnectionStatus)
	{
		m_nConnectionStatus = nConnectionStatus;
	}

	/***********************************************************************************/
	
	private void TCPIPConnectionFailed()
	{
		SetConnectionStatus(Constants.TCPIP_STATUS_NONE);
	}

	/***********************************************************************************/
	
	private void TCPIPConnectionLost()
	{
		SetConnectionStatus(Constants.TCPIP_STATUS_NONE);
	}

	/***********************************************************************************/
	//	Class CTCPIPConnectThread
	/***********************************************************************************/
	
	private class CTCPIPConnectThread extends Thread
	{
		/**
		 * Set through the fair lock by CancelConnection; Connecting reads it only after an attempt
		 * has failed.
		 */
		private boolean m_bCancelConnection;
		private final Lock m_Mutex = new ReentrantLock(true);

		/***********************************************************************************/

		@Override
		public void run()
		{
			int nRet;
			
			// Reset on each run, so every Connect gets the full number of retries.
			m_nCurrentCountOfFailedReconnect = 1;
			SetCancelConnection(false);
			
			nRet = Connecting(m_ApplicationSettings.GetServerIpAddress(), Constants.VIBROCHECK_TCP_IP_SERVER_PORT);
			if (nRet == Constants.ERROR_SONS_SUCCESS)
				SetConnectionStatus(Constants.TCPIP_STATUS_CONNECTED);
			else
				SetConnectionStatus(Constants.TCPIP_STATUS_NONE);

			// Cleared so that CancelReceiveMessage no longer reaches a finished thread.
			m_TCPIPConnectThread = null;
		}

		/***********************************************************************************/

		private int Connecting(String sIp, int nPort)
		{
			// Each failed attempt closes and drops the half-opened socket, then either stops on
			// cancel or calls itself again with the counter raised, so the recursion is as deep as
			// the number of retries. With TCPIP_RECONNECT_COUNT at 3, attempts run with the
			// counter at 1, 2, 3 and 4; the fourth failure finds 4 > 3 and reports no connection,
			// four attempts in all.
			int nReturnValue = Constants.ERROR_SONS_SUCCESS;
			
			try
			{
				m_TCPIPSocket = new Socket();
				// Any exception counts as a failed attempt, including a timeout after
				// TCP_IP_CONNECT_TIMEOUT_MS.
				m_TCPIPSocket.connect(new InetSocketAddress(sIp, nPort), Constants.TCP_IP_CONNECT_TIMEOUT_MS);
			}
			catch (Exception e)
			{
				// Close the socket
				try
				{
					if (m_TCPIPSocket != null)
					{
						m_TCPIPSocket.close();
						m_TCPIPSocket = null;
					}
				}
				catch (IOException e2)
				{
					Log.e(Constants.LOG_TAG, "CTCPIPConnectThread: close() socket failure", e2);
				}

				if (m_bCancelConnection)
				{
					nReturnValue = Constants.PARAM_CB_MSG_CANCEL;
				}
				else
				{
					// Retry connecting a limited number of times
					if (m_nCurrentCountOfFailedReconnect <= Constants.TCPIP_RECONNECT_COUNT)
					{
						m_nCurrentCountOfFailedReconnect++;
						nReturnValue = Connecting(sIp, nPort);
					}
					else
					{
						// Sets status none here; run() then sets it again from the returned error
						// code.
						TCPIPConnectionFailed();
						nReturnValue = Constants.ERROR_SONS_NO_TCP_IP_CONNECTION;
					}
				}
			}

			return (nReturnValue);
		}

		/***********************************************************************************/
		
		public void CancelConnection()
		{
			SetCancelConnection(true);
		}

		/***********************************************************************************/
		
		private void SetCancelConnection(boolean bCancelConnection)
		{
			m_Mutex.lock();
			m_bCancelConnection = bCancelConnection;
			m_Mutex.unlock();
		}
	}

	/***********************************************************************************/
	//	Class CTCPIPRunningThread
	/***********************************************************************************/
	
	private class CTCPIPRunningThread extends Thread
	{
		/**
		 * Owns the receive side of one connection. The run loop polls this stream and cuts frames
		 * out of m_aReadBytes. The sending thread writes through m_OutStream and waits on
		 * m_aMessageStackList, the list of sent frames that await an answer, which m_Mutex guards.
		 */
		private final InputStream m_InStream;						// Stream for data input
		private final OutputStream m_OutStream;						// Stream for data output
		ArrayList<Byte> m_aReadBytes = null;						// List for all received bytes
		private ArrayList<Types.TMessageStackList> m_aMessageStackList = null;
		private final Lock m_Mutex = new ReentrantLock(true);
		private boolean m_bCancelReceiveMsg;
		private boolean m_bThreadTerminate;

		/***********************************************************************************/
		
		public CTCPIPRunningThread()
		{
			m_aReadBytes = new ArrayList<Byte>();
			m_aMessageStackList = new ArrayList<Types.TMessageStackList>();

			m_bThreadTerminate = false;

			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try
			{
				// The streams are taken once from the socket current at construction; if this
				// fails, both stay null.
				tmpIn = m_TCPIPSocket.getInputStream();
				tmpOut = m_TCPIPSocket.getOutputStream();
			}
			catch (IOException e)
			{
				Log.e(Constants.LOG_TAG, "CTCPIPRunningThread: temp sockets not created", e);
			}

			m_InStream = tmpIn;
			m_OutStream = tmpOut;
		}

		/***********************************************************************************/
		
		public void cancel()
		{
			// Asks the loop to stop, waits at most TERMINATE_THREAD_TIMOUT_MS for it, then drops
			// both lists and closes and nulls the shared socket. A loop still running then fails
			// on its next stream call and marks the connection lost.
			try
			{
				m_bThreadTerminate = true;
				
				try
				{
					m_TCPIPRunningThread.join(Constants.TERMINATE_THREAD_TIMOUT_MS);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				m_aReadBytes.clear();
				m_aReadBytes = null;
				
				m_aMessageStackList.clear();
				m_aMessageStackList = null ;

				m_TCPIPSocket.close();
				m_TCPIPSocket = null;
			}
			catch (IOException e)
			{
				Log.e(Constants.LOG_TAG, "CTCPIPRunningThread: close() socket failed", e);
			}
		}

		/***********************************************************************************/
		
		public void run()
		{
			// available() is checked before reading, so the loop never blocks in read() and sees
			// m_bThreadTerminate at least after every 50 ms sleep. A single read takes at most
			// MESSAGE_FRAME_BYTE_LENGTH bytes, so a longer frame arrives over several passes and
			// is joined in m_aReadBytes.
			int nReadBytes = 0;
			byte[] aBuffer = new byte[Constants.MESSAGE_FRAME_BYTE_LENGTH];

			try
			{
				while (!m_bThreadTerminate)
				{
					if (m_InStream.available() > 0)
						nReadBytes = m_InStream.read(aBuffer);
					else
						nReadBytes = 0;

					// ReadData handles every complete frame, so an incomplete rest waits for new
					// bytes.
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
							sleep(50);
						} 
						catch (InterruptedException e) 
						{
							// An interrupt ends the thread without marking the connection lost and
							// without clearing m_TCPIPRunningThread.
							return;
						}
					}
				}
			}
			catch (IOException e)
			{
				Log.e(Constants.LOG_TAG, "CtBtRunningThread: Disconnected", e);
				// Any stream failure, including one caused by cancel closing the socket, sets
				// status none so that the next send reconnects.
				TCPIPConnectionLost();
			}

			synchronized (m_TCPIPRunningThread)
			{
				m_TCPIPRunningThread = null;
			}
		}

		/***********************************************************************************/
		
		private void ReadData(byte[] aBuffer, int nReadBytes)
		{
			// Works on all bytes gathered so far, not only on the new ones. Example with an
			// 18-byte header: 3 stray bytes, a 26-byte frame and 10 bytes of the next frame make
			// 39 bytes. KeySearch drops the 3, the length 26 fits in 36, and the frame is handled
			// and erased. The 10 bytes left are below the header length, so the loop ends and they
			// wait for the next read.
			if (nReadBytes > 0)
				AddData(m_aReadBytes, aBuffer, nReadBytes);

			// Protocol search and interpretation (header is 18 bytes)
			while ((KeySearch(m_aReadBytes)) && (Constants.MESSAGE_HEAD_LEN <= m_aReadBytes.size()))
			{
				int nProtocolLen = ProtocolFunctions.GetMessageLen(m_aReadBytes);
				
				if (nProtocolLen < Constants.MESSAGE_HEAD_LEN)
				{
					// Invalid length, skip this start key and search for the next protocol
					EraseData(m_aReadBytes, 1);
				}
				else if (nProtocolLen <= m_aReadBytes.size())
				{
					// CheckMessage reads the frame from index 0, where KeySearch has aligned the
					// key.
					CheckMessage(m_aReadBytes);
					EraseData(m_aReadBytes, nProtocolLen);
				}
				else
				{
					// Protocol incomplete, read more bytes
					break;
				}
			}
		}

		/***********************************************************************************/

		private void AddData(ArrayList<Byte> aReadBytes, byte[] aBuffer, int nReadBytes)
		{
			// A list already dropped by cancel is skipped instead of failing.
			if ((aReadBytes == null) || (nReadBytes <= 0))
				return;

			for (int i = 0; i < nReadBytes; i++)
				aReadBytes.add(aBuffer[i]);
		}

		/***********************************************************************************/

		private boolean KeySearch(ArrayList<Byte> aReadBytes)
		{
			// Finds the first position holding the first six bytes of MESSAGE_HEAD_KEY and removes
			// every byte before it, so the frame starts at index 0. A match is tried only where at
			// least seven bytes remain from that position. When no key is found, the list is left
			// unchanged and false is returned.
			int nPos = -1;
			boolean bKeyFind = false;
			byte[] aHead = Constants.MESSAGE_HEAD_KEY.getBytes();

			for (int i = 0; i < aReadBytes.size(); i++)
			{
				if (i < (aReadBytes.size() - 6))
				{
					if (	(aReadBytes.get(i).byteValue() == aHead[0]) &&
							(aReadBytes.get(i+1).byteValue() == aHead[1]) &&
							(aReadBytes.get(i+2).byteValue() == aHead[2]) &&
							(aReadBytes.get(i+3).byteValue() == aHead[3]) &&
							(aReadBytes.get(i+4).byteValue() == aHead[4]) &&
							(aReadBytes.get(i+5).byteValue() == aHead[5]))
					{
						nPos = i;
						break;
					}
				}
			}

			if (nPos >= 0)
			{
				bKeyFind = true;
				
				// Protocol Start found, delete all before the protocol
				if (nPos > 0)
				{
					// Delete all Bytes before protocol start
					for (int i = 0; i < nPos; i++)
						aReadBytes.remove(0);
				}
			}

			return (bKeyFind);
		}

		/***********************************************************************************/
		
		private void EraseData(ArrayList<Byte> aReadBytes, int nLen)
		{
			// Nothing is removed when fewer than nLen bytes are stored. Each remove(0) shifts the
			// rest of the list, hence clear() when the whole list goes.
			if (aReadBytes.size() >= nLen)
			{
				if (aReadBytes.size() == nLen)
					aReadBytes.clear();
				else
				{
					for (int i = 0; i < nLen; i++)
						aReadBytes.remove(0);
				}
			}
		}

		/***********************************************************************************/
		
		private void CheckMessage(ArrayList<Byte> aReadBytes)
		{
			// Dispatches on the message type field. ACK-request frames go to the callback and are
			// answered by SendAck with the same TAN, no-ACK frames go to the callback only, and
			// ACK frames go to the pending-answer list. Other types are ignored, and the callback
			// runs on this receive thread.
			int nFlags = ProtocolFunctions.GetMessageFlag(aReadBytes);
			int nResponseTAN = ProtocolFunctions.GetMessageTAN(aReadBytes);
			byte[] aCommandMessage = ProtocolFunctions.GetCommandMessage(aReadBytes);
			int nCommandLen = ProtocolFunctions.GetCommandLen(aReadBytes);
			int nCommandCode = ProtocolFunctions.GetCommandCode(aCommandMessage);

			switch (nFlags)
			{
				case Constants.MESSAGE_TYPE_SEND_ACKREQ:
					m_tIFCallback.onGetCommandMessage(nResponseTAN, aCommandMessage, nCommandLen);
					SendAck(nCommandCode, nResponseTAN);
					break;

				case Constants.MESSAGE_TYPE_SEND_NOACKREQ:
					m_tIFCallback.onGetCommandMessage(nResponseTAN, aCommandMessage, nCommandLen);
					break;

				case Constants.MESSAGE_TYPE_ACK:
					CheckMessageList(nResponseTAN, aCommandMessage, nCommandLen);
					break;
			}
		}

		/***********************************************************************************/

		private void CheckMessageList(int nResponseTAN, byte[] aCommandMessage, int nCommandLen)
		{
			// An answer whose length lies outside its array, or whose TAN has no pending entry, is
			// dropped. Otherwise the first matching entry gets a copy and is marked answered, and
			// the waiting sender sees it on its next poll.
			if ((aCommandMessage == null) || (nCommandLen < 0) || (nCommandLen > aCommandMessage.length))
				return;

			m_Mutex.lock();
			for (int i = 0; i < m_aMessageStackList.size(); i++)
			{
				Types.TMessageStackList tmpMessageStackList = m_aMessageStackList.get(i);
				if (tmpMessageStackList.nTAN == nResponseTAN)
				{
					// Found TAN
					tmpMessageStackList.bIsAnswerAvailable = true;
					tmpMessageStackList.ReceiveMessage.nLen = nCommandLen;
					tmpMessageStackList.ReceiveMessage.aData = new byte[nCommandLen];
					System.arraycopy(aCommandMessage, 0, tmpMessageStackList.ReceiveMessage.aData, 0, nCommandLen);
					m_aMessageStackList.set(i, tmpMessageStackList);
					break;
				}
			}
			m_Mutex.unlock();
		}

		/***********************************************************************************/
		
		private void AddToMessageList(int nTAN, byte[] aCommandMessage, int nCommandLen)
		{
			// Registered before the frame is written, so an answer that arrives right after the
			// write already finds its entry. The payload is copied, so the caller may reuse aData.
			Types.TMessageStackList tmpMessageStackList = new Types.TMessageStackList();
			tmpMessageStackList.nTAN = nTAN;
			tmpMessageStackList.bIsAnswerAvailable = false;
			tmpMessageStackList.SendMessage.nLen = nCommandLen;
			tmpMessageStackList.SendMessage.aData = new byte[nCommandLen];
			System.arraycopy(aCommandMessage, 0, tmpMessageStackList.SendMessage.aData, 0, nCommandLen);
			m_Mutex.lock();
			m_aMessageStackList.add(tmpMessageStackList);
			m_Mutex.unlock();
		}

		/***********************************************************************************/
		
		private boolean GetAnswerIfAvailable(int nTAN, Types.TCommandMessage ReqCommandMessage)
		{
			// Only the first answered entry with nTAN counts. When none exists, false is returned
			// and ReqCommandMessage is left untouched.
			boolean bIsAnswerAvailable = false;

			m_Mutex.lock();
			for (int i = 0; i < m_aMessageStackList.size(); i++)
			{
				Types.TMessageStackList tmpMessageStackList = m_aMessageStackList.get(i);
				if (tmpMessageStackList.nTAN == nTAN)
				{
					if (tmpMessageStackList.bIsAnswerAvailable)
					{
						bIsAnswerAvailable = true;

						ReqCommandMessage.nLen = tmpMessageStackList.ReceiveMessage.nLen;
						ReqCommandMessage.aData = new byte[tmpMessageStackList.ReceiveMessage.nLen];
						System.arraycopy(tmpMessageStackList.ReceiveMessage.aData, 0, ReqCommandMessage.aData, 0, tmpMessageStackList.ReceiveMessage.nLen);
						break;
					}
				}
			}
			m_Mutex.unlock();

			return (bIsAnswerAvailable);
		}

		/***********************************************************************************/

		private void DeleteItemFromMessageList(int nTAN)
		{
			// Removes only the first entry with this TAN, so each registration needs its own
			// delete.
			m_Mutex.lock();
			for (int i = 0; i < m_aMessageStackList.size(); i++)
			{
				Types.TMessageStackList tmpMessageStackList = m_aMessageStackList.get(i);
				if (tmpMessageStackList.nTAN == nTAN)
				{
					tmpMessageStackList.SendMessage = null;
					tmpMessageStackList.ReceiveMessage = null;
					m_aMessageStackList.remove(i);
					break;
				}
			}
			m_Mutex.unlock();
		}
		
		/***********************************************************************************/
		
		public void CancelReceiveMessage()
		{
			// Seen at the next 20 ms poll of SendDataAndWaitForAnswer. That method clears the flag
			// once its write has succeeded, so a cancel set before that point is overwritten.
			SetCancelReceiveMessage(true);
		}
		
		/***********************************************************************************/
		
		private void SetCancelReceiveMessage(boolean bCancelReceiveMsg)
		{
			m_Mutex.lock();
			m_bCancelReceiveMsg = bCancelReceiveMsg;
			m_Mutex.unlock();
		}
		
		/***********************************************************************************/

		private int SendDataAndWaitForAnswer(byte[] aData, int nLen, int nMsgType, int nTAN, Types.TCommandMessage ReqCommandMessage)
		{
			// Save data in message stack list
			AddToMessageList(nTAN, aData, nLen);

			// Send data
			int nRet = SendData(aData, nLen, nMsgType, nTAN);
			// The entry is registered before the write; when the write fails, it stays in the list
			// and the write error is returned. Otherwise the loop polls every 20 ms until an
			// answer, a cancel or the timeout, and the entry is deleted in each of these cases.
			if (nRet == Constants.ERROR_SONS_SUCCESS)
			{
				boolean bIsAnswerAvailable = false;
				boolean bWaitForAnswer = true;
				boolean bTimeOut = false;
				int nTimer = 0;

				SetCancelReceiveMessage(false);
				while ((bWaitForAnswer) && (!bTimeOut))
				{
					bIsAnswerAvailable = GetAnswerIfAvailable(nTAN, ReqCommandMessage);
					if (bIsAnswerAvailable)
						break;
						
					if (m_bCancelReceiveMsg)
					{
						nRet = Constants.PARAM_CB_MSG_CANCEL;
						break;
					}

					try
					{
						sleep(20);
					}
					catch (InterruptedException e)
					{
						// An interrupt returns at once and leaves the entry in the list.
						return (Constants.ERROR_SONS_EXCEPTION);
					}

					// Time out only while no data arrives
					if (m_bNoData)
					{
						// Only polls made while the receive loop reports no data are counted, and
						// the count restarts at 0 whenever data flows. So 500 quiet polls of 20
						// ms, about 10 s, end the wait, while steady traffic without the matching
						// answer keeps it waiting.
						nTimer++;
						if (nTimer >= 500)
						{
							bTimeOut = true;
							nRet = Constants.ERROR_SONS_COMM_TIMEOUT;
							break;
						}
					}
					else
						nTimer = 0;
				}
				
				DeleteItemFromMessageList(nTAN);
			}

			return (nRet);
		}

		/***********************************************************************************/
		
		private int SendAck(int nCommandCode, int nResponseTAN)
		{
			// The reply payload is a command head of MESSAGE_COMMAND_HEAD_LEN bytes: the command
			// code in bytes 0 to 3 and 0 in bytes 4 to 7. It is sent as a no-ACK frame carrying
			// the received TAN.
			byte[] aData = new byte[Constants.MESSAGE_COMMAND_HEAD_LEN];
			System.arraycopy(Functions.IntToByte(nCommandCode), 0, aData, 0, 4);
			System.arraycopy(Functions.IntToByte(0), 0, aData, 4, 4);
			
			return(SendData(aData, aData.length, Constants.MESSAGE_TYPE_SEND_NOACKREQ, nResponseTAN));
		}

		/***********************************************************************************/
		
		private int SendData(byte[] aData, int nLen, int nMsgType, int nTAN)
		{
			// The frame is built whole and written in one call. The length field holds the full
			// frame size with the header, so an 8-byte payload with an 18-byte header gives 26.
			// The fixed offsets 6, 10 and 14 rely on a six-byte key, the same six bytes KeySearch
			// looks for.
			int nRet = Constants.ERROR_SONS_SUCCESS;

			// Header: start key (6), total length (4), message type (4), TAN (4)
			byte[] aSendData = new byte[Constants.MESSAGE_HEAD_LEN + nLen];

			System.arraycopy(Constants.MESSAGE_HEAD_KEY.getBytes(), 0, aSendData, 0, Constants.MESSAGE_HEAD_KEY_LEN);
			System.arraycopy(Functions.IntToByte(Constants.MESSAGE_HEAD_LEN + nLen), 0, aSendData, 6, 4);
			System.arraycopy(Functions.IntToByte(nMsgType), 0, aSendData, 10, 4);
			System.arraycopy(Functions.IntToByte(nTAN), 0, aSendData, 14, 4);
			System.arraycopy(aData, 0, aSendData, Constants.MESSAGE_HEAD_LEN, nLen);

			try
			{
				m_OutStream.write(aSendData);
			}
			catch (IOException e)
			{
				Log.e(Constants.LOG_TAG, "ConnectedThread: Exception during write", e);
				// A failed write only returns an error code; the connection status is left to the
				// receive loop and to Disconnect.
				nRet = Constants.ERROR_SONS_EXCEPTION;
			}

			return (nRet);
		}
	}

	/***********************************************************************************/
	//	Interface
	/***********************************************************************************/

	public interface IFTCPIPCommunication
	{
		/**
		 * Called on the receive thread for each incoming ACK-request or no-ACK frame, with the
		 * command message and its length as read from the frame.
		 */
		public void onGetCommandMessage(int nTAN, byte[] aCommandMessage, int nCommandLen);
	}
}
