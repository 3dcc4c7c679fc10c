/*
 * Base executor over a blocking deque where each execute first discards every task still waiting,
 * cancelling any future recorded for a dropped task, and only then hands over the new command.
 * Subclasses supply pool sizes and the thread factory; mFutureHashMap is the link clear uses to
 * find a queued runnable's future.
 */
package com.ixderex.music.manager;

import com.ixderex.utils.LogUtil;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class DequeExecutor extends ThreadPoolExecutor {

    private LinkedBlockingDeque<Runnable> mWorkQueue;
    /**
     * Maps a runnable to its Future so clear can cancel it; weak keys let an entry vanish once
     * nothing else references the runnable.
     */
    protected WeakHashMap<Runnable, Future<?>> mFutureHashMap;

    protected static final int DEFAULT_CORE_POOL_SIZE = 1;
    protected static final int DEFAULT_MAX_POOL_SIZE = 1;

    protected DequeExecutor(
            int corePoolSize, 
            int maximumPoolSize,
            long keepAliveTime, 
            TimeUnit unit,
            LinkedBlockingDeque<Runnable> workQueue, 
            ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        mWorkQueue = workQueue;
        mFutureHashMap = new WeakHashMap<Runnable, Future<?>>();
    }

    public int getQueueSize() {
        if (null != mWorkQueue) {
            return mWorkQueue.size();
        }

        return 0;
    }

    @Override
    public void execute(Runnable command) {
        // Running work is not touched; only queued tasks are dropped. Example with one busy thread
        // and tasks A and B queued: executing C removes A and B and leaves C waiting.
        if (getQueueSize() > 0) {
            clear();
        }

        super.execute(command);
    }

    protected void clear() {
        LinkedBlockingDeque<Runnable> queue = mWorkQueue;

        try {
            for (Iterator<Runnable> it = queue.iterator(); it.hasNext();) {
                Runnable runnable = it.next();
                Future<?> f = mFutureHashMap.remove(runnable);
                if (null != f) {
                    LogUtil.i(Thread.currentThread().getName() + ", " + "future cancel");
                    f.cancel(true);
                }
                it.remove();
            }
        } catch (ConcurrentModificationException ex) {
            Object[] objs = queue.toArray();
            for (Object object : objs) {
                Future<?> f = mFutureHashMap.remove(object);
                if (null != f) {
                    LogUtil.i(Thread.currentThread().getName() + ", " + "future cancel");
                    f.cancel(true);
                }
                queue.remove(object);
            }
        }
    }
}
