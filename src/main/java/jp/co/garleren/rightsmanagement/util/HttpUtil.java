/*
 * Fetches a URL with GET and returns the body as text. It turns the process-wide http.keepAlive
 * property off for the request, then afterwards puts back the earlier value or clears it.
 * buildQueryString makes the ?key=value&... suffix to append to a URL.
 */
package jp.co.garleren.rightsmanagement.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP通信ユーティリティ.
 */
public class HttpUtil {

    /**
     * HTTPGet通信実行.
     *
     * @param urlString URL
     * @param retryCount 接続タイムアウト時間(ミリ秒)
     * @param timeout 読み込みタイムアウト時間(ミリ秒)
     * @throws IOException エラー
     * @return 通信結果文字列
     */
    public static String httpGet(final String urlString, final int retryCount, final int timeout) throws IOException {
        HttpURLConnection http = null;
        ByteArrayOutputStream bOut = null;
        InputStream in = null;

        // キープアライブ設定の退避
        String httpKeepAlive = null;
        try {
            // Saved before the change; null means the property was unset.
            httpKeepAlive = System.getProperty("http.keepAlive");
        } catch (final Exception ex) {
            LogUtil.logError(ex.toString());
        }
        try {
            // キープアライブ無効化
            try {
                System.setProperty("http.keepAlive", "false");
            } catch (final Exception ex) {
                LogUtil.logError(ex.toString());
            }
            final URL url = new URL(urlString);
            http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("GET");
            // retryCount is used as the connect timeout in milliseconds, and timeout as the read
            // timeout.
            http.setConnectTimeout(retryCount);
            http.setReadTimeout(timeout);
            in = http.getInputStream();

            bOut = new ByteArrayOutputStream();
            int readSize = 0;
            final int bufferSize = 65535;
            byte[] buffer = new byte[bufferSize];
            readSize = in.read(buffer);
            // Copies up to 65535 bytes per read until read returns -1 at the end of the stream.
            while (readSize != -1) {
                bOut.write(buffer, 0, readSize);
                readSize = in.read(buffer);
            }
            // Decoded with the platform default charset.
            return new String(bOut.toByteArray());
        } finally {
            // Runs on success and on failure, so the streams and the connection are released
            // before any IOException reaches the caller.
            if (bOut != null) {
                bOut.flush();
                bOut.close();
            }
            if (in != null) {
                in.close();
            }
            if (http != null) {
                http.disconnect();
            }
            // キープアライブ復帰
            try {
                // Puts back the state saved at the start, clearing the property if it had been
                // unset.
                if (httpKeepAlive == null) {
                    System.clearProperty("http.keepAlive");
                } else {
                    System.setProperty("http.keepAlive", httpKeepAlive);
                }
            } catch (final Exception ex) {
                LogUtil.logError(ex.toString());
            }
        }
    }

    /**
     * クエリ文字列の構築.
     *
     * @param keys キー
     * @param values 値
     * @return クエリ文字列
     */
    public static String buildQueryString(final String[] keys, final Object[] values) {
        // Joins without URL encoding: {"a","b"} with {1,"x"} gives "?a=1&b=x", and empty keys give
        // "?". values needs at least as many entries as keys.
        String queryString = "?";
        for (int i = 0; i < keys.length; i++) {
            if (i != 0) {
                queryString += "&";
            }
            queryString += keys[i] + "=" + values[i];
        }
        return queryString;
    }
}
