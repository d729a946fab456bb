package pl.rendator.rfcore.check;

public interface Subtest extends Check {
	/**
	 * Get human readable name
	 * 
	 * @return name
	 */
	String getTitle();

	/**
	 * A TestSuite is finished only when every subtest reports finished.
	 */
	boolean isFinished();	
}
