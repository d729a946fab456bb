package pl.rendator.rfcore.check;

/**
 * Metrics of a probe
 */
public interface ProbeMetrics extends Reportable {

	/**
	 * Get elapsed time used for transfer
	 * 
	 * @return duration
	 */
	long getElapsed();
	
	/**
	 * Also declared by Scorable, so a class implementing both supplies one getScore.
	 */
	public double getScore();
	
	void setPriority(int priority);
	
	/**
	 * Also declared by ProbeSettings, so one method serves both interfaces.
	 */
	public int getCount();
	public void setLimit(int limit);
	
	/**
	 * Set timestamp
	 */
	void setTimestamp(long offset);
	
	/**
	 * Set attempts count
	 * 
	 * @param count attempts
	 */
	void setIterations(int count);
	
	
	/**
	 * Get Minimum
	 * 
	 * @return Min
	 */
	int getMinimum();

	/**
	 * Get Maximum
	 * 
	 * @return Max
	 */
	int getMaximum();
	
	/**
	 * Get test duration
	 * 
	 * @return duration
	 */
	long getDuration();
	
	/**
	 * Get slot size
	 * 
	 * @return size
	 */
	int getSize();
	/**
	 * Get deviation
	 * 
	 * @return deviation
	 */
	double getDeviation();
	
	/**
	 * Get hits count
	 * 
	 * @return counter
	 */
	int getHits();

	/**
	 * Get misses count
	 * 
	 * @return counter
	 */
	int getMisses();
}
