// Stand-in for the support library's AlertDialog (b_2) and AlertDialog.Builder (b_2.a_2) under their obfuscated
// names; thin over the real classes (the code keeps b_2 but calls nothing on it).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class b_2 {

    public static class a_2 extends AlertDialog.Builder {

        public a_2(Context context) {
            super(context);
        }

        // setTitle
        public a_2 a(CharSequence title) {
            setTitle(title);
            return this;
        }

        // setMessage
        public a_2 b(CharSequence message) {
            setMessage(message);
            return this;
        }

        // setPositiveButton
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }

        // setNegativeButton
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            setNegativeButton(text, listener);
            return this;
        }

        // show()
        public b_2 c() {
            show();
            return new b_2();
        }
    }
}
