/*
 * Groups a list of parse-backed tests under one parent test, and the inner Runner hands each ready
 * one to a callback in list order. Builder saves the parent and then pins each child. Runner works
 * on the outer object's tests, callback, currentIndex and currentTest, so getProgress can read the
 * position while execute walks the list. setTests and setCallback should be called before execute,
 * which expects every list entry to be non-null.
 */
package pl.rendator.rfcore.parse.check;

import java.util.List;

import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.check.AbstractTest;
import pl.rendator.rfcore.check.Subtest;
import pl.rendator.rfcore.check.Check;
import pl.rendator.rfcore.check.TaskSink;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.database.ParseTestExporter;
import pl.rendator.rfcore.parse.ParseRecordBase;

/**
 * Base class for object collecting multiple BaseParseTest objects.
 */
public abstract class BaseMultiTest<IT extends BaseMultiTest.Runner, T extends BaseParseTest<? extends Subtest>>
		extends BaseParseTest<IT> {

	private List<T> tests;

	/**
	 * Receives each sub-test whose isReady is true while the runner is executing.
	 */
	private TaskSink<BaseParseTest<? extends Check>> callback;

	/**
	 * Index of the sub-test being handed out, or -1 when no run is in progress.
	 */
	private int currentIndex = -1;

	private T currentTest = null;

	/**
	 * Returns a Builder, whose save stores the parent and then pins every child test.
	 */
	public static <T extends BaseMultiTest<?,?>> ValueHolder<T> builder(Class<T> type, String sessionId) {
		return new Builder<T>(type, sessionId);
	}

	public void setTests(List<T> tests) {
		this.tests = tests;
	}

	/**
	 * Assigns the callback the runner hands each sub-test to.
	 *
	 * @param callback
	 */
	public void setCallback(TaskSink callback) {
		this.callback = callback;
	}


	/**
	 * Only logs the index and object id of the first failed sub-test and stops there, skipping
	 * null entries; it does not change the parent's outcome.
	 */
	@Override
	protected void checkTarget(IT targetResult) {
		super.checkTarget(targetResult);

		List<T> tests = getTests();

		if(tests == null)
			return;

		for (int i = 0; i < tests.size(); i++) {
			T test = tests.get(i);

			if (test != null && !test.isSuccess()) {
				pl.rendator.SdkLog.logDebug(TAG, "Failed " + i + ": " + test.getObjectId());
				break;
			}
		}
	}

	public List<T> getTests() {
		return tests;
	}

	/**
	 * Runs the sub-tests one after another through the callback.
	 */
	public class Runner extends AbstractTest {
		private final String name = Runner.class.getSimpleName();

		@Override
		public void finish() {

		}

		@Override
		public String getError() {
			return null;
		}

		@Override
		public boolean isReady() {
			return true;
		}

		protected void beforeRun() {
		}

		@Override
		public void execute() {
			markRunning();
			beforeRun();

			if (tests != null) {
				// The loop writes the outer fields directly, so getProgress sees the current
				// position during the run.
				for (currentIndex = 0; currentIndex < tests.size(); currentIndex++) {
					currentTest = tests.get(currentIndex);

					// A sub-test that is not ready is skipped for this run and is not retried.
					if (currentTest.isReady()) {
						callback.accept(currentTest);
					}
				}
			}

			// The reset makes getProgress return 0 once the run has ended.
			currentIndex = -1;
			currentTest = null;

			markDone();
		}

		@Override
		public int getProgress() {
			if (tests == null) return 0;

			int count = tests.size();

			if (count <= 0 || currentTest == null)
				return 0;

			Subtest test = currentTest.getCurrentTarget();

			if (test == null)
				return 0;

			// Each finished sub-test counts as 100, plus the current one's own progress, averaged
			// over the count. For example, 4 tests at index 2 with sub-progress 50 give (200 + 50)
			// / 4 = 62 after integer division.
			return (currentIndex * 100 + test.getProgress()) / count;
		}

		@Override
		public boolean hasSucceeded() {
			if(tests == null) {
				return true;
			}
			// Every sub-test must have a current target here. The runner counts as succeeded only
			// when all of them report succeeded.
			for (T test : tests) {
				if (!test.getCurrentTarget().hasSucceeded()) {
					return false;
				}
			}
			return true;
		}
	}

	public static class Builder<F extends BaseMultiTest<?, ?>> extends ParseTestExporter {
			public Builder(Class type, String sessionId) {
				super(type, sessionId);
			}

			public void save(F object) {
				super.save(object);

				if(object.getTests() == null)
					return;

				// After the parent is saved, each sub-test is passed to
				// ParseHelper.pinObject. A null test list skips this.
				for (BaseParseTest<?> test : object.getTests()) {
					ParseHelper.pinObject((ParseRecordBase) test);
				}
			}

			/**
			 * Every overload casts and forwards to save(F), so children are pinned whichever entry
			 * point the exporter uses.
			 */
			@Override
			public void save(BaseParseTest test) {
				this.save((F) test);
			}

			@Override
			public void save(ParseRecordBase record) {
				this.save((F) record);
			}

			@Override
			public void setValue(Object o) {
				this.save((F) o);
			}
		}


}
