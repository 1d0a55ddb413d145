// Stand-in for the request library's obfuscated upload listener (= FileBinary.OnUploadListener).
package com.d.a;

public interface n {
    void a(int what);                  // start

    void a(int what, int progress);    // progress, percent

    void a(int what, Exception e);     // error

    void b(int what);                  // cancel

    void c(int what);                  // finish
}
