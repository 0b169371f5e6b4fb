/*
 * A static about section: onCreateView fills the version line from the app version and loads an
 * HTML page, read from a raw resource, into a WebView. As a Section it is never selectable, adds
 * only itself when sections are collected, and turns down every selection request by returning
 * false.
 */
package com.solvarel.android.app.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvarel.android.app.R;
import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.util.BitmapUtils;

import java.util.List;

public class AboutFragment extends Fragment implements Section {

    private TextView versionView;
    private WebView webView;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getTitle() {
        // Reading the string through the BulbManager context, not getContext(), means the title
        // does not depend on this fragment being attached.
        Context context = BulbManager.getInstance().getContext();
        return context.getString(R.string.title_section_about);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View window = inflater.inflate(R.layout.fragment_about, container, false);
        versionView = (TextView) window.findViewById(R.id.about_version);
        // The about_version string is used as a String.format pattern, with the app version as its
        // one argument.
        versionView.setText(String.format(getString(R.string.about_version), BulbManager.getInstance().getAppVersion()));

        webView = (WebView) window.findViewById(R.id.about_webview);
        String data = BitmapUtils.readRawResource(getContext(), R.raw.impress);
        // The whole text of the raw resource is passed as page content, with its MIME type and
        // encoding given as text/html and UTF-8.
        webView.loadData(data, "text/html", "UTF-8");
        // A transparent page lets the layout background show through.
        webView.setBackgroundColor(Color.TRANSPARENT);

        return window;
    }

    @Override
    public List<Section> collectSections(List<Section> sections) {
        // Adds only itself and returns the same list, so a parent can keep appending to it.
        sections.add(this);
        return sections;
    }

    @Override
    public boolean consumeSelection(boolean byUser) {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
