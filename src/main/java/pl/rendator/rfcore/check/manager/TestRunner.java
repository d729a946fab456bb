/*
 * Starts one check at a time on the session's queue. A TestType and TestOrigin are turned into a
 * test object by the session's template factory, and runTest hands it to the queue only while the
 * queue is idle. The optional Completion fires when the queue reports that test as DONE. Queue and
 * factory are fetched from the session on every call, so nothing is cached here.
 */
package pl.rendator.rfcore.check.manager;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.check.Check;
import pl.rendator.rfcore.check.TaskSink;
import pl.rendator.rfcore.parse.check.BaseParseTest;
import pl.rendator.rfcore.parse.check.template.TestTemplateFactory;
import pl.rendator.rfcore.task.Task.TaskEvent;
import pl.rendator.rfcore.task.Task.TaskListener;

public class TestRunner {

    /**
     * Where a test request came from; SYSTEM and LIVE are the only origins flagged automatic.
     */
    public enum TestOrigin {

        UNKNOWN(0, false),
        USER(1, false),
        LOOP(2, false),
        SYSTEM(3, true),
        LIVE(4, true);

        private int value;
        private boolean automatic;

        TestOrigin(int value, boolean automatic) {
            this.value = value;
            this.automatic = automatic;
        }

        /**
         * Linear search over the constants by numeric code; a code with no match, such as 7 or -1,
         * gives UNKNOWN instead of throwing.
         */
        public static TestOrigin fromValue(int value) {
            for (TestOrigin origin : TestOrigin.values()) {
                if (origin.value == value) {
                    return origin;
                }
            }
            return UNKNOWN;
        }

        public int getValue() {
            return value;
        }

        public boolean isAutomatic() {
            return automatic;
        }
    }

    public interface Completion {
        void onDone();
    }

    private RfCore.SessionState host;

    public TestRunner(RfCore.SessionState host) {
        this.host = host;
    }

    private TaskSink<BaseParseTest<? extends Check>> getQueue() {
        return host.getCheckFilter();
    }

    private TestTemplateFactory getTemplates() {
        return host.getCheckTemplate();
    }

    /**
     * Gives null for TestType.UNKNOWN, which has no case, so runTest rejects it; a null testType
     * makes the switch throw NullPointerException. The boolean passed to the Youtube and composite
     * factories is what separates the PRO variants, e.g. FULL_AND_VIDEO_PRO gives
     * createComposite(origin, true).
     */
    private BaseParseTest<? extends Check> createTest(TestType testType, TestOrigin origin) {
        switch (testType) {
            case PING:
                return getTemplates().createLatency(origin);
            case VIDEO:
                return getTemplates().createYoutube(origin, false);
            case VIDEO_PRO:
                return getTemplates().createYoutube(origin, true);
            case FULL:
                return getTemplates().createBasicComposite(origin);
            case FULL_AND_VIDEO:
                return getTemplates().createComposite(origin, false);
            case FULL_AND_VIDEO_PRO:
                return getTemplates().createComposite(origin, true);
        }
        return null;
    }

    /**
     * Returns false without building anything when the queue is busy, false for a type with no
     * template, and otherwise whatever queue.start reports.
     */
    public boolean runTest(TestType testType, TestOrigin origin, final Completion callback) {

        TaskSink<BaseParseTest<? extends Check>> queue = getQueue();
        if (!queue.isIdle()) {
            return false;
        }

        BaseParseTest<? extends Check> submittedTest = createTest(testType, origin);
        if (submittedTest == null) {
            return false;
        }

        return queue.start(submittedTest, new TaskListener<BaseParseTest<? extends Check>>() {
            @Override
            public void onEvent(TaskEvent event, BaseParseTest<? extends Check> sender) {
                // Other events are ignored, and a null callback is allowed.
                if (event == TaskEvent.DONE && callback != null) {
                    callback.onDone();
                }
            }
        });
    }
}
