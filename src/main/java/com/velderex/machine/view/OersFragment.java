/*
 * Shows the page at IMachine.OERS_URL in a WebView built in code and lets the host send Back into
 * the page history. webView is null until onCreateView runs; canBack checks for that but
 * onBackPressed does not, so callers check canBack first.
 */
package com.velderex.machine.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velderex.machine.constants.IMachine;

/**
 * 资源页：在 WebView 中打开资源网站
 */
public class OersFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        // 页面内的链接仍在本页打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(IMachine.OERS_URL);
        return webView;
    }

    public boolean canBack() {
        return webView != null && webView.canGoBack();
    }

    public void onBackPressed() {
        webView.goBack();
    }
}
