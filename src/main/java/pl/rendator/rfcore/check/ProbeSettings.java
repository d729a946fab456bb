package pl.rendator.rfcore.check;

/**
 * All settings which are needed for
 * configure probe
 */
public interface ProbeSettings extends Reportable {
	/**
	 * Implementations are also Reportable and Subtest, so they carry description, tag, progress
	 * and the Check lifecycle.
	 */
	void setHost(String host);
	
	void setTimeout(int timeout);
	public int getPort();
	public void setPort(int port);
	void setRetries(int retries);
	
	public int getTimeout();
	public int getRetries(); 
	
	public void setSamples(int samples);
	/**
	 * Setter for getSampleCount; setSamples is a separate member.
	 */
	void setSampleCount(int count);
	
	public int getCount();
	public int getLimit();
	void setDelay(int delay);

	/**
	 * Set warmup iterations
	 * 
	 * @param warmup warmup iterations
	 */
	void setWarmup(int warmup);

	/**
	 * Set repeats
	 * 
	 * @param repeats repeats
	 */
	void setRepeats(int repeats);

	
	int getSampleCount();
	int getAttempts();
	int getDelay();
	public int getOffset();
	public int getWidth();
	public int getHeight();
	public int getDepth();
	public int getMode();
	public int getIndex();
	
	void stop();
	public void start2();


}
