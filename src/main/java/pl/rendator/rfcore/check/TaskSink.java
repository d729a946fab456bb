package pl.rendator.rfcore.check;

/**
 * Basic tasks
 * 
 * @param <T> Task2 subtype
 */
public interface TaskSink<T extends Task2> extends pl.rendator.rfcore.task.Task<T> {
	/**
	 * Accept
	 * 
	 * @param probe object
	 */
	void accept(T probe);
}
