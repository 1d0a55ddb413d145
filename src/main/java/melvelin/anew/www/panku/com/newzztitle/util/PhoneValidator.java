/*
 * Checks mainland mobile numbers and converts dp values to pixels.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import android.content.Context;

public class PhoneValidator {
    /**
     * 是否为大陆手机号（1[3-9] 开头的 11 位数字）
     */
    public static boolean isValid(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    public static int dpToPx(int dp, Context context) {
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
