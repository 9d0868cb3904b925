/*
 * Runs a one-shot photo capture: a live camera preview through the CWAC camera library, a
 * half-resolution preview of the captured JPEG, and, on Done, a PNG written to external storage
 * whose path is handed to CheckOutActivity. takePicture hides the preview and shows progress. The
 * host's saveImage then receives the JPEG bytes and posts showCapturedImage to the UI thread.
 * isCaptured and mPhotoPath are shared state: while captured, Back or Retake returns to the live
 * camera through resetCamera, and Done either saves first through SaveImageTask or reuses the
 * saved path. A RESULT_OK from checkout passes its file URL back to this activity's caller and
 * finishes.
 */
package com.dravanor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraHostProvider;
import com.commonsware.cwac.camera.CameraUtils;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.dravanor.data.AppConfig;
import com.dravanor.data.PrefsStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Implementing CameraHostProvider lets the library's CameraView obtain its host from this activity
 * through getCameraHost.
 */
public class CameraActivity extends AppCompatActivity
        implements View.OnClickListener,
        CameraHostProvider {

    /**
     * Each instance starts uncaptured. onBackPressed reads it to choose between going back to the
     * live camera and leaving the activity.
     */
    public boolean isCaptured = false;
    ProgressBar pb;
    PrefsStore prefsStore;
    ImageView photoFrame;
    ToggleButton togglFlash;
    RelativeLayout layoutCameraControll, layoutButton, layoutFooter;
    ImageView imgPhotoPreview;
    Button btnRetake, btnDone;
    TextView toolbarTitle;
    CameraView cameraView;
    private Toolbar toolbar;
    /**
     * Read by both the host's useSingleShotMode and takePicture; while true, the host keeps the
     * JPEG bytes in memory instead of delegating to the library's own saving.
     */
    private boolean singleShotMode = true;
    /**
     * Stays null until adjustPreviewParameters has run; takePicture passes whatever value it holds
     * to the transaction.
     */
    String flashMode = null;
    Bitmap mBitmap;
    /**
     * An empty string means the current capture has not been written yet; the Done button checks
     * this to decide between saving and reusing the existing file.
     */
    String mPhotoPath = "";
    boolean saved = false;
    private ProgressDialog pd;

    @Override
    public CameraHost getCameraHost() {
        // A new host object is built on every call, so the one takePicture attaches to its
        // transaction is a separate instance from any other caller's.
        return new
                PictureCallbackHandler(this);

    }

    private void showPreview(Bitmap bitmap) {


        imgPhotoPreview.setImageBitmap(bitmap);
    }

    public void showCapturedImage(byte[] data) {

        if (data != null) {
            showProgress();
            // Clearing first drops the reference to the previous preview bitmap before a new one
            // is decoded.
            imgPhotoPreview.setImageBitmap(null);
            imgPhotoPreview.setVisibility(View.VISIBLE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inMutable = false;
            // A sample size of 2 halves each dimension, so a 4000x3000 JPEG decodes to 2000x1500,
            // a quarter of the pixels. mBitmap is also what SaveImageTask writes, so the saved PNG
            // has this reduced size.
            options.inSampleSize = 2;
            mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            imgPhotoPreview.setImageBitmap(mBitmap);
            pb.setVisibility(View.GONE);
            layoutButton.setVisibility(View.VISIBLE);
        } else {
            // No bytes arrived, so the user is told and the live camera is restored.
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_occurred), Toast.LENGTH_LONG)
                    .show();
            resetCamera();
        }


    }

    public void setCaptured(boolean val) {
        isCaptured = val;
    }

    /*Reset Camera*/

    public void resetCamera() {

        // Any exception here is only logged; if restartPreview throws, none of the later
        // visibility changes or state resets run.
        try {
            cameraView.restartPreview();

            cameraView.setVisibility(View.VISIBLE);
            layoutCameraControll.setVisibility(View.VISIBLE);
            photoFrame.setVisibility(View.VISIBLE);
            layoutFooter.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
            layoutButton.setVisibility(View.GONE);
            imgPhotoPreview.setVisibility(View.GONE);
            imgPhotoPreview.setImageBitmap(null);

            // Clearing the path makes the next Done save the new capture instead of reusing the
            // old file.
            mPhotoPath = "";
            isCaptured = false;
            pb.setVisibility(View.GONE);

        } catch (Exception e) {
            Log.d("ShowCamera", "Error:" + e.toString());
        }

    }

    /**
     * Shared by takePicture and showCapturedImage: it shows the spinner and preview area and hides
     * the camera controls, leaving the caller to hide the spinner once the image is ready.
     */
    public void showProgress() {
        try {
            pb.setVisibility(View.VISIBLE);
            layoutCameraControll.setVisibility(View.GONE);
            photoFrame.setVisibility(View.GONE);
            layoutFooter.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            imgPhotoPreview.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.d("ShowPriview", "Error" + e.toString());
        }
    }


    public void initViews() {

        photoFrame = findViewById(R.id.imgPhotoFrame);
        layoutFooter = findViewById(R.id.layoutFooter);
        togglFlash = findViewById(R.id.togglFlash);
        layoutCameraControll = findViewById(R.id.layoutCameraControll);
        layoutButton = findViewById(R.id.layoutButton);
        imgPhotoPreview = findViewById(R.id.imgPhotoPreview);
        btnRetake = findViewById(R.id.btnRetake);
        btnDone = findViewById(R.id.btnDone);

        /* Start: toolbar part */
        toolbar = findViewById(R.id.toolbar_display_activity);
        setSupportActionBar(toolbar);

        toolbarTitle = findViewById(R.id.tv_toolbar_title);
        toolbarTitle.setText(getString(R.string.photo));

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setElevation(12);

        // The toolbar arrow goes through onBackPressed, so while a photo is captured it returns to
        // the live camera instead of leaving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


    }

    public void initListeners() {
        togglFlash
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        // Only consulted by the next takePicture; changing it has no effect on a
                        // capture already in progress.
                        flashEnabled = isChecked;

                        if (isChecked) {
                            togglFlash.setButtonDrawable(getResources().getDrawable(R.drawable.ic_flash_on_white_36dp));

                        } else {
                            togglFlash.setButtonDrawable(getResources().getDrawable(R.drawable.ic_flash_off_white_36dp));
                        }

                    }

                });

        btnRetake.setOnClickListener(this);
        btnDone.setOnClickListener(this);

    }


    @Override
    protected
    void onActivityResult(int requestCode,
                          int resultCode, Intent data) {
        // Results with other request codes are ignored.
        if (requestCode == AppConfig.checkoutRequestCode) {
            if (resultCode == RESULT_OK) {
                Intent iResult = new Intent();
                // Copies checkout's file URL into this activity's own result so the caller
                // receives it.
                iResult.putExtra(AppConfig.fileUrlKey, data.getStringExtra(AppConfig.fileUrlKey));
                setResult(RESULT_OK, iResult);
                finish();
            }

            // The stored server file URL is cleared whether or not checkout succeeded.
            prefsStore.setServerFileUrl("");
        }
    }

    @Override
    public void onBackPressed() {

        Log.d("isCaptured", isCaptured + "isCaptured:");

        // takePicture makes the footer unclickable, and this is the only place it becomes
        // clickable again.
        layoutFooter.setClickable(true);

        if (isCaptured) {
            resetCamera();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btnRetake:

                onBackPressed();
                break;
            case R.id.btnDone:
                // The first Done saves, and SaveImageTask opens checkout itself once the save
                // succeeds; later presses reuse the saved path without writing again.
                if (mPhotoPath.equals("")) {
                    new SaveImageTask().execute();
                } else {
                    Intent i = new Intent(CameraActivity.this, CheckOutActivity.class);
                    i.putExtra(AppConfig.fileUrlKey, mPhotoPath);
                    startActivityForResult(i, AppConfig.checkoutRequestCode);

                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are reset each time the activity is created, before any capture.
        prefsStore = new PrefsStore(getApplicationContext());
        prefsStore.setServerFileUrl("");
        prefsStore.setOrderId("0");
        setContentView(R.layout.activity_camera);

        initViews();
        initListeners();
        // cameraView and pb are looked up after initViews and initListeners; neither of those
        // methods touches them.
        cameraView = findViewById(R.id.cameraView);
        pb = findViewById(R.id.progressBar);


    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.onPause();
    }

    @Override
    protected void onResume() {

        try {
            // Any exception, including one from super.onResume, is swallowed.
            super.onResume();
            cameraView.onResume();
            // Runs again on every resume, including the return from checkout, which Android
            // delivers after onActivityResult.
            prefsStore.setServerFileUrl("");

        } catch (Exception e) {
            // failures while resuming the camera are ignored
        }

    }

    boolean flashEnabled = true;


    class PictureCallbackHandler extends SimpleCameraHost {
        public PictureCallbackHandler(Context ctxt) {
            super(ctxt);
        }

        @Override
        public Camera.Parameters adjustPreviewParameters(
                Camera.Parameters parameters) {
            // Picks the first mode the camera supports from red-eye, auto and on, in that order,
            // and stores it for takePicture.
            flashMode = CameraUtils.findBestFlashModeMatch(parameters, Camera.Parameters.FLASH_MODE_RED_EYE, Camera.Parameters.FLASH_MODE_AUTO,
                    Camera.Parameters.FLASH_MODE_ON);
            return (super.adjustPreviewParameters(parameters));
        }

        @Override
        public boolean useSingleShotMode() {
            return (singleShotMode);
        }


        @Override
        public boolean useFullBleedPreview() {
            return (true);
        }

        @Override
        public void onCameraFail(CameraHost.FailureReason e) {
            super.onCameraFail(e);

            Toast.makeText(getApplicationContext(), "Sorry, but you cannot use the camera now!",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void saveImage(PictureTransaction xact,
                      final Bitmap bitmap) {

            // The bitmap variant only updates the preview image and leaves isCaptured unchanged.
            runOnUiThread(new Runnable() {
                public void run() {
                    showPreview(bitmap);
                }
            });

        }

        @Override
        public void saveImage(PictureTransaction xact,
                      final byte[] jpegData) {

            try {
                // With single-shot mode on, the bytes go to the UI thread. isCaptured is set
                // before the image is shown so that Back resets the camera from then on.
                if (useSingleShotMode()) {

                    singleShotMode = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setCaptured(true);
                            showCapturedImage(jpegData);
                        }
                    });

                } else {
                    super.saveImage(xact, jpegData);
                }
            } catch (Exception err) {
                Log.d("Error:", "Error," + err.toString());
                // Even on failure the activity is marked captured, so Back restores the live
                // camera instead of leaving.
                isCaptured = true;
            }

        }
    }


    public void takePicture(View v) {
        layoutFooter.setClickable(false);

        PictureTransaction xact = new PictureTransaction(
                getCameraHost());

        // When flash is disabled, the transaction keeps the library's default flash setting.
        if (flashEnabled) {

            xact.flashMode(flashMode);
        }

        if (singleShotMode) {

            xact.useSingleShotMode(true);
        }

        cameraView.takePicture(xact);
        // The preview is hidden right after the capture is requested and only becomes visible
        // again through resetCamera.
        cameraView.setVisibility(View.GONE);
        showProgress();

    }

    public class SaveImageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // saved and mPhotoPath are written on the background thread and read in onPostExecute
            // on the UI thread after doInBackground returns.
            saved = false;

            try {
                // Exceptions during the write are logged inside saveBitmap and come back as null,
                // which this method turns into an empty path.
                mPhotoPath = saveBitmap(mBitmap);

                Log.i("DisplayActivity", "New file created: " + mPhotoPath);

                saved = mPhotoPath != null;
                if (!saved)
                    mPhotoPath = "";

            } catch (Exception e) {
                e.printStackTrace();
                saved = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String defaultFilePath) {


            // The dialog is shared across tasks through the pd field, so a later save reuses the
            // instance created here the first time.
            if (pd != null && pd.isShowing())
                pd.dismiss();

            if (saved) {
                Intent i = new Intent(CameraActivity.this, CheckOutActivity.class);
                i.putExtra(AppConfig.fileUrlKey, mPhotoPath);
                startActivityForResult(i, AppConfig.checkoutRequestCode);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created lazily once and made non-cancelable, so the user waits until
            // onPostExecute dismisses it.
            if (pd == null) {
                pd = new ProgressDialog(CameraActivity.this);
            }

            if (!pd.isShowing()) {
                pd.setMessage(getText(R.string.wait));
                pd.setCanceledOnTouchOutside(false);
                pd.setCancelable(false);
                pd.show();
            }

        }

    }

    private String saveBitmap(Bitmap bitmap) {

        String filePath = null;

        File imageDir = null;
        String state = Environment.getExternalStorageState();

        // Files go to a Photograph folder at the root of external storage.
        if (state.equals(Environment.MEDIA_MOUNTED)) {

            // Store in external storage
            imageDir = new File(Environment.getExternalStorageDirectory(),
                    "Photograph");
        }

        // Create unique image name
        if (!imageDir.exists())
            imageDir.mkdirs();
        // The name is "image" plus the current millisecond timestamp plus the extension; if a file
        // with that name already exists, nothing is written and null is returned.
        File file = new File(imageDir, "image" + new Date().getTime() + imageExtension);

        if (!file.exists()) {
            try {
                file.createNewFile();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality argument of 0.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bitmapdata = bos.toByteArray();

                // write the bytes in file
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();


                // The path is set only after the bytes have been written and the stream closed; on
                // any exception it stays null.
                filePath = file.getAbsolutePath();

            } catch (Exception e) {
                Log.d("PictureDemo", e.toString());
            }
        }

        // Return the result
        return filePath;
    }

    /**
     * Field initializers run before any method is called, so the extension is set by the time
     * saveBitmap uses it.
     */
    private String imageExtension = ".png";
}
