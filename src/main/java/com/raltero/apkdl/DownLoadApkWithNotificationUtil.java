/*
 * Downloads an APK over HTTPS on a new thread into the directory given by
 * FrameworkUtil.getApkPath(), checks it as a package archive, and mirrors progress in a system
 * notification. startDownload shows the optional dialog and posts notification 1000. downloadFile
 * then streams the body while setProgress rewrites that same notification and the dialog. On
 * success the notification becomes a dismissable entry whose tap installs the saved file; on
 * failure it is cancelled. The listener only hears the final outcome, posted through mHandler to
 * the thread that built the instance.
 */
package com.raltero.apkdl;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.segi.framework.util.FrameworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("unused")
public class DownLoadApkWithNotificationUtil {

	private String mUrl;
	private String mFilePath;
	private Context mContext;
	private int mFileSize;
	private Dialog mProgressDialog;
	private int mLastProgress;
	private boolean mAutoDismiss = true;
	/**
	 * Set only by showNotification when mContext is non-null; every notification update checks it
	 * first.
	 */
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Reused for every rebuild so later updates keep the title and icons set in showNotification.
	 */
	private NotificationCompat.Builder mBuilder;
	private Handler mHandler = new Handler();
	/**
	 * Drawable resource used as small icon, large icon and Notification.icon on every rebuild.
	 */
	private int mLargeIcon;

	private DownloadWithNotificationListener mDownloadListener;

	/**
	 * @param context
	 * @param url
	 * @param progressDialog 进度条
	 * @param listener
	 */
	public DownLoadApkWithNotificationUtil(Context context, String url, Dialog progressDialog, DownloadWithNotificationListener listener) {
		mContext = context;
		if (!TextUtils.isEmpty(url))
			mUrl = url.trim();
		mProgressDialog = progressDialog;
		mDownloadListener = listener;
	}

	/**
	 * @param context
	 * @param url
	 * @param progressDialog 进度条
	 * @param autoDismiss dialog是否自动消失
	 * @param listener
	 */
	public DownLoadApkWithNotificationUtil(Context context, String url, Dialog progressDialog, boolean autoDismiss, DownloadWithNotificationListener listener) {
		mContext = context;
		mAutoDismiss = autoDismiss;
		if (!TextUtils.isEmpty(url))
			mUrl = url.trim();
		mProgressDialog = progressDialog;
		mDownloadListener = listener;
	}

	/**
	 * 开始下载
	 */
	public void startDownload(int notificationTitle, int largeIcon) {
		// notificationTitle is a string resource id and largeIcon a drawable resource id; a
		// rejected URL reports ILLEGAL_URL before any notification is posted.
		if (!illegalFileUrl()) {
			showDialog();
			showNotification(notificationTitle, largeIcon);
			// Runs on a new plain Thread rather than a shared executor.
			new Thread() {
				@Override
				public void run() {
					File file = downloadFile();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A null file means the failure was already reported and the notification
					// cancelled.
					if (file != null) {
						verifyApkFile(mContext, file);
					}
				};
			}.start();
		} else {
			onFailure(DownLoadErrorType.ILLEGAL_URL);
		}
	}

	private File downloadFile() {
		File file = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			FileOutputStream fos = null;
			BufferedInputStream bis = null;
			InputStream is = null;
			try {
				URL url = new URL(mUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				int max = conn.getContentLength();
				setMax(max);
				int cur = 0;
				is = conn.getInputStream();
				String fileName = mUrl.substring(mUrl.lastIndexOf("/"), mUrl.length());
				mFilePath = FrameworkUtil.getApkPath() + File.separator + fileName;
				file = new File(mFilePath);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
				fos = new FileOutputStream(file);
				bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					cur += len;
					if (mFileSize > 0 && cur - mLastProgress > getCallBackThreshold()) {
						mLastProgress = cur;
						setProgress(cur);
					}
				}
				// Reports the final count; with an unknown length, -1 / -1 * 100 still shows 100%
				// in the notification.
				setProgress(conn.getContentLength());
			} catch (Exception e) {
				e.printStackTrace();
				file = null;
				onFailure(DownLoadErrorType.DOWNLOAD_FAIL);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (bis != null) {
						bis.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			onFailure(DownLoadErrorType.SD_CARD_NOT_EXITS);
		}
		return file;
	}

	private void verifyApkFile(Context context, File file) {
		if (file != null && context != null) {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo info = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
			if (info != null) {
				onSuccess((int) file.length());
			} else {
				onFailure(DownLoadErrorType.FILE_VERIFY_FAIL);
			}
		}
	}

	public static Intent installApk(Context context, String path) {
		Intent intent = new Intent();
		File file = new File(path);
		if (file != null) {
			Uri uri = Uri.fromFile(file);
			if (uri != null) {
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		return intent;
	}

	private int getCallBackThreshold() {
		return 512 * 1024;
	}

	private void showDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
	}

	private void showNotification(int notificationTitle, int largeIcon) {
		if (mContext != null) {
			mLargeIcon = largeIcon;
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(mContext);
			// Starts a determinate bar at 0 of 100 with text 0%, and a content intent that wraps
			// an empty Intent.
			mBuilder
					.setContentTitle(mContext.getResources().getString(notificationTitle))
					.setOngoing(true)
					.setPriority(Notification.PRIORITY_MAX)
					.setProgress(100, 0, false)
					.setTicker("正在下载...")
					.setContentText("0%")
					.setSmallIcon(largeIcon)
					.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), largeIcon))
					.setContentIntent(getDefalutIntent());
			mNotification = mBuilder.build();
			// Assigning flags replaces every flag the builder set with FLAG_ONGOING_EVENT alone,
			// which keeps the entry from being swiped away during the download.
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			mNotification.icon = largeIcon;
			// Id 1000 is shared by setProgress, onFailure and onSuccess, so each one replaces or
			// removes this single entry.
			mNotificationManager.notify(1000, mNotification);
		}
	}
	
	public PendingIntent getDefalutIntent() {
		// A random request code from 0 to 99999 keeps this PendingIntent apart from others;
		// FLAG_UPDATE_CURRENT refreshes a matching one.
		return PendingIntent.getActivity(mContext, (int) (Math.random() * 100000), new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent getInstallApkIntent() {
		// Reads mFilePath, so it is only meaningful after downloadFile has set it, as in
		// onSuccess.
		return PendingIntent.getActivity(mContext, (int) (Math.random() * 100000), installApk(mContext, mFilePath), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void dimissDialog() {
		if (mAutoDismiss && mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void setProgress(int curFileSize) {
		// The dialog max is the byte total (see setMax), so the dialog gets raw byte counts while
		// the notification gets a percentage.
		if (mProgressDialog != null) {
			if (mProgressDialog instanceof ProgressDialog) {
				((ProgressDialog) mProgressDialog).setProgress(curFileSize);
			}
		}
		if (mNotificationManager != null) {
			// E.g. 2,097,152 of 8,388,608 bytes gives 25, shown as 25%; with the 512 KiB threshold
			// the notification is rebuilt about every half megabyte.
			int progress = (int) ((float) curFileSize / mFileSize * 100);
			mBuilder.setProgress(100, progress, false)
			.setContentText(Integer.toString(progress) + "%");
			mNotification = mBuilder.build();
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			mNotification.icon = mLargeIcon;
			mNotificationManager.notify(1000, mNotification);
		}
	}

	/**
	 * The listener is not told the size, since its interface has no size callback.
	 */
	private void setMax(int max) {
		mFileSize = max;
		if (mProgressDialog != null) {
			if (mProgressDialog instanceof ProgressDialog) {
				((ProgressDialog) mProgressDialog).setMax(max);
			}
		}
	}

	private boolean illegalFileUrl() {
		if (!TextUtils.isEmpty(mUrl) && mUrl.startsWith("https://") && mUrl.lastIndexOf("apk") != -1) {
			return false;
		} else {
			if (mUrl != null) {
				mUrl = mUrl.trim();
			}
			return true;
		}
	}

	private void onFailure(final int errorType) {
		dimissDialog();
		if (mNotificationManager != null) {
			// Cancelling id 1000 removes the ongoing progress entry; if the notification was never
			// posted, the manager is null and this is skipped.
			mNotificationManager.cancel(1000);
		}
		if (mDownloadListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadListener.onDownLoadFailure(errorType);
				}
			});
		}
	}

	private void onSuccess(int fileSize) {
		dimissDialog();
		if (mNotificationManager != null) {
			// A max of 0 removes the progress bar, and the content intent switches to installing
			// the saved file.
			mBuilder.setProgress(0, 0, false)
					.setContentText("下载完成，点击安装！")
					.setContentIntent(getInstallApkIntent());
			mNotification = mBuilder.build();
			// FLAG_AUTO_CANCEL replaces the ongoing flag, so the entry can be swiped away and
			// disappears once tapped.
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotification.icon = mLargeIcon;
			mNotificationManager.notify(1000, mNotification);
		}
		if (mDownloadListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadListener.onDownLoadSuccess(mFilePath);
				}
			});
		}
	}
}
