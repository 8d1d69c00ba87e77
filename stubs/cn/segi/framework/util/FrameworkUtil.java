// Stand-in for the framework's class cn.segi.framework.util.FrameworkUtil,
// which is not served anywhere: the folder for downloaded APKs on external storage.
package cn.segi.framework.util;

import android.os.Environment;

import java.io.File;

public class FrameworkUtil {

	public static String getApkPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "apk";
	}
}
