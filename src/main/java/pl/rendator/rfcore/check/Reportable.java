package pl.rendator.rfcore.check;

/**
 * Extends Subtest, so every reportable item also has the Check lifecycle.
 */
public interface Reportable extends Subtest {
	/**
	 * Get report string
	 * 
	 * @return result
	 */
	public String getDescription();
	
	public void setTag(String tag);
	
	public void setProgress(int progress);
}
