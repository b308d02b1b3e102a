/*
 * Shows a web page in a WebView under a toolbar: the address and heading come from the "Url" and
 * "Title" extras of the launch intent, and the back icon closes the screen.
 */
package com.dorratec.camera;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class WebViewActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        IconTextView back = (IconTextView) findViewById(R.id.back);
        WebView web = (WebView) findViewById(R.id.web);
        TextView webTitle = (TextView) findViewById(R.id.title);

        // Pages are loaded from the network without the cache, may be zoomed, and are scaled to
        // fit the screen width through the wide viewport and overview mode.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(true);

        // The launch intent must carry extras; these are the keys AboutRippleListener sets.
        Bundle bundle = getIntent().getExtras();
        web.loadUrl(bundle.getString("Url"));
        webTitle.setText(bundle.getString("Title"));

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });
    }
}
