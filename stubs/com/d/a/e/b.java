// Stand-in for the request library's obfuscated download queue (= download.DownloadQueue; the code never names
// this type, only calls it through m.h()); thin over com.http.client.
package com.d.a.e;

import com.d.a.f_2;
import com.http.client.Headers;
import com.http.client.download.DownloadListener;
import com.http.client.download.DownloadQueue;
import com.http.client.download.DownloadRequest;

public class b extends DownloadQueue {

    public b(int threads) {
        super(threads);
    }

    // add(what, request, listener)
    public void a(int what, DownloadRequest request, final c listener) {
        add(what, request, new DownloadListener() {
            public void onStart(int what, boolean isResume, long beforeLength, Headers headers, long allCount) {
                listener.a(what, isResume, beforeLength, new f_2(headers), allCount);
            }
            public void onProgress(int what, int progress, long fileCount) { listener.a(what, progress, fileCount); }
            public void onFinish(int what, String filePath) { listener.a(what, filePath); }
            public void onDownloadError(int what, Exception exception) { listener.a(what, exception); }
            public void onCancel(int what) { listener.a(what); }
        });
    }
}
