/*
 * Provides a singleton ThreadPool constructed with arguments 1, 1, 0, 1 for low-priority jobs.
 * Unlike the other singletons, getInstance also replaces an instance that has been shut down, so
 * submit after close gets a fresh pool. close shuts down the current pool under the class lock.
 */
package com.ixderex.music.manager;

/**
 * @category 线程池类
 */
public class MinPriorityThreadPool extends ThreadPool {
	
	protected static final String TAG = "MinPriorityThreadPool";
    private static final int DEFAULT_CORE_POOL_SIZE = 1;
    private static final int DEFAULT_MAX_POOL_SIZE = 1;
    private static volatile MinPriorityThreadPool instance;
    
	private MinPriorityThreadPool() {
		
		super(DEFAULT_CORE_POOL_SIZE, DEFAULT_MAX_POOL_SIZE, 0, 1);
	}
	
	//单例方法
	public static MinPriorityThreadPool getInstance() {
		
		// Both checks include isShutdown, so a closed pool is never returned from here.
		if (null != instance && !instance.isShutdown()) {
			
			return instance;
		}
		
		synchronized (MinPriorityThreadPool.class) {
			
			if (null == instance || instance.isShutdown()) {
				
				instance = new MinPriorityThreadPool();
			}
		}
		
		return instance;
	}
	
	//提交任务
	public static void submit(Job job) {
		
		MinPriorityThreadPool pool = getInstance();
		pool.put(job);
	}
	
	//关闭线程池
	public static void close() {
	    
		synchronized (MinPriorityThreadPool.class) {
			MinPriorityThreadPool.getInstance().shutdownNow();
		}
	}
}
