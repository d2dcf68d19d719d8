/*
 * Turns a device, an adapter, a security flag and a list of service UUIDs into one open RFCOMM
 * link. connect() stops discovery and then tries the UUIDs in list order. It wraps the first
 * socket that connects in a NativeBluetoothSocket, which exposes only the two streams and close. A
 * socket that fails is closed before the next UUID is tried, and when every attempt fails the last
 * IOException is thrown.
 */
package com.ixnotor.oncarecm.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ixnotor.oncarecm.pubic.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Opens an RFCOMM link to a device, trying each service UUID in turn (the serial port
 * profile UUID when none are given).
 */
public class BluetoothConnector
	{
	public interface BluetoothSocketWrapper
		{
		InputStream getInputStream() throws IOException;
		OutputStream getOutputStream() throws IOException;
		void close() throws IOException;
		}

	private final BluetoothDevice m_Device;
	private final boolean m_bSecure;
	private final BluetoothAdapter m_Adapter;
	private final List<UUID> m_aUuidCandidates;

	public BluetoothConnector(BluetoothDevice Device, boolean bSecure, BluetoothAdapter Adapter, List<UUID> aUuidCandidates)
		{
		m_Device = Device;
		m_bSecure = bSecure;
		m_Adapter = Adapter;
		// The caller's list is stored as given, not copied; a null or empty one becomes a single
		// Constants.BT_UUID entry, so the loop always has something to try.
		if (aUuidCandidates == null || aUuidCandidates.isEmpty())
			aUuidCandidates = Collections.singletonList(Constants.BT_UUID);
		m_aUuidCandidates = aUuidCandidates;
		}

	public BluetoothSocketWrapper connect() throws IOException
		{
		IOException LastError = new IOException("no service UUID");
		// Discovery is stopped first because a running scan slows down RFCOMM connection attempts.
		m_Adapter.cancelDiscovery();
		for (UUID uuid : m_aUuidCandidates)
			{
			BluetoothSocket Socket = null;
			try
				{
				Socket = m_bSecure ? m_Device.createRfcommSocketToServiceRecord(uuid)
				                   : m_Device.createInsecureRfcommSocketToServiceRecord(uuid);
				Socket.connect();
				return new NativeBluetoothSocket(Socket);
				}
			catch (IOException e)
				{
				// Only the newest failure is kept: with candidates A and B both failing, the
				// caller sees B's exception.
				LastError = e;
				if (Socket != null)
					{
					// A close error is ignored so it cannot hide the connect error or stop the
					// next UUID from being tried.
					try { Socket.close(); } catch (IOException ignored) { }
					}
				}
			}
		throw LastError;
		}

	private static class NativeBluetoothSocket implements BluetoothSocketWrapper
		{
		private final BluetoothSocket m_Socket;

		NativeBluetoothSocket(BluetoothSocket Socket)
			{
			m_Socket = Socket;
			}

		public InputStream getInputStream() throws IOException { return m_Socket.getInputStream(); }
		public OutputStream getOutputStream() throws IOException { return m_Socket.getOutputStream(); }
		public void close() throws IOException { m_Socket.close(); }
		}
	}
