// Stand-in for the support library's ActivityCompat under its obfuscated name (it extends ContextCompat's
// obfuscated name, so b(Context, String) = checkSelfPermission is inherited); thin over the real class.
package android.support.v4.b;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class a_2 extends android.support.v4.content.a_2 {

    // requestPermissions
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
