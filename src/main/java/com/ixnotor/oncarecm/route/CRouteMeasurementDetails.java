/*
 * Shows the details of one measuring point item and lets the user attach, view or remove its
 * picture, switch it between the deactivated and no-values status, and edit its comment. SetValues
 * must run before onCreateView, because every step that fills the view reads the stored item.
 * SetControlEvents fills the layout and binds the listeners. SetMenuTitleView builds the title
 * buttons; it places them in the layout in portrait and in the action bar otherwise, and runs
 * again after each configuration change. Picture results come back through onActivityResult, and
 * each change to the picture, status or comment is written both to the item and to its CSV file
 * through CCSVManager.
 */
package com.ixnotor.oncarecm.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixnotor.oncarecm.CFragment;
import com.ixnotor.oncarecm.R;
import com.ixnotor.oncarecm.activity.CShowPicture;
import com.ixnotor.oncarecm.adapter.CAdapterHolder.CMeasuringPointItem;
import com.ixnotor.oncarecm.pubic.CCSVManager;
import com.ixnotor.oncarecm.pubic.Constants;
import com.ixnotor.oncarecm.pubic.Functions;

import java.io.File;

public class CRouteMeasurementDetails extends CFragment {

    /* Views */
    private LinearLayout            m_tLlMeasurement;
    private ImageView               m_tImgMeasurement;
    private TextView                m_tTvMeasurement;

    private LinearLayout            m_tLlMeasuringPointActAndDeactivate;
    private ImageView               m_tImgMeasuringPointActAndDeactivate;
    private TextView                m_tTvMeasuringPointActAndDeactivate;

    private ImageView               m_tImgMeasuringPointStatus;
    private ImageView               m_tImgMeasuringPointResource;
    private EditText                m_tEdComment;
    private LinearLayout            m_tLlDummyFocus;
    private LinearLayout            m_tLlCommentButtons;
    private LinearLayout            m_tLlBtnOK;

    /**
     * True once a picture file has been found or set. A tap on the picture reads it to choose
     * between opening CShowPicture and starting the image picker.
     */
    private boolean                 m_bResourceExists;
    /**
     * The picture file currently shown. It is read only while m_bResourceExists is true, so after
     * a failed lookup or a delete it can still hold a stale path without effect.
     */
    private File                    m_fileResource;

    /* Controller */
    private View                    m_Curview;

    /**
     * The item shown and edited here. SetValues stores the reference, so the setters called in
     * this class change the same object any other holder of that reference sees.
     */
    private CMeasuringPointItem   m_CurrentSelectedMeasuringPoint;

    /**
     * Must be called before the view is created. SetControlEvents and SetMenuTitleView dereference
     * this item without a null check.
     */
    public void SetValues(CMeasuringPointItem CurrentSelectedMeasuringPoint) {
        this.m_CurrentSelectedMeasuringPoint = CurrentSelectedMeasuringPoint;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View tView;
        tView = inflater.inflate(R.layout.lay_route_measurement_details, container, false);

        // Only a first, non-restart pass fills the view and binds listeners; on restart the bare
        // inflated layout is returned and the control fields are not bound.
        if(m_bRestart == false) {
            SetControlEvents(tView);
        }

        // Kept so onConfigurationChanged can rebuild the title buttons inside the same view.
        m_Curview = tView;

        return tView;
    }

    @Override
    public void onDestroyView() {
        // Clicking OK on the way out runs CommentOKClick. That hides the keyboard and writes the
        // edited comment to the CSV file and the item, so text typed without pressing OK is still
        // saved. A restarted view has no bound controls and nothing to save.
        if (m_tLlBtnOK != null)
            m_tLlBtnOK.performClick();
        super.onDestroyView();
    }

    private void SetControlEvents(final View tView) {
        SetMenuTitleView(tView);

        TextView tTvMeasuringPointName = (TextView) tView.findViewById(R.id.tv_MeasuringPointName);
        tTvMeasuringPointName.setText(m_CurrentSelectedMeasuringPoint.GetMeasuringPointName());

        m_tImgMeasuringPointStatus = (ImageView) tView.findViewById(R.id.img_MeasuringPointStatus);
        Functions.SetMeasurementStatusIcon(m_tImgMeasuringPointStatus,
                m_CurrentSelectedMeasuringPoint.GetMeasuringStatus(), true);

        TableRow tTrLocation = (TableRow) tView.findViewById(R.id.tr_Location);
        TextView tTvLoaction = (TextView) tView.findViewById(R.id.tv_Location);

        // An empty location hides the whole table row rather than showing a blank value; the
        // instruction row below follows the same rule.
        if (m_CurrentSelectedMeasuringPoint.GetMeasuringLocationName().equals("") == true) {
            tTrLocation.setVisibility(View.GONE);
        } else {
            tTrLocation.setVisibility(View.VISIBLE);
            tTvLoaction.setText(m_CurrentSelectedMeasuringPoint.GetMeasuringLocationName());
        }

        TableRow tTrInstruction = (TableRow) tView.findViewById(R.id.tr_Instruction);
        TextView tTvInstruction = (TextView) tView.findViewById(R.id.tv_Instruction);

        if (m_CurrentSelectedMeasuringPoint.GetInstruction().equals("") == true) {
            tTrInstruction.setVisibility(View.GONE);
        } else {
            tTrInstruction.setVisibility(View.VISIBLE);
            tTvInstruction.setText(m_CurrentSelectedMeasuringPoint.GetInstruction());
        }

        String sTools = "";
        TableRow tTrTools = (TableRow) tView.findViewById(R.id.tr_Tools);
        TextView tTvTools = (TextView) tView.findViewById(R.id.tv_Tools);

        // Tools are stored as one string separated by '%'. For example "Wrench%Probe" splits into
        // two parts and shows as "Wrench, Probe", with ", " added only between parts, never after
        // the last. String.split drops trailing empty parts, so "Wrench%" shows as "Wrench".
        if (m_CurrentSelectedMeasuringPoint.GetMeasuringPointTool().equals("") == false) {
            tTrTools.setVisibility(View.VISIBLE);
            String[] aTools = m_CurrentSelectedMeasuringPoint.GetMeasuringPointTool().split("%");

            for (int i = 0; i < aTools.length; i++) {
                sTools += aTools[i];

                if (i < aTools.length - 1) {
                    sTools += ", ";
                }
            }

            tTvTools.setText(sTools);
        } else {
            tTrTools.setVisibility(View.GONE);
        }

        TextView tTvSampleRate = (TextView) tView.findViewById(R.id.tv_SampleRate);
        // The sample rate is shown with the Hz unit string from Constants appended; sample count
        // and sensor are shown as bare integers.
        tTvSampleRate.setText(Integer.toString(
                m_CurrentSelectedMeasuringPoint.
                        GetAccelerationSensorSampleRate()) + " " + Constants.UNIT_STRING_HZ);

        TextView tTvSampleCount = (TextView) tView.findViewById(R.id.tv_SampleCount);
        tTvSampleCount.setText(Integer.toString(m_CurrentSelectedMeasuringPoint.
                GetAccelerationSensorSampleCount()));

        TextView tTvSensor = (TextView) tView.findViewById(R.id.tv_Sensor);
        tTvSensor.setText(Integer.toString(m_CurrentSelectedMeasuringPoint.GetSensor()));

        m_tImgMeasuringPointResource = (ImageView) tView.findViewById(R.id.img_MeasuringPointDetails);

        m_bResourceExists = false;

        // First lookup: a picture named after the item id in the measuring folder, e.g. id 42
        // gives "<folder>/42.jpg".
        m_fileResource = new File(m_CurrentSelectedMeasuringPoint.GetMeasuringFolder() + File.separator + Integer.toString(
                m_CurrentSelectedMeasuringPoint.GetId()) + ".jpg");

        if (m_fileResource.exists() == true) {
            Bitmap bmpPicture = Functions.DecodeFileToBitmap(m_fileResource, 500);
            m_tImgMeasuringPointResource.setImageBitmap(bmpPicture);
            m_bResourceExists = true;
        } else {
            // Fallback only when the item reports a resource: the name is built from
            // Constants.RESOURCE_NAME_VC and the item's extension. If that file is missing too,
            // the flag stays false and the placeholder is shown.
            if (m_CurrentSelectedMeasuringPoint.GetResourceExists() == true) {
                m_fileResource = new File(m_CurrentSelectedMeasuringPoint.GetMeasuringFolder() + File.separator +
                    Constants.RESOURCE_NAME_VC + "." + m_CurrentSelectedMeasuringPoint.GetResourceExtension());

                if(m_fileResource.exists() == true) {
                    Bitmap bmpPicture = Functions.DecodeFileToBitmap(m_fileResource, 500);
                    m_tImgMeasuringPointResource.setImageBitmap(bmpPicture);
                    m_bResourceExists = true;
                }
            }
        }

        // No picture found on either path, so the add-picture icon invites the user to attach one.
        if (m_bResourceExists == false) {
            m_tImgMeasuringPointResource.setImageResource(R.drawable.draw_btn_add_picture);
        }

        // Tints the drawable while pressed and clears the tint on cancel or release. Returning
        // true consumes the whole gesture, which Android needs in order to deliver ACTION_UP after
        // ACTION_DOWN.
        m_tImgMeasuringPointResource.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ImageView view = (ImageView) v;
                        view.getDrawable().setColorFilter(getResources().getColor(R.color.col_voithbluetransparent),
                                PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        ImageView view = (ImageView) v;
                        view.getDrawable().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // On release, an existing picture opens CShowPicture with its path and the
                        // item id, and its answer returns as ACTIVITY_REQUEST_SHOW_IMAGE;
                        // otherwise the picker starts.
                        if (m_bResourceExists == true) {
                            Intent intentPicture = new Intent(getActivity(), CShowPicture.class);
                            intentPicture.putExtra("FilePath", m_fileResource.getPath());
                            intentPicture.putExtra("MeasuringPointId", m_CurrentSelectedMeasuringPoint.GetId());
                            startActivityForResult(intentPicture, Constants.ACTIVITY_REQUEST_SHOW_IMAGE);
                        } else {
                            LoadAttachement();
                        }

                        ImageView view = (ImageView) v;
                        view.getDrawable().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                return true;
            }
        });

        // The comment buttons stay hidden until the comment field gains focus.
        m_tLlCommentButtons = (LinearLayout) tView.findViewById(R.id.ll_BottomButtons);
        m_tLlCommentButtons.setVisibility(View.GONE);

        m_tEdComment = (EditText) tView.findViewById(R.id.ed_Comment);

        m_tEdComment.setOnFocusChangeListener(CommentOnFocusChange);
        m_tEdComment.setText(m_CurrentSelectedMeasuringPoint.GetComment());

        // After OK this empty layout takes the focus, so the EditText loses it and
        // CommentOnFocusChange hides the buttons again.
        m_tLlDummyFocus = (LinearLayout) tView.findViewById(R.id.ll_DummyFocus);

        m_tLlBtnOK = (LinearLayout) tView.findViewById(R.id.ll_BtnOK);
        m_tLlBtnOK.setOnClickListener(CommentOKClick);
    }

    /**
     * Shows the given picture and records it as the current file, so the next tap opens the viewer
     * instead of the picker.
     */
    private void SetBitmap(File fileResource) {
        Bitmap bmpPicture = Functions.DecodeFileToBitmap(fileResource, 500);
        m_tImgMeasuringPointResource.setImageBitmap(bmpPicture);
        m_bResourceExists = true;
        m_fileResource = fileResource;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The title buttons must move between the layout frame and the action bar when orientation
        // changes, so the title is rebuilt in the saved view.
        SetMenuTitleView(m_Curview);
    }

    private void SetMenuTitleView(View tView) {
        View tViewRouteMeasurementTitle;
        FrameLayout tFlMenuTitle;
        View tViewDivider;

        // A new title view is inflated on every call, so the button fields below are replaced each
        // time and their states and listeners are set again.
        tViewRouteMeasurementTitle = LayoutInflater.from(getActivity()).inflate(
                R.layout.title_menu_route_measurement_details, null);

        tFlMenuTitle = (FrameLayout) tView.findViewById(R.id.fl_TitleMenu);
        tViewDivider = tView.findViewById(R.id.view_Divider);

        // Portrait puts the title into fl_TitleMenu and clears the action bar view with null; any
        // other orientation empties and hides the frame and hands the title to the action bar.
        if (Functions.GetScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            tViewDivider.setVisibility(View.VISIBLE);
            tFlMenuTitle.addView(tViewRouteMeasurementTitle);
            tFlMenuTitle.setVisibility(View.VISIBLE);
            Functions.SetActionBarView(getActivity(), null);
        } else {
            tViewDivider.setVisibility(View.GONE);
            tFlMenuTitle.removeAllViews();
            tFlMenuTitle.setVisibility(View.GONE);
            Functions.SetActionBarView(getActivity(), tViewRouteMeasurementTitle);
        }

        m_tLlMeasurement = (LinearLayout) tViewRouteMeasurementTitle.findViewById(R.id.ll_Measurement);
        m_tImgMeasurement = (ImageView) tViewRouteMeasurementTitle.findViewById(R.id.img_Measurement);
        m_tTvMeasurement = (TextView) tViewRouteMeasurementTitle.findViewById(R.id.tv_Measurement);

        // The measurement button is enabled only when the item has all its values.
        if(m_CurrentSelectedMeasuringPoint.GetMeasuringStatus() == Constants.MEASURING_STATUS_ALL_VALUES)
            Functions.SetButtonEnabled(m_tLlMeasurement, m_tImgMeasurement, m_tTvMeasurement, getActivity(), true);
        else
            Functions.SetButtonEnabled(m_tLlMeasurement, m_tImgMeasurement, m_tTvMeasurement, getActivity(), false);

        m_tLlMeasurement.setOnClickListener(MeasurementClick);

        m_tLlMeasuringPointActAndDeactivate = (LinearLayout) tViewRouteMeasurementTitle.findViewById(R.id.ll_MeasuringPointActAndDeactivate);
        m_tImgMeasuringPointActAndDeactivate = (ImageView) tViewRouteMeasurementTitle.findViewById(R.id.img_MeasuringPointActAndDeactivate);
        m_tTvMeasuringPointActAndDeactivate = (TextView) tViewRouteMeasurementTitle.findViewById(R.id.tv_MeasuringPointActAndDeactivate);

        // The toggle reads Deactivate when the item has no values and Activate when it is
        // deactivated; for any other status it is disabled.
        if(m_CurrentSelectedMeasuringPoint.GetMeasuringStatus() == Constants.MEASURING_STATUS_NO_VALUES) {
            m_tTvMeasuringPointActAndDeactivate.setText(getActivity().getResources().getString(R.string.sRouteMeasuringPointDetailsDeactivate));
            m_tImgMeasuringPointActAndDeactivate.setImageResource(R.drawable.draw_btn_deactivate_measuring_point);

            Functions.SetButtonEnabled(m_tLlMeasuringPointActAndDeactivate, m_tImgMeasuringPointActAndDeactivate, m_tTvMeasuringPointActAndDeactivate, getActivity(), true);
        } else if(m_CurrentSelectedMeasuringPoint.GetMeasuringStatus() == Constants.MEASURING_STATUS_DEACTIVATE) {
            m_tTvMeasuringPointActAndDeactivate.setText(getActivity().getResources().getString(R.string.sRouteMeasuringPointDetailsActivate));
            m_tImgMeasuringPointActAndDeactivate.setImageResource(R.drawable.draw_btn_activate_measuring_point);

            Functions.SetButtonEnabled(m_tLlMeasuringPointActAndDeactivate, m_tImgMeasuringPointActAndDeactivate, m_tTvMeasuringPointActAndDeactivate, getActivity(), true);
        } else {
            Functions.SetButtonEnabled(m_tLlMeasuringPointActAndDeactivate, m_tImgMeasuringPointActAndDeactivate, m_tTvMeasuringPointActAndDeactivate, getActivity(), false);
        }

        m_tLlMeasuringPointActAndDeactivate.setOnClickListener(MeasuringPointActAndDeactivateClick);
    }

    /**
     * Builds a chooser whose main intent picks any image through ACTION_GET_CONTENT, with camera
     * capture offered as an extra initial choice. Its result arrives as
     * ACTIVITY_REQUEST_GET_IMAGE.
     */
    private void LoadAttachement() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        galleryIntent.setType("image/*");
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooser.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.sSaveMeasurementSelectPicture));

        Intent[] intentArray = { cameraIntent };
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooser, Constants.ACTIVITY_REQUEST_GET_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Constants.ACTIVITY_REQUEST_GET_IMAGE: {
                if (resultCode == Activity.RESULT_OK) {
                    // A result with no intent or no data URI changes nothing.
                    if (data != null && data.getData() != null) {
                        // The picture is stored under the route path by section and id, named
                        // after the id, e.g. section 3 and id 42 give ".../3/42/42.jpg".
                        String sFilename = Integer.toString(m_CurrentSelectedMeasuringPoint.GetId()) + ".jpg";

                        // Add resource
                        File filePicture = new File(m_AppObjects.m_FileManager.GetApplicationRoutePath() + File.separator
                            + Integer.toString(m_CurrentSelectedMeasuringPoint.GetSection()) + File.separator +
                            Integer.toString(m_CurrentSelectedMeasuringPoint.GetId()) + File.separator + sFilename);

                        // A return of 0 from SetAttachementImage is taken as success; any other
                        // value leaves the CSV, the item and the view unchanged.
                        if (Functions.SetAttachementImage(data, getActivity(), filePicture, null, -1) == 0) {
                            File fileCSV = new File(m_CurrentSelectedMeasuringPoint.GetCSVFilePath());

                            // Unlike the status and comment handlers, a missing CSV file is not
                            // built here; only the item records the picture name.
                            if(fileCSV.exists() == true) {
                                CCSVManager CSVManager = new CCSVManager();
                                CSVManager.SetLine(fileCSV.getPath(), Constants.CSV_RESOURCE_FILE, filePicture.getName());
                            }

                            m_CurrentSelectedMeasuringPoint.SetResourceName(filePicture.getName());
                            SetBitmap(filePicture);
                        }
                    }
                }
                break;
            }
            // Only the delete and new-resource result codes are handled; any other code returned
            // by the viewer leaves everything as it was.
            case Constants.ACTIVITY_REQUEST_SHOW_IMAGE:
                switch (resultCode) {
                    // Clears the resource name in the CSV file, when present, and on the item,
                    // then restores the placeholder so the next tap starts the picker.
                    case Constants.ACTIVITY_RESULT_DELETE: {
                        File fileCSV = new File(m_CurrentSelectedMeasuringPoint.GetCSVFilePath());

                        if(fileCSV.exists() == true) {
                            CCSVManager CSVManager = new CCSVManager();
                            CSVManager.SetLine(fileCSV.getPath(), Constants.CSV_RESOURCE_FILE, "");
                        }

                        m_CurrentSelectedMeasuringPoint.SetResourceName("");

                        m_tImgMeasuringPointResource.setImageResource(R.drawable.draw_btn_add_picture);
                        m_bResourceExists = false;
                        break;
                    }
                    // The viewer returns the replacement file path in the "ResourceFilePath"
                    // extra; only its file name goes to the CSV file and the item, while the full
                    // file is shown.
                    case Constants.ACTIVITY_RESULT_NEW_RESOURCE: {
                        String sResourceFilePath = data.getStringExtra("ResourceFilePath");
                        File fileResource = new File(sResourceFilePath);

                        File fileCSV = new File(m_CurrentSelectedMeasuringPoint.GetCSVFilePath());

                        if(fileCSV.exists() == true) {
                            CCSVManager CSVManager = new CCSVManager();
                            CSVManager.SetLine(fileCSV.getPath(), Constants.CSV_RESOURCE_FILE, fileResource.getName());
                        }

                        m_CurrentSelectedMeasuringPoint.SetResourceName(fileResource.getName());
                        SetBitmap(fileResource);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Hands the chart request to CFragment's CallBack with CB_MSG_ROUTE_MEASUREMENT_CHARTS; this
     * fragment does nothing else on the click.
     */
    OnClickListener MeasurementClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            CallBack(Constants.CB_MSG_ROUTE_MEASUREMENT_CHARTS);
        }
    };

    /**
     * Deactivated becomes no-values and any other status becomes deactivated, with the label and
     * icon switched to match. The item is updated first, so a CSV file built from it already
     * carries the new status.
     */
    private OnClickListener MeasuringPointActAndDeactivateClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            CCSVManager CSVManager = new CCSVManager();

            if (m_CurrentSelectedMeasuringPoint.GetMeasuringStatus() == Constants.MEASURING_STATUS_DEACTIVATE) {
                m_tTvMeasuringPointActAndDeactivate.setText(getActivity().getResources().getString(R.string.sRouteMeasuringPointDetailsDeactivate));
                m_tImgMeasuringPointActAndDeactivate.setImageResource(R.drawable.draw_btn_deactivate_measuring_point);
                m_CurrentSelectedMeasuringPoint.SetMeasuringStatus(Constants.MEASURING_STATUS_NO_VALUES);
            } else {
                m_tTvMeasuringPointActAndDeactivate.setText(getActivity().getResources().getString(R.string.sRouteMeasuringPointDetailsActivate));
                m_tImgMeasuringPointActAndDeactivate.setImageResource(R.drawable.draw_btn_activate_measuring_point);
                m_CurrentSelectedMeasuringPoint.SetMeasuringStatus(Constants.MEASURING_STATUS_DEACTIVATE);
            }

            File fileCSV = new File(m_CurrentSelectedMeasuringPoint.GetCSVFilePath());

            // A missing CSV file is built from the whole item; an existing one only has its status
            // line rewritten with the new integer status.
            if (fileCSV.exists() == false) {
                CSVManager.BuildCSVFileSync(fileCSV.getPath(), null, null, m_CurrentSelectedMeasuringPoint);
            } else {
                CSVManager.SetLine(fileCSV.getPath(), Constants.CSV_MEASUREMENT_STATUS, Integer.toString(m_CurrentSelectedMeasuringPoint.GetMeasuringStatus()));
            }

            // The status icon beside the name is refreshed so it matches the new status.
            Functions.SetMeasurementStatusIcon(m_tImgMeasuringPointStatus,
                    m_CurrentSelectedMeasuringPoint.GetMeasuringStatus(), true);
        }
    };

    /**
     * Hides the soft keyboard, moves focus to the dummy layout so the comment buttons hide, then
     * saves the comment. onDestroyView also triggers it through performClick.
     */
    private OnClickListener CommentOKClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_tEdComment.getWindowToken(), 0);

            m_tEdComment.clearFocus();
            m_tLlDummyFocus.requestFocus();

            SetComment();
        }
    };

    /**
     * The OK button row is visible only while the comment field has focus.
     */
    private OnFocusChangeListener CommentOnFocusChange = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus == true)
                m_tLlCommentButtons.setVisibility(View.VISIBLE);
            else
                m_tLlCommentButtons.setVisibility(View.GONE);
        }
    };

    /**
     * The new comment is stored on the item. When the CSV file exists, only the "Comment" line is
     * rewritten; otherwise the file is built from the item, comment included.
     */
    private void SetComment() {
        // The text is read from the field at save time; an empty field stores an empty comment on
        // the item and in the CSV file.
        m_CurrentSelectedMeasuringPoint.SetComment(m_tEdComment.getText().toString());
        File fileCSV = new File(m_CurrentSelectedMeasuringPoint.GetCSVFilePath());

        if(fileCSV.exists() == true) {
            CCSVManager CSVManager = new CCSVManager();
            CSVManager.SetLine(fileCSV.getPath(), Constants.CSV_COMMENT, m_tEdComment.getText().toString());
        } else {
            CCSVManager CSVManager = new CCSVManager();
            CSVManager.BuildCSVFileSync(fileCSV.getPath(), null, null, m_CurrentSelectedMeasuringPoint);
        }

    }
}
