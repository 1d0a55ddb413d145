// Stand-in for the request library (NoHttp style): the entry point. One small implementation on HttpURLConnection.
package com.http.client;

import android.os.Handler;
import android.os.Looper;

import com.http.client.download.DownloadQueue;
import com.http.client.download.DownloadRequest;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;

public class Http {

    public static RequestQueue newRequestQueue() {
        return new RequestQueue(3);
    }

    public static RequestQueue newRequestQueue(int threads) {
        return new RequestQueue(threads);
    }

    public static Request createStringRequest(String url, HttpMethod method) {
        return new Request(url, method);
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue(3);
    }

    // The name comes from the response (see below); a file of that name already in the folder is replaced.
    public static DownloadRequest createDownloadRequest(String url, String folder, boolean deleteOld) {
        return new DownloadRequest(url, folder, null, deleteOld);
    }

    // fileName null: the name comes from Content-Disposition, else from the URL's last path segment.
    public static DownloadRequest createDownloadRequest(String url, String folder, String fileName, boolean isRange,
                                                        boolean deleteOld) {
        // isRange is ignored, so nothing resumes, unlike NoHttp, which continues a partial file.
        return new DownloadRequest(url, folder, fileName, deleteOld);
    }

    // Every callback of this library runs on the main thread.
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
