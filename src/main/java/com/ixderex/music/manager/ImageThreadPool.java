/*
 * Runs image jobs on a lazily created singleton ThreadPoolExecutor with 8 core threads,
 * normal-priority threads and an unbounded LinkedBlockingQueue. Because the queue never fills, the
 * executor creates no threads beyond the 8 core ones, so the maximum size and keep-alive have no
 * effect and extra jobs wait in the queue. submits runs a Job through its wrapping Runnable, and
 * close purges and shuts down the pool.
 */
package com.ixderex.music.manager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageThreadPool extends ThreadPoolExecutor {
	
    protected static final String TAG = "ImageThreadPool";
    private static final int DEFAULT_CORE_POOL_SIZE = 8;
    private static final int DEFAULT_MAX_POOL_SIZE = Integer.MAX_VALUE;
    /**
     * Ten seconds, in the unit chosen in getInstance.
     */
    private static final int KEEP_ALIVE_TIME = 10;
    private static volatile ImageThreadPool instance;
	
	public ImageThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}
	
	//单例方法
	public static ImageThreadPool getInstance() {
		
		if (null != instance) {
			
			return instance;
		}
		
		synchronized (ImageThreadPool.class) {
			
			if (null == instance) {
				
				TimeUnit unit = TimeUnit.SECONDS;
				BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
				ThreadFactory threadFactory = new ThreadFactory() {
					
					public Thread newThread(Runnable r) {
						
						Thread thread = new Thread(r);
						thread.setPriority(Thread.NORM_PRIORITY);
						return thread;
					}
				};
				instance = new ImageThreadPool(DEFAULT_CORE_POOL_SIZE, DEFAULT_MAX_POOL_SIZE, KEEP_ALIVE_TIME, unit, workQueue, threadFactory);
			}
		}
		
		return instance;
	}
	
	public static void submits(Job job) {
		
		ImageThreadPool pool = getInstance();
		// Submits the Job's Runnable, which runs the job and then notifies SDKEngine's handler
		// unless the job was canceled.
		pool.submit(job.getRunnable());
	}
	
	public static void close() {
	    
		getInstance().purge();
		getInstance().shutdown();
	}
}
