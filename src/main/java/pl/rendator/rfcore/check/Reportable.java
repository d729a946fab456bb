package pl.rendator.rfcore.check;

/**
 * Extends Subtest, so every reportable item also has the Check lifecycle.
 */
public interface Reportable extends Subtest {
	/**
	 * Get resolved address
	 * 
	 * @return address
	 */
	public String getIp();
	
	public void setHost(String host);
	
	public void setPort(int port);
}
