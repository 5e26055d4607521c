package com.selrira.midapp.ast.sdk.comm;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.CommonUtils;
import unnamed.ErrorSource;
import unnamed.Logger;

/**
 * Base of every SDK component: it owns one worker thread and a queue of tasks, and runs the
 * tasks one after another on that thread with {@code task.setCallback(this).execute()}. A task
 * that fails with a CommException is handed to {@link #onError}; any other exception a task lets
 * escape is reported there too, as the component's uncaught error.
 */
public abstract class Callback implements Listener {

	/**
	 * The part of the SDK this component is; set by Request.
	 */
	public Component component;

	/**
	 * Name of the worker thread.
	 */
	public String name;

	public String logTag;

	public SdkConfig config;

	private final LinkedBlockingQueue<Task> tasks = new LinkedBlockingQueue<Task>();

	private final Thread worker;

	private volatile boolean running = true;

	private volatile Task currentTask;

	public Callback(SdkConfig config) {
		this.config = config;
		this.logTag = CommonUtils.objectSimpleName(this);
		this.name = logTag;
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				runTasks();
			}
		}, name);
		// As a daemon thread, the worker does not keep the process alive.
		worker.setDaemon(true);
		worker.start();
	}

	private void runTasks() {
		while (running) {
			Task task;
			try {
				// take blocks while the queue is empty; an interrupt only re-checks running, so
				// stop ends the loop and release alone does not.
				task = tasks.take();
			} catch (InterruptedException e) {
				// woken by stop or release while idle
				continue;
			}
			// currentTask is published here so that stop, called from another thread, can reach
			// the running task.
			currentTask = task;
			try {
				task.setCallback(this).execute();
			} catch (CommException e) {
				onError(e);
			} catch (InterruptedException e) {
				// An interrupted task is logged only; onError does not hear of it.
				Logger.LOG.beginThreadBlock(logTag).appendThrowable(e).newLine();
			} catch (Exception e) {
				Logger.LOG.beginThreadBlock(logTag).appendThrowable(e).newLine();
				onError(new CommException(e, errorSource(), getUncaughtCode()));
			} finally {
				currentTask = null;
			}
		}
	}

	/**
	 * Queues the task to run on this component's thread, after the tasks queued before it. A
	 * stopped component drops it.
	 */
	@Override
	public void addTask(Task task) {
		if (running) {
			tasks.add(task);
		}
	}

	/**
	 * Queues the tasks in the collection's order.
	 */
	public void dispatchAll(Collection<Task> tasks) {
		for (Task task : tasks) {
			addTask(task);
		}
	}

	/**
	 * Drops the tasks still waiting; the one running goes on.
	 */
	@Override
	public void clear() {
		tasks.clear();
	}

	/**
	 * Takes the next waiting task out of the queue, waiting for one if there is none.
	 */
	public Task takeTask() throws InterruptedException {
		// This competes with the worker's own take, and each task goes to exactly one of them.
		return tasks.take();
	}

	/**
	 * Ends the worker: waiting tasks are dropped, the running task is stopped, and no task runs
	 * after it.
	 */
	public void stop() {
		running = false;
		tasks.clear();
		Task task = currentTask;
		if (task != null) {
			task.stop();
		}
		// The interrupt is skipped on the worker itself, as when a task calls stop; the loop still
		// ends after that task because running is false.
		if (Thread.currentThread() != worker) {
			worker.interrupt();
		}
	}

	/**
	 * Interrupts the worker thread, so a task waiting in it (for example a WorkerTask being
	 * stopped) lets go.
	 */
	public void release() {
		if (Thread.currentThread() != worker) {
			worker.interrupt();
		}
	}

	/**
	 * Shuts the component down. By default this only stops the worker; components holding more
	 * (a device, a session) override it.
	 */
	public void shutdown() {
		stop();
	}

	/**
	 * Closes the component: its shutdown, then the end of its worker.
	 */
	public void close() {
		shutdown();
		// Calling stop again ends the worker even when an override of shutdown does not stop it.
		stop();
	}

	/**
	 * Receives the error of a task of this component.
	 */
	public abstract void onError(CommException error);

	/**
	 * The source reported with this component's errors.
	 */
	protected abstract ErrorSource errorSource();

	/**
	 * The code reported when a task lets an exception other than a CommException escape.
	 */
	protected abstract int getUncaughtCode();
}
