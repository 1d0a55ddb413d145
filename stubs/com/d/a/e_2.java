// Stand-in for the request library's obfuscated file body (= FileBinary); thin over com.http.client.
package com.d.a;

import com.http.client.FileBinary;

import java.io.File;

public class e_2 extends FileBinary {

    public e_2(File file) {
        super(file);
    }

    // setUploadListener(what, listener)
    public void a(int what, final n listener) {
        setUploadListener(what, new OnUploadListener() {
            public void onStart(int what) { listener.a(what); }
            public void onProgress(int what, int progress) { listener.a(what, progress); }
            public void onError(int what, Exception e) { listener.a(what, e); }
            public void onCancel(int what) { listener.b(what); }
            public void onFinish(int what) { listener.c(what); }
        });
    }
}
