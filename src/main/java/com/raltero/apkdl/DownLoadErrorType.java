/*
 * Integer error codes passed to onDownLoadFailure by the download utilities.
 */
package com.raltero.apkdl;

public interface DownLoadErrorType {
	/**
	 * 非法url
	 */
	int ILLEGAL_URL = 0x01;
	/**
	 * 文件校验失败
	 */
	int FILE_VERIFY_FAIL = 0x02;
	/**
	 * 下载失败
	 */
	int DOWNLOAD_FAIL = 0x03;
	/**
	 * SD卡不存在
	 */
	int SD_CARD_NOT_EXITS = 0x04;

}
