/*
 * Tests the Task lifecycle with a single worker: start() on the calling thread, the two new-thread
 * starts, pause and resume, stop at each stage, listener registration, and progress with time
 * estimates. Most tests use CountingTask, which polls shouldStop() and tryPause() on every step.
 * Recorder logs each listener event in order and opens latches on paused and resumed, so tests can
 * wait for events fired on the worker thread. join() bounds every wait on a worker to ten seconds
 * and fails if the thread is still alive, so a hang shows up as a failure instead of a stuck
 * build. MultithreadedTaskTest reuses both Recorder and join().
 */
package talrivia;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class TaskTest {
	/**
	 * Counts up to its limit, polling shouldStop() and tryPause() on each step.
	 */
	static class CountingTask extends Task {
		private final long limit;
		/**
		 * volatile because tests read the count from their own thread while the worker increments
		 * it.
		 */
		volatile long count;
		
		CountingTask(long limit) {
			this.limit = limit;
		}
		
		@Override
		protected void run() {
			// With a limit of Long.MAX_VALUE only stop() ends the loop, and the count < limit
			// check keeps count from passing the limit.
			while(count < limit && !shouldStop()) {
				tryPause();
				count++;
				// For example, with a limit of 1000 and a count of 250 the progress is 0.25.
				setProgress((float)count / limit);
			}
		}
	}
	
	/**
	 * Records each event's name, and counts down a latch for the events tests wait on.
	 */
	static class Recorder extends TaskAdapter {
		/**
		 * A copy-on-write list, because the worker thread adds events while the test thread reads
		 * and compares the list.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		/**
		 * Each latch opens on the first such event; later events leave it at zero.
		 */
		final CountDownLatch paused = new CountDownLatch(1);
		final CountDownLatch resumed = new CountDownLatch(1);
		
		@Override
		public void onTaskStarted() {
			events.add("started");
		}
		
		@Override
		public void onTaskPausing() {
			events.add("pausing");
		}
		
		@Override
		public void onTaskPaused() {
			events.add("paused");
			paused.countDown();
		}
		
		@Override
		public void onTaskResuming() {
			events.add("resuming");
		}
		
		@Override
		public void onTaskResumed() {
			events.add("resumed");
			resumed.countDown();
		}
		
		@Override
		public void onTaskStopping() {
			events.add("stopping");
		}
		
		@Override
		public void onTaskStopped() {
			events.add("stopped");
		}
	}
	
	static void join(Thread thread) throws InterruptedException {
		// join(10000) returns after at most ten seconds, and isAlive() then tells whether the
		// worker really ended.
		thread.join(10000);
		assertFalse(thread.isAlive(), "the task's thread did not end");
	}
	
	@Test
	public void startRunsOnTheCallingThread() {
		CountingTask task = new CountingTask(1000);
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		task.start();
		// Only started and stopped appear, because no pause or stop was asked for.
		assertEquals(List.of("started", "stopped"), recorder.events);
		assertEquals(Task.State.STOPPED, task.getState());
		assertEquals(1000, task.count);
		// A task that has stopped cannot be started again.
		assertThrows(RuntimeException.class, task::start);
		
		// A run() that throws: the exception reaches the caller, and the task still stops.
		Task failing = new Task() {
			@Override
			protected void run() {
				throw new IllegalStateException("failed");
			}
		};
		recorder = new Recorder();
		failing.addTaskListener(recorder);
		// An exception from run() reaches start()'s caller, yet the state is still STOPPED and the
		// stopped event is still sent.
		assertThrows(IllegalStateException.class, failing::start);
		assertEquals(Task.State.STOPPED, failing.getState());
		assertEquals(List.of("started", "stopped"), recorder.events);
	}
	
	@Test
	public void startOnNewThread() throws InterruptedException {
		CountingTask task = new CountingTask(1000);
		Thread thread = task.startOnNewThread();
		// startOnNewThread() may return while the task is still starting, so only NOT_STARTED is
		// ruled out; the wait variant below is expected to give RUNNING.
		assertNotEquals(Task.State.NOT_STARTED, task.getState());
		join(thread);
		assertEquals(Task.State.STOPPED, task.getState());
		assertEquals(1000, task.count);
		
		CountingTask endless = new CountingTask(Long.MAX_VALUE);
		thread = endless.startOnNewThreadAndWait();
		assertEquals(Task.State.RUNNING, endless.getState());
		endless.stop();
		join(thread);
	}
	
	@Test
	public void pauseAndResumeInOrder() throws InterruptedException {
		CountingTask task = new CountingTask(Long.MAX_VALUE);
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		long before = System.currentTimeMillis();
		Thread thread = task.startOnNewThreadAndWait();
		task.pause(true);
		assertEquals(Task.State.PAUSED, task.getState());
		long count = task.count;
		long elapsed = task.getElapsedTime();
		// Time passes while paused; the work and the elapsed time hold still.
		Thread.sleep(50);
		assertEquals(count, task.count);
		// A 1 ms tolerance allows for the clock ticking over between the two readings.
		assertTrue(Math.abs(task.getElapsedTime() - elapsed) <= 1, "elapsed time grew while paused");
		
		task.resume();
		assertTrue(recorder.resumed.await(10, TimeUnit.SECONDS));
		task.stop();
		join(thread);
		assertTrue(task.count > count);
		assertEquals(List.of("started", "pausing", "paused", "resuming", "resumed", "stopping", "stopped"),
				recorder.events);
		// The pause is not counted in the elapsed time.
		assertTrue(task.getElapsedTime() <= System.currentTimeMillis() - before - 45);
	}
	
	@Test
	public void quickPauseAndResumeDoNotDeadlock() throws InterruptedException {
		final CountingTask task = new CountingTask(Long.MAX_VALUE);
		Thread thread = task.startOnNewThreadAndWait();
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// pause(false) does not wait, so each resume() can land at any point in a pause; a
			// deadlock would trip the ten-second timeout.
			for(int i = 0; i < 20000; i++) {
				task.pause(false);
				task.resume();
			}
		});
		task.stop();
		join(thread);
		assertEquals(Task.State.STOPPED, task.getState());
	}
	
	@Test
	public void resumeCallsOffAPauseNotYetTaken() throws InterruptedException {
		// The worker resumes itself once asked to pause, before it reaches tryPause().
		final CountingTask task = new CountingTask(Long.MAX_VALUE) {
			@Override
			protected void run() {
				// The worker spins until requestPause shows that a pause was asked for, then
				// resumes before it ever reaches tryPause(), so the pause is never taken.
				while(!requestPause)
					Thread.onSpinWait();
				resume();
				super.run();
			}
		};
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		Thread thread = task.startOnNewThreadAndWait();
		// pause(true) must still return although the worker never pauses, and the event list then
		// has no paused entry.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> task.pause(true));
		assertEquals(Task.State.RUNNING, task.getState());
		assertEquals(List.of("started", "pausing", "resuming", "resumed"), recorder.events);
		task.stop();
		join(thread);
	}
	
	@Test
	@SuppressWarnings("deprecation")
	public void stopEndsTheWorkEarly() throws InterruptedException {
		CountingTask task = new CountingTask(Long.MAX_VALUE);
		Thread thread = task.startOnNewThreadAndWait();
		task.stop();
		assertTimeoutPreemptively(Duration.ofSeconds(10), task::stopAndWait);
		assertEquals(Task.State.STOPPED, task.getState());
		join(thread);
		// A count below the limit shows that stop(), not the limit, ended the loop.
		assertTrue(task.count < Long.MAX_VALUE);
		
		// Stopped right after startOnNewThread(), while STARTING, and stopped while paused.
		task = new CountingTask(Long.MAX_VALUE);
		// No wait after the start, so stop() can arrive while the task is still STARTING.
		thread = task.startOnNewThread();
		task.stop();
		join(thread);
		assertEquals(Task.State.STOPPED, task.getState());
		task = new CountingTask(Long.MAX_VALUE);
		thread = task.startOnNewThreadAndWait();
		task.pause(true);
		task.stop();
		join(thread);
		assertEquals(Task.State.STOPPED, task.getState());
	}
	
	@Test
	public void stopBeforeStartIsIgnored() {
		CountingTask task = new CountingTask(1000);
		// stop() before start() has no effect; the later run still counts to the full 1000.
		task.stop();
		assertEquals(Task.State.NOT_STARTED, task.getState());
		task.start();
		assertEquals(1000, task.count);
	}
	
	@Test
	public void listenerAddedTwiceIsKeptOnce() {
		CountingTask task = new CountingTask(10);
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		// The second add is dropped, so a single remove leaves no listener and no events are
		// recorded.
		task.addTaskListener(recorder);
		assertTrue(task.removeTaskListener(recorder));
		task.start();
		assertEquals(List.of(), recorder.events);
	}
	
	@Test
	public void progressAndEstimate() throws InterruptedException {
		Task task = new Task() {
			@Override
			protected void run() {
				// Some work takes at least 20 ms before the pause.
				long until = System.currentTimeMillis() + 20;
				while(System.currentTimeMillis() < until)
					Thread.onSpinWait();
				setProgress(0.25f);
				// The pause is asked for from inside run(), and tryPause() takes it at once on the
				// worker thread, which fires the paused event the test waits on.
				pause(false);
				tryPause();
				setProgress(1);
			}
		};
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		// -1 before any progress means no estimate is available yet.
		assertEquals(-1, task.getEstimatedTimeRemaining());
		Thread thread = task.startOnNewThread();
		assertTrue(recorder.paused.await(10, TimeUnit.SECONDS));
		// Paused at a quarter: three times the elapsed time is left.
		long elapsed = task.getElapsedTime();
		// At progress 0.25 three quarters remain, so the estimate should be three times the
		// elapsed time; e.g. 20 ms elapsed gives about 60 ms, within 3 ms.
		assertTrue(Math.abs(task.getEstimatedTimeRemaining() - 3 * elapsed) <= 3);
		task.resume();
		join(thread);
		assertEquals(1, task.getProgress());
		// With the progress at 1, no time is left to estimate.
		assertEquals(0, task.getEstimatedTimeRemaining());
	}
}
