/*
 * Screen that offers to send a crash report. It takes the error text from the launching intent's
 * "thrown" extra, posts it through POSTSendBugReport while a progress bar shows, and then closes
 * the task.
 */
package com.dortaren.ezypos_prod;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.dortaren.ezypos_prod.request.POSTSendBugReport;

public class BugLog extends AppCompatActivity {
    private ProgressBar progressBar;
    public static final String TAG = BugLog.class.getSimpleName();
    private String thrown_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bug_log);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        progressBar.setVisibility(View.GONE);
        // With no extras at all, thrown_ stays null and is passed on as null.
        if (getIntent().getExtras() != null)
            thrown_ = getIntent().getExtras().getString("thrown", "");
    }

    public void onSendBugReport(View view) {
        progressBar.setVisibility(View.VISIBLE);

        new POSTSendBugReport().requestComplete(this, new POSTSendBugReport.ISendBugReport() {
            @Override
            public void onSendBugReport() {
                progressBar.setVisibility(View.GONE);
                // Finishes this activity together with the activities below it in the task that
                // share its affinity.
                finishAffinity();
            }
        }, thrown_, "");

    }


}
