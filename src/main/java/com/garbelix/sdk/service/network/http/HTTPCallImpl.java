/*
 * Runs one prepared HTTP task either on the calling thread or in the background, and delivers the
 * background result as a callback. enqueue wraps the task in a FutureTask and hands it to
 * NetworkExcutor. When the task finishes, a TaskEndRunnable is posted to a Handler that the
 * constructor bound to a looper. That runnable picks onResponse or onConnectionError from the
 * task's RequestAttempt. execute skips the executor and the handler and returns the attempt as an
 * HTTPResult, and cancel only reaches the FutureTask built by enqueue.
 */
package com.garbelix.sdk.service.network.http;

import android.os.Handler;
import android.os.Looper;

import com.garbelix.sdk.service.network.NetworkExcutor;
import com.garbelix.util.LogUtils;

import java.util.concurrent.FutureTask;

public class HTTPCallImpl implements HTTPCall {

    public static final String TAG = "HTTPCallImpl";

    private Handler handler;

    private HTTPTask task;

    private FutureTask futureTask;

    /**
     * Callbacks go to the creating thread when it has a looper; a call built on a plain worker
     * thread delivers them on the main thread instead.
     */
    public HTTPCallImpl(HTTPTask task) {
        this.task = task;
        if (Looper.myLooper() != null) {
            handler = new Handler(Looper.myLooper());
        } else {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Before enqueue there is no FutureTask, so there is nothing to stop and the cancel
        // reports success.
        if (futureTask == null) {
            return true;
        }
        LogUtils.d(TAG, "task cancel,mayInterruptIfRunning:" + mayInterruptIfRunning);
        LogUtils.d(TAG, "HTTPCallImpl:" + this.hashCode() + ", cancel futureTask:" + futureTask.hashCode());
        // If the FutureTask is cancelled before it starts, its runnable never runs, so no callback
        // is posted at all.
        return futureTask.cancel(mayInterruptIfRunning);
    }

    @Override
    public void enqueue(final HTTPCallback callback) {
        LogUtils.d(TAG, "task enqueue");
        // The future's result is null because the outcome travels through the handler post, not
        // through Future.get.
        futureTask = new FutureTask(new Runnable() {
            @Override
            public void run() {
                task.run();
                HTTPClientImpl.RequestAttempt attempt = task.getAttempt();
                TaskEndRunnable taskEndRunnable = new TaskEndRunnable(attempt, callback);
                handler.post(taskEndRunnable);
            }
        }, null);
        LogUtils.d(TAG, "HTTPCallImpl:" + this.hashCode() + ", futureTask:" + futureTask.hashCode());
        NetworkExcutor.execute(futureTask);

    }

    @Override
    public HTTPResult execute() {
        LogUtils.d(TAG, "task execute");
        // Blocks the caller for the whole request, including the single retry done by the client.
        task.run();
        return task.getAttempt().toResult();
    }

    public static class TaskEndRunnable implements Runnable {
        HTTPClientImpl.RequestAttempt result;
        HTTPCallback callback;

        public TaskEndRunnable(HTTPClientImpl.RequestAttempt result, HTTPCallback callback) {
            this.result = result;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // Runtime-error attempts also carry an exception, so they end in onConnectionError
                // as well; this branch only adds the error log and returns early.
                if (result.runtimeError) {
                    LogUtils.e(TAG, "Runtime exception in network thread!!!");
                    if (callback != null) {
                        callback.onConnectionError(result.originalRequest,
                            result.exception);
                    }
                    return;
                }

                if (result.exception == null) {
                    if (callback != null) {
                        callback.onResponse(result.originalRequest, result.response);
                    }
                } else {
                    if (callback != null) {
                        callback.onConnectionError(result.originalRequest, result.exception);
                    }
                }
            } catch (Exception e) {
                // Also reached when onResponse or onConnectionError itself throws, so a callback
                // that fails in onResponse is then called again through onConnectionError.
                callback.onConnectionError(result.originalRequest, new HTTPException(HTTPExceptionCode.REQUEST_THROW_RUNTIME_EXCEPTION_FAIL,e));
                LogUtils.e(TAG,"[Exception Catching]",e);
            }
        }
    }
}
