/*
 * Shows the dashboard screen: on creation the activity runs the parent setup first, then inflates
 * the activity_dashboard layout.
 */
package pl.pw.btool;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Ten activity wykorzystuje "layout" ekspercki
 */
public class ActivityDashboardExpert extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ekspercki layout
        setContentView(R.layout.activity_dashboard);
    }
}
