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
	public String getTitle() {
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
	public boolean isSuccessful() {
		// An empty collection counts as successful; a null element counts as failure.
		if (subtests == null)
			return false;

		for (T subtest : subtests)
			if (subtest == null || !subtest.isSuccessful())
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
	 * Check finished tests
	 * 
	 * @return true if all done
	 */
	@Override
	public boolean isFinished() {
		if (subtests == null)
			return false;

		for (T subtest : subtests) {
			if (subtest == null || !subtest.isFinished())
				return false;
		}
		return true;
	}
}
