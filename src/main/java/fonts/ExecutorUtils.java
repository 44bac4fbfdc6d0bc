/*
 * Runs work on background threads and hands results back through an Android Handler.
 * createExecutor builds a pool that runs tasks one at a time on a thread from
 * PriorityThreadFactory, so each worker sets its process priority before it runs anything.
 * executeAndReply wraps a Callable in CallbackRunnable: the executor computes the value and then
 * posts it to the handler from MainThreadHandler.create(), where the ResultCallback receives it.
 * runWithTimeout instead blocks its caller until the result arrives or the time limit passes.
 */
package fonts;

import android.os.Handler;

import util.ResultCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class ExecutorUtils {
    /**
     * Ties a Callable to the callback and handler that receive its result. The callback runs on
     * the handler's looper thread, not on the executor thread.
     */
    private static class CallbackRunnable implements Runnable
    {
        private Callable callable;
        private ResultCallback callback;
        private Handler handler;

        CallbackRunnable(Handler handler, Callable callable, ResultCallback callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;

        }

        @Override
        public void run() {
            Object result = null;
            // Any exception from the callable is swallowed and the callback then gets null, so a
            // failure looks the same as a null result.
            try {
                result = this.callable.call();
            }
            catch (Exception ex) {}

            // These locals are captured by the anonymous Runnable that the handler runs later.
            ResultCallback callbackCopy = this.callback;
            Object resultCopy = result;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    callbackCopy.accept(resultCopy);
                }
            });
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory {
        private String threadName;
        private int priority;

        PriorityThreadFactory(String threadName, int priority) {
            this.threadName = threadName;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new PriorityThread(runnable, this.threadName, this.priority);
        }

        private static class PriorityThread extends Thread {
            private final int priority;

            PriorityThread(Runnable runnable, String name, int priority) {
                super(runnable, name);
                this.priority = priority;
            }

            /**
             * Process.setThreadPriority changes the calling thread, so it has to run here on the
             * new thread itself, before the pooled task starts.
             */
            @Override
            public void run() {
                android.os.Process.setThreadPriority(this.priority);
                super.run();
            }
        }
    }

    static ThreadPoolExecutor createExecutor(String str, int i, int i2) {
        PriorityThreadFactory threadFactory = new PriorityThreadFactory(str, i);
        // With core size 0, maximum 1 and an unbounded queue, tasks wait in the queue and run in
        // order on a single worker. The worker is started when needed and ends after i2 idle
        // milliseconds.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, (long) i2, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), threadFactory);
        // allowCoreThreadTimeOut(true) throws IllegalArgumentException unless the keep-alive i2 is
        // greater than zero.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }

    static void executeAndReply(Executor executor, Callable callable, ResultCallback callback) {
        Handler handler = MainThreadHandler.create();
        executor.execute(new CallbackRunnable(handler, callable, callback));
    }

    // A task that does not finish within the given milliseconds ends in an InterruptedException.
    static Object runWithTimeout(ExecutorService executorService, Callable callable, int i) throws InterruptedException
    {
        Future submit = executorService.submit(callable);
        try {
            // A failure inside the task arrives as ExecutionException and is rethrown wrapped in
            // RuntimeException. On timeout the future is not cancelled, so the task may keep
            // running on the executor.
            return submit.get((long) i, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e2) {
            throw e2;
        } catch (TimeoutException e3) {
            throw new InterruptedException("timeout");
        }
    }
}
