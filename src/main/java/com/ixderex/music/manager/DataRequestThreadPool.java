/*
 * Runs data-request jobs on a shared pool of five threads at raised priority, fed by an unbounded
 * deque. getInstance builds the pool lazily, the static submit hands a job's runnable to it, and
 * close purges cancelled work and shuts the pool down.
 */
package com.ixderex.music.manager;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataRequestThreadPool extends ThreadPoolExecutor{

	private static final int DEFAULT_CORE_POOL_SIZE = 5;
	private static final int DEFAULT_MAX_POOL_SIZE = 5;
    protected static final String TAG = "DataRequestThreadPool";
    
    /**
     * volatile so the unlocked first read in getInstance sees a fully constructed pool.
     */
    private static volatile DataRequestThreadPool instance;
    private LinkedBlockingDeque<Runnable> mWorkQueue;
	
    public DataRequestThreadPool(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			LinkedBlockingDeque<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory);
        mWorkQueue = workQueue;
	}
	
    
    public static DataRequestThreadPool getInstance() {
        if (instance != null) {
            return instance;
        }
        
        synchronized(DataRequestThreadPool.class) {
            if (instance == null) {
                // Core and maximum are both 5 and the queue is unbounded, so at most five threads
                // run and extra work waits in the queue; the 10-second keep-alive only applies to
                // threads above the core size.
                instance = new DataRequestThreadPool(
                        DEFAULT_CORE_POOL_SIZE,
                        DEFAULT_MAX_POOL_SIZE,
                        10,
                        TimeUnit.SECONDS,
                        new LinkedBlockingDeque<Runnable>(),
                        new ThreadFactory() {
                            
                            @Override
                            public Thread newThread(Runnable runnable) {
                                Thread t = new Thread(runnable);
                                //Thread priority from 1~10. 1 is lowest.
                                t.setPriority(8);
                                return t;
                            }
                        });
            }
        }
        
        return instance;
    }
    
    @Override
    public void execute(Runnable command) {
        super.execute(command);
        mWorkQueue.addFirst(command);
    }

    public static void submit(Job job) {
        DataRequestThreadPool pool =  DataRequestThreadPool.getInstance();
        pool.submit(job.getRunnable());
    }

    /**
     * shutdown lets queued work finish but rejects new work, and instance is not reset, so a
     * submit after close reaches the same shut-down pool and is rejected with
     * RejectedExecutionException under the default policy.
     */
    public static void close() {
        DataRequestThreadPool.getInstance().purge();
        DataRequestThreadPool.getInstance().shutdown();
    }
}
