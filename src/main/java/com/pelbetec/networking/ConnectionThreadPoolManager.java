package com.pelbetec.networking;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class manages the thread pool that runs the background tasks. It is independent of the base AsyncTask.
 */
class ConnectionThreadPoolManager {
    private static ConnectionThreadPoolManager instance;
    private final ExecutorService mExecutorService;
    /**
     * Creates a new instance of the thread pool manager
     */
    private ConnectionThreadPoolManager() {
        // Creates a blocking Queue to be used in the thread pool
        BlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<>();
        // With an unbounded LinkedBlockingQueue the executor never grows past corePoolSize, so
        // extra tasks wait in the queue. maximumPoolSize and the keep-alive then have no effect.
        int corePoolSize = Runtime.getRuntime().availableProcessors();
        int maximumPoolSize = corePoolSize * 2;
        int KEEP_ALIVE_TIME = 1;
        TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        // sets up a new thread pool with the given parameters
        mExecutorService = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mTaskQueue, new BackgroundThreadFactory());
    }

    /**
     * Adds a task to be run on the thread pool.
     * @param callable A Callable referencing a ConnectionAsyncTask.
     */
     Future addConnectionTask(Callable callable){
        return mExecutorService.submit(callable);
    }

    /**
     * Get a ConnectionThreadPoolManager instance
     */
    static ConnectionThreadPoolManager getInstance() {
        // The pool is created on first use and shared by every task after that.
        if (instance == null) {
            instance = new ConnectionThreadPoolManager();
        }
        return instance;
    }

    /**
     * Sets up a background threads specifications.	In this case, we set the threads name, priority and uncaught exceptions are ignored.
     */
    private static class BackgroundThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setName("ConnectionTPoolMThread");
            thread.setPriority(Thread.MAX_PRIORITY);
            // Tasks arrive through submit(), whose Future captures their exceptions, so this
            // handler only sees throwables outside a task, and it drops them.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {

                }
            });
            return thread;
        }
    }
}
