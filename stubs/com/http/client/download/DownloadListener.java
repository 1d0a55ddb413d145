// Stand-in for the request library's download listener (plain name). All calls come on the main thread.
package com.http.client.download;

import com.http.client.Headers;

public interface DownloadListener {
    // isResume is always false and beforeLength 0 (no resumed downloads); allCount is the file size, -1 if unknown.
    void onStart(int what, boolean isResume, long beforeLength, Headers headers, long allCount);

    // progress in percent (0-100), fileCount the bytes written so far.
    void onProgress(int what, int progress, long fileCount);

    void onFinish(int what, String filePath);

    void onDownloadError(int what, Exception exception);

    void onCancel(int what);
}
