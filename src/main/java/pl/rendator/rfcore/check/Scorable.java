package pl.rendator.rfcore.check;

/**
 * Subtest with a meaningful score
 */
public interface Scorable extends Subtest{
	/**
	 * Get score
	 * 
	 * @return score
	 */
	double getScore();
}
