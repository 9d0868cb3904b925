/*
 * Shows the terms screen. When the user agrees, it makes sure camera and external-storage write
 * permissions are held before opening CameraActivity. The agree button calls
 * requestCameraPermission, which either starts the camera at once or asks for the permissions
 * through EasyPermissions. The system's answer is forwarded to the library in
 * onRequestPermissionsResult, which calls back into this activity. A permanent denial brings up a
 * settings dialog. The third term's web address becomes a link that opens the website.
 */
package com.dravanor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class TermsActivity extends AppCompatActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    Toolbar toolbar;
    TextView titleText, term3Text;
    Button agreeButton;
    ImageView backButton;


    @SuppressLint("NewApi")
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_terms_activity);
        setSupportActionBar(toolbar);
        titleText = findViewById(R.id.tv_toolbar_title);
        titleText.setText(getString(R.string.terms));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setElevation(12);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupTermsText() {
        backButton = findViewById(R.id.img_navigation_back);
        agreeButton = findViewById(R.id.btn_agree);
        term3Text = findViewById(R.id.tv_term_3);
        String termThreeText = getResources().getString(R.string.term_3);
        SpannableString spannableString = new SpannableString(termThreeText);
        // The web address at the end of the text becomes a clickable link
        int index = termThreeText.indexOf("www");
        // The link runs from the first "www" to the end of the text, and the colour span covers
        // the same range.
        spannableString.setSpan(new WebsiteLinkSpan(), index, termThreeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), index, termThreeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        term3Text.setText(spannableString);
        term3Text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("Permissions", "onPermissionsGranted: ");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial leads to the settings dialog. After an ordinary denial nothing
        // happens here, and pressing agree asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Request code 124 links this method to the requestPermissions call below. After all the
     * permissions are granted, the library runs this method again, which then opens the camera.
     */
    @AfterPermissionGranted(124)
    public void requestCameraPermission() {
        // Both permissions must be held, so hasPermissions is false if either one is missing.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            Intent intent = new Intent(TermsActivity.this, CameraActivity.class);
            startActivity(intent);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera_storage),
                    124, perms);
            Log.d("Permissions", "ask for Permissions: ");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Permissions", "requestCode: " + requestCode + "resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, whatever its request code, re-checks the permissions and opens the camera
        // if they are now held.
        if(resultCode==RESULT_OK){
            requestCameraPermission();
        }
        // The return from the settings screen.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Log.d("Permissions", "DEFAULT_SETTINGS_REQ_CODE: ");
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_agree:
                requestCameraPermission();
                break;
            case R.id.img_navigation_back:
                onBackPressed();

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        setupToolbar();
        setupTermsText();
        setListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The library needs this forwarding to dispatch onPermissionsGranted, onPermissionsDenied
        // and the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    private class WebsiteLinkSpan extends ClickableSpan {

        /**
         * Opens the website string resource with ACTION_VIEW and leaves the choice of app to the
         * system.
         */
        public void onClick(View widget) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getResources().getString(R.string.website_link)));
            startActivity(webIntent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
