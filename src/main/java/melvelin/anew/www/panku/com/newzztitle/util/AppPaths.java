/*
 * Builds storage paths under the device's primary external storage: a root folder for the app and
 * a download folder inside it.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import android.os.Environment;

public class AppPaths {
    public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/ZzzcForUser";
    public static String extraPath = "";

    public static final String downloadDir = rootDir+ "/download";
}
