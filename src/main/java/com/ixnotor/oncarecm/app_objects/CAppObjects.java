/*
 * Builds and holds the app's shared service objects for one context, and relays Bluetooth-layer
 * messages to the caller's handler. Settings and the file manager are created first because route
 * settings and the TCP/IP interface are built from them.
 */
package com.ixnotor.oncarecm.app_objects;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class CAppObjects
{
	private Handler m_CallBackHandler; 	
	public  Context m_Context;

	public CApplicationSettings m_ApplicationSettings;
	public CFileManager m_FileManager;
	public CRouteSettings m_RouteSettings;	
	public CCommunicationInterfaceBT m_CommunicationInterfaceBT;
	public CCommunicationInterfaceTCPIP m_CommunicationInterfaceTCPIP;
	
	/**
	 * Re-posts each incoming message to the caller's handler with the same what, arg1, arg2 and
	 * obj.
	 */
	private final Handler AppObjectCallBackHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			m_CallBackHandler.obtainMessage(msg.what, msg.arg1, msg.arg2,msg.obj).sendToTarget();			
		}
	};

	public CAppObjects(Context tContext, Handler CallBackHandler) 
	{	
		m_CallBackHandler = CallBackHandler;
		m_Context         = tContext;

		m_ApplicationSettings         = new CApplicationSettings(tContext);
		m_FileManager                 = new CFileManager(tContext);
		m_RouteSettings               = new CRouteSettings(tContext,m_FileManager);
		m_CommunicationInterfaceBT    = new CCommunicationInterfaceBT(tContext,AppObjectCallBackHandler);
		m_CommunicationInterfaceTCPIP = new CCommunicationInterfaceTCPIP(m_ApplicationSettings,m_FileManager);
	}
}
