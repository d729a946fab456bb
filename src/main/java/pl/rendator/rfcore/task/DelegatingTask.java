package pl.rendator.rfcore.task;

/**
 * Task that forwards all calls to a wrapped task.
 *
 * @param <T> - task input type (object type passed to task by schedulers)
 */
public abstract class DelegatingTask<W extends Task<T>, T> implements Task<T> {

    private W delegate;

    public DelegatingTask(W delegate) {
        this.delegate = delegate;
    }

    protected W getDelegate() {
        return delegate;
    }

    /**
     * This method's W shadows the class parameter. Here it is the input subtype, not the delegate
     * type.
     */
    @Override
    public <W extends T> boolean start(W input, Task.TaskListener<W> listener) {
        return delegate.start(input, listener);
    }

    @Override
    public boolean isIdle() {
        return delegate.isIdle();
    }

    @Override
    public boolean isRunning() {
        return delegate.isRunning();
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }
}
