package com.zenrivio.android.salive.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.intel.android.log.Logger;
import com.zenrivio.android.salive.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Verifies the RSA signature appended to the downloaded file and strips it from the file.
     *
     * @param context
     * @param downloadedFile
     * @param publicKeyFile asset holding the X.509 encoded public key
     * @throws Exception if the signature is invalid
     */
    public static void checkAndStripSign(Context context, File downloadedFile, String publicKeyFile) throws Exception {
        RandomAccessFile raf = null;
        InputStream keyStream = null;
        AssetFileDescriptor fd = null;
        try {
            // Open the downloaded file for reading and truncating.
            raf = new RandomAccessFile(downloadedFile, "rwd");

            // The last 4 bytes of the file hold, as a little-endian int, the size
            // of the trailing signature block (these 4 bytes included).
            long fileLength = raf.length();
            if (fileLength < 4)
                throw new Exception("Invalid signature on update file download, file: " + downloadedFile.getAbsolutePath());
            raf.seek(fileLength - 4);
            int signaturePos = 0;
            byte[] intValue = new byte[4];
            raf.read(intValue);
            signaturePos = (intValue[3] & 0xff) << 24;
            signaturePos |= (intValue[2] & 0xff) << 16;
            signaturePos |= (intValue[1] & 0xff) << 8;
            signaturePos |= (intValue[0] & 0xff);
            if (signaturePos < 4 || signaturePos > fileLength)
                throw new Exception("Invalid signature on update file download, file: " + downloadedFile.getAbsolutePath());

            // Seek the current pointer to signature position and read signature
            // from the file in byte array.
            raf.seek(fileLength - signaturePos);
            byte[] signature = new byte[signaturePos - 4];
            raf.read(signature);

            // Not required any more, reset the pointer to 0
            raf.seek(0);

            // Length of the file without the signature bytes.
            long newLength = fileLength - signaturePos;

            // Get the public key, used to check the signature, from the assets.
            fd = context.getAssets().openFd(publicKeyFile);

            byte[] encodedPublicKey = new byte[(int) fd.getLength()];
            keyStream = fd.createInputStream();
            keyStream.read(encodedPublicKey);

            // Generate public key object from the encoded key bytes
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey key = kf.generatePublic(publicKeySpec);

            // Verify the signature.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            byte[] buffer = new byte[4096];
            long remaining = newLength;
            for (int len; remaining > 0 && (len = raf.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0;) {
                sig.update(buffer, 0, len);
                remaining -= len;
            }

            boolean result = sig.verify(signature);
            if (!result)
                throw new Exception("Invalid signature on update file download, file: " + downloadedFile.getAbsolutePath());

            // Change the file length, by deleting the signature bytes.
            raf.setLength(newLength);
        } finally {
            if (keyStream != null) {
                try {
                    keyStream.close();
                } catch (Exception ex) {
                    if (Logger.isLoggable(TAG, android.util.Log.ERROR))
                        Log.e("Error closing inputstream for file:" + publicKeyFile, ex);
                }
            }

            if (fd != null) {
                try {
                    fd.close();
                } catch (Exception ex) {
                    if (Logger.isLoggable(TAG, android.util.Log.ERROR))
                        Log.e("Error closing file descriptor for asset file:" + publicKeyFile, ex);
                }
            }

            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ex) {
                    if (Logger.isLoggable(TAG, android.util.Log.ERROR))
                        Log.e("Error closing radomaccessfile for file:" + downloadedFile.getAbsolutePath(), ex);
                }
            }
        }
    }

    /**
     * Decrypts a DESede encrypted file into the output file.
     *
     * @param inputFile
     * @param outputFile
     * @param key
     */
    public static void decryptFile(File inputFile, File outputFile, byte[] key) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        CipherInputStream cis = null;
        FileOutputStream fos = null;
        try {
            // Use the key to create a DESede key specification
            DESedeKeySpec desKeySpec = new DESedeKeySpec(key);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);

            // Create the decipher
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            // Create a CipherInputStream to do the decryption:
            cis = new CipherInputStream(new FileInputStream(inputFile), cipher);

            fos = new FileOutputStream(outputFile);
            byte[] buffer = new byte[4096];
            for (int len; (len = cis.read(buffer)) > 0;)
                fos.write(buffer, 0, len);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                    if (Logger.isLoggable("FileUtils", android.util.Log.ERROR))
                        Log.e("Error closing file output stream for file:" + outputFile.getAbsolutePath(), ex);
                }
            }

            if (cis != null) {
                try {
                    cis.close();
                } catch (Exception ex) {
                    // Ignored.
                }
            }
        }
    }

    /**
     * Downloads a JSON object.
     *
     * @param downloadURL
     * @return the parsed object, or null if the server answered 404
     * @throws IOException
     * @throws JSONException 
     */
    public static JSONObject downloadJSONData(String downloadURL) throws IOException, JSONException {
        HttpURLConnection urlConnection = null;
        JSONObject json = null;
        try {
            URL url = new URL(downloadURL);
            urlConnection = (HttpURLConnection) url.openConnection();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Ok response: proceed with the download and the update
                InputStreamReader instream = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader rd = new BufferedReader(instream);
                StringBuilder strData = new StringBuilder();

                String inline;
                while ((inline = rd.readLine()) != null)
                    strData.append(inline);

                rd.close();
                json = (JSONObject) new JSONTokener(strData.toString()).nextValue();
            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            } else {
                throw new IOException();
            }
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return json;
    }

    /**
     * Downloads the given URL into a file.
     *
     * @param downloadFile
     * @param targetURL
     * @throws Exception if the server does not answer 200
     */
    public static void downloadPackage(File downloadFile, String targetURL) throws Exception {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream outputStream = null;
        try {
            URL url = new URL(targetURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Use a BufferedInputStream to read from the URL.
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));

                byte[] buffer = new byte[4096];
                for (int len; (len = in.read(buffer)) > 0;)
                    outputStream.write(buffer, 0, len);
            } else {
                throw new Exception("Invalid HTTP status code on update connection, code returned: " + responseCode);
            }
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    if (Logger.isLoggable(TAG, android.util.Log.ERROR))
                        Log.e("Error closing connection to url :" + targetURL, ex);
                }
            }
        }
    }

    /**
     * Extracts a zip file into the target directory; the directory is removed on failure.
     *
     * @param zipFile
     * @param targetDirectory
     */
    public static void extractZip(File zipFile, File targetDirectory) throws IOException {
        BufferedInputStream bis = null;
        ZipInputStream zis = null;
        try {
            targetDirectory.mkdir();
            bis = new BufferedInputStream(new FileInputStream(zipFile));
            zis = new ZipInputStream(bis);

            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Reject entries that would be written outside the target directory.
                File entryFile = new File(targetDirectory, entry.getName());
                if (!entryFile.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // Assume directories are stored parents first then children.
                    (new File(targetDirectory, entry.getName())).mkdir();
                } else {
                    File file = new File(targetDirectory, entry.getName());
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[4096];
                        for (int len; (len = zis.read(buffer)) > 0;)
                            fos.write(buffer, 0, len);
                    } finally {
                        fos.close();
                        fos.close();
                    }
                }
            }
        } catch (Exception ex) {
            removeDir(targetDirectory);
            throw ex;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception ex) {
                    if (Logger.isLoggable(TAG, android.util.Log.ERROR))
                        Log.e("Error closing compressed stream for file :" + zipFile.getAbsolutePath(), ex);
                }
            }

            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception ex) {
                    if (Logger.isLoggable(TAG, android.util.Log.ERROR))
                        Log.e("Error closing file zip stream for file :" + zipFile.getAbsolutePath(), ex);
                }
            }
        }
    }

    /*!
     *
     *  \brief      Overwrites the contents of one directory on top of another in the file system.
     *
     *  \param src  file or folder to be use to overwrite.
     *
     *  \param dst  file or folder to be overwritten.
     */
    public static boolean overwrite(File src, File dst) {
        if (!dst.isDirectory()) {
            if (!dst.mkdir()) {
                // Could not create the destination directory
                // so the overwrite failed.
                return false;
            }
        }
        boolean success = true;
        File list[] = src.listFiles();
        if (list == null) {
            return false;
        }
        for (File sf : list) {
            if (sf.isDirectory()) {
                if (!overwrite(sf, new File(dst, sf.getName()))) {
                    success = false;
                    break;
                }
            } else if (sf.isFile()) {
                File df = new File(dst, sf.getName());
                if (df.exists()) {
                    if (!df.delete()) {
                        success = false;
                        break;
                    }
                }
                if (!sf.renameTo(df)) {
                    success = false;
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Recursively deletes a directory and its contents.
     *
     * @param dir
     */
    public static void removeDir(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    removeDir(f);
                } else {
                    f.delete();
                }
            }
            dir.delete();
        }
    }

}
