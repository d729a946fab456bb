package pl.rendator.rfcore.check;

/**
 * Metrics of a probe
 */
public interface ProbeMetrics extends Reportable {

	/**
	 * Get minimum round-trip time
	 * 
	 * @return minimum
	 */
	long getRttMin();
	
	/**
	 * Also declared by Scorable, so a class implementing both supplies one getScore.
	 */
	public double getScore();
	
	void setExpectedCount(int count);
	
	/**
	 * Percentage of samples within 30 ms.
	 */
	public int getWithin30ms();
	public void setStepTime(int stepTime);
	
	/**
	 * Set timeout
	 */
	void setTimeout(long timeout);
	
	/**
	 * Set step timeout
	 * 
	 * @param stepTimeout step timeout
	 */
	void setStepTimeout(int stepTimeout);
	
	
	/**
	 * Get sent count
	 * 
	 * @return sent
	 */
	int getSent();

	/**
	 * Get received count
	 * 
	 * @return received
	 */
	int getReceived();
	
	/**
	 * Get maximum round-trip time
	 * 
	 * @return maximum
	 */
	long getRttMax();
	
	/**
	 * Get percentage within 50 ms
	 * 
	 * @return percentage
	 */
	int getWithin50ms();
	/**
	 * Get deviation
	 * 
	 * @return deviation
	 */
	double getDeviation();
	
	/**
	 * Get percentage within 150 ms
	 * 
	 * @return percentage
	 */
	int getWithin150ms();

	/**
	 * Get percentage within 200 ms
	 * 
	 * @return percentage
	 */
	int getWithin200ms();
}
