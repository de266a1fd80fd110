package org.brisarex.codec.text.util;

import java.io.UnsupportedEncodingException;

/**
 * バイト列から文字列への変換
 *
 */
public class ByteStringConverter {

    /**
     * UnsupportedEncodingExceptionを、IllegalStateExceptionに変換する。
     * 
     * @param charset 変換実行時に指定されたCharsetの名前
     * @param new_exception 例外
     * @return 変換後の例外
     */
    private static IllegalStateException toIllegalState(final String charset, 
    		final UnsupportedEncodingException new_exception) {
        // The result is unchecked, so callers need no throws clause. The message holds the charset
        // name and the exception text.
        return new IllegalStateException(charset + ": " + new_exception);
    }

    /**
     * 指定されたバイト列を、UTF-8で文字列に変換して返す。
     * 
     * @param data 対象となるバイト列
     * @return 変換された文字列。dataがnullの場合はnull
     * @exception IllegalStateException 正しい変換が行えない場合
     */
    public static String decodeUtf8(final byte[] data) {
        // Every Java platform must support UTF-8, so the charset-lookup failure cannot occur here.
        return ByteStringConverter.decode(data, "UTF-8");
    }
    
    /**
     * 指定されたバイト列を、指定されたエンコード方式で文字列に変換して返す。
     * 
     * @param data 対象となるバイト列
     * @param charset 変換に使用されるcharset名
     * @return 対象のバイト列を指定されたエンコード方式による文字列として表現したもの。dataがnullの場合はnull
     * @exception IllegalStateException 正しい変換が行えない場合
     */
    public static String decode(final byte[] data, final String charset) {
        try {
            // Only an unknown charset name throws; malformed bytes are replaced rather than
            // reported.
            return data == null ? null : new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            throw ByteStringConverter.toIllegalState(charset, e);
        }
    }

}
