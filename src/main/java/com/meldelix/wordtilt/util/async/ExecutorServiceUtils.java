/*
 * Builds fixed-size ThreadPoolExecutors: core and maximum size are both pThreadPoolSize and the
 * LinkedBlockingQueue is unbounded, so a pool never grows past that size and extra work waits in
 * the queue. Overloads optionally add a keep-alive time, which on Gingerbread and later lets idle
 * threads time out, and a NamedThreadFactory that labels threads with a given name plus a running
 * count.
 */
package com.meldelix.wordtilt.util.async;

import android.annotation.TargetApi;
import android.os.Build;

import com.meldelix.wordtilt.util.SystemUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExecutorServiceUtils {
	private ExecutorServiceUtils() {
		// Do nothing.
	}

	/**
	 * With keep-alive zero and core timeout off, idle threads stay alive until the pool is shut
	 * down.
	 */
	public static ThreadPoolExecutor newThreadPoolExecutorService(final int pThreadPoolSize) {
		return new ThreadPoolExecutor(pThreadPoolSize, pThreadPoolSize, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static ThreadPoolExecutor newThreadPoolExecutorService(final int pThreadPoolSize, final long pKeepAliveTime, final TimeUnit pTimeUnit) {
		final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(pThreadPoolSize, pThreadPoolSize, pKeepAliveTime, pTimeUnit, new LinkedBlockingQueue<Runnable>());

		// Every thread is a core thread here, so without allowCoreThreadTimeOut the keep-alive
		// time would never apply; older versions keep idle threads.
		if (SystemUtils.isAndroidVersionOrHigher(Build.VERSION_CODES.GINGERBREAD)) {
			threadPoolExecutor.allowCoreThreadTimeOut(true);
		}

		return threadPoolExecutor;
	}

	public static ThreadPoolExecutor newThreadPoolExecutorService(final int pThreadPoolSize, final String pThreadName) {
		return new ThreadPoolExecutor(pThreadPoolSize, pThreadPoolSize, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(pThreadName));
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static ThreadPoolExecutor newThreadPoolExecutorService(final int pThreadPoolSize, final long pKeepAliveTime, final TimeUnit pTimeUnit, final String pThreadName) {
		final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(pThreadPoolSize, pThreadPoolSize, pKeepAliveTime, pTimeUnit, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(pThreadName));

		if (SystemUtils.isAndroidVersionOrHigher(Build.VERSION_CODES.GINGERBREAD)) {
			threadPoolExecutor.allowCoreThreadTimeOut(true);
		}

		return threadPoolExecutor;
	}

	private static class NamedThreadFactory implements ThreadFactory {
		private final String mThreadName;
		/**
		 * Shared by every thread this factory makes, so the numbers never repeat within one pool.
		 */
		private final AtomicInteger mCount;

		public NamedThreadFactory(final String pThreadName) {
			this.mCount = new AtomicInteger(0);

			this.mThreadName = pThreadName;
		}

		@Override
		public Thread newThread(final Runnable pRunnable) {
			// For a name of "Loader", the first thread is "Loader #0", the next "Loader #1".
			return new Thread(pRunnable, this.mThreadName + " #" + this.mCount.getAndIncrement());
		}
	}
}
