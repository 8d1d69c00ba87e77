/*
 * Downloads any file whose URL contains "http" into a caller-chosen directory on the shared
 * executor, with no dialog and no archive check. startDownload validates the URL. downloadFile
 * then streams the body, sets mFileSize and mFilePath, and reports progress about every 250 KiB.
 * Success follows as soon as the file is written, and all listener calls are posted through
 * mHandler to the thread that built the instance.
 */
package com.raltero.apkdl;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import cn.segi.framework.executor.ExecutorSupport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("unused")
public class DownLoadFileUtil {

	private String mUrl;
	private String mFilePath;
	private String mFileDirPath;
	private int mFileSize;
	private int mLastProgress;
	private Handler mHandler = new Handler();

	/**
	 * Resolves to the package-level DownloadListener.
	 */
	private DownloadListener mDownloadListener;

	/**
	 * @param context
	 * @param url
	 * @param fileDirPath 文件夹路径
	 * @param listener
	 */
	public DownLoadFileUtil(Context context, String url, String fileDirPath, DownloadListener listener) {
		if (!TextUtils.isEmpty(url))
			mUrl = url.trim();
		// The file is saved as this directory plus the last URL segment, and missing parent
		// directories are created.
		mFileDirPath = fileDirPath;
		mDownloadListener = listener;
	}

	/**
	 * 开始下载
	 */
	public void startDownload() {
		if (!illegalFileUrl()) {
			ExecutorSupport.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					File file = downloadFile();
					if (file != null) {
						// Success is reported right after writing, with no delay and no package
						// check.
						onSuccess((int) file.length());
					}
				}
			});
		} else {
			onFailure(DownLoadErrorType.ILLEGAL_URL);
		}
	}

	private File downloadFile() {
		File file = null;
		// External storage must be mounted even when fileDirPath points elsewhere.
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
				mFilePath = mFileDirPath + File.separator + fileName;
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
				setProgress(mFileSize);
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

	private int getCallBackThreshold() {
		// 256,000 bytes; with full 1024-byte reads, the first report comes at 257,024 bytes.
		return 250 * 1024;
	}

	private void setProgress(int curFileSize) {
		// E.g. 512,000 of 1,024,000 bytes gives 50; when mFileSize is -1, only the final call
		// runs, giving 100.
		final int progress = (int) ((float) curFileSize / mFileSize * 100);
		if (mDownloadListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadListener.updateProgress(progress);
				}
			});
		}
	}

	private void setMax(int max) {
		mFileSize = max;
		if (mDownloadListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadListener.getFileSize(max);
				}
			});
		}
	}

	private boolean illegalFileUrl() {
		// Only requires "http" somewhere in the URL, so http and https URLs both pass, as does any
		// other text containing it.
		if (!TextUtils.isEmpty(mUrl) && mUrl.indexOf("http") != -1) {
			return false;
		} else {
			return true;
		}
	}

	private void onFailure(final int errorType) {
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
