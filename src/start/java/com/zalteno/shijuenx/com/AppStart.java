package com.zalteno.shijuenx.com;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the downloads screen as the host app would: an Intent carrying the login token
 * (-Dlogincookie=...), then prints the page it loaded and whether the JS bridge is there.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), downManagerActivity.class);
        // The extra key is "Logincookie" with a capital L; the property is "logincookie". With no
        // property set, the extra is still present but empty.
        intent.putExtra("Logincookie", System.getProperty("logincookie", ""));
        // setup() runs create through resume, so the page has been requested by the time the
        // WebView is read.
        downManagerActivity activity = Robolectric.buildActivity(downManagerActivity.class, intent).setup().get();
        ShadowWebView webView = Shadows.shadowOf((WebView) activity.findViewById(R.id.download_view));
        System.out.println("page: " + webView.getLastLoadedUrl());
        // Checks the bridge under the name "android" only.
        System.out.println("bridge 'android' registered: " + (webView.getJavascriptInterface("android") != null));
    }
}
