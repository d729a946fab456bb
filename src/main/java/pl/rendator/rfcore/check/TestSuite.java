package pl.rendator.rfcore.check;

import android.util.Log;

/**
 * Task holder
 */
public class TestSuite<T extends Subtest> extends AbstractTest {
	private final String tag = TestSuite.class.getSimpleName();

	private int startedCount;
	private Iterable<T> subtests = null;

	private void runSubtests() {
		if (subtests == null)
			return;

		// Subtests run one after another on the calling thread; the count rises before each
		// starts.
		for (T subtest : subtests) {
			Log.d(tag, "Starting subtest: " + subtest);
			startedCount++;
			subtest.execute();
		}
	}

	@Override
	public void finish() {	}

	@Override
	public String getError() {
		return null;
	}

	/**
	 * Set subtask list
	 * 
	 * @param tests collection
	 */
	public void setSubtests(Iterable<T> tests) {
		subtests = tests;
	}

	@Override
	public boolean isReady() {
		// An empty collection counts as successful; a null element counts as failure.
		if (subtests == null)
			return false;

		for (T subtest : subtests)
			if (subtest == null || !subtest.isReady())
				return false;

		return true;
	}

	/**
	 * Job
	 */
	@Override
	public void execute() {
		super.markRunning();// change suite's state from
		// waiting to running
		startedCount = 0;

		runSubtests();
	
		super.markDone();// change suite's state from running to done
	}

	@Override
	public int getProgress() {
		if(subtests == null)
			return 0;
		else
			return startedCount * 100 / (startedCount + 1);
	}

	/**
	 * Check succeeded tests
	 * 
	 * @return true if all succeeded
	 */
	@Override
	public boolean hasSucceeded() {
		if (subtests == null)
			return false;

		for (T subtest : subtests) {
			if (subtest == null || !subtest.hasSucceeded())
				return false;
		}
		return true;
	}
}
