/*
 * Holds a test's lifecycle state, which starts at WAITING and which subclasses advance to RUNNING
 * and then DONE through synchronized setters.
 */
package pl.rendator.rfcore.check;

public abstract class AbstractTest implements Subtest {
	public static enum State {
		WAITING, RUNNING, DONE;
	}
	
	private State state;
	
	public AbstractTest(){
		state = State.WAITING;
	}
	
	
	/**
	 * switch state to done
	 */
	protected synchronized void markDone() {
		state = AbstractTest.State.DONE;
	}

	/**
	 * switch state to running
	 */
	protected synchronized void markRunning() {
		state = AbstractTest.State.RUNNING;
	}
}
