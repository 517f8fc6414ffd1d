/*
 * Shows the app's how-to text as HTML in a WebView under a black-titled toolbar. The WebView is
 * inflated into the content container of a plain layout and gets the primary colour as background
 * before the HTML string resource is loaded.
 */
package de.lanvevik.wbpro.ui.howto;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.lanvevik.wbpro.R;

public class HowToActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.BLACK);
        setSupportActionBar(toolbar);
        ViewGroup viewGroup = findViewById(R.id.content_container);
        // With attachToRoot true, inflate returns the container itself, so the WebView is then
        // looked up inside the container.
        View content = LayoutInflater.from(this).inflate(R.layout.webview, viewGroup, true);

        WebView webView = content.findViewById(R.id.webview);

        // From API 23 on, the colour is resolved against the current theme; older versions use the
        // theme-less call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        } else {
            webView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        String data = getString(R.string.howto_text);
        // A null base URL loads the HTML with no origin.
        webView.loadDataWithBaseURL(null, data, "text/html; charset=UTF-8", "utf-8", null);
    }
}
