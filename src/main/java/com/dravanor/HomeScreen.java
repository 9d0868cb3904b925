/*
 * Shows the home screen, where tapping the capture text opens GuidelinesActivity, the first of the
 * screens leading to the camera.
 */
package com.dravanor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class HomeScreen extends Activity {
    TextView captureText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homescreen);

        captureText = findViewById(R.id.tv_capture);
        captureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so back from the guidelines returns here.
                Intent intent = new Intent(HomeScreen.this, GuidelinesActivity.class);
                startActivity(intent);
            }
        });
    }
}
