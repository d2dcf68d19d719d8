/*
 * Loads one route file and turns it into a filled route item plus measuring points grouped by
 * section. XMLParse opens the file at the path fixed in the constructor and hands a pull parser to
 * parseXML, which reads the events once. While inside the route element it writes route fields;
 * outside it, each measuring-point element builds a point and a section item, which are filed into
 * aSection and aMeasuringPoint when the element closes. A final pass then sets each section's
 * status from its points. Cancel may be called from another thread, and the shared m_bCancel flag
 * is read under m_Mutex on every parser event.
 */
package com.ixnotor.oncarecm.route.xml_parser;

import android.app.Activity;
import android.util.SparseArray;

import com.ixnotor.oncarecm.adapter.CAdapterHolder.CMeasuringPointItem;
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CMeasuringPointSectionItem;
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CRouteItem;
import com.ixnotor.oncarecm.app_objects.CAppObjects;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;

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

public class CXMLMeasuringPointListParser
{
	private CAppObjects m_AppObjects;
	/**
	 * Path of the route XML file, built once in the constructor from the route directory and a
	 * fixed file name, so every XMLParse call on this instance reads the same file.
	 */
	private String m_sXMLFile;
	/**
	 * Set by Cancel and polled by parseXML. Nothing in this class clears it, so once it is set,
	 * every later XMLParse on this instance stops at its first parser event and returns
	 * PARAM_CB_MSG_CANCEL.
	 */
	private boolean m_bCancel;
	/**
	 * Guards m_bCancel between the thread calling Cancel and the thread running XMLParse.
	 */
	private final Lock m_Mutex = new ReentrantLock();
	
	public CXMLMeasuringPointListParser(CAppObjects AppObjects)
	{
		m_AppObjects = AppObjects;
		m_sXMLFile = m_AppObjects.m_FileManager.GetApplicationRoutePath() + '/' + 
								Constants.APPLICATION_FILE_ROUTE_XML;
		
		m_bCancel = false;
	}
	
	/**
	 * Fills RouteItem, aSection and aMeasuringPoint from the route file and returns parseXML's
	 * code, ERROR_SONS_SUCCESS or PARAM_CB_MSG_CANCEL. It returns ERROR_SONS_EXCEPTION when the
	 * file is missing, the XML is malformed or a numeric element does not parse. The containers
	 * are filled in place, so after a cancel or a caught exception they keep whatever was added
	 * before the stop. Exceptions other than the three caught types pass to the caller.
	 */
	public int XMLParse(CRouteItem RouteItem, ArrayList<CMeasuringPointSectionItem> aSection, 
							SparseArray<ArrayList<CMeasuringPointItem>> aMeasuringPoint)
	{
		// Stays the exception code unless parseXML returns normally.
		int nResult = Constants.ERROR_SONS_EXCEPTION;
		InputStream InputStreamValue = null;
		
		try 
		{     
			XmlPullParserFactory PullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser PullParser = PullParserFactory.newPullParser();
			
			File FileValue = new File(m_sXMLFile); 
			// Throws FileNotFoundException, an IOException, if the route file does not exist; the
			// catch below then leaves nResult as ERROR_SONS_EXCEPTION.
			InputStreamValue = new FileInputStream(FileValue);
			
			// With namespace processing off, getName returns tag names exactly as written, prefix
			// included, and the tag constants are compared against those raw names.
			PullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);					
			// A null encoding lets the parser detect the encoding from the XML declaration or byte
			// order mark.
			PullParser.setInput(InputStreamValue, null);
			
			nResult = parseXML(RouteItem, aSection, aMeasuringPoint, PullParser);				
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
			// The stream is closed on every path, including cancellation and parse errors; a close
			// failure is only logged and does not change nResult.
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
	
	/**
	 * May be called from another thread to stop a running parse. It takes effect at the next
	 * parser event in parseXML, and data already parsed stays in the caller's containers.
	 */
	public void Cancel()
	{
		m_Mutex.lock();
		m_bCancel = true;
		m_Mutex.unlock();
	}
	
	/**
	 * Reads the parser events once. bStartTagRoute tracks whether the cursor is inside the route
	 * element, which decides whether shared tag names such as the id and instruction tags go to
	 * RouteItem or to the current measuring point. Each recognised leaf value is read with
	 * nextText, which moves the parser onto that element's end tag, so those end tags never reach
	 * the END_TAG case. On cancel it returns before the section status pass; parse and number
	 * errors propagate to XMLParse.
	 */
	private int parseXML(CRouteItem RouteItem, ArrayList<CMeasuringPointSectionItem> aSection,SparseArray<ArrayList<CMeasuringPointItem>> aMeasuringPoint,
								XmlPullParser parser) throws XmlPullParserException,IOException
    {      
		String sTagName;
		boolean bStartTagRoute = false;
					
		// The point and section item being built. They are replaced on each measuring-point start
		// tag and never reset to null, so field tags after a point's end tag still write into the
		// point already filed.
		CMeasuringPointItem CurMeasuringPoint = null;
		CMeasuringPointSectionItem CurMeasuringPointSection = null;
		
		for(int nEventType = parser.getEventType(); nEventType != XmlPullParser.END_DOCUMENT; nEventType = parser.next()) 
		{            
			// Checked once per event, so a cancel is noticed between events; the lock is released
			// on both branches before any parsing work.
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
					  
		            // Only the start tag sets the flag; the route's children are handled on later
		            // events.
		            if(sTagName.equals(Constants.XML_ROUTE)) //Get next Route
		            {
		            	bStartTagRoute = true;
		            	break;
		            }
		            
		            // Inside the route every recognised tag goes to RouteItem, so a
		            // measuring-point element nested in the route is ignored; points are built
		            // only from elements that appear outside the route element.
		            if(bStartTagRoute)
		            {
		            	//We are within the route
		            	
		            	if(sTagName.equals(Constants.XML_ID))
	                	{
	    	                // parseInt throws NumberFormatException for an empty element or one
	    	                // with surrounding whitespace, e.g. "" or " 5", and XMLParse turns
	    	                // that into ERROR_SONS_EXCEPTION.
	    	                RouteItem.SetId(Integer.parseInt(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_NAME))
	                	{
	    	                RouteItem.SetName(parser.nextText());
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_PROJECTNAME))
	                	{
	    	                RouteItem.SetProjectName(parser.nextText());
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_INSTRUCTION))
	                	{
	    	                RouteItem.SetInstruction(parser.nextText());
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_IPARAM1))
	                	{
	    	                // The four integer parameters fill indices 0 to 3 in tag order.
	    	                RouteItem.SetIParam(0, Integer.parseInt(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_IPARAM2))
	                	{
	    	                RouteItem.SetIParam(1, Integer.parseInt(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_IPARAM3))
	                	{
	    	                RouteItem.SetIParam(2, Integer.parseInt(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_IPARAM4))
	                	{
	    	                RouteItem.SetIParam(3, Integer.parseInt(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_FPARAM1))
	                	{
	    	                // Unlike the sensor float values further down, no comma is swapped
	    	                // here, so "1,5" throws NumberFormatException while "1.5" gives 1.5.
	    	                RouteItem.SetFParam(0, Float.parseFloat(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_FPARAM2))
	                	{
	    	                RouteItem.SetFParam(1, Float.parseFloat(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_FPARAM3))
	                	{
	    	                RouteItem.SetFParam(2, Float.parseFloat(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_FPARAM4))
	                	{
	    	                RouteItem.SetFParam(3, Float.parseFloat(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ROUTETOOL))
	                	{
	    	                RouteItem.SetRouteTool(parser.nextText());
	    	                break;
	                	}
		            }
		            else
		            {		            
		            	//We are within the measurement point
		            	
		            	if(sTagName.equals(Constants.XML_MEASURINGPOINT)) //Get next Measuring point
		            	{
		            		// A fresh point and a fresh section item are made for each measuring
		            		// point; the section item is kept only if its section id has not been
		            		// seen yet in aSection (see the END_TAG case).
		            		CurMeasuringPoint = new CMeasuringPointItem(m_AppObjects);
		            		CurMeasuringPointSection = new CMeasuringPointSectionItem();
		            		
		            		break;
		            	}
		            	
                	
		            	// Field tags before the first measuring-point start tag have no point to
		            	// write to and are skipped.
		            	if(CurMeasuringPoint == null)
		            		 break;
		            	
		            	if(sTagName.equals(Constants.XML_ID))
	                	{
		            		CurMeasuringPoint.SetId(Integer.parseInt(parser.nextText()));
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_SECTION))
	                	{
		            		// The id goes to both the point and its section item, because the
		            		// section item's id becomes the key in aMeasuringPoint when the point
		            		// closes.
		            		int nSectionId = Integer.parseInt(parser.nextText());
		            		CurMeasuringPoint.SetSection(nSectionId);
		            		CurMeasuringPointSection.SetSection(nSectionId);
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_MEASURINGLOCATIONNAME))
	                	{
		            		CurMeasuringPoint.SetMeasuringLocationName(parser.nextText());
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_MEASURINGPOINTNAME))
	                	{
		            		CurMeasuringPoint.SetMeasuringPointName(parser.nextText());
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_MEASURINGPOINTLANGUAGENAME))
	                	{
		            		CurMeasuringPoint.SetMeasuringPointLanguageName(parser.nextText());
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_SECTIONNAME))
	                	{
		            		// Section names go to both objects, but for a section id shared by
		            		// several points only the first point's section item is kept, so later
		            		// points' section names never reach aSection.
		            		String sSectionName = parser.nextText();
		            		CurMeasuringPoint.SetSectionName(sSectionName);
		            		CurMeasuringPointSection.SetSectionName(sSectionName);
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_SECTIONLANGUAGENAME))
	                	{
		            		String sSectionLanguageName = parser.nextText();
		            		CurMeasuringPoint.SetSectionLanguageName(sSectionLanguageName);
		            		CurMeasuringPointSection.SetSectionLanguageName(sSectionLanguageName);
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_INSTRUCTION))
	                	{
		            		CurMeasuringPoint.SetInstruction(parser.nextText());
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_RFID))
	                	{
		            		CurMeasuringPoint.SetRFID(Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_MEASURINGPOINTTOOL))
	                	{
		            		CurMeasuringPoint.SetMeasuringPointTool(parser.nextText());
	    	                break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_SENSOR))
	                	{
		            		CurMeasuringPoint.SetSensor(Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORSAMPLERATE))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorSampleRate(Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORSAMPLECOUNT))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorSampleCount(Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORIPARAM1))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorIParam(0, Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORIPARAM2))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorIParam(1, Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORIPARAM3))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorIParam(2, Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORIPARAM4))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorIParam(3, Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORIPARAM5))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorIParam(4, Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORIPARAM6))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorIParam(5, Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORFPARAM1))
	                	{
		            		// Commas are turned into dots before parsing, so "0,25" reads as 0.25,
		            		// while "1,000.5" becomes "1.000.5" and throws NumberFormatException.
		            		CurMeasuringPoint.SetAccelerationSensorFParam(0, 
		            							Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORFPARAM2))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorFParam(1, 
													Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORFPARAM3))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorFParam(2, 
													Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORFPARAM4))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorFParam(3, 
													Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORFPARAM5))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorFParam(4, 
													Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ACCELERATIONSENSORFPARAM6))
	                	{
		            		CurMeasuringPoint.SetAccelerationSensorFParam(5, 
													Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ANALOGSENSORSAMPLERATE))
	                	{
		            		CurMeasuringPoint.SetAnalogSensorSampleRate(Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ANALOGSENSORSAMPLECOUNT))
	                	{
		            		CurMeasuringPoint.SetAnalogSensorSampleCount(Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ANALOGSENSORNAME))
	                	{
		            		CurMeasuringPoint.SetAnalogSensorName(parser.nextText());
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ANALOGSENSORTYPE))
	                	{
		            		CurMeasuringPoint.SetAnalogSensorType(Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ANALOGSENSORUNIT))
	                	{
		            		CurMeasuringPoint.SetAnalogSensorUnit(parser.nextText());
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ANALOGSENSORCONVERSIONFACTOR))
	                	{
		            		CurMeasuringPoint.SetAnalogSensorConversionFactor(
													Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ANALOGSENSORIPARAM1))
	                	{
		            		CurMeasuringPoint.SetAnalogSensorIParam(0, Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ANALOGSENSORIPARAM2))
	                	{
		            		CurMeasuringPoint.SetAnalogSensorIParam(1, Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ANALOGSENSORFPARAM1))
	                	{
		            		CurMeasuringPoint.SetAnalogSensorFParam(0, 
													Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_ANALOGSENSORFPARAM2))
	                	{
		            		CurMeasuringPoint.SetAnalogSensorFParam(1, 
													Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_DIGITALSENSORSAMPLERATE))
	                	{
		            		CurMeasuringPoint.SetDigitalSensorSampleRate(Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_DIGITALSENSORSAMPLECOUNT))
	                	{
		            		CurMeasuringPoint.SetDigitalSensorSampleCount(Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_DIGITALSENSORNAME))
	                	{
		            		CurMeasuringPoint.SetDigitalSensorName(parser.nextText());
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_DIGITALSENSORTYPE))
	                	{
		            		CurMeasuringPoint.SetDigitalSensorType(Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_DIGITALSENSORUNIT))
	                	{
		            		CurMeasuringPoint.SetDigitalSensorUnit(parser.nextText());
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_DIGITALSENSORCONVERSIONFACTOR))
	                	{
		            		CurMeasuringPoint.SetDigitalSensorConversionFactor(
													Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_DIGITALSENSORIPARAM1))
	                	{
		            		CurMeasuringPoint.SetDigitalSensorIParam(0, Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_DIGITALSENSORIPARAM2))
	                	{
		            		CurMeasuringPoint.SetDigitalSensorIParam(1, Integer.parseInt(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_DIGITALSENSORFPARAM1))
	                	{
		            		CurMeasuringPoint.SetDigitalSensorFParam(0, 
													Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_DIGITALSENSORFPARAM2))
	                	{
		            		CurMeasuringPoint.SetDigitalSensorFParam(1, 
													Float.parseFloat(parser.nextText().replace(',', '.')));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_RESOURCEXISTS))
	                	{
		            		// parseBoolean gives true only for "true" in any letter case; any
		            		// other text, including an empty element, gives false without
		            		// throwing.
		            		CurMeasuringPoint.SetResourceExists(Boolean.parseBoolean(parser.nextText()));
		            		break;
	                	}
		            	
		            	if(sTagName.equals(Constants.XML_RESOURCEXTENSION))
	                	{
		            		CurMeasuringPoint.SetResourceExtension(parser.nextText());
		            		break;
	                	}
		            }
				// Unrecognised tags in either branch land here and are skipped; their child
				// elements are still visited as separate events.
				break;
				
				case XmlPullParser.END_TAG:
					
					sTagName = parser.getName();
					
                    // End tags are matched ignoring case while start tags use exact equals; the
                    // null check skips a measuring-point end tag that comes before any point was
                    // started.
                    if (sTagName.equalsIgnoreCase(Constants.XML_MEASURINGPOINT) && CurMeasuringPoint != null) 
                    {
                    	// The first point of a section id adds that section item and an empty list
                    	// keyed by the id, so the get below finds a list for every section added
                    	// in this pass.
                    	if(!IsSectionExist(CurMeasuringPointSection, aSection))
                    	{
                    		aSection.add(CurMeasuringPointSection);
                            aMeasuringPoint.put(CurMeasuringPointSection.GetSection(), 
                								new ArrayList<CMeasuringPointItem>());
                    	}
                      	
                    	// Status, resource name, comment and channels are set from the point's own
                    	// GetCSV getters, once all of its tags have been read.
                    	CurMeasuringPoint.SetMeasuringStatus(
                    			CurMeasuringPoint.GetCSVMeasurementStatus());
                    	
                    	CurMeasuringPoint.SetResourceName(
                    			CurMeasuringPoint.GetCSVResourceName());
                    	
                    	CurMeasuringPoint.SetComment(CurMeasuringPoint.GetCSVComment());
                    	CurMeasuringPoint.SetChannels(CurMeasuringPoint.GetCSVChannels());
                    	
                    	// Username and application version come from app state, not the XML, and
                    	// are stamped on each point when it closes.
                    	CurMeasuringPoint.SetUsername(m_AppObjects.m_RouteSettings.GetRouteUsername());
                    	CurMeasuringPoint.SetApplicationVersion(Functions.GetApplicationVersion((Activity)m_AppObjects.m_Context));
                    	
                    	// Points are appended in document order within their section's list.
                    	aMeasuringPoint.get(CurMeasuringPointSection.GetSection()).add(CurMeasuringPoint);
                    }
                    
                    // Closing the route switches later tags back to measuring-point handling.
                    if(sTagName.equalsIgnoreCase(Constants.XML_ROUTE) && bStartTagRoute)
                    {
                    	bStartTagRoute = false;
                    }
                    
					break;
				}
			}
		
		// Runs only after the whole document was read, so Functions.SetSectionStatus sees each
		// section's complete point list; e.g. a section with three points is processed once with
		// all three.
		for(int i = 0; i < aSection.size(); i++)
		{
            Functions.SetSectionStatus(aSection.get(i), 
                    aMeasuringPoint.get(aSection.get(i).GetSection()));
		}
		
		return Constants.ERROR_SONS_SUCCESS;	
    }
	
	/**
	 * Reports whether aSection already holds an item with the same section id. It scans from the
	 * end, so the most recently added section is checked first, which matches at once when a
	 * section's points are consecutive. Cost grows linearly with the number of sections.
	 */
	private boolean IsSectionExist(CMeasuringPointSectionItem CurMeasuringPointSection,
										ArrayList<CMeasuringPointSectionItem> aSection)
	{
		for(int i = aSection.size() - 1; i >= 0; i--)
		{
			if(CurMeasuringPointSection.GetSection() == aSection.get(i).GetSection())
				return true;
		}
			
		return false;
	}
}
