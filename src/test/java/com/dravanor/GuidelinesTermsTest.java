/*
 * Robolectric tests for the guidelines and terms screens. Each test builds an activity with
 * setupActivity and checks its toolbar title. It then checks and clicks the coloured link in one
 * text view through linkFrom, and reads the intents the clicks start from the activity's shadow.
 * The back paths are tested twice: once through the img_navigation_back view and once through the
 * toolbar's own navigation button, each on a fresh activity because the first one is already
 * finishing.
 */
package com.dravanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GuidelinesTermsTest {

    /** The link span must run from the given marker to the end of the text, in the primary colour. */
    private static ClickableSpan linkFrom(TextView view, String marker) {
        // The view's text must carry spans, or this cast fails the test.
        Spanned text = (Spanned) view.getText();
        // Takes the first ClickableSpan only; a text with no link gives an empty array, and
        // indexing it fails the test.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        ForegroundColorSpan colour = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        // The link must start at the marker's first occurrence: in a text such as "Mail info@x"
        // the marker "info@" sits at index 5, so the span must start at 5.
        assertEquals(text.toString().indexOf(marker), text.getSpanStart(link));
        assertEquals(text.length(), text.getSpanEnd(link));
        // Only the colour span's start is tied to the link; its end is not checked.
        assertEquals(text.getSpanStart(link), text.getSpanStart(colour));
        // Compares the packed ARGB value of R.color.primary with the span's colour.
        assertEquals(view.getResources().getColor(R.color.primary), colour.getForegroundColor());
        return link;
    }

    /**
     * Clicks every ImageButton child, which is how the support Toolbar holds its navigation icon;
     * with none, nothing is clicked and the caller's isFinishing check fails.
     */
    private static void tapToolbarNavigation(Activity activity, int toolbarId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    private static String startedClass(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next start; with none queued it returns null and getComponent throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void guidelinesShowTitleLinkNextAndBack() {
        GuidelinesActivity activity = Robolectric.setupActivity(GuidelinesActivity.class);
        assertEquals(activity.getString(R.string.general_guidelines),
                ((TextView) activity.findViewById(R.id.tv_toolbar_title)).getText().toString());
        // The returned link is not clicked here; the call is made for its span assertions alone.
        linkFrom(activity.findViewById(R.id.tv_guideline_8), "info@");

        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(TermsActivity.class.getName(), startedClass(activity));

        activity.findViewById(R.id.img_navigation_back).performClick();
        assertTrue(activity.isFinishing());

        // A second activity is needed since the first is already finishing after the back click.
        GuidelinesActivity other = Robolectric.setupActivity(GuidelinesActivity.class);
        tapToolbarNavigation(other, R.id.toolbar_guidelines_activity);
        assertTrue(other.isFinishing());
    }

    @Test
    public void contactLinkOpensGmailComposer() throws Exception {
        GuidelinesActivity activity = Robolectric.setupActivity(GuidelinesActivity.class);
        TextView guideline = activity.findViewById(R.id.tv_guideline_8);
        // Without Gmail the system picks the mail app.
        linkFrom(guideline, "info@").onClick(guideline);
        // Taking this intent off the queue leaves the read after the second click to see only the
        // second intent.
        Intent anyMailApp = shadowOf(activity).getNextStartedActivity();
        assertNull(anyMailApp.getComponent());
        assertEquals("text/html", anyMailApp.getType());

        // Registers a Gmail compose activity whose filter matches ACTION_SEND, the default
        // category and text/html, which are the action and type the second intent is asserted to
        // carry, so the package manager can now resolve it.
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName composer = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        packageManager.addActivityIfNotPresent(composer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/html");
        packageManager.addIntentFilterForActivity(composer, filter);

        // Clicking again after the registration must now address that component directly.
        linkFrom(guideline, "info@").onClick(guideline);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(composer, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/html", sent.getType());
        // The recipient array must hold exactly the contact_email string and nothing more.
        assertArrayEquals(new String[]{activity.getString(R.string.contact_email)},
                sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void termsShowTitleWebsiteLinkAgreeAndBack() {
        TermsActivity activity = Robolectric.setupActivity(TermsActivity.class);
        assertEquals(activity.getString(R.string.terms),
                ((TextView) activity.findViewById(R.id.tv_toolbar_title)).getText().toString());
        // The agree button must be visible as soon as the screen is set up.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_agree).getVisibility());

        TextView term = activity.findViewById(R.id.tv_term_3);
        linkFrom(term, "www").onClick(term);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The view intent's data must equal the website_link string exactly.
        assertEquals(activity.getString(R.string.website_link), web.getDataString());

        activity.findViewById(R.id.img_navigation_back).performClick();
        assertTrue(activity.isFinishing());

        TermsActivity other = Robolectric.setupActivity(TermsActivity.class);
        // As in the guidelines case, the toolbar path is tried on a new activity.
        tapToolbarNavigation(other, R.id.toolbar_terms_activity);
        assertTrue(other.isFinishing());
    }
}
