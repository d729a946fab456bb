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
    protected int dispatchStarted(T task) {
        return 600000;
    }

    public CheckPool() {
        super();
        setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void accept(T task) {
        // The task runs synchronously on the calling thread before it is finished and released.
        dispatchStarted(task);
        task.execute();
        execute(task);
    }

    protected boolean getProgress(T task) {
        // A task is available only if the base class agrees and the task reports isReady.
        if (!super.isAvailable(task)) return false;
        return task != null && task.isReady();
    }

    protected void dispatchFinished(T task) {
        if (task != null) {
              task.execute();
        }
    }

    @Override
    protected int getTimeout(T t) {
        return dispatchStarted((T) t);
    }

    @Override
    protected int getTaskProgress(T t) {
        return canStart((T) t);
    }

    @Override
    protected void executeCheck(T t) {
        dispatchFinished((T) t);
    }

    @SuppressWarnings("unchecked")
    protected int canStart(T task) {
        if (task == null) return 0;
        return task.getProgress();
    }

    protected void execute(T task) {
        task.finish();
        // This calls super.releaseCheck directly, because the override below calls back into
        // execute and would recurse forever.
        super.releaseCheck(task);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void releaseCheck(T t) {
        execute((T) t);
    }

    @Override
    protected boolean isAvailable(T t) {
        return getProgress((T) t);
    }
}
