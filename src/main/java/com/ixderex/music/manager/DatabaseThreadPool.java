/*
 * Lazily creates one shared pool of two workers, lets callers hand it jobs through put, and stops
 * it with close.
 */
package com.ixderex.music.manager;

public class DatabaseThreadPool extends ThreadPool {

	private static final int DEFAULT_CORE_POOL_SIZE = 2;
	private static final int DEFAULT_MAX_POOL_SIZE = 2;
	
    private static volatile DatabaseThreadPool instance;
	
    private DatabaseThreadPool() {
        super(DEFAULT_CORE_POOL_SIZE, DEFAULT_MAX_POOL_SIZE, 60, 2);
    }
    
    public static DatabaseThreadPool getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized(DatabaseThreadPool.class) {
            if (instance == null) {
                instance = new DatabaseThreadPool();
            }
        }
        
        return instance;
    }

    public static void submit(Job job) {
        DatabaseThreadPool pool =  DatabaseThreadPool.getInstance();
        pool.put(job);
    }
    
    /**
     * The instance is not reset after shutdown, so later submit calls reach the same stopped pool.
     */
    public static void close() {
        DatabaseThreadPool.getInstance().purge();
        DatabaseThreadPool.getInstance().shutdown();
    }
}
