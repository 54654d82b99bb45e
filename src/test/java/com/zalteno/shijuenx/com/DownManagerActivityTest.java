/*
 * Drives downManagerActivity through the JavaScript interface it registers on its WebView. The
 * activity is launched with a Logincookie extra, which should end up in the loaded page URL. The
 * tests call the bridge methods directly and check the effects through Robolectric shadows: queued
 * download requests, completion toasts, finishing and started activities. The standalone Download
 * helper and MyService get the same kind of checks.
 */
package com.zalteno.shijuenx.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DownManagerActivityTest {
	Application app;
	downManagerActivity a;
	ShadowWebView wv;
	downManagerActivity.JsInteration js;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// activityList is static and outlives each test, so it is emptied before a new activity is
		// launched.
		CacheActivity.activityList.clear();
		Intent i = new Intent(app, downManagerActivity.class).putExtra("Logincookie", "tok42");
		a = Robolectric.buildActivity(downManagerActivity.class, i).setup().get();
		wv = shadowOf((WebView) a.findViewById(R.id.download_view));
		// The page's JavaScript reaches the activity through the interface registered under the
		// name "android".
		js = (downManagerActivity.JsInteration) wv.getJavascriptInterface("android");
	}

	ShadowDownloadManager dm() {
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void loadsPageWithTokenAndBridge() {
		assertTrue(wv.getLastLoadedUrl().endsWith("logintoken=tok42"));
		assertTrue(wv.getLastLoadedUrl().startsWith("https://"));
		assertNotNull(js);
	}

	@Test
	public void downQueuesWifiOnlyAndRejectsEscapingTitle() {
		js.Down("http://h/v.mp4", "Lesson", "mp4");
		assertEquals(1, dm().getRequestCount());
		// a.id holds the id of the last queued request, which is how the test finds that request.
		ShadowDownloadManager.ShadowRequest r = shadowOf(dm().getRequest(a.id));
		assertEquals("Lesson", r.getTitle().toString());
		assertEquals(DownloadManager.Request.NETWORK_WIFI, r.getAllowedNetworkTypes());
		assertFalse(r.getAllowedOverRoaming());
		// A title containing "../" is refused, so no second request is queued.
		js.Down("http://h/v.mp4", "../x", "mp4");
		assertEquals(1, dm().getRequestCount());
	}

	@Test
	public void completeBroadcastToastsTitle() {
		js.Down("http://h/v.mp4", "Lesson7", "mp4");
		// Broadcasts completion for the queued id; the toast appears only after the main looper
		// runs.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, a.id));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Lesson7"));
	}

	@Test
	public void backFinishes() {
		js.Back();
		assertTrue(a.isFinishing());
	}

	@Test
	public void playerStartsPlayerWithExtras() {
		// Player passes its arguments on as extras, so the token given here goes out as
		// Logincookie.
		js.Player("t", "m", "vid9", "k", "s", "st", "e", "sig", "name", "tok42", "f", "img");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("com.player.player.AliyunPlayerSkinActivity", i.getComponent().getClassName());
		assertEquals("vid9", i.getStringExtra("videoId"));
		assertEquals("tok42", i.getStringExtra("Logincookie"));
		assertEquals("name", i.getStringExtra("videoName"));
	}

	@Test
	public void downloadHelperQueuesAndServiceStarts() {
		new Download(app).Down("http://h/a.mp4", "A", "mp4");
		// Same rules as the bridge: the first request is queued and the "../x" title is dropped.
		new Download(app).Down("http://h/a.mp4", "../x", "mp4");
		assertEquals(1, dm().getRequestCount());
		assertNotNull(Robolectric.buildService(MyService.class).create().get());
	}
}
