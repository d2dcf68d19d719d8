/*
 * Shows an image file passed in the "FilePath" extra and lets the user keep it, delete it after a
 * Yes/No dialog, or replace it with an image from the gallery or the camera. The decoded bitmap is
 * held in a field from onCreate until onDestroy recycles it. The delete dialog answers through a
 * Handler message whose what is CB_MSG_DELETE_PICTURE and whose arg1 holds the pressed button. The
 * caller learns the outcome from the result code: RESULT_OK when nothing changed,
 * ACTIVITY_RESULT_DELETE after a deletion, or ACTIVITY_RESULT_NEW_RESOURCE with the new path in
 * "ResourceFilePath".
 */
package com.ixnotor.oncarecm.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.dialogs.CInfoCustom;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;

import java.io.File;

public class CShowPicture extends FragmentActivity {
    
    /**
     * Picture being shown, and the file deleted or replaced by the delete and new-picture paths.
     */
    private File m_filePicture;
    /**
     * Measuring point id from the intent, or -1 when missing; it names a replacement picture file.
     */
    private int m_nMeasuringPointId;
    private Bitmap m_bmpPicture;
    
//-------------------------------------------------------------------------------------------------
// Called when the activity is first created.
//-------------------------------------------------------------------------------------------------
	
	// create show picture activity

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_show_picture);
        
        // The default result is OK, so closing through OK or back reports no change; only deletion
        // or replacement overwrite it later.
        setResult(Activity.RESULT_OK);

        ImageView tImgPicture = (ImageView) findViewById(R.id.img_ShowPicture);
        m_bmpPicture = null;
        
        Intent tIntent = getIntent();
        String sFilePath = tIntent.getStringExtra("FilePath");
        // The caller must supply "FilePath"; getStringExtra returns null without it, and new
        // File(null) throws NullPointerException.
        m_filePicture = new File(sFilePath);
        // With the default -1, onActivityResult ignores picked images because it requires an id of
        // at least 0.
        m_nMeasuringPointId = tIntent.getIntExtra("MeasuringPointId", -1);
        if(m_filePicture.exists() == true)
        {
            int nMaxSize;
            // The size limit handed to DecodeFileToBitmap is the display height in portrait and
            // the display width in any other orientation.
            if(Functions.GetScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT){
                nMaxSize = Functions.GetDisplayHeight(this);
            }
            else{
                nMaxSize = Functions.GetDisplayWidth(this);
            }
            // Kept in a field so onDestroy can recycle it; when the file does not exist the image
            // view stays empty and the field stays null.
            m_bmpPicture = Functions.DecodeFileToBitmap(m_filePicture, nMaxSize);
            tImgPicture.setImageBitmap(m_bmpPicture);
        }
        
        LinearLayout tLlBtnOk = (LinearLayout) findViewById(R.id.ll_ShowPictureOK);
        tLlBtnOk.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        LinearLayout tLlBtnDelete = (LinearLayout) findViewById(R.id.ll_DeletePicture);
        tLlBtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                CInfoCustom DeletePictureDialog = new CInfoCustom();
                
                // No owner object is passed; the dialog's answer comes back through
                // ShowPictureCallBackHandler, tagged with the message code set on the next line.
                DeletePictureDialog.SetParam(null, ShowPictureCallBackHandler);
                DeletePictureDialog.SetCallBackMessageWhat(Constants.CB_MSG_DELETE_PICTURE);
                // Button 1 is No and button 2 is Yes; only the Yes answer is acted on in the
                // handler.
                DeletePictureDialog.SetButton1(Constants.BTN_INFO_CUSTOM_DIALOG_NO);
                DeletePictureDialog.SetButton2(Constants.BTN_INFO_CUSTOM_DIALOG_YES);
                DeletePictureDialog.SetTitle(getResources().getString(R.string.sDeletePictureTitle));
                DeletePictureDialog.SetText(getResources().getString(R.string.sDeletePictureText));
                DeletePictureDialog.show(getFragmentManager(), Constants.FRAGMENT_TAG_DELETE_PICTURE);
                
                return;
            }
        });
        
        LinearLayout tLlBtnNew = (LinearLayout) findViewById(R.id.ll_NewPicture);
        tLlBtnNew.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LoadAttachement();
            }
        });
        
        return;
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // The null check covers the case where no picture file existed and nothing was decoded.
        if(m_bmpPicture != null)
        {
            m_bmpPicture.recycle();
            m_bmpPicture = null;
        }
    }

//-------------------------------------------------------------------------------------------------
// Load attachement
//-------------------------------------------------------------------------------------------------
    
    private void LoadAttachement()
    {
        // create intents
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        // Limits the gallery request to images that can be opened as content streams.
        galleryIntent.setType("image/*");
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        
        final Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        
        // create select intent
        final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        
        // set values 
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        // The gallery request is the chooser's main intent, and the camera request is added as an
        // extra initial entry, so both appear in one list.
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.sSaveMeasurementSelectPicture));
        
        Intent[] intentArray = 
        {
            cameraIntent
        };
        
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        
        // The request code is matched in onActivityResult to pick out this reply.
        startActivityForResult(chooserIntent, Constants.ACTIVITY_REQUEST_GET_IMAGE);
        
        return;
    }
    
//-------------------------------------------------------------------------------------------------
// for result
//-------------------------------------------------------------------------------------------------
	
	// process the returned results
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) 
        {
            case Constants.ACTIVITY_REQUEST_GET_IMAGE:
           
                if(resultCode == Activity.RESULT_OK)
                {
                    // A reply with no intent or no data URI changes nothing.
                    if(data != null && data.getData() != null && m_nMeasuringPointId >= 0)
                    {
                        // The new picture takes the name <id>.jpg in the current picture's folder;
                        // for id 7 and a shown file /a/b/x.png it becomes /a/b/7.jpg.
                        String sFilename = Integer.toString(m_nMeasuringPointId) + ".jpg";
                        File fileNewPicture = new File(m_filePicture.getParent() + File.separator + sFilename);

                        // A return of 0 counts as success; any other value leaves the activity
                        // open with the old picture and result unchanged.
                        if(Functions.SetAttachementImage(data, this, fileNewPicture, null, -1) == 0)
                        {
                            // The old file is deleted only when its name differs; with the same
                            // name it is the same path, so deleting it would remove the picture
                            // just saved.
                            if(m_filePicture.getName().equals(fileNewPicture.getName()) == false && m_filePicture.exists()){
                                m_filePicture.delete();
                            }
                            Intent intentResult = new Intent();
                            intentResult.putExtra("ResourceFilePath", fileNewPicture.getPath());
                            // Reports the new file path to the caller and closes.
                            setResult(Constants.ACTIVITY_RESULT_NEW_RESOURCE, intentResult);
                            finish();
                        }
                    }
                }
                break;
                
            default:
                break;
        }
        
        return;
    }
    
//-------------------------------------------------------------------------------------------------
// Handler for e.g. messages
//-------------------------------------------------------------------------------------------------
	
	// process the handlers
    
    private Handler ShowPictureCallBackHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case Constants.CB_MSG_DELETE_PICTURE:{
                    
                    // arg1 carries the pressed button; any answer other than Yes is ignored and
                    // the activity stays open.
                    switch(msg.arg1)
                    {
                        // delete confirmed in the dialog
                        case Constants.PARAM_CB_MSG_YES:{
                            
                            // The delete result is set only when a file was actually removed;
                            // otherwise the earlier RESULT_OK stands, and the activity closes in
                            // both cases.
                            if(m_filePicture.exists() == true){
                                setResult(Constants.ACTIVITY_RESULT_DELETE);
                                m_filePicture.delete();
                            }
                            finish();
                            break;
                        }
                        default:{
                            break;
                        }
                    }
                    break;
                }
                default:{
                    break;
                }
            }
        }
    }; // end Handler
	
}
