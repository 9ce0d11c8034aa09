package talrivia;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a long task that is performed on multiple threads to maximize efficiency, and can be paused/resumed/cancelled.
 * This task takes no input and has no output.
 */
public abstract class MultithreadedTask extends Task {
	/**
	 * Subtasks in insertion order. Progress, pause, resume and stop all iterate this list.
	 */
	private final List<Task> tasks = new ArrayList<Task>();
	
	/**
	 * Starts all tasks and blocks until all of their threads have finished.
	 */
	protected final void executeTasks() {
		List<Thread> threads = new ArrayList<Thread>();
		// All threads are started before any is joined, so the subtasks run concurrently.
		for(Task t : tasks)
			threads.add(t.startOnNewThread());
		// A stop() that came before the subtasks were started did not reach them.
		if(getState() == State.STOPPING)
			for(Task t : tasks)
				t.stop();
		
		try {
			for(Thread thread : threads)
				thread.join();
		} catch (InterruptedException e) {
			// An interrupt ends the joining early, and threads not yet joined keep running.
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the thread to pause. Depending on the implementation, the thread will no longer take up CPU resources while paused.
	 */
	@Override
	public synchronized void pause(boolean wait) {
		if(getState() == State.PAUSING ||
		getState() == State.PAUSED ||
		getState() == State.STOPPING ||
		getState() == State.STOPPED)
			return;
		
		dispatchPausing();
		
		Runnable pauseRunnable = new Runnable() {
			@Override
			public void run() {
				// Each subtask's pause(true) blocks until that subtask is paused or stopped, so
				// PAUSED is dispatched only after all of them have left their work.
				for(Task task : tasks)
					task.pause(true);
				dispatchPaused();
			}
		};
		
		// With wait the caller blocks; otherwise the subtasks are paused on a new thread.
		if(wait)
			pauseRunnable.run();
		else
			new Thread(pauseRunnable).start();
	}
	
	/**
	 * Tells the thread to remove itself from the pause binary semaphore.
	 */
	@Override
	public void resume() {
		if(getState() == State.PAUSING ||
		getState() == State.RESUMING ||
		getState() == State.RUNNING ||
		getState() == State.STOPPING ||
		getState() == State.STOPPED)
			return;

		dispatchResuming();
		final Object RESUME_LOCK = new Object();
		for(final Task task : tasks) {
			// The listener is registered before task.resume() so the resumed event cannot be
			// missed. It removes itself after firing once.
			task.addTaskListener(new TaskAdapter() {
				@Override
				public void onTaskResumed() {
					synchronized(RESUME_LOCK) {
						RESUME_LOCK.notify();
					}
					task.removeTaskListener(this);
				}
			});
			task.resume();
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The state check and the wait both happen under RESUME_LOCK, which the listeners
				// also take to notify, so no notify can fall between them. With no subtasks the
				// loop ends at once. A subtask that is stopping or stopped will not run again, and
				// counts as resumed.
				synchronized(RESUME_LOCK) {
					boolean resumed = true;
					
					while(true) {
						for(Task task : tasks) {
							State state = task.getState();
							resumed = state == State.RUNNING || state == State.STOPPING || state == State.STOPPED;
							if(!resumed) break;
						}
						
						if(resumed) break;
						
						try {
							RESUME_LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				dispatchResumed();
			}
		}).start();
	}
	
	/**
	 * Tells the thread to stop.
	 */
	@Override
	public void stop() {
		if(getState() == State.STOPPING ||
		getState() == State.STOPPED)
			return;
		
		// The subtasks of a paused task are resumed before they are stopped.
		if(getState() == State.PAUSED)
			resume();
		
		dispatchStopping();
		final Object STOP_LOCK = new Object();
		for(final Task task : tasks) {
			task.addTaskListener(new TaskAdapter() {
				@Override
				public void onTaskStopped() {
					synchronized(STOP_LOCK) {
						STOP_LOCK.notify();
					}
					task.removeTaskListener(this);
				}
			});
			task.stop();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(STOP_LOCK) {
					boolean stopped = true;
					while(true) {
						for(Task task : tasks) {
							stopped = task.getState() == State.STOPPED;
							if(!stopped) break;
						}
						if(stopped) break;
						
						try {
							STOP_LOCK.wait();
						} catch(InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	protected final List<Task> getTasks() {
		return tasks;
	}
	
	protected abstract class SubTask extends Task {

	}
	
	protected void addTask(SubTask task) {
		tasks.add(task);
	}
	
	@Override
	public long getEstimatedTimeRemaining() {
		// The base estimate reads the progress field, not getProgress(), so the combined progress
		// is copied into that field first.
		this.setProgress(getProgress());
		return super.getEstimatedTimeRemaining();
	}
	
	/**
	 * By default, this will return the average of the progress of all the threads.
	 */
	@Override
	public float getProgress() {
		return getCombinedProgress();
	}
	
	protected float getCombinedProgress() {
		float totalProgress = 0;
		int taskCount = tasks.size();
		for(int i = 0; i < taskCount; i++)
			totalProgress += tasks.get(i).getProgress();
		// Example: two subtasks at 0.2 and 0.6 give 0.4. With no tasks this is 0f / 0, which gives
		// NaN.
		totalProgress /= taskCount;
		return totalProgress;
	}
}
