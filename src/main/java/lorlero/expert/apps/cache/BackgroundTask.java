/*
 * Runs one piece of work on a shared static pool and reports back through one shared handler.
 * execute moves status from PENDING to RUNNING, calls onPreExecute, stores the params in the
 * worker and submits the FutureTask; the worker lowers its thread priority and calls
 * doInBackground. When the future completes, done() posts message 1 on success or 3 on
 * cancellation, and publishProgress posts message 2. The handler calls the matching callback and
 * sets FINISHED only for message 1.
 */
package lorlero.expert.apps.cache;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One-shot task. onPreExecute runs on the caller's thread and doInBackground on a pool thread.
 * Progress, post-execute and cancel callbacks run on messageHandler's looper.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    
    /**
     * Holds at most 10 waiting tasks. The pool adds threads beyond its one core thread only once
     * this queue is full. With 10 threads busy and 10 tasks queued, the executor's default policy
     * rejects a further execute with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);

    
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        // Atomic because the pool may ask for new threads from different submitting threads. The
        // count is shared by every task, so names run "UserTask #1", "#2" and so on.
        private final AtomicInteger count = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "UserTask #" + count.getAndIncrement());
        }
    };

    
    /**
     * One core thread and at most 10 threads; extra threads end after 10 idle seconds.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 10, 10, TimeUnit.SECONDS, workQueue, threadFactory);

    
    /**
     * The no-argument Handler binds to the looper of the thread that initialises this class, and
     * every task's callbacks run on that looper.
     */
    private static final InternalHandler messageHandler = new InternalHandler();

    
    /**
     * Volatile because execute reads it on the caller's thread while the handler's thread writes
     * FINISHED.
     */
    private volatile Status status = Status.PENDING;

    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        public Result call() throws Exception {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // params is read here on the pool thread; execute sets it before submitting, and
            // submission makes the write visible.
            return doInBackground(params);
        }
    };

    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @SuppressWarnings("unchecked")
        @Override
        protected void done() {
            // Runs once the future completes, on the pool thread or on the thread that called
            // cancel.
            Result result = null;
            try {
                result = get();
            } catch (InterruptedException e) {
                Log.w("UserTask", e);
            } catch (ExecutionException e) {
                // A failure in doInBackground is rethrown here and no message is posted, so
                // onPostExecute never runs and status stays RUNNING.
                throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
            } catch (CancellationException e) {
                // Cancellation posts message 3 with no data and leaves status at RUNNING.
                messageHandler.obtainMessage(3, new TaskResult<Result>(BackgroundTask.this, (Result[]) null)).sendToTarget();
                return;
            } catch (Throwable t) {
                throw new RuntimeException("An error occured while executing doInBackground()", t);
            }
            // The result is wrapped, but the handler's case 1 does not read it.
            messageHandler.obtainMessage(1, new TaskResult<Result>(BackgroundTask.this, result)).sendToTarget();
        }
    };

    
    public final Status getStatus() {
        return status;
    }

    
    public abstract Result doInBackground(Params... params);

    
    public void onPreExecute() {
    }

    
    public void onPostExecute() {
    }

    
    public void onProgressUpdate( Progress... values ) {
    }
    
    public void onCancelled() {
    }

    
    public final boolean isCancelled() {
        return future.isCancelled();
    }

    
    public final boolean cancel() {
        // Passing true interrupts the pool thread if doInBackground is running. Returns false if
        // the future has already completed.
        return future.cancel( true );
    }

    
    public final BackgroundTask<Params, Progress, Result> execute( Params... params ) {
        if ( status != Status.PENDING ) {
            switch ( status ) {
                case RUNNING:
                    throw new IllegalStateException( "Cannot execute task:" + " the task is already running." );
                case FINISHED:
                    throw new IllegalStateException( "Cannot execute task:" + " the task has already been executed"
                            + " (a task can be executed only once)" );
            }
        }

        status = Status.RUNNING;

        // Runs on the caller's thread before submission, so it always finishes before
        // doInBackground starts.
        onPreExecute();

        worker.params = params;
        executor.execute( future );

        return this;
    }

    
    protected final void publishProgress( Progress... values ) {
        // Can be called from doInBackground; the values reach onProgressUpdate later, on the
        // handler's looper.
        messageHandler.obtainMessage( 2, new TaskResult<Progress>( this, values ) ).sendToTarget();
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    
    private static final class InternalHandler extends Handler {
        @SuppressWarnings( { "unchecked", "RawUseOfParameterizedType" } )
        @Override
        public final void handleMessage( Message msg ) {
            // Raw type, because one handler serves tasks of every type argument.
            TaskResult result = (TaskResult) msg.obj;
            switch ( msg.what ) {
                case 1:
                    // There is only one result
                    result.task.onPostExecute();
                    result.task.status = Status.FINISHED;
                    break;
                case 2:
                    // data is the Progress array that publishProgress passed in.
                    result.task.onProgressUpdate( result.data );
                    break;
                case 3:
                    result.task.onCancelled();
                    break;
            }
        }
    }

    private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        /**
         * Set by execute just before submission; null until then.
         */
        Params[] params;
    }

    private static final class TaskResult<Data> {
        final BackgroundTask task;
        final Data[] data;

        TaskResult( BackgroundTask task, Data... data ) {
            this.task = task;
            this.data = data;
        }
    }
}
