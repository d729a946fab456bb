/*
 * Forwards each parse test it accepts to the wrapped sink given at construction, so subclasses
 * override only the steps they change, such as how a test is started.
 */
package pl.rendator.rfcore.parse.check;

import pl.rendator.rfcore.check.TaskSink;
import pl.rendator.rfcore.check.Check;
import pl.rendator.rfcore.task.DelegatingTask;

public class DelegatingTestListener extends DelegatingTask<TaskSink<BaseParseTest<? extends Check>>, BaseParseTest<? extends Check>> implements TaskSink<BaseParseTest<? extends Check>> {

    public DelegatingTestListener(TaskSink<BaseParseTest<? extends Check>> listener) {
        super(listener);
    }

    @Override
    public void accept(BaseParseTest<? extends Check> test) {
        getDelegate().accept(test);
    }
}
