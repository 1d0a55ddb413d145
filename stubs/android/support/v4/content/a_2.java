// Stand-in for the support library's ContextCompat under its obfuscated name; thin over the real class.
package android.support.v4.content;

import android.content.Context;

public class a_2 extends ContextCompat {

    // checkSelfPermission
    public static int b(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
