/*
 * Callback contract for DownLoadFileUtil: file size, percentage progress, saved path or error
 * code.
 */
package com.raltero.apkdl;

public interface DownloadListener {
	void getFileSize(int max);

	void updateProgress(int progress);

	void onDownLoadSuccess(String filePath);

	void onDownLoadFailure(int errorType);
}
