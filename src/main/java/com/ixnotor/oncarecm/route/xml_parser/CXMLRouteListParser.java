/*
 * Reads a route list file into CRouteItem objects, one per route element. XMLParse opens the file
 * given to the constructor and passes a pull parser to parseXML. parseXML starts a new item at
 * each route start tag, fills it from the child tags and appends it to RouteList when the route
 * closes. Cancel sets m_bCancel under m_Mutex, and parseXML checks the flag on every event.
 */
package com.ixnotor.oncarecm.route.xml_parser;

import com.ixnotor.oncarecm.adapter.CAdapterHolder.CRouteItem;
import com.ixnotor.oncarecm.pubic.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CXMLRouteListParser 
{
	private String m_sXMLFile;
	/**
	 * Set by Cancel and never cleared in this class, so later XMLParse calls on this instance stop
	 * at the first event.
	 */
	private boolean m_bCancel;
	private final Lock m_Mutex = new ReentrantLock();
	
	public CXMLRouteListParser(String sXMLFile)
	{
		m_sXMLFile = sXMLFile;
		m_bCancel = false;
	}
	
	/**
	 * Appends routes to RouteList in document order and returns ERROR_SONS_SUCCESS or
	 * PARAM_CB_MSG_CANCEL, or ERROR_SONS_EXCEPTION for a missing file, malformed XML or an
	 * unparsable number. Routes closed before a stop stay in the list. A file with no route
	 * element returns success and leaves the list unchanged.
	 */
	public int XMLParse(ArrayList<CRouteItem> RouteList)
	{
		int nResult = Constants.ERROR_SONS_EXCEPTION;
		InputStream InputStreamValue = null;
		
		try 
		{     
			XmlPullParserFactory PullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser PullParser = PullParserFactory.newPullParser();
			
			File FileValue = new File(m_sXMLFile); 
			InputStreamValue = new FileInputStream(FileValue);
			
			PullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);					
			PullParser.setInput(InputStreamValue, null);
			
			
			nResult = parseXML(RouteList, PullParser);				
		} 
		catch (XmlPullParserException e) 
		{                
			e.printStackTrace();				
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(NumberFormatException e)   // An empty or non-numeric number element
		{
			e.printStackTrace();
		}
		finally
		{
			if(InputStreamValue != null)
			{
				try
				{
					InputStreamValue.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return nResult;
	}
	
	public void Cancel()
	{
		m_Mutex.lock();
		m_bCancel = true;
		m_Mutex.unlock();
	}
	
	private int parseXML(ArrayList<CRouteItem> RouteList, XmlPullParser parser) throws XmlPullParserException,IOException
    {      
		String sTagName;	
					
		// Null until the first route start tag, so field tags before any route are ignored. After
		// a route closes it still refers to the added item, so field tags after that end tag
		// change the item already in the list.
		CRouteItem CurRouteListItem = null;
		
		for(int nEventType = parser.getEventType(); nEventType != XmlPullParser.END_DOCUMENT; nEventType = parser.next()) 
		{            
			// Checked once per event; the lock is released on both branches before any parsing
			// work.
			m_Mutex.lock();
			
			if(m_bCancel)
			{
				m_Mutex.unlock();
				return Constants.PARAM_CB_MSG_CANCEL;
			}
			
			m_Mutex.unlock();
			
			switch(nEventType) 
			{
				case XmlPullParser.START_TAG:
					
					sTagName = parser.getName();					  
					  
		            // A route whose end tag never arrives is not added to the list.
		            if(sTagName.equals(Constants.XML_ROUTE)) //Get next Route
		            	CurRouteListItem = new CRouteItem();
		            else if(CurRouteListItem != null)
		            {
		            	if(sTagName.equals(Constants.XML_ID))
	                	{
		            		CurRouteListItem.SetId(Integer.parseInt(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_NAME))
	                	{
		            		CurRouteListItem.SetName(parser.nextText());
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_PROJECTNAME))
	                	{
		            		CurRouteListItem.SetProjectName(parser.nextText());
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_INSTRUCTION))
	                	{
		            		CurRouteListItem.SetInstruction(parser.nextText());
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_IPARAM1))
	                	{
		            		CurRouteListItem.SetIParam(0, Integer.parseInt(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_IPARAM2))
	                	{
		            		CurRouteListItem.SetIParam(1, Integer.parseInt(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_IPARAM3))
	                	{
		            		CurRouteListItem.SetIParam(2, Integer.parseInt(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_IPARAM4))
	                	{
		            		CurRouteListItem.SetIParam(3, Integer.parseInt(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_FPARAM1))
	                	{
		            		// Commas become dots first, so "2,5" parses as 2.5, while an empty
		            		// element throws NumberFormatException.
		            		CurRouteListItem.SetFParam(0, Float.parseFloat(parser.nextText().replace(',', '.')));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_FPARAM2))
	                	{
		            		CurRouteListItem.SetFParam(1, Float.parseFloat(parser.nextText().replace(',', '.')));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_FPARAM3))
	                	{
		            		CurRouteListItem.SetFParam(2, Float.parseFloat(parser.nextText().replace(',', '.')));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_FPARAM4))
	                	{
		            		CurRouteListItem.SetFParam(3, Float.parseFloat(parser.nextText().replace(',', '.')));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ROUTETOOL))
	                	{
		            		CurRouteListItem.SetRouteTool(parser.nextText());
	    	                break;
	                	}
		            }
		            break;
				
				case XmlPullParser.END_TAG:
					
					sTagName = parser.getName();
					
                    // Matched ignoring case, while start tags use exact equals; each route is
                    // appended once, at its end tag.
                    if (sTagName.equalsIgnoreCase(Constants.XML_ROUTE) && CurRouteListItem != null) 
                    {
                    	RouteList.add(CurRouteListItem);  
                    }                    
	                break;
				}
			}
		
		return Constants.ERROR_SONS_SUCCESS;	
    }
}
