package pl.rendator.rfcore.task;

import android.util.Log;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.analytics.AnalyticsHelper;

/**
 * Runs executeCheck under a time limit. start launches a control thread, which starts a worker
 * thread. The worker calls getTimeout and then runs executeCheck on a task thread, while progress
 * is polled until the worker ends.
 */
abstract public class BackgroundTask<T> implements Task<T> {

    public static final String TAG = BackgroundTask.class.getSimpleName();
    private Lock lock = new ReentrantLock();
    private volatile boolean running = false;
    private TaskListener listener;
    private int priority = 5;
    private Thread controlThread;
    private Thread workerThread;
    private Thread taskThread;
    private T input;
    private int progress;

    private void startControlThread() {
        controlThread = new Thread(new Runnable() {

            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                pollProgress();
            }
        });

        // Raising the group ceiling first keeps setPriority from being clamped to the group
        // maximum.
        controlThread.getThreadGroup().setMaxPriority(Thread.MAX_PRIORITY);
        controlThread.setPriority(Thread.MIN_PRIORITY);
        controlThread.start();
    }

    private void runWithTimeout(final T input, long maxTime) {
        try {
            long s = new Date().getTime();

            taskThread = new Thread(new Runnable() {

                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                    executeCheck(input);
                }
            });

            taskThread.getThreadGroup().setMaxPriority(Thread.MAX_PRIORITY);
            taskThread.setPriority(priority);

            taskThread.start();
            // Wait for 'maxTime' in maximum.
            taskThread.join(maxTime);
            // keep waiting in 5 second steps while 'maxTime' has not passed yet
            while (true) {
                try {
                    if (taskThread.isAlive()) {
                        // Keeps waiting after an early return from join, until maxTime has passed
                        // since s.
                        if (new Date().getTime() - s <= maxTime) {
                            taskThread.join(5000);
                            continue;
                        }
                    }
                    break;
                } catch (InterruptedException e) {
                    Log.e(TAG, "Ignore InterruptedException while waiting for the start thread to complete");
                }
            }
            if (taskThread.isAlive()) {
                Log.e(TAG, "Task is still running after " + maxTime / 1000 + " seconds.");
                // Interrupting only asks executeCheck to stop. The worker ends here all the same,
                // and with it the control thread that cancel waits for.
                taskThread.interrupt();
                taskThread = null;
            }
        } catch (Throwable e) {
            SdkLog.logDebug(TAG, "error in executing the task. ", e);
        }
    }

    protected void setPriority(int priority) {
        this.priority = priority;
        // Applies to a running task thread now, otherwise to the next one started.
        Thread t = taskThread;
        if (t != null) {
            t.setPriority(priority);
        }
    }

    private void pollProgress() {
        workerThread = new Thread(new Runnable() {

            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                int maxTime = getTimeout(input);
                runWithTimeout(input, maxTime);
            }
        });

        workerThread.getThreadGroup().setMaxPriority(Thread.MAX_PRIORITY);
        workerThread.setPriority(Thread.MIN_PRIORITY);

        // Reset so that a first progress of 0 is not reported.
        progress = 0;
        workerThread.start();

        while (true) {
            try {
                // Polls once a second and notifies only when getTaskProgress changes. A change made
                // just before the worker ends is not reported.
                workerThread.join(1000);
                if (!workerThread.isAlive()) {
                    break;
                }
            } catch (InterruptedException e) {
                Log.e(TAG, AnalyticsHelper.getExceptionMessage(e));
            }
            int p = getTaskProgress(input);
            if (progress != p) {
                progress = p;
                notifyProgress(input);
            }
        }

        releaseCheck(input);
    }

    protected boolean isAvailable(T input) {
        return true;
    }

    private void notifyStarted(T input) {
        dispatchStarted(input);
    }

    private void dispatchStarted(T input) {
        TaskListener l = listener;
        if (l != null) {
            l.onEvent(TaskEvent.STARTED, input);
        }
    }

    private void notifyProgress(T input) {
        dispatchProgress(input);
    }

    private void dispatchFinished(T input) {
        TaskListener l = listener;
        if (l != null) {
            l.onEvent(TaskEvent.FINISHED, input);
        }
    }

    protected void dispatchProgress(T input) {
        TaskListener l = listener;
        if (l != null) {
            l.onEvent(TaskEvent.PROGRESS, input);
        }
    }

    protected abstract int getTimeout(T input);

    protected abstract int getTaskProgress(T input);

    protected abstract void executeCheck(T input);

    /**
     * Finishes task properly. Does nothing if the task is not running, or for an input other
     * than the running one (a sub-task the running task handed in through accept).
     * Calls registered listener to get notified about the event and clears the listener as well
     * as task properties.
     *
     * @param input - task input object (also delivered to listener)
     */
    protected void releaseCheck(T input) {
        if (!running || input != this.input) {
            return;
        }
        // FINISHED goes out while still running. DONE goes out only after state is cleared, so a
        // DONE listener can start the task again.
        dispatchFinished(input);
        TaskListener l = listener;
        listener = null;
        this.input = null;
        running = false;
        if (l != null) {
            l.onEvent(TaskEvent.DONE, input);
        }
    }

    @Override
    public <W extends T> boolean start(W input, TaskListener<W> listener) {
        // A start racing with another returns false at once instead of waiting. running is set
        // under the lock so only one caller passes the idle check.
        if (lock.tryLock()) {
            try {
                if (!isIdle() || !isAvailable(input)) {
                    return false;
                }
                running = true;
            } finally {
                lock.unlock();
            }
            this.input = input;
            this.listener = listener;
            // STARTED is sent before any thread starts, so it always precedes PROGRESS and
            // FINISHED.
            notifyStarted(input);
            startControlThread();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isIdle() {
        return !running;
    }

    @Override
    public final boolean isRunning() {
        return running;
    }

    @Override
    public void cancel() {
        Thread t = controlThread;
        T current = input;
        if (!isRunning()) {
            return;
        }
        // Waits in 100 ms steps until this run's control thread has ended, which finishes the run
        // once executeCheck returns or the timeout gives up on it. It does not interrupt the task
        // itself. Only this run's input is released, so a run started since then goes on.
        while (t != null) {
            try {
                if (t.isAlive()) {
                    t.join(100);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Ignore InterruptedException while waiting for the start thread to finish");
            }
        }
        releaseCheck(current);
    }
}
