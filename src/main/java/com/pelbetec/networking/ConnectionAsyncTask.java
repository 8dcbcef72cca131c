package com.pelbetec.networking;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles the most basic form of async task.
 */
public class ConnectionAsyncTask implements Callable {
    private Object object;
    private Handler handler;
    private Future future;
    private final AtomicBoolean started = new AtomicBoolean();

    /**
     * Creates a ConnectionAsyncTask object with an object it will use during its execution.
     * In addition to this, a looper is supplied which is used to create the handler object that callbacks are posted to.
     * @param looper The looper to be used for the handler.
     * @param object The object to be used during the execution of the async task.
     */
    public ConnectionAsyncTask(Looper looper, Object object) {
        this.handler = new Handler(looper);
        this.object = object;
    }

    /**
     * This version of the constructor is the same as <b>ConnectionAsyncTask(Looper looper, Object object)</b> except that there is no object set.
     * @param looper The looper to be used for the handler.
     */
    public ConnectionAsyncTask(Looper looper) {
        this.handler = new Handler(looper);
    }

    /**
     * This version of the constructor is the same as <b>ConnectionAsyncTask(Looper looper, Object object)</b> except that the handler is mapped to the "main thread"
     * @param object object The object to be used during the execution of the async task.
     */
    public ConnectionAsyncTask(Object object) {
        this.handler = new Handler(Looper.getMainLooper());
        this.object = object;
    }

    /**
     * This version of the constructor is the same as the ConnectionAsyncTask(Object object) except that there is no object set.
     */
    public ConnectionAsyncTask() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Is called whenever an error occurs during the execution of the task.
     * @param error The error message we want to pass.
     */
    public void onError(String error) {

    }

    /**
     * Is called before the background task starts executing.
     */
    public void onPreExecute() {

    }

    /**
     * The background task.
     * @param object The object that was supplied when the the task is created.
     */
    public void doInBackground(Object object) {

    }

    /**
     * Is called after the background task has completed.
     */
    public void onPostExecute() {

    }

    /**
     * Can be called in the doInBackground() method to report progress to the onProgressUpdate() callback.
     * @param objects A list of objects to be passed to the onProgressUpdate() method.
     */
    public void publishProgress(final Object... objects) {
        update(objects);
    }

    /**
     * Gets called for periodic and timed updates during the background task. This happens on the handler's thread.
     * @param objects A list of objects passed when using the publishProgress() method.
     */
    public void onProgressUpdate(Object... objects) {

    }

    /**
     * Internal use for sending the progress updates to the handler.
     * @param objects A list of objects passed when using the publishProgress() method.
     */
    private void update(final Object... objects) {
        // Runs onProgressUpdate later on the handler's looper thread, after anything already
        // queued there; publishProgress does not wait for it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(objects);
            }
        });
    }

    /**
     * Internal use for running the background task
     */
    private void runBackgroundTask() {
        doInBackground(object);
    }

    /**
     * The starting point for the whole lifecycle of the task.
     * @return Null in any case.
     */
    @Override
    public Object call() throws Exception {
        // A task that cancel() reached before it started has already gone to onError there.
        if (!started.compareAndSet(false, true)) {
            return null;
        }
        try {
            // A task interrupted as it starts posts no callbacks; it goes to onError through the
            // catch below.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // onPreExecute runs on the handler thread, and this thread waits for it before
            // doInBackground. A looper that has quit takes no post, and then nothing waits.
            final CountDownLatch preExecuted = new CountDownLatch(1);
            if (handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onPreExecute();
                    } finally {
                        preExecuted.countDown();
                    }
                }
            }))
                preExecuted.await();

            runBackgroundTask();

            // Posted only when doInBackground returns normally; a runtime exception goes to onError.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute();
                }
            });
            return null;
        } catch (InterruptedException | RuntimeException e) {
            // onError runs on the pool thread, not the handler's thread. The error is rethrown so
            // the Future records it.
            onError(e.toString());
            throw e;
        } catch (OutOfMemoryError e) {
            onError(e.toString());
            throw e;
        }
    }

    /**
     * Call to start the task's execution
     */
    public void execute() {
        // Each call replaces the stored Future, so cancel() only reaches the most recent
        // execution.
        started.set(false);
        future = ConnectionThreadPoolManager.getInstance().addConnectionTask(this);
    }

    /**
     * Call to cancel the task
     */
    public void cancel() {
        // future stays null until execute() is called, so cancel() before that does nothing;
        // cancel(true) interrupts a running task. A task that has not started yet never runs, so
        // it goes to onError here, on the caller's thread.
        if (future != null && !future.isDone()) {
            future.cancel(true);
            if (started.compareAndSet(false, true)) {
                onError(new InterruptedException().toString());
            }
        }
    }
}
