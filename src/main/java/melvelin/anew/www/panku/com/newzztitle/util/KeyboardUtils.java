/*
 * Hides the soft keyboard for the window that holds a given input field, using the system input
 * method service.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    /**
     *  隐藏键盘
     *
     *  @param edit    输入框
     *  @param context context
     */
    public static void hideKeyboard(EditText edit, Context context) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        // The field's window token tells the service which window's keyboard to close, and a flags
        // value of 0 asks for no special hide behaviour.
        inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }
}
