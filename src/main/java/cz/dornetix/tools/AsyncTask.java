/*
 * Runs one background job per instance, in the manner of android.os.AsyncTask. executeOnExecutor
 * moves the task from PENDING to RUNNING, calls onPreExecute on the caller's thread and hands a
 * FutureTask to an executor. The worker runs doInBackground at background priority and posts its
 * result as message 1. The handler then calls onCancelled or onPostExecute and marks the task
 * FINISHED, while publishProgress sends message 2 to onProgressUpdate. By default, tasks go
 * through a shared serial queue that runs them one at a time on a pool of up to 20 threads.
 */
package cz.dornetix.tools;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a pool thread and delivers results and progress through a Handler. That
 * Handler is on the main looper or on the looper passed in.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Backup pool, made lazily by rejectHandler, for work the main pool refuses.
     */
    private static ThreadPoolExecutor poolExecutor;
    private static LinkedBlockingQueue poolWorkQueue;
    /**
     * Set by cancel() and also when doInBackground throws. finish reads it to choose onCancelled
     * over onPostExecute.
     */
    private final AtomicBoolean cancelled;
    private static InternalHandler mainHandler;

    private final WorkerCallable worker;
    private final FutureTask future;
    private final Handler handler;

    /**
     * True once the worker has started. postResultIfNotCancelled posts only while it is false, so
     * each task posts exactly one result: from the worker when it ran, or from done() when it was
     * cancelled before running.
     */
    private final AtomicBoolean taskInvoked;

    /**
     * Volatile because finish writes it on the handler's thread while executeOnExecutor reads it
     * on the caller's.
     */
    private volatile Status status;


    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    private final static ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }

    };

    private final static RejectedExecutionHandler rejectHandler = new RejectedExecutionHandler() {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            Log.w("AsyncTask", "Exceeded ThreadPoolExecutor pool size");

            // The lock is this single shared handler instance, so concurrent rejections build the
            // backup pool only once. That pool has 5 threads and an unbounded queue, and its idle
            // threads end after 3 seconds.
            synchronized (this) {
                if (getPoolExecutor() == null) {
                    setPoolWorkQueue(new LinkedBlockingQueue());

                    setPoolExecutor(new ThreadPoolExecutor(5, 5, 3, TimeUnit.SECONDS, getPoolWorkQueue(), getThreadFactory()));

                    getPoolExecutor().allowCoreThreadTimeOut(true);
                }
            }

            getPoolExecutor().execute(r);
        }

    };

    public static final Executor threadPoolExecutor;

    static {
        // SynchronousQueue holds nothing, so a task runs only if one of up to 20 threads can take
        // it at once. The 21st concurrent task is rejected and goes to the backup pool. Threads
        // above the single core thread end after 3 idle seconds.
        threadPoolExecutor = new ThreadPoolExecutor(1, 20, 3, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
        ((ThreadPoolExecutor) threadPoolExecutor).setRejectedExecutionHandler(rejectHandler);
    }

    public static final Executor serialExecutor = new SerialExecutor();

    private static volatile Executor defaultExecutor = serialExecutor;

    private static class InternalHandler extends Handler {

        public InternalHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings ({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;

            int i = msg.what;

            // What 1 carries a one-element result; what 2 carries the whole progress array.
            if (i == 1) {
                finishTask(result.task, result.data[0]);
            } else if (i == 2) {
                result.task.onProgressUpdate(result.data);
            }
        }

    }

    private static class AsyncTaskResult {

        final AsyncTask task;
        final Object[] data;

        AsyncTaskResult(AsyncTask task, Object... data) {
            this.task = task;
            this.data = data;
        }

    }

    /**
     * Queues commands and hands them one at a time to threadPoolExecutor. Each wrapper calls
     * scheduleNext when its command ends, even by exception. With A running and B and C queued,
     * A's end polls B, and B's end polls C.
     */
    private static class SerialExecutor implements Executor {

        final ArrayDeque tasks;

        Runnable active;

        private SerialExecutor() {
            tasks = new ArrayDeque();
        }

        @Override
        public synchronized void execute(Runnable command) {
            tasks.offer(new Runnable() {

                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }

            });

            // The chain starts only when idle; otherwise the running wrapper picks this one up
            // later.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            active = (Runnable) tasks.poll();
            if (active != null) {
                threadPoolExecutor.execute(active);
            }
        }

    }

    private static abstract class WorkerCallable implements Callable {

        Object[] params;

    }

    public AsyncTask() {
        this((Looper) null);
    }

    public AsyncTask(Looper looper) {
        status = Status.PENDING;
        cancelled = new AtomicBoolean();
        taskInvoked = new AtomicBoolean();

        // Tasks for the main looper, or with no looper, share the lazily made main handler; any
        // other looper gets its own.
        handler = looper != null && looper != Looper.getMainLooper() ? new InternalHandler(looper) : getMainHandler();

        worker = new WorkerCallable() {

            @Override
            public Object call() {
                taskInvoked.set(true);

                Object result = null;

                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    result = doInBackground((Params[]) params);
                    Binder.flushPendingCommands();
                } catch (Throwable t) {
                    // A throw counts as cancellation, so the null result posted in finally leads
                    // to onCancelled.
                    cancelled.set(true);
                    throw t;
                } finally {
                    // Runs on success and failure alike, so the handler always gets a result, null
                    // when doInBackground threw.
                    postResultHelper(AsyncTask.this, result);
                }

                return result;
            }

        };

        // done() runs after call() returns or throws, or after cancel(). A failure inside
        // doInBackground resurfaces as a RuntimeException carrying the original cause.
        future = new FutureTask(worker) {

            @Override
            protected void done() {
                try {
                    // get() returns at once here. When the worker has already posted, taskInvoked
                    // is set and this post is skipped.
                    postResultIfNotCancelledHelper(AsyncTask.this, get());
                } catch (InterruptedException e) {
                    Log.w("AsyncTask", e);
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // When the task was cancelled before the worker started, this is the only
                    // post. After a start it is skipped.
                    postResultIfNotCancelledHelper(AsyncTask.this, null);
                }
            }

        };
    }

    static AtomicBoolean getCancelledFlag(AsyncTask task) {
        return task.cancelled;
    }

    static AtomicBoolean getTaskInvokedFlag(AsyncTask task) {
        return task.taskInvoked;
    }

    static void finishTask(AsyncTask task, Object result) {
        task.finish(result);
    }

    static Object postResultHelper(AsyncTask task, Object result) {
        return task.postResult(result);
    }

    static void postResultIfNotCancelledHelper(AsyncTask task, Object result) {
        task.postResultIfNotCancelled(result);
    }

    static ThreadPoolExecutor getPoolExecutor() {
        return poolExecutor;
    }

    static LinkedBlockingQueue getPoolWorkQueue() {
        return poolWorkQueue;
    }

    static ThreadFactory getThreadFactory() {
        return threadFactory;
    }

    static void setPoolExecutor(ThreadPoolExecutor threadPoolExecutor) {
        poolExecutor = threadPoolExecutor;
    }

    static void setPoolWorkQueue(LinkedBlockingQueue linkedBlockingQueue) {
        poolWorkQueue = linkedBlockingQueue;
    }

    private void finish(Object result) {
        if (isCancelled()) {
            onCancelled((Result) result);
        } else {
            onPostExecute((Result) result);
        }

        status = Status.FINISHED;
    }

    private Handler getHandler() {
        return handler;
    }

    private static Handler getMainHandler() {
        synchronized (AsyncTask.class) {
            if (mainHandler == null) {
                mainHandler = new InternalHandler(Looper.getMainLooper());
            }

            return mainHandler;
        }
    }

    private Object postResult(Object result) {
        AsyncTaskResult resultData = new AsyncTaskResult(this, result);
        getHandler().obtainMessage(1, resultData).sendToTarget();
        return result;
    }

    private void postResultIfNotCancelled(Object result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    /**
     * The flag is set first so that finish routes to onCancelled even when future.cancel returns
     * false because the job already ran. Passing true lets a running thread be interrupted.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);

        return future.cancel(mayInterruptIfRunning);
    }

    protected abstract Result doInBackground(Params... params);

    public final AsyncTask execute(Params... params) {
        return executeOnExecutor(defaultExecutor, params);
    }

    public final AsyncTask executeOnExecutor(Executor exec, Params... params) {
        // An instance runs once: a second call throws whether the first is still running or
        // already done.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:" + " the task has already been executed" + " (a task can be executed only once)");
            }
        }

        status = Status.RUNNING;
        // Runs on the calling thread before the job is queued; params are stored just after, for
        // the worker.
        onPreExecute();

        worker.params = params;
        exec.execute(future);

        return this;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    protected void onTaskCompleted() {}

    /**
     * Subclasses that override this without calling super skip onTaskCompleted.
     */
    protected void onPostExecute(Result result) {
        onTaskCompleted();
    }

    protected void onCancelled(Result result) {}

    protected void onPreExecute() {}

    protected void onProgressUpdate(Progress... values) {}

    protected final void publishProgress(Progress... values) {
        // Progress published after cancellation is dropped.
        if (!isCancelled()) {
            getHandler().obtainMessage(2, new AsyncTaskResult(this, values)).sendToTarget();
        }
    }

}
