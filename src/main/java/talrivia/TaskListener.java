package talrivia;

/**
 * Listens to the events of a Task. Each method is called on the thread that changed the task's
 * state, after the new state is set.
 */
public interface TaskListener {
	/**
	 * Called once the task is RUNNING, or STOPPING if stop() came before, and before run() is called.
	 */
	void onTaskStarted();
	
	/**
	 * Called once pause() has been asked and the state is PAUSING.
	 */
	void onTaskPausing();
	
	/**
	 * Called once the task has stopped its work and is PAUSED.
	 */
	void onTaskPaused();
	
	/**
	 * Called once resume() has been asked and the state is RESUMING.
	 */
	void onTaskResuming();
	
	/**
	 * Called once the task continues its work after a pause, or once resume() has called off a pause
	 * that was not taken yet.
	 */
	void onTaskResumed();
	
	/**
	 * Called once stop() has been asked and the state is STOPPING.
	 */
	void onTaskStopping();
	
	/**
	 * Called once run() has returned or thrown, and the state is STOPPED.
	 */
	void onTaskStopped();
}
