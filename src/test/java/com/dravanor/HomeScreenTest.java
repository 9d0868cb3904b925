/*
 * Checks that the home screen's capture text shows the capture string, and that clicking it starts
 * GuidelinesActivity, read from the shadow's queue of started intents.
 */
package com.dravanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void tappingCaptureTextOpensGuidelines() {
        HomeScreen activity = Robolectric.setupActivity(HomeScreen.class);
        TextView capture = activity.findViewById(R.id.tv_capture);
        assertEquals(activity.getString(R.string.capture), capture.getText().toString());

        // The click starts the activity at once, so the next line can read the intent without
        // idling a looper.
        capture.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuidelinesActivity.class.getName(), next.getComponent().getClassName());
    }
}
