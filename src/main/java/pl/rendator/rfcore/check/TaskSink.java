package pl.rendator.rfcore.check;

import pl.rendator.rfcore.util.Container;

/**
 * Basic tasks
 * 
 * @param <T> Task2 subtype
 */
public interface TaskSink<T extends Task2> extends Container<T> {
	/**
	 * Accept
	 * 
	 * @param probe object
	 */
	void accept(T probe);
}
