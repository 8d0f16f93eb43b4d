/*
 * Shows one line of text in a FrameLayout, so the run has a foreground activity whose window can
 * receive touches.
 */
package com.dralatec.traceback.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The example app's screen: a text on a plain layout, which the user touches. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        TextView text = new TextView(this);
        text.setText("Traceback example");
        content.addView(text);
        setContentView(content);
    }
}
