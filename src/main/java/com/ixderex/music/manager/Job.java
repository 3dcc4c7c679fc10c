/*
 * Base for background tasks whose run is wrapped in a Runnable. The Runnable calls run, marks the
 * job finished, posts message 1 carrying the job to SDKEngine's handler unless canceled, and
 * removes the job from its ThreadPool. start puts the job on JobManager by default, while
 * executors take getRunnable directly. cancel and purge both set the cancel flag and drop any
 * pending message, and only cancel also removes the job from its pool. run implementations must
 * poll isCancel and getMaxTime themselves.
 */
package com.ixderex.music.manager;

import android.os.Handler;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.task.CancelToken;
import com.ixderex.utils.LogUtil;

/**
 * @category 线程的任务
 */
public abstract class Job implements CancelToken {

	protected static final String TAG = "Job";
	/**
	 * Numbers default names Job-0, Job-1 and so on, in construction order.
	 */
	private static int count = 0;
	/**
	 * Volatile because cancel may be called from another thread while run checks isCancel.
	 */
	private volatile boolean mCanceled;
	private volatile boolean mFinished;
	private String mName;
	private int mMaxTime = 30 * 1000;
	private ThreadPool mThreadPool;
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			Job.this.run();
			// Set before the cancel check, so isFinish is also true for a canceled job that ran.
			mFinished = true;
			if (!isCancel()) {
				
				Handler handler = SDKEngine.getInstance().getHandler();
				if (null != handler) {
					
					// Message what is 1 and obj is this job; cancel and purge remove exactly these
					// messages.
					handler.obtainMessage(1, Job.this).sendToTarget();
				}
			}

			LogUtil.d(TAG, mName + " finished, bye!");
			if (mThreadPool != null) {
				mThreadPool.remove(Job.this);
			}
		}
	};

	public Job() {

		mName = "Job-" + String.valueOf(Job.count++);
		mThreadPool = JobManager.getInstance();
	}

	protected abstract void run();

	public void onPostRun() {
		
	}
	
	public void cancel() {
		
		mCanceled = true;
		
		Handler handler = SDKEngine.getInstance().getHandler();
		if (null != handler) {
			
			handler.removeMessages(1, this);
		}
		
		if (mThreadPool != null) {
			
			mThreadPool.remove(this);
		}
	}
	
	public void purge() {

		Handler handler = SDKEngine.getInstance().getHandler();
		if (null != handler) {
			
			handler.removeMessages(1, this);
		}
		
		mCanceled = true;
	}

	// 判断是否被取消，如果被取消，不要再继续了
	@Override
	public boolean isCancel() {

		if (mCanceled) {

			LogUtil.i(TAG, Thread.currentThread().getName() + ", " + getName() + " canceled");
		}

		return mCanceled;
	}

	public void start() {

		if (mThreadPool == null) {

			return;
		}
		mThreadPool.put(this);
	}

	// 超过这个时间，job就应该放弃了，设置了时间后需要自己检测
	public int getMaxTime() {

		return mMaxTime;
	}

	public void setMaxTime(int maxTime) {

		mMaxTime = maxTime;
	}

	/**
	 * Executors such as ImageThreadPool and LyricThreadPool submit this Runnable rather than the
	 * Job, so the finish handling runs there too.
	 */
	protected Runnable getRunnable() {

		return mRunnable;
	}

	public boolean isFinish() {

		return mFinished;
	}

	public void onTimeOut() {

	}

	/**
	 * 返回任务的名称
	 * 
	 * @return the job name
	 */
	public String getName() {

		return mName;
	}

	/**
	 * 设置job名字
	 * 
	 * @param name to set
	 */
	public void setName(String name) {

		mName = name;
	}

	// 默认使用JobManager，可另行设置
	protected final void setThreadPool(ThreadPool threadPool) {

		mThreadPool = threadPool;
	}

	@Override
	protected void finalize() throws Throwable {

		if (mThreadPool != null) {
			mThreadPool.remove(this);
		}
		super.finalize();
	}
}
