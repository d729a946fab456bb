package pl.rendator.rfcore.check;

/**
 * Basic tasks
 * 
 * @param <T> Check subtype
 */
public interface TaskSink<T extends Check> extends pl.rendator.rfcore.task.Task<T> {
	/**
	 * Accept
	 * 
	 * @param probe object
	 */
	void accept(T probe);
}
