/*
 * Stand-in for the Facebook SDK 3 RequestBatch: runs its Graph requests (see Request) later on the
 * main thread, then tells the batch callbacks, as the SDK's asynchronous batch does.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {
    private final List<Request> m_requests = new ArrayList<Request>();
    private final List<Callback> m_callbacks = new ArrayList<Callback>();

    public interface Callback {
        void onBatchCompleted(RequestBatch batch);
    }

    public final boolean add(Request request) {
        return m_requests.add(request);
    }

    public void addCallback(Callback callback) {
        m_callbacks.add(callback);
    }

    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : m_requests) {
                    request.execute();
                }
                for (Callback callback : m_callbacks) {
                    callback.onBatchCompleted(RequestBatch.this);
                }
            }
        });
    }
}
