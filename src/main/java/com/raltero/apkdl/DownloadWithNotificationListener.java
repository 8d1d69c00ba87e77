/*
 * Final-outcome callbacks for DownLoadApkWithNotificationUtil: the saved path or a
 * DownLoadErrorType code.
 */
package com.raltero.apkdl;

public interface DownloadWithNotificationListener {
	void onDownLoadSuccess(String filePath);

	void onDownLoadFailure(int errorType);
}
