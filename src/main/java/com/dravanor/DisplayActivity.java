/*
 * Shows a captured photo held in the static byte array. The user can retake it by going back, or
 * save it as a PNG on external storage and send the file path to the checkout screen. onCreate
 * decodes imageBytes at half resolution into bitmap and then clears the array. The first press of
 * done runs SaveImageTask, which writes bitmap off the main thread through saveBitmap and records
 * savedFilePath and saveSucceeded. Its final step opens CheckOutActivity with the path or shows an
 * error. Once a path is stored, later done presses skip saving and open checkout directly.
 */
package com.dravanor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravanor.data.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class DisplayActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Input image, read once in onCreate. It must be non-null when the activity starts, or the
     * activity shows a toast and finishes. Being static, it is shared by every instance.
     */
    static byte[] imageBytes = null;
    Bitmap bitmap;
    Button retakeButton, doneButton;
    ImageView previewImage;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    /**
     * An empty string means nothing is saved yet, and onClick uses that to choose between saving
     * and going straight to checkout. SaveImageTask puts it back to "" after a failed save so the
     * next press retries.
     */
    String savedFilePath = "";
    TextView titleText;
    /**
     * Written by the background save and read in onSaveFinished on the main thread to choose
     * between the checkout path and the error path.
     */
    boolean saveSucceeded = false;
    private String imageExtension = ".png";


    /**
     * Returns the absolute path of the written file, or null when writing throws or a file with
     * the generated name already exists. The local savedFilePath shadows the field, so this method
     * leaves the activity's state unchanged.
     */
    private String saveBitmap(Bitmap bmpImage) {
        String savedFilePath = null;
        File dir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory(), "Photograph");
        }

        if (!dir.exists())
            dir.mkdirs();

        // The name is the current time in milliseconds plus the extension, for example
        // image123.png. Saves made in different milliseconds therefore get distinct files.
        File file = new File(dir, "image" + new Date().getTime() + imageExtension);
        if (!file.exists()) {
            try {
                file.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 does not affect the output. The whole
                // image is encoded into memory first and then written in one call.
                bmpImage.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                Log.d("PictureDemo", e.toString());
                // The local is still null at this point, so the caller sees a failed save.
                return savedFilePath;
            }
            savedFilePath = file.getAbsolutePath();
        }
        return savedFilePath;
    }

    @SuppressLint("NewApi")
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_display_activity);
        setSupportActionBar(toolbar);
        titleText = findViewById(R.id.tv_toolbar_title);
        titleText.setText(getString(R.string.photo));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // Elevation is in pixels.
        getSupportActionBar().setElevation(12);
        // The toolbar's up arrow behaves like the back key and returns to the previous screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void bindViews() {
        previewImage = findViewById(R.id.imgPhotoPreview);
        doneButton = findViewById(R.id.btn_done);
        retakeButton = findViewById(R.id.btn_retake);
    }

    private void setListeners() {
        doneButton.setOnClickListener(this);
        retakeButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done: {
                // On the first press the image is saved, and navigation happens once the task
                // finishes. A press after a successful save reuses the stored path.
                if (savedFilePath.equals("")) {
                    new SaveImageTask().execute();
                } else {
                    Intent intent = new Intent(DisplayActivity.this, CheckOutActivity.class);
                    intent.putExtra(AppConfig.fileUrlKey, savedFilePath);
                    startActivityForResult(intent, AppConfig.checkoutRequestCode);
                }
            }
            break;
            case R.id.btn_retake:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display);
        if (imageBytes == null) {
            Toast.makeText(this, R.string.no_image, Toast.LENGTH_LONG).show();
            finish();
        } else {
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                // The landscape lock wins when both extras are true. With neither extra set, the
                // orientation is left unchanged.
                if (bundle.getBoolean("com.dravanor.EXTRA_LOCK_TO_LANDSCAPE", false)) {
                    DisplayActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (bundle.getBoolean("com.dravanor.EXTRA_LOCK_TO_PORTRAIT", false)) {
                    DisplayActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                Log.d("EXTRA_Land)", bundle.getBoolean("com.dravanor.EXTRA_LOCK_TO_LANDSCAPE", false) + "Land");
                Log.d("EXTRA_Port", bundle.getBoolean("com.dravanor.EXTRA_LOCK_TO_PORTRAIT", false) + "Port");
            }

            setupToolbar();
            bindViews();
            setListeners();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inMutable = false;
            // Decodes at half width and half height. A 4000x3000 image becomes a 2000x1500 bitmap,
            // a quarter of the pixels.
            options.inSampleSize = 2;

            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            previewImage.setImageBitmap(bitmap);
            // Cleared after decoding so the large array can be collected, and so a later launch
            // without a new image ends early.
            imageBytes = null;
        }
    }

    /**
     * Runs saveBitmap off the main thread behind a blocking progress dialog. It takes no
     * parameters and returns null, passing its outcome back through the activity's fields.
     */
    public class SaveImageTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            saveSucceeded = false;
            try {
                savedFilePath = saveBitmap(bitmap);
                Log.i("DisplayActivity", "New file created: " + savedFilePath);
                // A null path means saveBitmap threw or the name already existed. The path is then
                // reset to "" so the next done press retries.
                saveSucceeded = savedFilePath != null;
                if (!saveSucceeded)
                    savedFilePath = "";
            } catch (Exception e) {
                e.printStackTrace();
                saveSucceeded = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            onSaveFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created once and reused across saves. It cannot be cancelled, so the
            // user waits until onSaveFinished dismisses it.
            if (progressDialog == null)
                progressDialog = new ProgressDialog(DisplayActivity.this);
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getText(R.string.wait));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        protected void onSaveFinished(String outputFile) {
            if (null != progressDialog && progressDialog.isShowing())
                progressDialog.dismiss();
            // Uses the same intent and request code as the direct path in onClick, so both routes
            // reach checkout identically.
            if (saveSucceeded) {
                Intent intent = new Intent(DisplayActivity.this, CheckOutActivity.class);
                intent.putExtra(AppConfig.fileUrlKey, savedFilePath);
                startActivityForResult(intent, AppConfig.checkoutRequestCode);
            } else {
                Toast.makeText(DisplayActivity.this, R.string.error_occurred, Toast.LENGTH_LONG).show();
            }
        }
    }
}
