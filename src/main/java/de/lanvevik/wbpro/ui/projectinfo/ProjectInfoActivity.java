/*
 * Shows the contractors' project description, stored as HTML in the root element's properties, in
 * a WebView placed inside the plain layout's content container under a toolbar with a black title.
 * When the property is absent, a localized missing-info message is shown instead.
 */
package de.lanvevik.wbpro.ui.projectinfo;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import de.lanvevik.wbpro.R;
import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.model.element.ElementProperties;
import de.lanvevik.wbpro.model.element.ElementStorage;

public class ProjectInfoActivity extends AppCompatActivity
{
    public static final String CONTRACTORS_PROJECT_DESCRIPTION_KEY = "beschreibung_NU";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.BLACK);
        setSupportActionBar(toolbar);

        ViewGroup frameLayout = findViewById(R.id.content_container);
        // With attachToRoot set to true, inflate returns the container itself, and the WebView is
        // then looked up inside it.
        View contentView = LayoutInflater.from(this).inflate(R.layout.webview, frameLayout, true);

        WebView webView = contentView.findViewById(R.id.webview);

        // From API 23 the colour is resolved against the activity theme; older releases only have
        // the one-argument getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            webView.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        }
        else
        {
            webView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        WBProApplication application = (WBProApplication) getApplication();
        SQLiteDatabase db = application.getDB();
        ElementStorage storage = new ElementStorage(db);
        ElementProperties root = storage.getRootElement();
        JsonObject properties = root.getProperties();
        String description = properties.has(CONTRACTORS_PROJECT_DESCRIPTION_KEY) ? properties.get(CONTRACTORS_PROJECT_DESCRIPTION_KEY).getAsString() : getString(R.string.project_info_missing);
        // Null base URL and history URL; the text is loaded as UTF-8 HTML, so any markup in the
        // description is rendered.
        webView.loadDataWithBaseURL(null, description, "text/html; charset=UTF-8", "utf-8", null);
    }
}
