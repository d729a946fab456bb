package pl.rendator.rfcore.parse.check;

import pl.rendator.rfcore.check.TaskSink;
import pl.rendator.rfcore.check.Task2;
import pl.rendator.rfcore.task.DelegatingTask;

/**
 * Forwards each accepted test unchanged to the wrapped sink. Everything else comes from
 * DelegatingTask.
 */
public class DelegatingTestListener extends DelegatingTask<TaskSink<BaseParseTest<? extends Task2>>, BaseParseTest<? extends Task2>> implements TaskSink<BaseParseTest<? extends Task2>> {

    public DelegatingTestListener(TaskSink<BaseParseTest<? extends Task2>> listener) {
        super(listener);
    }

    @Override
    public void accept(BaseParseTest<? extends Task2> test) {
        getDelegate().accept(test);
    }
}
