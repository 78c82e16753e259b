/*
 * Downloads a URL into a file inside a given directory, then hands the saved path to a listener.
 * downloadSmallFile shortens the name, keeps the path inside the directory, reuses or deletes an
 * existing file, encodes the URL's last path segment, and copies an HTTP 200 body in 4 KB chunks.
 * Exceptions go to the listener's error callback instead of propagating.
 */
package io.github.evvolio.cordova.plugins.fileopener2;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FileSave {

    private static final String TAG = "FileSave";

    /**
     * Returns null when the directory is missing or unwritable, or when the name leaves it. On a
     * non-200 response it returns the File without writing it or notifying the listener.
     */
    public File downloadSmallFile(String fileUrl, File saveFileDir, String fileName, boolean ifExistsThenDel,
                                  FileDownLoadListener downLoadListener) {
        File finalFile = null;
        try {
            Log.d(TAG, "do downloadSmallFile");
            if (saveFileDir.exists() && saveFileDir.canWrite()) {
                fileName = getFileName(fileName);
                String savePath = saveFileDir.getAbsolutePath() + File.separator + fileName;
                // Runs before any delete or write, so a name like "../x" throws here and leaves
                // finalFile null.
                checkInsideDir(saveFileDir, new File(savePath));
                finalFile = new File(savePath);
                if (finalFile.exists()) {
                    if (ifExistsThenDel) {
                        Log.d(TAG, "del exists file");
                        finalFile.delete();
                    } else {
                        Log.d(TAG, "return exists file");
                        // With ifExistsThenDel false, the existing file is returned and the
                        // listener is never called.
                        return finalFile;
                    }
                }
                Log.d(TAG, "fileUrl oir=" + fileUrl);
                fileUrl = getValidUrl(fileUrl);
                Log.d(TAG, "fileUrl valid=" + fileUrl);
                Log.d(TAG, "fileName" + fileName);
                InputStream in = getInputStreamFromUrl(fileUrl);
                if (in != null) {
                    try (in; OutputStream out = new FileOutputStream(finalFile)) {
                        byte[] buffer = new byte[1024 * 4];
                        int read = 0;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        out.flush();
                    } catch (IOException e) {
                        finalFile.delete();
                        throw e;
                    }
                    if (null != downLoadListener) {
                        downLoadListener.completed(savePath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null != downLoadListener) {
                downLoadListener.error(e.getMessage(), e);
            }
        }
        return finalFile;
    }

    /**
     * Comparing canonical paths with a trailing separator rejects ".." segments and also sibling
     * directories such as "dir2" for "dir".
     */
    private void checkInsideDir(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name");
        }
    }

    // Long file names are replaced by a random name that keeps the extension
    private String getFileName(String fileName) {
        // For example, "quarterly-report-final.pdf" (26 characters) becomes 32 lowercase hex
        // digits plus ".pdf". Names of 20 or fewer characters, or without a dot, are kept.
        if ((fileName.length() > 20) && (fileName.contains("."))) {
            String ext = fileName.substring(fileName.lastIndexOf("."));
            fileName = UUID.randomUUID().toString().replace("-", "").toLowerCase() + ext;
        }
        return fileName;
    }

    // Percent-encodes the last path segment (before the query) unless it is already encoded
    private String getValidUrl(String url) {
        try {
            // A URL without "?" ends its last segment at the end of the URL.
            String oldname = url.substring(url.lastIndexOf("/") + 1, url.contains("?") ? url.lastIndexOf("?") : url.length());
            if (!isUrlEncoded(oldname)) {
                // Spaces become "%20" and parentheses stay literal, so "my file.pdf" becomes
                // "my%20file.pdf".
                url = url.replace(oldname, URLEncoder.encode(oldname, StandardCharsets.UTF_8.name()).replace("+", "%20").replace("%28", "(").replace("%29", ")"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    private boolean isUrlEncoded(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // A single %XX sequence anywhere counts as already encoded.
        return str.matches(".*%[0-9A-Fa-f]{2}.*");
    }

    private InputStream getInputStreamFromUrl(String fileUrl) throws MalformedURLException, IOException, URISyntaxException {
        HttpURLConnection urlCon = (HttpURLConnection) new URL(fileUrl).openConnection();
        // Any status other than 200 yields null, which the caller treats as nothing to save.
        if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return urlCon.getInputStream();
        }
        return null;
    }

}
