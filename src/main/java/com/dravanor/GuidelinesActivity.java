/*
 * Shows the general guidelines screen, with a toolbar whose up arrow goes back, a next button that
 * opens TermsActivity and a back image that also goes back. onCreate runs setupToolbar, then
 * bindViews, then setListeners. That order matters because setListeners uses the buttons that
 * bindViews looks up. bindViews also turns the tail of the eighth guideline, from the e-mail
 * address onward, into a coloured, non-underlined link. EmailLinkSpan handles that link and opens
 * a send screen.
 */
package com.dravanor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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

public class GuidelinesActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    TextView titleText, guidelineEightText;
    Button nextButton;
    ImageView backButton;


    @SuppressLint("NewApi")
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_guidelines_activity);
        setSupportActionBar(toolbar);
        // The title view is searched inside the toolbar, so it has to be a child of it.
        titleText = toolbar.findViewById(R.id.tv_toolbar_title);
        titleText.setText(getString(R.string.general_guidelines));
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

    private void bindViews() {
        nextButton = findViewById(R.id.btn_next);
        backButton = findViewById(R.id.img_navigation_back);
        guidelineEightText = findViewById(R.id.tv_guideline_8);


        String guidelineText = getResources().getString(R.string.guideline_8);
        SpannableString spannableString = new SpannableString(guidelineText);
        // The e-mail address at the end of the text becomes a clickable link
        int index = guidelineText.indexOf("info@");
        Log.d("StringLength:", " " + guidelineText.length());
        Log.d("index:", " " + index);
        // The link covers the text from the first "info@" to the end. For a 60-character text with
        // the address starting at index 45, characters 45 to 59 become clickable and coloured.
        spannableString.setSpan(new EmailLinkSpan(), index, guidelineText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), index, guidelineText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        guidelineEightText.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        guidelineEightText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setListeners() {
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                startActivity(new Intent(this, TermsActivity.class));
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
        setContentView(R.layout.activity_guidelines);
        setupToolbar();
        bindViews();
        setListeners();
    }

    /**
     * Targets the package com.google.android.gm directly. It uses the first of that package's
     * activities that accepts an ACTION_SEND of type text/html; without one, the system picks the
     * app.
     */
    private class EmailLinkSpan extends ClickableSpan {

        /**
         * Builds an ACTION_SEND intent, then walks every activity that can handle it. It keeps the
         * first one from the fixed package that has a non-empty class name.
         */
        public void onClick(View tv) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            String type = "text/html";
            emailIntent.setType(type);
            List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(emailIntent, 0);
            String className = null;
            for (ResolveInfo app : pkgAppsList) {
                if (app.activityInfo.packageName.equals("com.google.android.gm")) {
                    className = app.activityInfo.name;

                    if (className != null && !className.isEmpty()) {
                        break;
                    }
                }
            }
            // With no match the intent stays implicit, and the system resolves the handler.
            if (className != null)
                emailIntent.setClassName("com.google.android.gm", className);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_email)});
            // setDataAndType sets the contact string as data while keeping text/html as the type,
            // so both data and type end up on the intent.
            emailIntent.setDataAndType(Uri.parse(getString(R.string.contact_email)), type);
            startActivity(emailIntent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps the default link drawing but turns off the underline.
            ds.setUnderlineText(false);
        }
    }
}
