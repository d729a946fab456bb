/*
 * Checks the order of BackgroundTask's cancel using one anonymous subclass whose check blocks on a
 * latch. The listener acts only on PROGRESS: it records its own thread, opens the reported latch
 * and then sleeps 500 ms. The test cancels while that sleep is still running. Finding the thread
 * dead and the task idle right after cancel returns shows that cancel waited.
 */
package pl.rendator.rfcore.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The check queue's base task: a cancel returns once the cancelled run is over, its control thread (held
 * up in a progress report) included, so nothing of it can end a run started after the cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    @Test
    public void aCancelledRunIsOverWhenCancelReturns() throws Exception {
        BackgroundTask<CountDownLatch> task = new BackgroundTask<CountDownLatch>() {
            protected int getTimeout(CountDownLatch input) {
                // Sixty seconds is far past the test's length, so only the latch or the cancel
                // ends the check.
                return 60_000;
            }

            protected int getTaskProgress(CountDownLatch input) {
                return 1;
            }

            protected void executeCheck(CountDownLatch input) {
                try {
                    // If an interrupt comes, the empty catch ends the check the same way the latch
                    // opening would.
                    input.await();
                } catch (InterruptedException e) {
                }
            }
        };
        CountDownLatch end = new CountDownLatch(1), reported = new CountDownLatch(1);
        // A one-element array lets the lambda hand its thread out to the test.
        Thread[] control = new Thread[1];
        task.start(end, (event, input) -> {
            if (event != Task.TaskEvent.PROGRESS) return;
            control[0] = Thread.currentThread();
            reported.countDown();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        });
        // The test waits for the first report so that control[0] is set before it is read.
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        end.countDown();
        // The latch opens before cancel, but the control thread is still inside its 500 ms sleep.
        task.cancel();

        // The test joins no thread, so this holds only if cancel waited for the control thread to
        // end.
        assertFalse(control[0].isAlive());
        assertTrue(task.isIdle());
    }
}
