// Stand-in for the request library's request queue (plain name): worker threads run the requests,
// the callbacks are posted to the main looper. cancelAll() drops the callbacks of every pending request.
package com.http.client.rest;

import com.http.client.Http;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestQueue {
    private final ThreadPoolExecutor executor;
    private final List<Request> pending = new CopyOnWriteArrayList<>();

    public RequestQueue(int threads) {
        executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "RequestQueue");
                        t.setDaemon(true);
                        return t;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    public void add(final int what, final Request request, final ResponseCallback<String> callback) {
        pending.add(request);
        executor.execute(new Runnable() {
            public void run() {
                if (request.canceled) return;
                Http.post(new Runnable() {
                    public void run() {
                        if (!request.canceled) callback.onStart(what);
                    }
                });
                final Response<String> response = request.execute();
                Http.post(new Runnable() {
                    public void run() {
                        pending.remove(request);
                        if (request.canceled) return;
                        if (response.getException() == null) {
                            callback.onSucceed(what, response);
                        } else {
                            callback.onFailed(what, response);
                        }
                        callback.onFinish(what);
                    }
                });
            }
        });
    }

    public void cancelAll() {
        for (Request r : pending) {
            r.canceled = true;
        }
        pending.clear();
    }
}
