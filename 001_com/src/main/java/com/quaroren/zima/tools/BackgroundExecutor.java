/*
 * Process-wide holder of two lazily created thread pools for background work. The single instance
 * is built in the static initializer, and each pool is created on first request under the holder's
 * lock. Each pool wraps a ThreadPoolExecutor that is itself built on its first execute call. The
 * static execute shortcut sends work to the secondary pool.
 */
package com.quaroren.zima.tools;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {
    private static BackgroundExecutor instance;
    private TaskExecutor defaultPool;
    private TaskExecutor secondaryPool;

    static{
        instance = new BackgroundExecutor();
    }

    private BackgroundExecutor() {
    }

    public static BackgroundExecutor getInstance() {
        return instance;
    }

    public static void execute(Runnable runnable){
        getInstance().getSecondaryPool().execute(runnable);
    }

    public synchronized TaskExecutor getDefaultPool() {
        if (defaultPool == null) {
            // Eight core and eight maximum threads, with a 5000 ms keep-alive.
            defaultPool = new TaskExecutor(8, 8, 5000);
        }
        return defaultPool;
    }

    public synchronized TaskExecutor getSecondaryPool() {
        if (secondaryPool == null) {
            secondaryPool = new TaskExecutor(8, 8, 5000);
        }
        return secondaryPool;
    }

    public class TaskExecutor{
        private int corePoolSize;
        private int maxPoolSize;
        private long keepAliveTime;
        private ThreadPoolExecutor executor;

        public TaskExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime) {
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveTime = keepAliveTime;
        }

        /**
         * Synchronized so that concurrent first calls build only one executor. The queue is
         * unbounded and core equals maximum, so at most eight threads run and further tasks wait
         * in the queue. The keep-alive only affects threads beyond the core count, so here it
         * never applies.
         */
        public synchronized void execute(Runnable runnable){
            if(executor==null){
                executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            }
            executor.execute(runnable);
        }
    }
}
