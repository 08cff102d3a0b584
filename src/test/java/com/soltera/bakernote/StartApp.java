package com.soltera.bakernote;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltera.bakernote.stubserver.AppServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		AppServer server = AppServer.startAsProxy();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			System.out.println("== " + activity.getTitle());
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
