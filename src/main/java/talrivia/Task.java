package talrivia;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A background task that can be paused/resumed/cancelled.
 */
public abstract class Task {
	public enum State {NOT_STARTED, STARTING, RUNNING, PAUSING, PAUSED, RESUMING, STOPPING, STOPPED}
	private final UUID id;
	/**
	 * Copy-on-write lets a listener remove itself while a send loop is iterating, as the
	 * MultithreadedTask adapters do.
	 */
	private final CopyOnWriteArrayList<TaskListener> taskListeners;
	/**
	 * Every transition is written under STATE_LOCK and followed by notifyAll, which wakes
	 * pause(true) waiters.
	 */
	private volatile State state;
	private float progress;
	private long startTime;
	private long lastPauseTime;
	private long totalPauseTime;
	private long endTime;
    private final Object LIFECYCLE_LOCK = new Object();
    protected final Object LISTENER_LOCK = new Object();
	/**
	 * Set by pause() and cleared by resume(), stop() and dispatchPaused(). run() must call tryPause() to
	 * act on it.
	 */
	protected volatile boolean requestPause;
	/**
	 * Only a flag: run() must poll shouldStop() and return for the task to reach STOPPED.
	 */
	protected volatile boolean requestStop;
	private final Object STATE_LOCK = new Object();
	
	public Task() {
		id = UUID.randomUUID();
		taskListeners = new CopyOnWriteArrayList<TaskListener>();
		state = State.NOT_STARTED;
		progress = 0;
		requestPause = false;
		requestStop = false;
	}
	
	/**
	 * Pauses the calling thread until resume() is called.
	 * @throws InterruptedException If the thread is interrupted while paused.
	 */
	protected void pauseThread() throws InterruptedException {
		//Set the status here, since this can require the background thread to interrupt its work
		synchronized(LIFECYCLE_LOCK) {
			// Runs on the worker thread from tryPause(). LIFECYCLE_LOCK is held from marking
			// PAUSED until wait() releases it, and resume() and stop() notify under the same lock. A
			// resume() or stop() that came after tryPause() read requestPause has cleared it, and the
			// work goes on.
			if(!requestPause)
				return;
			dispatchPaused();
			// Only resume() and stop() move the state on from PAUSED, so a spurious wakeup waits again.
			while(state == State.PAUSED)
				LIFECYCLE_LOCK.wait();
			dispatchResumed();
		}
	}
	
	protected void tryPause() {
		if(requestPause) {
			try {
				pauseThread();
			} catch (InterruptedException e) {
				// If interrupted, dispatchResumed() is skipped and the state stays PAUSED.
				// Restoring the flag lets run() detect the interrupt.
				e.printStackTrace();
				//Reset interruption flag
				Thread.currentThread().interrupt();
			}
		}
	}
	
	protected boolean shouldStop() {
		return requestStop;
	}
	
	/**
	 * Starts this task, and blocks the thread that calls this until the task is finished.
	 */
	public void start() {
		System.out.println("start(): " + this);
		// STARTING is accepted because startOnNewThread() sets it before its thread calls start(), and
		// STOPPING with no start time because a stop() can come in between; run() then sees requestStop.
		if(state == State.NOT_STARTED || state == State.STARTING || state == State.STOPPING && startTime == 0) {
            dispatchStarted();
			
			// Runs on the calling thread. STOPPED is dispatched once run() returns or throws.
			try {
				run();
			} finally {
				dispatchStopped();
			}
		} else
			throw new RuntimeException("Cannot start a task that was already started! " + this +
			" State: " + state);
	}
	
	/**
	 * Starts this task on a separate thread, and returns the thread that was used.
	 */
	public Thread startOnNewThread() {
		System.out.println("startOnNewThread(): " + this);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
		// Set before the thread starts, so once this returns, stop() and getState() no longer see
		// NOT_STARTED.
		dispatchStarting();
		thread.start();
		return thread;
	}
	
	/**
	 * Starts this task on a separate thread, and only continues once the state is first set to RUNNING, and returns the thread that was used.
	 */
	public Thread startOnNewThreadAndWait() {
		final Object LOCK = new Object();
		
		// Added before the thread starts, so the started event cannot be missed. Here the state
		// goes from NOT_STARTED straight to RUNNING, without STARTING.
		this.addTaskListener(new TaskAdapter() {
			@Override
			public void onTaskStarted() {
				synchronized(LOCK) {
					LOCK.notify();
				}
				removeTaskListener(this);
			}
		});
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				start();
			}
		});
		
		thread.start();
		
		// The check and the wait happen under LOCK, which the listener takes to notify, so the
		// wait is skipped if start() has already left NOT_STARTED.
		synchronized(LOCK) {
			try {
				if(getState() == State.NOT_STARTED)
					LOCK.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return thread;
	}
	
	/**
	 * Asks the thread to pause. Depending on the implementation, the thread will no longer take up CPU resources while paused.
	 */
	public void pause(boolean wait) {
		synchronized(STATE_LOCK) {
			//If this task will be running, dispatch pausing
			if(state == State.RESUMING ||
			state == State.RUNNING) {
				requestPause = true;
				
				if(state != State.PAUSING) {
					dispatchPausing();

					if(wait) {
						while(true) {
							// RESUMING or RUNNING: a resume() has called the pause off.
							if(state == State.PAUSED ||
							state == State.STOPPED ||
							state == State.RESUMING ||
							state == State.RUNNING)
								break;
							else
								try {
									System.out.println("Waiting for " + this + " with state: " + state);
									// wait() releases STATE_LOCK, which lets the worker's
									// dispatchPaused() or dispatchStopped(), or a resume(), take the
									// lock and call notifyAll.
									STATE_LOCK.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tells the thread to remove itself from the pause binary semaphore.
	 */
	public void resume() {
		// LIFECYCLE_LOCK is taken before STATE_LOCK, in the same order as pauseThread() takes them.
		synchronized(LIFECYCLE_LOCK) {
			synchronized(STATE_LOCK) {
				//If the task is pausing or paused, dispatch resuming
				if(state == State.PAUSING ||
				state == State.PAUSED) {
					// Under LIFECYCLE_LOCK, a PAUSING worker has not paused, or an earlier resume() has
					// woken it, and with the flag cleared it will not pause, so it is running again.
					boolean pausing = state == State.PAUSING;
					requestPause = false;
					
					if(state != State.RESUMING)
						dispatchResuming();
					
					LIFECYCLE_LOCK.notify();
					if(pausing) {
						state = State.RUNNING;
						STATE_LOCK.notifyAll();
						sendOnTaskResumed();
					}
				}
			}
		}
	}
	
	/**
	 * Tells the thread to stop.
	 */
	public void stop() {
		// A task that was never started ignores stop(), as does one that is already stopping or
		// stopped.
		if(state == State.NOT_STARTED ||
		   state == State.STOPPING ||
		   state == State.STOPPED)
			return;
		
		// Under LIFECYCLE_LOCK, as in pauseThread(): a paused worker is woken to see requestStop, and
		// one about to pause goes on.
		synchronized(LIFECYCLE_LOCK) {
			// STOPPING is set before the flag, so the worker's STOPPED cannot come first and be overwritten.
			dispatchStopping();
			requestStop = true;
			requestPause = false;
			LIFECYCLE_LOCK.notify();
		}
	}
	
	/**
	 * Blocks until the task is stopped.
	 */
	@Deprecated
	public void stopAndWait() {
		final Object LOCK = new Object();
		this.addTaskListener(new TaskAdapter() {
			@Override
			public void onTaskStopped() {
				synchronized(LOCK) {
					LOCK.notify();
				}
				removeTaskListener(this);
			}
		});
		
		synchronized(LOCK) {
			try {
				if(getState() != State.STOPPED)
					LOCK.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void dispatchStarting() {
		synchronized(STATE_LOCK) {
			System.out.println("dispatchStarting(): " + this);
			state = State.STARTING;
			STATE_LOCK.notifyAll();
		}
	}
	
	private void dispatchStarted() {
		//Set the status here, since this doesn't require the background thread to interrupt its work
		synchronized(STATE_LOCK) {
            System.out.println("dispatchStarted(): " + this);
			startTime = System.currentTimeMillis();
			// A stop() that came before the start keeps its state.
			if(state != State.STOPPING)
				state = State.RUNNING;
		}
		// Listeners are called after STATE_LOCK is released, on the thread that changed the state.
		sendOnTaskStarted();
	}
	
	protected void dispatchPausing() {
		synchronized(STATE_LOCK) {
			state = State.PAUSING;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskPausing();
	}
	
	protected void dispatchPaused() {
		// Cleared so that tryPause() does not pause again right after a resume.
		requestPause = false;
		// Read by getElapsedTime() while PAUSED and by dispatchResumed().
		lastPauseTime = System.currentTimeMillis();
		synchronized(STATE_LOCK) {
			state = State.PAUSED;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskPaused();
	}
	
	protected void dispatchResuming() {
		synchronized(STATE_LOCK) {
			state = State.RESUMING;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskResuming();
	}
	
	protected void dispatchResumed() {
		synchronized(STATE_LOCK) {
			// Example: paused at 5000 ms and resumed at 7000 ms adds 2000 to totalPauseTime.
			totalPauseTime += System.currentTimeMillis() - lastPauseTime;
			// A pause or stop asked while resuming keeps its state.
			if(state == State.RESUMING)
				state = State.RUNNING;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskResumed();
	}
	
	protected void dispatchStopping() {
		//Set the status here, since this can require the background thread to interrupt its work
		synchronized(STATE_LOCK) {
			state = State.STOPPING;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskStopping();
	}
	
	private void dispatchStopped() {
		endTime = System.currentTimeMillis();
		synchronized(STATE_LOCK) {
			state = State.STOPPED;
			STATE_LOCK.notifyAll();
		}
		sendOnTaskStopped();
	}
	
	/**
	 * Adds a task listener that will be notified of this task's events.
	 */
	public void addTaskListener(TaskListener taskListener) {
		System.out.println("Adding task listener: " + taskListener);
		// Duplicates, by equals(), are ignored.
		if(!taskListeners.contains(taskListener)) {
			taskListeners.add(taskListener);
			System.out.println("Successfully added!");
		}
	}
	
	/**
	 * Removes a task listener so that it no longer listens.
	 */
	public boolean removeTaskListener(TaskListener taskListener) {
		System.out.println("Removing task listener: " + taskListener);
		return taskListeners.remove(taskListener);
	}
	
	/**
	 * Gets the time that was taken to accommodate the task, pause time subtracted.
	 * @return The elapsed time in milliseconds.
	 */
	public long getElapsedTime() {
		switch(state) {
		case NOT_STARTED:
		case STARTING:
			return 0;
		case PAUSED:
			// The two current-time reads nearly cancel, leaving lastPauseTime - startTime -
			// totalPauseTime, so the value holds still while paused. Example: started at 1000,
			// paused at 5000, with 500 ms of earlier pauses, gives 3500.
			return System.currentTimeMillis() - startTime - (System.currentTimeMillis() - lastPauseTime) - totalPauseTime;
		case STOPPED:
			return endTime - startTime - totalPauseTime;
		default:
			return System.currentTimeMillis() - startTime - totalPauseTime;
		}
	}
	
	/**
	 * Returns the progress of this task, from 0 to 1.
	 */
	public float getProgress() {
		return progress;
	}
	
	/**
	 * Sets the value of the progress of this task.
	 * @param progress The value to set progress to.
	 * @precondition This method does not fail if the progress value is not in the range [0, 1], but this is undefined behavior.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}
	
	/**
	 * Returns the current state of this thread, which may change in a different thread immediately after this function returns to reflect actual state.
	 */
	public State getState() {
		synchronized(STATE_LOCK) {
			return state;
		}
	}
	
	protected long getTotalPauseTime() {
		return totalPauseTime;
	}
	
	/**
	 * Returns the estimated time remaining in the calculation.
	 * @return The estimated time remaining in the calculation in milliseconds. 0 if stopped, -1 if the progress is 0.
	 */
	public long getEstimatedTimeRemaining() {
		if(state == State.STOPPED)
			return 0;
		else if(progress == 0)
			return -1;
		// Elapsed time per unit of progress, times the remaining fraction. Example: 30000 ms at
		// 0.25 gives 120000 * 0.75 = 90000 ms.
		return (long)(((double)getElapsedTime() / progress) * (1 - progress));
	}
	
	private void sendOnTaskStarted() {
        System.out.println("Sending onTaskStarted()");
        synchronized(LISTENER_LOCK) {
            for(TaskListener taskListener : taskListeners)
                    taskListener.onTaskStarted();
		}
        System.out.println("All sent.");
	}
	
	private void sendOnTaskPausing() {
		synchronized(LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners)
				taskListener.onTaskPausing();
		}
	}

	private void sendOnTaskPaused() {
		synchronized(LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners)
				taskListener.onTaskPaused();
		}
	}

	private void sendOnTaskResuming() {
		synchronized(LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners)
				taskListener.onTaskResuming();
		}
	}

	private void sendOnTaskResumed() {
		synchronized(LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners)
				taskListener.onTaskResumed();
		}
	}

	private void sendOnTaskStopping() {
		synchronized(LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners)
				taskListener.onTaskStopping();
		}
	}
	
	private void sendOnTaskStopped() {
		synchronized(LISTENER_LOCK) {
			for(TaskListener taskListener : taskListeners)
				taskListener.onTaskStopped();
		}
	}
	
	protected abstract void run();

	public UUID getId() {
		return id;
	}
	
	public List<TaskListener> getTaskListeners() {
		return taskListeners;
	}
}
