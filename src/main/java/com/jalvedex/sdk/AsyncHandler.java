package com.jalvedex.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Handler on the main looper; work handed to it from other threads runs on the main thread.
 */
public final class AsyncHandler extends Handler {
    public AsyncHandler() {
        super(Looper.getMainLooper());
    }

    private boolean onHandlerThread() {
        return getLooper().getThread() == Thread.currentThread();
    }

    /**
     * Runs call on the main thread and waits for its result; fallback when it fails.
     */
    public <T> T callInHandlerThread(Callable<T> call, T fallback) {
        try {
            // Already on the main thread, the call runs directly, because posting and then waiting
            // would block the very thread that must run it.
            if (onHandlerThread()) {
                return call.call();
            }
            // Blocks the caller until the main thread has run the task.
            return postCallable(call).get();
        } catch (Exception e) {
            IoUtils.logger.e(e, "Failed to callInHandlerThread");
            return fallback;
        }
    }

    public <T> Future<T> postCallable(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<T>(callable);
        post(task);
        return task;
    }

    public void runInHandlerThread(Runnable r) {
        if (onHandlerThread()) {
            r.run();
        } else {
            post(r);
        }
    }
}
