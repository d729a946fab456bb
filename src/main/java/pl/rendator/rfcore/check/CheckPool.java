package pl.rendator.rfcore.check;

import pl.rendator.rfcore.task.BackgroundTask;

/**
 * Priority background task queue.
 */
public class CheckPool<T extends Check> extends BackgroundTask<T>
                                       implements TaskSink<T> {

    public static final String TAG = CheckPool.class.getSimpleName();

    /**
     * Every task gets the same value, 600000, which getTimeout returns.
     */
    protected int checkTimeout(T task) {
        return 600000;
    }

    public CheckPool() {
        super();
        setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void accept(T task) {
        // The task runs synchronously on the calling thread before it is finished and released.
        checkTimeout(task);
        task.execute();
        finishCheck(task);
    }

    protected boolean isCheckReady(T task) {
        // A task is available only if the base class agrees and the task reports isReady.
        if (!super.isAvailable(task)) return false;
        return task != null && task.isReady();
    }

    protected void runCheck(T task) {
        if (task != null) {
              task.execute();
        }
    }

    @Override
    protected int getTimeout(T t) {
        return checkTimeout(t);
    }

    @Override
    protected int getTaskProgress(T t) {
        return checkProgress(t);
    }

    @Override
    protected void executeCheck(T t) {
        runCheck(t);
    }

    @SuppressWarnings("unchecked")
    protected int checkProgress(T task) {
        if (task == null) return 0;
        return task.getProgress();
    }

    protected void finishCheck(T task) {
        task.finish();
        // This calls super.releaseCheck directly, because the override below calls back into
        // finishCheck and would recurse forever.
        super.releaseCheck(task);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void releaseCheck(T t) {
        finishCheck(t);
    }

    @Override
    protected boolean isAvailable(T t) {
        return isCheckReady(t);
    }
}
