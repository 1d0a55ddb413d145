/*
 * Computes the MD5 digest of a string's UTF-8 bytes as 32 lowercase hex characters.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import java.security.MessageDigest;

public class HashUtil {
    /**
     * MD5 摘要，32 位小写十六进制（TextInterleaver 与 32 位的 UUID 逐位交错，长度正好够用）
     */
    public static String hash(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes positive and %02x pads to two digits, so
                // byte -1 becomes ff and 10 becomes 0a.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // Checked exceptions from the digest lookup or the encoding are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
