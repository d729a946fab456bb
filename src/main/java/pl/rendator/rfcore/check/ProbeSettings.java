package pl.rendator.rfcore.check;

/**
 * All settings which are needed for
 * configure probe
 */
public interface ProbeSettings extends Reportable {
	/**
	 * Implementations are also Reportable and Subtest, so they carry ip, host, port
	 * and the Check lifecycle.
	 */
	void setPath(String path);
	
	void setWarmupBytes(int warmupBytes);
	public int getSpeedMax();
	public void setTimeLimit(int timeLimit);
	void setByteLimit(int byteLimit);
	
	public int getSpeed();
	public int getSpeedMin(); 
	
	public void setWarmupTime(int warmupTime);
	/**
	 * Setter for getBufferSize; setSocketBufferSize is a separate member.
	 */
	void setBufferSize(int bufferSize);
	
	public int getTestTime();
	public int getPrepareTime();
	void setSocketBufferSize(int socketBufferSize);

	/**
	 * Set upload limit
	 * 
	 * @param uploadLimit upload limit
	 */
	void setUploadLimit(int uploadLimit);

	/**
	 * Set thread count
	 * 
	 * @param threadCount thread count
	 */
	void setThreadCount(int threadCount);

	
	int getTestBytes();
	int getBufferSize();
	int getPrepareBytes();
	public int getPercentTier1();
	public int getPercentTier2();
	public int getPercentTier3();
	public int getPercentTier4();
	public int getPercentTier5();
	public int getPercentTier6();
	
	void selectUpload();
	public void selectDownload();


}
