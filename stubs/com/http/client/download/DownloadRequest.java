// Stand-in for the request library's download request (plain name): a GET whose body is saved into a folder.
// File name: the one given; else Content-Disposition's filename; else the URL's last path segment.
// A name given, deleteOld false and the file already there: no fetch, the file is reported finished.
package com.http.client.download;

import com.http.client.Headers;
import com.http.client.Http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Offers no way to cancel, so DownloadListener.onCancel is never called, and each run fetches the
 * whole body from the start.
 */
public class DownloadRequest {
    private final String url;
    private final String folder;
    private final String fileName;
    private final boolean deleteOld;

    public DownloadRequest(String url, String folder, String fileName, boolean deleteOld) {
        this.url = url;
        this.folder = folder;
        this.fileName = fileName;
        this.deleteOld = deleteOld;
    }

    // Runs on a worker thread.
    void execute(final int what, final DownloadListener listener) {
        HttpURLConnection conn = null;
        File file = null;
        try {
            if (fileName != null && !deleteOld && (file = new File(folder, fileName)).isFile()) {
                finish(what, listener, file);
                return;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            final int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code + ": " + url);
            String name = fileName != null ? fileName : nameOf(conn.getHeaderField("Content-Disposition"), url);
            file = new File(folder, name);
            file.getParentFile().mkdirs();
            final long total = conn.getContentLengthLong();
            final Headers headers = new Headers(code, conn.getHeaderFields());
            Http.post(new Runnable() {
                public void run() {
                    listener.onStart(what, false, 0, headers, total);
                }
            });
            long written = 0;
            int lastProgress = -1;
            byte[] buf = new byte[8192];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    written += n;
                    final int progress = total > 0 ? (int) (written * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final long count = written;
                        Http.post(new Runnable() {
                            public void run() {
                                listener.onProgress(what, progress, count);
                            }
                        });
                    }
                }
            }
            finish(what, listener, file);
        } catch (final Exception e) {
            // The partial file of a failed transfer is deleted rather than kept for a resumed
            // range request.
            if (file != null && conn != null) file.delete();
            Http.post(new Runnable() {
                public void run() {
                    listener.onDownloadError(what, e);
                }
            });
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void finish(final int what, final DownloadListener listener, final File file) {
        Http.post(new Runnable() {
            public void run() {
                listener.onFinish(what, file.getAbsolutePath());
            }
        });
    }

    private static String nameOf(String disposition, String url) throws IOException {
        String name = null;
        if (disposition != null) {
            for (String part : disposition.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("filename=")) {
                    name = URLDecoder.decode(part.substring(9).replace("\"", ""), "UTF-8");
                }
            }
        }
        if (name == null) {
            String path = new URL(url).getPath();
            name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
        }
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (name.isEmpty()) throw new IOException("no file name: " + url);
        return name;
    }
}
