/*
 * Builds one shared executor on first call, guarded by the class lock so concurrent first callers
 * get the same instance.
 */
package com.yunos.account.auth;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The one thread pool that runs the authorization tasks, made on the first call.
 */
public class ThreadPoolExecutorFactory {
    private static final int CORE_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 4;
    private static final long KEEP_ALIVE_SECONDS = 30;

    private static ThreadPoolExecutor sExecutor = null;

    public static synchronized ThreadPoolExecutor getDefaultThreadPoolExecutor() {
        if (sExecutor == null) {
            // The work queue has no bound, so once both core threads are busy new tasks wait in
            // the queue instead of growing the pool toward four.
            sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                    KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }
        return sExecutor;
    }
}
