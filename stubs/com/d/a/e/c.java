// Stand-in for the request library's obfuscated download listener (= download.DownloadListener); called on the main thread.
package com.d.a.e;

import com.d.a.f_2;

public interface c {
    void a(int what, boolean isResume, long beforeLength, f_2 headers, long allCount); // onStart

    void a(int what, int progress, long fileCount);  // onProgress

    void a(int what, String filePath);               // onFinish

    void a(int what, Exception exception);           // onDownloadError

    void a(int what);                                // onCancel
}
