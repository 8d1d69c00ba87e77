// Stand-in for the framework's class cn.segi.framework.executor.ExecutorSupport,
// which is not served anywhere: one shared executor that runs each task on a background thread.
package cn.segi.framework.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ExecutorSupport {

	private static final Executor sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ExecutorSupport");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static Executor getExecutor() {
		return sExecutor;
	}
}
