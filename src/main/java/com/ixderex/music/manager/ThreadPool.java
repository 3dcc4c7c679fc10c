/*
 * An abstract base that runs jobs on a ThreadPoolExecutor and keeps each job's Future so the job
 * can be cancelled later. The instance methods put, remove and purge are synchronized on the pool
 * and share three pieces of state: the Future map, the executor and the executor's own work queue.
 * put schedules an optional timeout message on the engine's handler, links the job back to this
 * pool and submits its runnable. remove and purge undo those steps, and shutdown or shutdownNow
 * purge first and only then stop the executor.
 */
package com.ixderex.music.manager;

import android.os.Handler;
import android.os.Message;

import com.ixderex.music.SDKEngine;
import com.ixderex.utils.LogUtil;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadPool {

    /**
     * The tag is taken from the runtime subclass's simple name, so log lines from the rejection
     * handler and from remove name the concrete pool.
     */
    protected String TAG = this.getClass().getSimpleName();

    /**
     * Maps each submitted job to its Future so that remove and purge can cancel it; the weak keys
     * let an entry disappear once nothing else holds the job.
     */
    private WeakHashMap<Job, Future<?>> mThreads ;
    private ThreadPoolExecutor mPool;
    /**
     * This is the same queue object the executor uses, so getQueueSize and clear act directly on
     * the executor's pending tasks; being unbounded, it holds extra work instead of starting
     * threads beyond coreSize.
     */
    private LinkedBlockingQueue<Runnable> mBlockQueue;

    /**
     * Leaves mPool null, and isShutdown then reports true, so put ignores every job.
     */
    private ThreadPool() {
        mThreads = new WeakHashMap<Job, Future<?>>();
        mBlockQueue = new LinkedBlockingQueue<Runnable>();
    }

    /**
     * keep is the idle time in seconds before threads above coreSize end, and every thread the
     * factory creates gets threadPriority.
     */
    public ThreadPool(int coreSize, int maxSize, long keep, final int threadPriority) {
        mThreads = new WeakHashMap<Job, Future<?>>();
        mBlockQueue = new LinkedBlockingQueue<Runnable>();
        mPool = new ThreadPoolExecutor(coreSize, maxSize, keep, TimeUnit.SECONDS, mBlockQueue, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable);
                t.setPriority(threadPriority);
                return t;
            }
        });
        // On a rejection the rejected task is dropped, and every task still waiting in the queue
        // is discarded along with it.
        mPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                LogUtil.e(TAG, "rejectedExecution");
                if(null!=mBlockQueue){
                    mBlockQueue.clear();
                }
            }
        });
    }
    
    /**
     * A null executor counts as shut down, which makes put a no-op.
     */
    boolean isShutdown() {
        if (null != mPool) {
            return mPool.isShutdown();
        } else {
            return true;
        }
    }

    /**
     * 将任务加入线程池.
     */
    synchronized void put(Job j){
        // A null job, or a pool that is shut down, is ignored silently: no message is posted and
        // no Future is recorded.
        if (j != null && !isShutdown()) {
            LogUtil.d("ThreadPool", "Put " + j.getName() + " into thread pool!");
            // A positive max time posts a message with what 2 and the job as its object, delayed
            // by getMaxTime milliseconds; remove and purge delete it by that same what and object
            // pair, and nothing is posted when the engine has no handler.
            if (j.getMaxTime() > 0) {
                SDKEngine engine = SDKEngine.getInstance();
                Handler handler = engine.getHandler();
                if (null != handler) {
                    Message msg = handler.obtainMessage(2, j);
                    handler.sendMessageDelayed(msg, j.getMaxTime());
                }
            }
            // The back-reference is set before submission, so it is already in place when the
            // runnable starts.
            j.setThreadPool(this);
            Future<?> f = mPool.submit(j.getRunnable());
            // Putting the same job twice overwrites its map entry, so only the latest Future can
            // be cancelled through this map.
            mThreads.put(j, f);
        }
    }

    /**
     * 将任务从线程池中删除.
     */
    synchronized void remove(Job j){
        if (j == null)
            return;
        SDKEngine engine = SDKEngine.getInstance();
        Handler hl = engine.getHandler();
        if (null != hl) {
            // Removing the pending timeout message first means it can no longer fire for a job
            // that is being taken out.
            hl.removeMessages(2, j);
        }
        // f is null when the job was never put or was already purged; cancel(true) also interrupts
        // the task if it is running.
        Future<?> f = mThreads.remove(j);
        if (f != null) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", future cancel");
            f.cancel(true);
        }
        mPool.remove(j.getRunnable());
        // The back-reference is cleared last, after the message, the Future and the queued
        // runnable have been dealt with.
        j.setThreadPool(null);
    }

    /**
     * 清理整个线程池.
     */
    synchronized void purge() {
        // Purge drops cancelled and queued tasks first, then purges each tracked job and cancels
        // its pending message and Future. The loop walks a copy of the keys, so changes to the map
        // do not stop it.
        mPool.purge();
        mBlockQueue.clear();
        if (!mThreads.isEmpty()) {
            Set<Job> keys = mThreads.keySet();
            LogUtil.i("ThreadPool", "Thread Size::" + keys.size());
            try {
                for (Job j : new ArrayList<Job>(keys)) {
                    j.purge();
                    SDKEngine engine = SDKEngine.getInstance();
                    Handler hl = engine.getHandler();
                    if (null != hl) {
                        hl.removeMessages(2, j);
                    }
                    LogUtil.i("ThreadPool", "Purge thread pool, " + j.getName() + " removed!");
                    Future<?> f = mThreads.get(j);
                    if (f != null) {
                        f.cancel(true);
                    }
                }
                // If the loop throws ConcurrentModificationException, the exception is printed,
                // this clear is skipped and the map keeps its entries.
                mThreads.clear();
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * purge cancels the tracked jobs and empties the queue, and only then does the executor stop
     * accepting new work.
     */
    public void shutdown(){
        purge();
        mPool.shutdown();
    }
    
    /**
     * Same order as shutdown, but shutdownNow also interrupts running threads whose jobs were not
     * tracked in the map.
     */
    public void shutdownNow(){
        purge();
        mPool.shutdownNow();
    }
    
    /**
     * Counts only tasks still waiting in the queue, not those already running.
     */
    public int getQueueSize() {
        return mBlockQueue.size();
    }
}
