/*
 * Encrypts and decrypts text with single DES in ECB mode with PKCS5 padding, turning UTF-8
 * plaintext into Base64 ciphertext and back. Every method builds a fresh Cipher through des, which
 * turns the key string into an 8-byte DES key. The KeyType methods use a built-in key with no-wrap
 * Base64. encryptDes turns any failure into a logged null, while the other methods throw.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 加解密（DES/ECB/PKCS5Padding，明文 UTF-8，密文 Base64）。
 * 密钥取密钥串 UTF-8 字节的前 8 个字节（不足 8 个补 0），
 * 例如 TextInterleaver 生成的 32 位混编串只用它的前 8 个字符。
 */
public class DesUtil {
    /**
     * 与服务器约定的内置密钥
     */
    public enum KeyType {
        /**
         * Each constant carries its key string; des uses only the first 8 UTF-8 bytes of it.
         */
        DES_KEY_SMS("zzzcSms1"), DES_KEY_ONLINE("zzzcPcL1");

        private final String key;

        KeyType(String key) {
            this.key = key;
        }
    }

    public static String encryptWithKey(String data, KeyType type) throws Exception {
        return encrypt(data, type.key, true);
    }

    public static String decryptWithKey(String data, KeyType type) throws Exception {
        return decryptDes(data, type.key, true);
    }

    /**
     * @param noWrap true：Base64 不换行（NO_WRAP），false：每 76 个字符换行（DEFAULT）
     * @return 密文，加密失败时为 null
     */
    public static String encryptDes(String data, String key, boolean noWrap) {
        try {
            return encrypt(data, key, noWrap);
        } catch (Exception e) {
            Logger.logErrorToFile("加密失败：" + e.toString());
            return null;
        }
    }

    public static String decryptDes(String data, String key, boolean noWrap) throws Exception {
        // Failures in Base64 decoding or in doFinal propagate to the caller.
        byte[] bytes = Base64.decode(data, noWrap ? Base64.NO_WRAP : Base64.DEFAULT);
        return new String(des(Cipher.DECRYPT_MODE, key).doFinal(bytes), "UTF-8");
    }

    private static String encrypt(String data, String key, boolean noWrap) throws Exception {
        byte[] bytes = des(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8"));
        return Base64.encodeToString(bytes, noWrap ? Base64.NO_WRAP : Base64.DEFAULT);
    }

    private static Cipher des(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // Arrays.copyOf pads a short key with zero bytes and cuts a long one, so "abc" becomes its
        // three bytes plus five zeros and anything past the 8th byte is ignored; a multibyte
        // character can be split.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 8), "DES"));
        return cipher;
    }
}
