/*
 * Opens a local file in whatever app handles its MIME type. It picks a FileProvider content URI or
 * a plain file URI by Android version, and shows a toast when no app can open the file.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

/**
 * 用系统中能处理该类型的应用打开文件（类型按扩展名判断）
 */
public class FileOpener {
    public static void open(Context context, String filePath) {
        File file = new File(filePath);
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, file URIs may not leave the app, so a content URI with read
            // permission is granted instead; the authority must match a provider the app declares.
            uri = FileProvider.getUriForFile(context, "com.zzzc.takephoto.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
