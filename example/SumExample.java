/*
 * Sums 1..N three ways to show a task's lifecycle: a SumTask on the calling thread, a SumTask on
 * its own thread that is paused and resumed, and a SplitSum whose two Half subtasks are paused,
 * resumed and stopped early. The first run's elapsed time sets the delay before the later pauses,
 * so those pauses land partway through the work. Printer listeners log each event as it happens,
 * and report() prints state, progress and time estimates while a task is paused. Every worker loop
 * polls shouldStop() and tryPause() on each step, and that polling is what lets pause and stop
 * take effect.
 */
import java.util.concurrent.CountDownLatch;

import talrivia.MultithreadedTask;
import talrivia.Task;
import talrivia.TaskAdapter;

/**
 * Example caller of the library: sums 1..N with a Task, then with a MultithreadedTask of two
 * SubTasks, and pauses, resumes and stops them. From the project's root, after mvn compile:
 * java -cp target/classes example/SumExample.java N
 */
public class SumExample {
	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws InterruptedException {
		// n starts at 0, so a missing or unparsable argument fails the n < 1 check below.
		long n = 0;
		try {
			n = Long.parseLong(args[0]);
		} catch(ArrayIndexOutOfBoundsException | NumberFormatException e) {
		}
		// The length is checked on its own because args[0] can still parse when extra arguments
		// follow; either failure prints the usage and exits with status 2.
		if(args.length != 1 || n < 1) {
			System.out.println("Usage: java -cp target/classes example/SumExample.java N (a whole number, 1 or more)");
			System.exit(2);
		}
		
		// On the calling thread: start() returns once the task is stopped.
		SumTask first = new SumTask(1, n);
		first.addTaskListener(new Printer("first"));
		first.start();
		// The expected value is the closed form, e.g. n = 4 gives 4 * 5 / 2 = 10, the same as
		// 1+2+3+4.
		System.out.println("first: " + first.getState() + " in " + first.getElapsedTime() + " ms, sum of 1.." + n +
		" = " + first.sum + " (expected " + n * (n + 1) / 2 + ")");
		// The others are paused after about a quarter of that time.
		long quarter = first.getElapsedTime() / 4;
		
		// On a new thread: paused, resumed, then left to finish.
		SumTask second = new SumTask(1, n);
		second.addTaskListener(new Printer("second"));
		// The thread is kept for the join below, since resume() returns before the work is done.
		Thread thread = second.startOnNewThreadAndWait();
		System.out.println("second: " + second.getState() + " once startOnNewThreadAndWait() returns");
		Thread.sleep(quarter);
		second.pause(true);
		report("second", second);
		second.resume();
		// Nothing stops this task, so the join waits until run() has counted all the way to n.
		thread.join();
		System.out.println("second: " + second.getState() + ", sum = " + second.sum);
		
		// Two halves on two threads: paused, resumed, then stopped early.
		SplitSum split = new SplitSum(n);
		split.addTaskListener(new Printer("split"));
		split.startOnNewThread();
		System.out.println("split: " + split.getState() + " once startOnNewThread() returns");
		// Waiting on the latch makes sure both halves are inside run() before the delay starts, so
		// the pause meets two running subtasks.
		split.running.await();
		Thread.sleep(quarter);
		split.pause(true);
		report("split", split);
		split.resume();
		split.stop();
		// stopAndWait() blocks until the task is STOPPED, so the partial sum and progress printed
		// below no longer change.
		split.stopAndWait();
		System.out.println("split: " + split.getState() + ", sum so far = " + split.sum() +
		" at progress " + split.getProgress());
	}
	
	static void report(String name, Task task) {
		System.out.println(name + ": " + task.getState() + " at progress " + task.getProgress() +
		", elapsed " + task.getElapsedTime() + " ms, about " + task.getEstimatedTimeRemaining() + " ms left");
	}
	
	/**
	 * Sums from..to, one number a step.
	 */
	static class SumTask extends Task {
		private final long from;
		private final long to;
		/**
		 * Written only by the worker thread and read by main after that thread has stopped.
		 */
		long sum;
		
		SumTask(long from, long to) {
			this.from = from;
			this.to = to;
		}
		
		@Override
		protected void run() {
			for(long i = from; i <= to && !shouldStop(); i++) {
				tryPause();
				sum += i;
				// The cast comes before the division to avoid integer division; from 1 to 4, after
				// i = 2 the progress is 2f / 4 = 0.5.
				setProgress((float)(i - from + 1) / (to - from + 1));
			}
		}
	}
	
	/**
	 * Sums 1..n in two halves, each a SubTask on its own thread.
	 */
	static class SplitSum extends MultithreadedTask {
		/**
		 * One count per Half, so await() returns only once both halves have entered run().
		 */
		final CountDownLatch running = new CountDownLatch(2);
		private final Half low;
		private final Half high;
		
		SplitSum(long n) {
			// For n = 5, low sums 1..2 and high sums 3..5; for n = 1, low is 1..0 and its loop
			// never runs.
			low = new Half(1, n / 2);
			high = new Half(n / 2 + 1, n);
			addTask(low);
			addTask(high);
		}
		
		long sum() {
			return low.sum + high.sum;
		}
		
		@Override
		protected void run() {
			executeTasks();
		}
		
		class Half extends SubTask {
			private final long from;
			private final long to;
			long sum;
			
			Half(long from, long to) {
				this.from = from;
				this.to = to;
			}
			
			@Override
			protected void run() {
				// The count goes down before the loop, so even an empty half releases the latch
				// main waits on.
				running.countDown();
				for(long i = from; i <= to && !shouldStop(); i++) {
					tryPause();
					sum += i;
					setProgress((float)(i - from + 1) / (to - from + 1));
				}
			}
		}
	}
	
	/**
	 * Prints each event of the task it listens to.
	 */
	static class Printer extends TaskAdapter {
		private final String name;
		
		Printer(String name) {
			this.name = name;
		}
		
		@Override
		public void onTaskStarted() {
			System.out.println(name + ": started");
		}
		
		@Override
		public void onTaskPaused() {
			System.out.println(name + ": paused");
		}
		
		@Override
		public void onTaskResumed() {
			System.out.println(name + ": resumed");
		}
		
		@Override
		public void onTaskStopping() {
			System.out.println(name + ": stopping");
		}
		
		@Override
		public void onTaskStopped() {
			System.out.println(name + ": stopped");
		}
	}
}
