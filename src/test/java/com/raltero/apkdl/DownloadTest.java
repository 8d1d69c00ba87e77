/*
 * Tests the three downloaders (DownLoadApkUtil, DownLoadApkWithNotificationUtil, DownLoadFileUtil)
 * end to end against a local HTTPS server. A class-wide TLS context is both the server's identity
 * and the JDK's default client trust. Each test starts a fresh server that serves byte arrays from
 * mFiles, starts a download and records callbacks with a Recorder. The test then pumps the paused
 * main looper until a success or failure event arrives, and checks the event sequence, the saved
 * bytes, the dialog, the notification or the intents.
 */
package com.raltero.apkdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import cn.segi.framework.util.FrameworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
// The JDK makes the https connections; Robolectric's Conscrypt provider would break its TLS setup.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DownloadTest {

	/**
	 * Request path to response body, refilled in setUp before each test and read by the server's
	 * handler thread.
	 */
	private final Map<String, byte[]> mFiles = new HashMap<>();
	/**
	 * Built once per class; the server presents its key and every HttpsURLConnection trusts it
	 * through the default socket factory.
	 */
	private static SSLContext sTls;
	private HttpsServer mServer;
	/**
	 * A fresh resumed activity per test, used as the downloaders' context and the dialogs' owner.
	 */
	private Activity mActivity;

	/** Records every callback, each on the main thread, as "size:", "progress:", "success:" or "failure:". */
	static class Recorder implements DownloadListener, DownLoadApkUtil.DownloadListener, DownloadWithNotificationListener {
		final List<String> events = new ArrayList<>();
		boolean done;

		void add(String event) {
			// Fails if a downloader calls back from its worker thread instead of posting to the
			// main looper.
			assertTrue(Looper.myLooper() == Looper.getMainLooper());
			events.add(event);
		}

		public void getFileSize(int max) {
			add("size:" + max);
		}

		public void updateProgress(int progress) {
			add("progress:" + progress);
		}

		public void onDownLoadSuccess(String filePath) {
			add("success:" + filePath);
			done = true;
		}

		public void onDownLoadFailure(int errorType) {
			add("failure:" + errorType);
			done = true;
		}

		/**
		 * Robolectric's main looper is paused, so posted callbacks run only when idle() drains
		 * them; the short sleep gives the background download time to post more. It gives up after
		 * 15 s and fails the assertion, which Example catches.
		 */
		Recorder await() throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			while (!done && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("no end callback within 15 s", done);
			return this;
		}

		String last() {
			return events.get(events.size() - 1);
		}

		String savedPath() {
			// Only meaningful when the last event is a success; it strips the prefix to leave the
			// reported file path.
			return last().substring("success:".length());
		}
	}

	/** A certificate for 127.0.0.1 that the test server shows and the downloaders trust. */
	@BeforeClass
	public static void makeCertificate() throws Exception {
		File store = File.createTempFile("tls", ".p12");
		// createTempFile leaves an empty file; deleting it lets keytool create the store instead
		// of meeting an existing empty one.
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusting the same store that holds the key makes the self-signed certificate its own
		// trust anchor.
		trustManagers.init(keys);
		sTls = SSLContext.getInstance("TLS");
		sTls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// Installed as the JVM-wide default, so HttpsURLConnections opened later by the code under
		// test accept the test server without any per-connection setup.
		HttpsURLConnection.setDefaultSSLSocketFactory(sTls.getSocketFactory());
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mFiles.put("/valid.apk", Files.readAllBytes(Paths.get(getClass().getResource("/valid.apk").toURI())));
		mFiles.put("/broken.apk", "not an apk".getBytes("UTF-8"));
		// 600 KiB, which is 614400 bytes, large enough for several progress steps.
		byte[] big = new byte[600 * 1024];
		for (int i = 0; i < big.length; i++) {
			// A repeating 0 to 255 pattern, so a chunk written at the wrong offset shows up in the
			// byte comparison.
			big[i] = (byte) i;
		}
		mFiles.put("/big.bin", big);
		// Port 0 lets the OS pick a free port; url() reads it back from getAddress().
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(sTls));
		mServer.createContext("/", exchange -> {
			byte[] body = mFiles.get(exchange.getRequestURI().getPath());
			// Passing the exact length sends a Content-Length header, which the tests expect back
			// as the "size:" event.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the listener at once, so the next test's server starts without
		// waiting.
		mServer.stop(0);
	}

	private String url(String path) {
		return "https://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	private ProgressDialog horizontalDialog() {
		ProgressDialog dialog = new ProgressDialog(mActivity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		return dialog;
	}

	@Test
	public void apkDownloadSavesVerifiedApkAndDismissesDialog() throws Exception {
		Recorder recorder = new Recorder();
		ProgressDialog dialog = horizontalDialog();
		new DownLoadApkUtil(mActivity, url("/valid.apk"), dialog, recorder).startDownload();
		recorder.await();

		byte[] served = mFiles.get("/valid.apk");
		// The first two events must be the size from Content-Length and then a single 100 percent
		// step, for this small file.
		assertEquals(Arrays.asList("size:" + served.length, "progress:100"), recorder.events.subList(0, 2));
		String path = recorder.savedPath();
		assertTrue(path.startsWith(FrameworkUtil.getApkPath()));
		assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()));
		assertArrayEquals(served, Files.readAllBytes(new File(path).toPath()));
		assertEquals(100, dialog.getProgress());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void apkDownloadRejectsBodyThatIsNoApkAndKeepsDialogWithoutAutoDismiss() throws Exception {
		Recorder recorder = new Recorder();
		ProgressDialog dialog = horizontalDialog();
		// With the extra false argument, the test expects the dialog to still be showing after the
		// failure.
		new DownLoadApkUtil(mActivity, url("/broken.apk"), dialog, false, recorder).startDownload();
		assertEquals("failure:" + DownLoadErrorType.FILE_VERIFY_FAIL, recorder.await().last());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void illegalUrlsFailInEveryDownloader() throws Exception {
		// Five rejected inputs: null, empty, a non-https scheme, an https URL to a served file
		// that is not an .apk, and plain http. Each one must yield exactly one ILLEGAL_URL failure
		// and no size or progress events, in both APK downloaders.
		for (String url : new String[] {null, "", "ftp://127.0.0.1/a.apk", url("/big.bin"), url("/valid.apk").replace("https:", "http:")}) {
			Recorder recorder = new Recorder();
			new DownLoadApkUtil(mActivity, url, null, recorder).startDownload();
			// The URL is the assertion message, so a failure names the offending case.
			assertEquals(url, Arrays.asList("failure:" + DownLoadErrorType.ILLEGAL_URL), recorder.await().events);
			recorder = new Recorder();
			new DownLoadApkWithNotificationUtil(mActivity, url, null, recorder).startDownload(android.R.string.ok, android.R.drawable.stat_sys_download);
			assertEquals(url, Arrays.asList("failure:" + DownLoadErrorType.ILLEGAL_URL), recorder.await().events);
		}
		Recorder recorder = new Recorder();
		new DownLoadFileUtil(mActivity, "ftp://127.0.0.1/big.bin", mActivity.getFilesDir().getPath(), recorder).startDownload();
		assertEquals(Arrays.asList("failure:" + DownLoadErrorType.ILLEGAL_URL), recorder.await().events);
	}

	@Test
	public void apkDownloadNeedsExternalStorageAndAServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Recorder recorder = new Recorder();
		new DownLoadApkUtil(mActivity, url("/valid.apk"), null, recorder).startDownload();
		assertEquals("failure:" + DownLoadErrorType.SD_CARD_NOT_EXITS, recorder.await().last());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int port;
		// Binding to port 0 finds a free port; closing the socket leaves nothing listening there,
		// so the download's connect is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		recorder = new Recorder();
		new DownLoadApkUtil(mActivity, "https://127.0.0.1:" + port + "/valid.apk", null, recorder).startDownload();
		assertEquals("failure:" + DownLoadErrorType.DOWNLOAD_FAIL, recorder.await().last());
	}

	@Test
	public void notificationDownloadEndsWithInstallNotificationOrNoneOnFailure() throws Exception {
		NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		Recorder recorder = new Recorder();
		new DownLoadApkWithNotificationUtil(mActivity, url("/broken.apk"), null, recorder).startDownload(android.R.string.ok, android.R.drawable.stat_sys_download);
		assertEquals("failure:" + DownLoadErrorType.FILE_VERIFY_FAIL, recorder.await().last());
		// After a verify failure no notification may remain under the id 1000 that the success
		// case reads.
		assertEquals(null, shadowOf(manager).getNotification(1000));

		recorder = new Recorder();
		new DownLoadApkWithNotificationUtil(mActivity, url("/valid.apk"), null, recorder).startDownload(android.R.string.ok, android.R.drawable.stat_sys_download);
		String path = recorder.await().savedPath();
		assertTrue(path.startsWith(FrameworkUtil.getApkPath()));

		Notification notification = shadowOf(manager).getNotification(1000);
		// On success the downloader's notification must carry this exact text and a content intent
		// that opens the saved file with the package installer MIME type.
		assertEquals("下载完成，点击安装！", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(new File(path)), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void fileDownloadReportsRisingProgressAndSavesInFolder() throws Exception {
		Recorder recorder = new Recorder();
		File dir = new File(mActivity.getFilesDir(), "downloads");
		new DownLoadFileUtil(mActivity, url("/big.bin"), dir.getPath(), recorder).startDownload();
		recorder.await();

		byte[] served = mFiles.get("/big.bin");
		// Every event but the final success: the size, then three rising percentages ending at
		// exactly 100.
		assertEquals(Arrays.asList("size:" + served.length, "progress:41", "progress:83", "progress:100"), recorder.events.subList(0, recorder.events.size() - 1));
		File saved = new File(recorder.savedPath());
		// The saved name comes from the URL's last path segment, inside the folder passed to the
		// constructor.
		assertEquals(new File(dir, "big.bin"), saved);
		assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void installAndBrowserIntents() {
		String path = "/sdcard/apk/app.apk";
		// Both static installApk variants must build the same view intent; the new-task flag lets
		// it be started from a context that is not an activity.
		for (Intent intent : new Intent[] {DownLoadApkUtil.installApk(mActivity, path), DownLoadApkWithNotificationUtil.installApk(mActivity, path)}) {
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.fromFile(new File(path)), intent.getData());
			assertEquals("application/vnd.android.package-archive", intent.getType());
			assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}

		DownLoadApkUtil.goIntoSystemBrowser("http://127.0.0.1/page", mActivity);
		// Robolectric records started activities instead of launching them, so the browser intent
		// can be read back here.
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/page"), started.getData());
	}
}
