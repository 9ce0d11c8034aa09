/*
 * Checks that a MultithreadedTask runs its SubTasks side by side and passes pause, resume and stop
 * through to all of them. TwoCounters is the shared fixture: two Counter subtasks counting to
 * their limits, with a latch that startBoth() waits on so each test begins with both workers
 * inside run(). TaskTest's Recorder supplies the resumed latch that tests await, because resume()
 * can return before the subtasks are running again. The edge cases cover a subtask that has
 * already ended, stop() arriving before the subtasks start, and stop() while paused, which is
 * repeated to catch a race.
 */
package talrivia;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class MultithreadedTaskTest {
	/**
	 * Two SubTasks that count up to their limits, polling shouldStop() and tryPause().
	 */
	static class TwoCounters extends MultithreadedTask {
		/**
		 * One count per Counter; both must enter run() before startBoth() returns.
		 */
		final CountDownLatch running = new CountDownLatch(2);
		final TaskTest.Recorder recorder = new TaskTest.Recorder();
		final Counter first;
		final Counter second;
		
		TwoCounters(long firstLimit, long secondLimit) {
			first = new Counter(firstLimit);
			second = new Counter(secondLimit);
			addTask(first);
			addTask(second);
			addTaskListener(recorder);
		}
		
		/**
		 * Starts this task on a new thread, and returns once both subtasks are running.
		 */
		Thread startBoth() throws InterruptedException {
			Thread thread = startOnNewThread();
			// The ten-second bound turns a subtask that never starts into a test failure instead
			// of a hang.
			assertTrue(running.await(10, TimeUnit.SECONDS));
			return thread;
		}
		
		@Override
		protected void run() {
			executeTasks();
		}
		
		class Counter extends SubTask {
			private final long limit;
			/**
			 * volatile because the test thread reads the count while a worker thread writes it.
			 */
			volatile long count;
			
			Counter(long limit) {
				this.limit = limit;
			}
			
			@Override
			protected void run() {
				running.countDown();
				while(count < limit && !shouldStop()) {
					tryPause();
					count++;
					// With a limit of 1 the progress reaches 1 after one step; with Long.MAX_VALUE
					// it stays close to 0.
					setProgress((float)count / limit);
				}
			}
		}
	}
	
	@Test
	public void subTasksRunConcurrently() {
		final CountDownLatch bothRunning = new CountDownLatch(2);
		MultithreadedTask task = new MultithreadedTask() {
			{
				addTask(new Meeting(0.2f));
				addTask(new Meeting(0.6f));
			}
			
			@Override
			protected void run() {
				executeTasks();
			}
			
			/**
			 * Ends only once the other SubTask is running too.
			 */
			class Meeting extends SubTask {
				private final float progress;
				
				Meeting(float progress) {
					this.progress = progress;
				}
				
				@Override
				protected void run() {
					bothRunning.countDown();
					try {
						// Each Meeting sets its progress only after both have counted down, which
						// can happen only if the two run at the same time; a one-after-the-other
						// run would time out and leave the progress unset.
						if(bothRunning.await(10, TimeUnit.SECONDS))
							setProgress(progress);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		task.start();
		assertEquals(Task.State.STOPPED, task.getState());
		for(Task t : task.getTasks())
			assertEquals(Task.State.STOPPED, t.getState());
		// 0.4 is the mean of 0.2 and 0.6, so the parent's progress is expected to be the average
		// of its subtasks'.
		assertEquals(0.4f, task.getProgress(), 1e-6f);
	}
	
	@Test
	public void pauseResumeAndStopTogether() throws InterruptedException {
		// Limits of Long.MAX_VALUE mean the counters end only through stop().
		TwoCounters task = new TwoCounters(Long.MAX_VALUE, Long.MAX_VALUE);
		Thread thread = task.startBoth();
		
		task.pause(true);
		assertEquals(Task.State.PAUSED, task.getState());
		assertEquals(Task.State.PAUSED, task.first.getState());
		assertEquals(Task.State.PAUSED, task.second.getState());
		
		task.resume();
		// The test waits for the resumed event rather than checking right after resume(), because
		// the subtasks return to RUNNING on their own threads.
		assertTrue(task.recorder.resumed.await(10, TimeUnit.SECONDS));
		assertEquals(Task.State.RUNNING, task.first.getState());
		assertEquals(Task.State.RUNNING, task.second.getState());
		
		task.stop();
		TaskTest.join(thread);
		assertEquals(Task.State.STOPPED, task.getState());
		assertEquals(Task.State.STOPPED, task.first.getState());
		assertEquals(Task.State.STOPPED, task.second.getState());
	}
	
	@Test
	@SuppressWarnings("deprecation")
	public void resumeAfterASubTaskHasEnded() throws InterruptedException {
		// first stops after one step on its own, so the pause and resume below meet one stopped
		// subtask and one still running.
		TwoCounters task = new TwoCounters(1, Long.MAX_VALUE);
		Thread thread = task.startBoth();
		assertTimeoutPreemptively(Duration.ofSeconds(10), task.first::stopAndWait);
		
		task.pause(true);
		task.resume();
		assertTrue(task.recorder.resumed.await(10, TimeUnit.SECONDS));
		// The parent is expected to stay RUNNING while any subtask still works.
		assertEquals(Task.State.RUNNING, task.getState());
		// Stopping second alone must end the parent, because first is already done.
		task.second.stop();
		TaskTest.join(thread);
		assertEquals(Task.State.STOPPED, task.getState());
	}
	
	@Test
	public void stopRightAfterStart() throws InterruptedException {
		// The subtasks are not started yet, or still starting, when stop() comes.
		TwoCounters task = new TwoCounters(Long.MAX_VALUE, Long.MAX_VALUE);
		// Without startBoth() there is no wait, so stop() can arrive before either subtask has
		// started.
		Thread thread = task.startOnNewThread();
		task.stop();
		TaskTest.join(thread);
		assertEquals(Task.State.STOPPED, task.getState());
	}
	
	@Test
	public void stopWhilePaused() throws InterruptedException {
		// A race: the subtasks may stop before resume() sees them running.
		for(int i = 0; i < 200; i++) {
			TwoCounters task = new TwoCounters(Long.MAX_VALUE, Long.MAX_VALUE);
			Thread thread = task.startBoth();
			task.pause(true);
			task.stop();
			TaskTest.join(thread);
			// The resumed event tells that the thread resume() started has ended.
			assertTrue(task.recorder.resumed.await(10, TimeUnit.SECONDS), "resume() left its thread waiting");
			assertEquals(Task.State.STOPPED, task.getState());
		}
	}
}
