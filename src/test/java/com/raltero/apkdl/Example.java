/*
 * Runs all three downloaders one after another against a URL given as the example.url system
 * property, printing each callback as it happens. It reuses DownloadTest.Recorder for the
 * main-thread wait, but a timeout is printed instead of failing the run. After an APK success it
 * prints the install intent, then any notification text, and finally the intent
 * goIntoSystemBrowser starts.
 */
package com.raltero.apkdl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's side of the library, with Robolectric as the Android host:
 * mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false -Dexample.url=URL
 * and, for an https URL, -Djavax.net.ssl.trustStore=STORE -Djavax.net.ssl.trustStorePassword=PASSWORD (see the README)
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Example {

	@Test
	public void run() throws Exception {
		// With no property the URL is empty, and DownloadTest expects an empty URL to give a
		// single ILLEGAL_URL failure.
		String url = System.getProperty("example.url", "");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		System.out.println("DownLoadFileUtil, " + url);
		DownloadTest.Recorder printer = printer();
		new DownLoadFileUtil(activity, url, new File(activity.getFilesDir(), "downloads").getPath(), printer).startDownload();
		await(printer);

		System.out.println("DownLoadApkUtil, " + url);
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		printer = printer();
		new DownLoadApkUtil(activity, url, dialog, printer).startDownload();
		awaitApk(printer);

		System.out.println("DownLoadApkWithNotificationUtil, " + url);
		printer = printer();
		new DownLoadApkWithNotificationUtil(activity, url, null, printer).startDownload(android.R.string.untitled, android.R.drawable.stat_sys_download);
		awaitApk(printer);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The downloader's notification id; it is null when nothing was posted, for example after
		// a failure.
		Notification notification = shadowOf(manager).getNotification(1000);
		if (notification != null) {
			System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		DownLoadApkUtil.goIntoSystemBrowser(url, activity);
		System.out.println("goIntoSystemBrowser started " + describe(shadowOf(activity).getNextStartedActivity()));
	}

	private static DownloadTest.Recorder printer() {
		// Overrides add and still calls super, so the main-thread check and the event list that
		// await and last rely on stay in force.
		return new DownloadTest.Recorder() {
			@Override
			void add(String event) {
				super.add(event);
				System.out.println("  " + event);
			}
		};
	}

	private static void await(DownloadTest.Recorder printer) throws InterruptedException {
		try {
			printer.await();
		} catch (AssertionError e) {
			System.out.println("  " + e.getMessage());
		}
	}

	private static void awaitApk(DownloadTest.Recorder printer) throws InterruptedException {
		await(printer);
		// done is checked first because after a timeout the event list may be empty, and last()
		// would throw on it.
		if (printer.done && printer.last().startsWith("success:")) {
			// Only builds the intent for printing; nothing is started, and no context is passed.
			System.out.println("  install: " + describe(DownLoadApkUtil.installApk(null, printer.savedPath())));
		}
	}

	private static String describe(Intent intent) {
		// toUri(0) puts the action, data, type and flags into one printable line.
		return intent.getAction() + " " + intent.toUri(0);
	}
}
