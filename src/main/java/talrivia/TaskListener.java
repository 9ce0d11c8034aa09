package talrivia;

/**
 * Listens to the events of a Task. Each method is called on the thread that changed the task's
 * state, after the new state is set.
 */
public interface TaskListener {
	/**
	 * Called once the task is RUNNING, before run() is called.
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
	 * Called once the task continues its work after a pause.
	 */
	void onTaskResumed();
	
	/**
	 * Called once stop() has been asked and the state is STOPPING.
	 */
	void onTaskStopping();
	
	/**
	 * Called once run() has returned and the state is STOPPED.
	 */
	void onTaskStopped();
}
