// Stand-in for the request library's file body (plain name): a file sent as a multipart part, with upload progress.
package com.http.client;

import java.io.File;

public class FileBinary {
    public final File file;
    private int what;
    private OnUploadListener listener;

    public FileBinary(File file) {
        this.file = file;
    }

    public void setUploadListener(int what, OnUploadListener listener) {
        this.what = what;
        this.listener = listener;
    }

    public interface OnUploadListener {
        void onStart(int what);
        void onProgress(int what, int progress);
        void onError(int what, Exception e);
        void onCancel(int what);
        void onFinish(int what);
    }

    // Called by the worker thread; the listener hears it on the main thread.
    public void notifyStart() {
        if (listener != null) Http.post(new Runnable() { public void run() { listener.onStart(what); } });
    }

    public void notifyProgress(final int progress) {
        if (listener != null) Http.post(new Runnable() { public void run() { listener.onProgress(what, progress); } });
    }

    public void notifyError(final Exception e) {
        if (listener != null) Http.post(new Runnable() { public void run() { listener.onError(what, e); } });
    }

    public void notifyCancel() {
        if (listener != null) Http.post(new Runnable() { public void run() { listener.onCancel(what); } });
    }

    public void notifyFinish() {
        if (listener != null) Http.post(new Runnable() { public void run() { listener.onFinish(what); } });
    }
}
