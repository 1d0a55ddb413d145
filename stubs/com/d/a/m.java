// Stand-in for the request library's obfuscated entry point (= Http); thin over com.http.client.
package com.d.a;

import com.d.a.e.b;
import com.d.a.g.h;
import com.d.a.g.j;
import com.http.client.Http;
import com.http.client.download.DownloadRequest;

public class m {

    // newRequestQueue()
    public static j g() {
        return new j(3);
    }

    // newRequestQueue(threads)
    public static j a(int threads) {
        return new j(threads);
    }

    // createStringRequest(url, method)
    public static h a(String url, r method) {
        return new h(url, method.method);
    }

    // newDownloadQueue()
    public static b h() {
        return new b(3);
    }

    // createDownloadRequest(url, folder, fileName, isRange, deleteOld)
    public static DownloadRequest a(String url, String folder, String fileName, boolean isRange, boolean deleteOld) {
        return Http.createDownloadRequest(url, folder, fileName, isRange, deleteOld);
    }
}
