package pl.rendator.rfcore.check;

public interface Subtest extends Check {
	/**
	 * Get error message
	 * 
	 * @return error, or null
	 */
	String getError();

	/**
	 * A TestSuite has succeeded only when every subtest reports it has.
	 */
	boolean hasSucceeded();	
}
