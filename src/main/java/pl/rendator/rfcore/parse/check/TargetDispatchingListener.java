/*
 * Starts tests through the wrapped sink, but a test that implements TargetCallback first receives
 * the current target from the core state's target provider.
 */
package pl.rendator.rfcore.parse.check;

import bolts.Continuation;
import bolts.Task;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.check.Check;
import pl.rendator.rfcore.check.TaskSink;
import pl.rendator.rfcore.parse.Target;
import pl.rendator.rfcore.task.Task.TaskListener;

public class TargetDispatchingListener extends DelegatingTestListener {
    public static final String TAG = TargetDispatchingListener.class.getSimpleName();

    public TargetDispatchingListener(TaskSink<BaseParseTest<? extends Check>> listener) {
        super(listener);
    }

    @Override
    public <W extends BaseParseTest<? extends Check>> boolean start(W task, TaskListener<W> listener) {
        // Tests without the callback start at once and return the wrapped sink's result.
        if (!(task instanceof TargetCallback)) {
            return super.start(task, listener);
        }
        final TargetCallback callback = (TargetCallback)task;
        // Hands the resolved target to the test before it is started
        RfCore.getInstance().getState().getTargetProvider().getTarget().onSuccess(new Continuation<Target, Void>() {
            @Override
            public Void then(Task<Target> targetTask) {
                callback.accept(targetTask.getResult());
                // This runs only after the target task succeeds, since onSuccess skips the
                // continuation on failure or cancellation; the start result is discarded.
                TargetDispatchingListener.super.start(task, listener);
                return null;
            }
        });
        // Returns true before the target arrives, whether or not the later start succeeds.
        return true;
    }
}
