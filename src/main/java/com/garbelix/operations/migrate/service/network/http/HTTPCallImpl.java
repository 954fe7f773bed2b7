/*
 * Runs one HTTPTask either on the caller's thread with execute, or on NetworkExcutor with enqueue,
 * and hands the task's RequestResult back. The asynchronous result goes to the callback through a
 * Handler, which the constructor binds to the creating thread's Looper, or to the main Looper when
 * that thread has none. cancel acts only on the FutureTask that enqueue creates.
 */
package com.garbelix.operations.migrate.service.network.http;

import android.os.Handler;
import android.os.Looper;

import com.garbelix.operations.migrate.service.network.NetworkExcutor;
import com.garbelix.operations.migrate.service.network.http.HTTPClientImpl.RequestResult;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.utils.Log;

import java.util.concurrent.FutureTask;

public class HTTPCallImpl implements HTTPCall {
	
	private HTTPTask task;
	
	private FutureTask futureTask;
	
	/**
	 * Callbacks from enqueue run on this handler's thread, not on the network thread.
	 */
	private Handler handler;
	
    public static final String TAG = "HTTPCallImpl";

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
		
		if(futureTask == null) {	//尚未enqueue，没有可取消的任务
			
			return true;
		}
		
		Log.d(TAG,"task cancel,mayInterruptIfRunning:"+mayInterruptIfRunning);
		Log.d(TAG,"HTTPCallImpl"+":"+hashCode()+", cancel futureTask:"+futureTask.hashCode());
		// Only the FutureTask is cancelled; a TaskEndRunnable already posted to the handler is not
		// removed, so the callback can still arrive.
		return futureTask.cancel(mayInterruptIfRunning);

	}

	@Override
	public void enqueue(final HTTPCallback callback) {
		Log.d(TAG,"task enqueue");
		// The FutureTask result is null; the work is the Runnable, which performs the request and
		// then posts the outcome.
		futureTask = new FutureTask(new Runnable() {

			@Override
			public void run() {

				task.run();

				RequestResult result = task.getResult();
			
				TaskEndRunnable taskEndRunnable = new TaskEndRunnable(result, callback);
				handler.post(taskEndRunnable);
			}
		}, null);
		Log.d(TAG,"HTTPCallImpl"+":"+hashCode()+", futureTask:"+futureTask.hashCode());
		NetworkExcutor.instance().execute(futureTask);
	}

	@Override
	public HTTPResponse execute() throws HTTPException {
		Log.d(TAG,"task execute");
		
		// Blocks the calling thread and bypasses futureTask, so cancel has no effect on a call
		// made through execute.
		task.run();
		
		RequestResult result = task.getResult();
		
		if(result.exception != null) {
			throw result.exception;			
		}
		
		// Any status code is returned here, including non-200 responses, since only a stored
		// exception is thrown.
		return result.response;
	}
	
	/**
	 * Delivers one RequestResult to the callback on the handler's thread; a null callback receives
	 * nothing.
	 */
	public static class TaskEndRunnable implements Runnable {
		
		HTTPCallback callback;
		RequestResult result;
		
		
		
		public TaskEndRunnable(RequestResult result,HTTPCallback callback) {

			this.result = result;
			this.callback = callback;
		}



		@Override
		public void run() {
			try {
				// Runtime failures and ordinary connection failures both reach onConnectionError;
				// the runtime case only adds the error log.
				if(result.hasRuntimeError ) {
					Log.e(TAG,"Runtime exception in network thread!!!");
					if(callback != null) {
						callback.onConnectionError(result.request, result.exception);
					}
				}
				else {
					if(result.exception == null && callback != null) {
						callback.onResponse(result.request, result.response);
						return;
					}
					if(result.exception != null && callback != null) {
						callback.onConnectionError(result.request, result.exception);
						return;
					}
				}	
			} catch(Exception e) {
				// Exceptions thrown by the callback are logged here and do not propagate to the
				// handler's Looper.
				Log.e(TAG,"[Exception Catching]", e);
			}	
		}	
	}
}
