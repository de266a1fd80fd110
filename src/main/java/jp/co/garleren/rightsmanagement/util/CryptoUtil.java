package jp.co.garleren.rightsmanagement.util;

import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化ユーティリティ.
 */
public class CryptoUtil {

    /**
     * 暗号化.
     * @param value 入力文字
     * @param key 鍵
     * @return 出力文字
     */
    public static String encrypt(final String value, final Key key) {
        try {
            return encodeBase64String(encryptBytes(value.getBytes(), key));
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Base64文字列を形成.
     * @param data byteデータ
     * @return 変換された文字
     */
    public static String encodeBase64String(byte[] data) {
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(data));
    }

    /**
     * 暗号鍵生成.
     * @param password  パスワード
     * @return 暗号鍵
     * @throws UnsupportedEncodingException 例外
     */
    public static Key createKey(final String password) throws UnsupportedEncodingException {
        String passStr = password;
        final int fifteenNum = 15;
        if (password.length() <= 0) {
            return null; // 空文字列の暗号化が実行された場合とりあえずnullを返す。
        } else {
            while (16 >= passStr.length()) {
                passStr = passStr + password;
            }
            byte[] selectedBytes = passStr.substring(0, fifteenNum).getBytes("Unicode");
            return new SecretKeySpec(selectedBytes, "AES");
        }
    }

    /**
     * byte配列を暗号化.
     *
     * @param value 文字コード変換したデータ
     * @param key 鍵セット
     * @return 暗号化したbyte配列
     */
    public static byte[] encryptBytes(final byte[] value, final Key key) {
        try {
            final Cipher chiper = Cipher.getInstance("AES");
            chiper.init(Cipher.ENCRYPT_MODE, key);
            return chiper.doFinal(value);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 暗号化された文字を復号化.
     * @param value 入力文字
     * @param key 鍵
     * @return 出力文字
     */
    public static String decrypt(final String value, final Key key) {
        try {
            final byte[] decBase64Bytes = decodeBase64(value);
            return new String(decryptBytes(decBase64Bytes, key));
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Base64文字列からbyteの配列を形成.
     * @param data データ
     * @return byteの配列
     */
    public static byte[] decodeBase64(String data) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(data.getBytes());
    }

    /**
     * Byte配列を復号化.
     *
     * @param value 変換済データ
     * @param key 鍵セット
     * @return 復号化したbyte配列
     */
    public static byte[] decryptBytes(final byte[] value, final Key key) {
        try {
            final Cipher chiper = Cipher.getInstance("AES");
            chiper.init(Cipher.DECRYPT_MODE, key);
            return chiper.doFinal(value);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
}
