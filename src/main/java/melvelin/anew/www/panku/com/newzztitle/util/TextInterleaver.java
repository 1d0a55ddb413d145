/*
 * Builds a mixed string from two sources. Even positions take characters from the upper-cased hash
 * of a key, and odd positions take characters from the lower-cased input with its hyphens removed.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

public class TextInterleaver {
    /**
     * 对key进行哈希计算并转为大写，然后偶数位取哈希结果中的字符，奇数位取原数据中的字符，
     * 交错拼接得到一串混编过的字符串
     *
     * @param originData 未进行字符混编的字符串
     * @param key        原始密钥
     * @return 字符混编后的字符串
     */
    public static String interleave(String originData, String key) {
        originData = originData.replace("-", "");
        StringBuffer buffer = new StringBuffer();
        String md5 = HashUtil.hash(key);
        md5 = md5.toUpperCase();

        char[] keys = md5.toCharArray();

        char[] temps = originData.toLowerCase().toCharArray();

        // The output is as long as the stripped input. For example, "Ab-Cd" becomes "abcd", which
        // yields k0, b, k2, d, where kN is hash character N.
        for (int i = 0, len = temps.length; i < len; i++) {
            if (i % 2 != 0) {
                buffer.append(String.valueOf(temps[i]));
            } else {
                buffer.append(String.valueOf(keys[i]));
            }
        }

        return buffer.toString();
    }

}
