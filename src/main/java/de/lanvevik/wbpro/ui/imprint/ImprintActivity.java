/*
 * Shows the imprint text as HTML in a WebView under a black-titled toolbar. The layout, WebView
 * setup and background colour match the how-to screen; only the string resource loaded differs.
 */
package de.lanvevik.wbpro.ui.imprint;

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

public class ImprintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.BLACK);
        setSupportActionBar(toolbar);
        ViewGroup viewGroup = findViewById(R.id.content_container);
        // Passing true attaches the WebView to the container and returns the container, which is
        // then searched for the WebView by id.
        View content = LayoutInflater.from(this).inflate(R.layout.webview, viewGroup, true);

        WebView webView = content.findViewById(R.id.webview);

        // API 23 and later resolve the colour through the theme; earlier versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        } else {
            webView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        String data = getString(R.string.imprint_text);
        webView.loadDataWithBaseURL(null, data, "text/html; charset=UTF-8", "utf-8", null);
    }
}
