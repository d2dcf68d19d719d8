/*
 * Groups the plain item classes that the list adapters and screens hold: Bluetooth device entries,
 * popup menu entries, CSV file entries, routes, measuring points, measuring point sections and
 * radio button entries. Most are simple value holders filled through constructors or setters. The
 * measuring point item builds its folder and CSV paths from the application route path, its
 * section and its id, and each CSV getter rereads that file and returns the value from the first
 * line whose first comma-separated field matches a key from Constants. The section item returns
 * its language name in place of its plain name whenever one has been set.
 */
package com.ixnotor.oncarecm.adapter;

import com.ixnotor.oncarecm.app_objects.CAppObjects;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Types;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Holds no state of its own; it only nests the static item classes.
 */
public class CAdapterHolder 
{
//-------------------------------------------------------------------------------------------------
// BtDeviceItem
//-------------------------------------------------------------------------------------------------
    public static class CBtDeviceItem 
    {
        public String m_sDeviceName;
        public String m_sMacAddress;
        /**
         * Starts false; CBtDeviceAdapter flips it, and the flag decides both the row colour and
         * whether the row can be clicked.
         */
        public boolean m_bEnabled = false;

        public CBtDeviceItem(String sDeviceName, String sMacAddress) 
        {
            m_sDeviceName = sDeviceName;
            m_sMacAddress = sMacAddress;
            
            return;
        }
       
    }

//-------------------------------------------------------------------------------------------------
// PopupMenuItem
//-------------------------------------------------------------------------------------------------
    public static class CPopupMenuItem 
    {
        public int m_nIconResId;
        public int m_nTextResId;
        /**
         * Identifies which menu entry was chosen; the icon and text fields are resource ids.
         */
        public int m_nPopupMenuId;

        public CPopupMenuItem(int nPopupMenuId, int nIconResId, int nTextResId) 
        {
            m_nPopupMenuId = nPopupMenuId;
            m_nIconResId = nIconResId;
            m_nTextResId = nTextResId;
            
            return;
        }
       
    }
    
//-------------------------------------------------------------------------------------------------
// CSVFileItem
//-------------------------------------------------------------------------------------------------
    public static class CCSVFileItem 
    {
        public String m_sFileName;
        /**
         * An empty path marks an entry that CCSVFileSelectAdapter shows greyed and unclickable.
         */
        public String m_sFilePath;

        public CCSVFileItem(String sFileName, String sFilePath) 
        {
            m_sFileName = sFileName;
            m_sFilePath = sFilePath;
            
            return;
        }    
    }

//-------------------------------------------------------------------------------------------------
// RouteItem
//-------------------------------------------------------------------------------------------------
    // implementation of the routes item class
    public static class CRouteItem
    {
        // values for the route item class
        private int m_nId;
        private String m_sName;
        private String m_sProjectName;
        private String m_sInstruction;
        private int[] m_iParam;
        private float[] m_fParam;
        private String m_sRouteTool;
        
//-------------------------------------------------------------------------------------------------
// constructor
//-------------------------------------------------------------------------------------------------
        // default constructor
        public CRouteItem(){
            
            // -1 marks a route whose id has not been set yet.
            m_nId = -1;
            
            m_sName = "";
            m_sProjectName = "";
            m_sInstruction = "";
            
            // Four slots each; SetIParam, GetIParam, SetFParam and GetFParam accept indices 0 to 3
            // only, and any other index throws ArrayIndexOutOfBoundsException.
            m_iParam = new int[4];
            m_fParam = new float[4];
            
            m_sRouteTool = "";
            
            return;
        }
     
        
//-------------------------------------------------------------------------------------------------
// id
//-------------------------------------------------------------------------------------------------
        // sets the route id
        public void SetId(int nId){
            m_nId = nId;
            
            return;
        }
        
        // returns the route id
        public int GetId(){
            return m_nId;
        }
        
//-------------------------------------------------------------------------------------------------
// name
//-------------------------------------------------------------------------------------------------
        // sets the route name
        public void SetName(String sName){
            m_sName = sName;
            
            return;
        }
        
        // returns the route name
        public String GetName(){
            return m_sName;
        }
        
//-------------------------------------------------------------------------------------------------
// project name
//-------------------------------------------------------------------------------------------------
        // sets the project name
        public void SetProjectName(String sProjectName){
            m_sProjectName = sProjectName;
            
            return;
        }
        
        // returns the project name
        public String GetProjectName(){
            return m_sProjectName;
        }
        
//-------------------------------------------------------------------------------------------------
// instruction
//-------------------------------------------------------------------------------------------------
        // sets the instruction
        public void SetInstruction(String sInstruction){
            m_sInstruction = sInstruction;
            
            return;
        }
        
        // returns the instruction
        public String GetInstruction(){
            return m_sInstruction;
        }
        
//-------------------------------------------------------------------------------------------------
// int parameters
//-------------------------------------------------------------------------------------------------
        // sets the integer parameters
        public void SetIParam(int nIndex, int nValue){
            m_iParam[nIndex] = nValue;
            
            return;
        }
        
        // return the integer parameters
        public int GetIParam(int nIndex){
            return m_iParam[nIndex];
        }
        
//-------------------------------------------------------------------------------------------------
// float parameters
//-------------------------------------------------------------------------------------------------
        // sets the float parameters
        public void SetFParam(int nIndex, float fValue){
            m_fParam[nIndex] = fValue;
            
            return;
        }
        
        // return the float parameters
        public float GetFParam(int nIndex){
            return m_fParam[nIndex];
        }
        
//-------------------------------------------------------------------------------------------------
// route tool
//-------------------------------------------------------------------------------------------------
        // sets the route tool name
        public void SetRouteTool(String sRouteTool){
            m_sRouteTool = sRouteTool;
            
            return;
        }
        
        // returns the route tool name
        public String GetRouteTool(){
            return m_sRouteTool;
        }
        
    }

//-------------------------------------------------------------------------------------------------
// MeasuringPointItem
//-------------------------------------------------------------------------------------------------
    public static class CMeasuringPointItem extends Types.TMeasurementInformation implements Cloneable
    {
        
        // common objects - data class
        private CAppObjects m_AppObjects;
        
        /**
         * Selection state for list display; it starts false and is never read from or written to a
         * file.
         */
        private boolean m_bSelected;
        
//-------------------------------------------------------------------------------------------------
// constructor
//-------------------------------------------------------------------------------------------------
        // default constructor for the measuring point item
        public CMeasuringPointItem(CAppObjects AppObjects){

            super();
            
            m_bSelected = false;
            
            // Needed by every path method for the file manager; the path and CSV methods assume it
            // is not null.
            m_AppObjects = AppObjects;
            
            return;
        }

//-------------------------------------------------------------------------------------------------
// clone
//-------------------------------------------------------------------------------------------------
        @Override
        public Object clone() throws CloneNotSupportedException 
        {
            return super.clone();
        }
        
//-------------------------------------------------------------------------------------------------
// csv file path
//-------------------------------------------------------------------------------------------------
        public String GetCSVFilePath()
        {
            String sFilePath;
            
            // For route path /r, section 2 and id 15 the result is /r/2/15/15.csv, so the file
            // sits in the folder GetMeasuringFolder returns and is named after the id.
            sFilePath = m_AppObjects.m_FileManager.GetApplicationRoutePath() + File.separator + Integer.toString(GetSection()) + 
                         File.separator + Integer.toString(GetId()) + File.separator + Integer.toString(GetId()) + ".csv";
            
            return sFilePath;
        }
        
//-------------------------------------------------------------------------------------------------
// measuring file path
//-------------------------------------------------------------------------------------------------
        public String GetMeasuringFolder()
        {
            String sMeasuringFolder;
            
            // Same folder as the CSV file without the file name, for example /r/2/15.
            sMeasuringFolder = m_AppObjects.m_FileManager.GetApplicationRoutePath() + File.separator + Integer.toString(GetSection()) + 
                               File.separator + Integer.toString(GetId());
            
            return sMeasuringFolder;
        }
        
//-------------------------------------------------------------------------------------------------
// status
//-------------------------------------------------------------------------------------------------
        public int GetCSVMeasurementStatus()
        {
            int nStatus;
            
            // Stays 0 when the file is missing, cannot be read, has no status line, or the status
            // line has no value.
            nStatus = 0;
            
            // The file is read anew on every call; nothing is cached between calls.
            File fMeasurementFile = new File(GetCSVFilePath()); 
            
            if(fMeasurementFile.exists() == true) 
            { 
                try 
                { 
                    ArrayList<String> aLines = (ArrayList<String>) FileUtils.readLines(fMeasurementFile, "UTF-8"); 
                    for(int nLine = 0; nLine < aLines.size(); nLine++)
                    {
                        // Each line is treated as key,value; a line whose first field is the
                        // status key and whose second field is 2 yields 2.
                        String sSplits[] = aLines.get(nLine).split(",");
                        if(sSplits.length > 0 && sSplits[0].equals(Constants.CSV_MEASUREMENT_STATUS))
                        {
                            if(sSplits.length > 1)
                            {
                                // A value that is not an integer throws NumberFormatException,
                                // which the IOException handler below does not catch.
                                nStatus = Integer.parseInt(sSplits[1]);
                                // The first matching line wins; later lines with the same key are
                                // ignored.
                                break;
                            }
                        }
                    }
                } 
                catch (IOException e) 
                { 
                    e.printStackTrace(); 
                }
            }
            
            return nStatus;
        }
        
//-------------------------------------------------------------------------------------------------
// selected
//-------------------------------------------------------------------------------------------------
        public void SetSelected(boolean bSelected)
        {
            m_bSelected = bSelected;
            
            return;
        }
        
        public boolean GetSelected()
        {
            return m_bSelected;
        }
        
//-------------------------------------------------------------------------------------------------
// resources
//-------------------------------------------------------------------------------------------------
        public String GetCSVResourceName()
        {
            String sResourceName;
            
            // Stays empty when the CSV file exists but has no resource line, because the fallbacks
            // run only when the file is missing.
            sResourceName = "";
            
            File fMeasurementFile = new File(GetCSVFilePath()); 
            
            if(fMeasurementFile.exists() == true) 
            { 
                try 
                { 
                    ArrayList<String> aLines = (ArrayList<String>) FileUtils.readLines(fMeasurementFile, "UTF-8"); 
                    for(int nLine = 0; nLine < aLines.size(); nLine++)
                    {
                        String sSplits[] = aLines.get(nLine).split(",");
                        if(sSplits.length > 0 && sSplits[0].equals(Constants.CSV_RESOURCE_FILE))
                        {
                            if(sSplits.length > 1)
                            {
                                // Only the text up to the next comma is taken, so a name
                                // containing a comma comes back cut short.
                                sResourceName = sSplits[1];
                                break;
                            }
                        }
                    }
                } 
                catch (IOException e) 
                { 
                    e.printStackTrace(); 
                }
            }
            else{
                
                // no csv file: fall back to the resource file or the picture in the measuring folder
                if(GetResourceExists() == true){
                    
                    // With a resource present the name is VCResource plus its extension.
                    sResourceName = "VCResource." + GetResourceExtension();
                }
                else
                {
                    // Looks for <id>.jpg in the measuring folder, for example /r/2/15/15.jpg, the
                    // same <id>.jpg naming CShowPicture gives to a new picture.
                    File fileOldPicture = new File(GetMeasuringFolder() + File.separator + GetId() + ".jpg");
                    if(fileOldPicture.exists() == true){
                        sResourceName = fileOldPicture.getName();
                    }
                }
            }
            
            return sResourceName;
        }
        
//-------------------------------------------------------------------------------------------------
// comment
//-------------------------------------------------------------------------------------------------
        public String GetCSVComment()
        {
            String sComment;
            
            sComment = "";
            
            File fMeasurementFile = new File(GetCSVFilePath()); 
            
            if(fMeasurementFile.exists() == true) 
            { 
                try 
                { 
                    ArrayList<String> aLines = (ArrayList<String>) FileUtils.readLines(fMeasurementFile, "UTF-8"); 
                    for(int nLine = 0; nLine < aLines.size(); nLine++)
                    {
                        String sSplits[] = aLines.get(nLine).split(",");
                        if(sSplits.length > 0 && sSplits[0].equals(Constants.CSV_COMMENT))
                        {
                            if(sSplits.length > 1)
                            {
                                // A comment containing commas is split, so only its first part is
                                // returned.
                                sComment = sSplits[1];
                                break;
                            }
                        }
                    }
                } 
                catch (IOException e) 
                { 
                    e.printStackTrace(); 
                }
            }
            
            return sComment;
        }
        
//-------------------------------------------------------------------------------------------------
// channels
//-------------------------------------------------------------------------------------------------
        public int GetCSVChannels()
        {
            int nChannels;
            
            // -1 tells callers that no channel count was found, as distinct from a count of 0.
            nChannels = -1;
            
            File fMeasurementFile = new File(GetCSVFilePath()); 
            
            if(fMeasurementFile.exists() == true) 
            { 
                try 
                { 
                    ArrayList<String> aLines = (ArrayList<String>) FileUtils.readLines(fMeasurementFile, "UTF-8"); 
                    for(int nLine = 0; nLine < aLines.size(); nLine++)
                    {
                        String sSplits[] = aLines.get(nLine).split(",");
                        if(sSplits.length > 0 && sSplits[0].equals(Constants.CSV_CHANNELS))
                        {
                            if(sSplits.length > 1)
                            {
                                nChannels = Integer.parseInt(sSplits[1]);
                                break;
                            }
                        }
                    }
                } 
                catch (IOException e) 
                { 
                    e.printStackTrace(); 
                }
            }    
            
            return nChannels;
        }
        
    }

//-------------------------------------------------------------------------------------------------
// MeasuringPointSectionItem
//-------------------------------------------------------------------------------------------------
    public static class CMeasuringPointSectionItem
    {
        
        private int m_nSection;
        private String m_sSectionName;
        private String m_sSectionLanguageName;
        
        private int m_nMeasuringStatus;
        
//-------------------------------------------------------------------------------------------------
// constructor
//-------------------------------------------------------------------------------------------------
        public CMeasuringPointSectionItem()
        {
            // -1 until SetSection is called; the status starts as having no values.
            m_nSection = -1;
            m_sSectionName = "";
            m_sSectionLanguageName = "";
            
            m_nMeasuringStatus = Constants.MEASURING_STATUS_NO_VALUES;
            
            return;
        }
        
//-------------------------------------------------------------------------------------------------
// section
//-------------------------------------------------------------------------------------------------
        public void SetSection(int nSection)
        {
            m_nSection = nSection;
            
            return;
        }
        
        public int GetSection()
        {
            return m_nSection;
        }
        
//-------------------------------------------------------------------------------------------------
// section name
//-------------------------------------------------------------------------------------------------
        public void SetSectionName(String sSectionName)
        {
            m_sSectionName = sSectionName;
            
            return;
        }
        
        public String GetSectionName()
        {
            // The language name wins when it is non-empty; with name "Pump" and language name ""
            // the result is "Pump". A null language name makes equals throw NullPointerException.
            return GetSectionLanguageName().equals("") ? m_sSectionName : GetSectionLanguageName();
        }
        
//-------------------------------------------------------------------------------------------------
// language section name
//-------------------------------------------------------------------------------------------------
        public void SetSectionLanguageName(String sSectionLanguageName)
        {
            m_sSectionLanguageName = sSectionLanguageName;
            
            return;
        }
        
        /**
         * Private, so callers only see the resolved name through GetSectionName.
         */
        private String GetSectionLanguageName()
        {
            return m_sSectionLanguageName;
        }
        
//-------------------------------------------------------------------------------------------------
// measuring status
//-------------------------------------------------------------------------------------------------
        public void SetMeasuringStatus(int nMeasuringStatus)
        {
            m_nMeasuringStatus = nMeasuringStatus;
            
            return;
        }
        
        public int GetMeasuringStatus()
        {
            return m_nMeasuringStatus;
        }
        
    }
    
//-------------------------------------------------------------------------------------------------
// RadioButtonItem
//-------------------------------------------------------------------------------------------------
    public static class CRadioButtonItem
    {
        
        public int m_nId;
        public String m_sText;
        public boolean m_bIsSelected;
        
//-------------------------------------------------------------------------------------------------
// constructor
//-------------------------------------------------------------------------------------------------
        
        public CRadioButtonItem(int nId, String sText, boolean bIsSelected)
        {
            // Id, label and initial selection of one radio button entry.
            m_nId = nId;
            m_sText = sText;
            m_bIsSelected = bIsSelected;
            
            return;
        }
     
    }
    
}
