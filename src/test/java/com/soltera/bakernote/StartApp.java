/*
 * Runs MainActivity through Robolectric with AppServer started as a proxy, then reports on the
 * resulting screen. Push registration is driven by hand: the first recorded service intent is
 * handled in RegistrationIntentService, and the main looper is pumped until the server holds a
 * token. Output covers the title, token arrival, page titles, any showing dialog and the current
 * page's visible texts. The server is stopped in finally even when a step throws.
 */
package com.soltera.bakernote;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltera.bakernote.gcm.RegistrationIntentService;
import com.soltera.bakernote.stubserver.AppServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): launches MainActivity in Robolectric, with the server
 * stand-in running behind the proxy setting, and prints what the screen shows. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		// Exits with 0 only when the run passed and 1 otherwise, so a calling shell can check the
		// result.
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		AppServer server = AppServer.startAsProxy();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Lets work posted to the main looper during setup run before any state is read.
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			// Robolectric only records started services; run push registration as the host would.
			Intent service = Shadows.shadowOf(activity).getNextStartedService();
			if (service != null) {
				Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
				// Polls at most 500 rounds of 10 ms, about 5 seconds, stopping as soon as the
				// server holds a token; idling each round runs callbacks posted back to the main
				// thread.
				for (int i = 0; i < 500 && server.tokens().isEmpty(); i++) {
					ShadowLooper.idleMainLooper();
					Thread.sleep(10);
				}
			}
			System.out.println("== " + activity.getTitle());
			System.out.println("push token on the server: " + !server.tokens().isEmpty());
			ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				System.out.println("page " + (i + 1) + ": " + pager.getAdapter().getPageTitle(i));
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
			}
			System.out.println("== " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
			printTexts(activity.pagerAdapter.getItem(pager.getCurrentItem()).getView());
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped together with all its children, and empty texts
		// print nothing.
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
