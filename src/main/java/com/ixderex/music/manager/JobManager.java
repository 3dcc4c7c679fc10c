package com.ixderex.music.manager;

/**
 * @category 默认的线程池, used by every Job that is not given another
 */
public class JobManager extends ThreadPool {

	private static volatile JobManager instance;

	private JobManager() {
		super(3, 3, 0, Thread.NORM_PRIORITY);
	}

	public static JobManager getInstance() {

		if (null != instance) {

			return instance;
		}

		synchronized (JobManager.class) {

			if (null == instance) {

				instance = new JobManager();
			}
		}

		return instance;
	}
}
