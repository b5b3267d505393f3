/*
 * Shows an HTML text asset in a WebView under a styled action bar. onCreate inflates the layout,
 * finds the WebView, styles the action bar and then starts ReadAboutFileTask. The task hides the
 * WebView and centres a spinner on the UI thread, then reads the asset on a background thread.
 * Back on the UI thread it removes the spinner and loads the text into the WebView. The task and
 * the activity share the webView field, so it must be found before the task is executed.
 */
package com.evlevia.tales.activites;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevia.tales.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AboutActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        webView = (WebView) findViewById(R.id.webView);

        setupActionBar();

        new ReadAboutFileTask().execute();
    }

    /**
     * Replaces the default title with the shared custom action bar layout, shown in the custom
     * asset font, on a white background with no shadow.
     */
    private void setupActionBar() {
        //Set up the overall style of action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);

        //Update the title of the action bar
        TextView actionBarTitleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitleTextView);
        actionBarTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "JandaManateeSolid.ttf"));
        actionBarTitleTextView.setText("About App");
        // applyDimension gives pixels, so setTextSize is told that the size is in pixels.
        actionBarTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, this.getResources().getDisplayMetrics()));
        getSupportActionBar().setElevation(0);


        // The custom view's parent is cast to Toolbar, so this relies on the support action bar
        // being backed by a Toolbar; zeroing its content insets lets the custom view start at the
        // left edge with no gap.
        Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);
    }


    /**
     * progressBar and aboutAppLayout are filled in onPreExecute and read in onPostExecute, so they
     * are only valid in a task that has gone through onPreExecute; each execution adds its own
     * spinner.
     */
    class ReadAboutFileTask extends AsyncTask<Void, Void, String> {

        private ProgressBar progressBar = null;
        RelativeLayout aboutAppLayout = null;

        @Override
        protected void onPreExecute() {
            showLoadingProgressBar();
        }

        /**
         * The spinner is built in code and added centred in the root RelativeLayout while the
         * WebView is gone, so it shows alone until onPostExecute removes it.
         */
        private void showLoadingProgressBar() {
            webView.setVisibility(View.GONE);

            aboutAppLayout = (RelativeLayout) findViewById(R.id.aboutAppLayout);
            progressBar = new ProgressBar(AboutActivity.this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            aboutAppLayout.addView(progressBar, params);
        }

        @Override
        protected String doInBackground(Void... params) {
           return readFromAboutFile();
        }

        /**
         * Runs on the background thread. readLine strips line terminators, so lines are joined
         * with nothing between them; a file whose two lines are "<p>a</p>" and "<p>b</p>" becomes
         * "<p>a</p><p>b</p>".
         */
        private String readFromAboutFile() {

            StringBuilder sb = new StringBuilder();
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(getAssets().open("imagecopyright.txt")));

                // do reading, usually loop until end of file reading
                String mLine;
                while ((mLine = in.readLine()) != null) {
                    sb.append(mLine);
                }
            } catch (IOException e) {
                // whatever was read so far is returned
            } finally {
                // The reader is closed whether reading ended normally or by exception; a failure
                // while closing is ignored because the text is already in the builder.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }

            return sb.toString();
        }

        /**
         * Adds a grey message centred in the same layout; it uses aboutAppLayout, so it depends on
         * onPreExecute having run.
         */
        private void showErrorView() {
            TextView errorTextView = new TextView(AboutActivity.this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            errorTextView.setText("Oops! error occurred while loading About App file. Please try again.");
            errorTextView.setTextColor(Color.parseColor("#757575"));
            aboutAppLayout.addView(errorTextView, params);
        }

        /**
         * Runs on the UI thread after doInBackground; the spinner is removed before either branch
         * so it never stays over the page or the message.
         */
        @Override
        protected void onPostExecute(String s) {
            aboutAppLayout.removeView(progressBar);
            if (s != null) {
                webView.setVisibility(View.VISIBLE);
                // The string is loaded as UTF-8 HTML with an empty base URL and history URL.
                webView.loadDataWithBaseURL("", s, "text/html", "UTF-8", "");
            } else {
                showErrorView();
            }

        }
    }


}
