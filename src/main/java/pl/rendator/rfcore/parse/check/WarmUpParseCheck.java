/*
 * Runs a warm-up task before each parse test. start builds a WarmUp for the test's originator from
 * the current session state and starts it through the delegating parent. The real test is launched
 * only when the warm-up reports DONE; STARTED and FINISHED events are only logged. The boolean
 * returned to the caller says whether the warm-up started, not the test itself.
 */
package pl.rendator.rfcore.parse.check;

import android.util.Log;

import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.check.Check;
import pl.rendator.rfcore.check.TaskSink;
import pl.rendator.rfcore.check.manager.TestRunner;
import pl.rendator.rfcore.task.Task.TaskEvent;
import pl.rendator.rfcore.task.Task.TaskListener;

public class WarmUpParseCheck extends DelegatingTestListener {
  public static final String TAG = WarmUpParseCheck.class.getSimpleName();

  public WarmUpParseCheck(TaskSink<BaseParseTest<? extends Check>> parent) {
    super(parent);
  }

  /**
   * Returns false, so start always goes through the warm-up path.
   */
  private boolean skipWarmUp() {
    return false;
  }

  @Override
  public <W extends BaseParseTest<? extends Check>> boolean start(final W test,
      final TaskListener<W> listener) {
    // A busy check refuses the request outright, before any warm-up object is created.
    if (!isIdle()) {
      return false;
    }

    if (skipWarmUp()) {
      return super.start(test, listener);
    }

    return checkWithWarmUp(test.getOriginator(), new TaskListener<WarmUp>() {
      @Override
      public void onEvent(TaskEvent event, WarmUp task) {
        switch (event) {
          case STARTED:
            Log.d(TAG, "Warm up started");
            break;
          case FINISHED:
            Log.d(TAG, "Warm up finished: " + task.isReady());
            break;
          case DONE:
            // The qualified super call starts the real test through the parent's start directly,
            // skipping this override, so no second warm-up or idle check happens. The readiness
            // logged on FINISHED does not gate this step.
            WarmUpParseCheck.super.start(test, listener);
            break;
        }
      }
    });
  }

  private boolean checkWithWarmUp(TestRunner.TestOrigin originator, TaskListener<WarmUp> listener) {
    WarmUp warmUp = ParseHelper.createWarmUp(RfCore.getInstance().getState(), originator);
    return super.start(warmUp, listener);
  }
}
