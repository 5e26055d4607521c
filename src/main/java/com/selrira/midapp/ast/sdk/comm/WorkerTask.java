/*
 * Runs the subclass's doWork on a fresh single-thread executor and blocks the caller until it
 * ends, so execute stays synchronous while the work runs on a thread named after the callback.
 * Exceptions from doWork come back through the Future and are rethrown unchanged. An interrupted
 * wait is logged and leads to cleanup instead. stop releases the callback.
 */
package com.selrira.midapp.ast.sdk.comm;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CommonUtils;
import unnamed.Logger;

public abstract class WorkerTask implements Task {

	/**
	 * Runs on the executor thread and names it from the callback's name, so setCallback must come
	 * before execute, or this throws NullPointerException inside the worker.
	 */
	final class CallableWorker implements Callable {
		private WorkerTask owner = WorkerTask.this;

		private Integer runWork() throws CommException {
			try {
				Thread.currentThread().setName(
						this.owner.callback.name + "_workerThread");
				this.owner.doWork();
				return null;
			} catch (final Exception e) {
				// doWork may still raise an undeclared interruption
				if (!(e instanceof InterruptedException)) {
					throw e;
				}
				// An interruption inside doWork ends quietly with a log entry and a null result,
				// so execute sees a normal completion and does not call cleanup.
				Logger.LOG.beginThreadBlock(this.owner.logTag)
						.appendCode(456).newLine();
				return null;
			}
		}

		public final Object call() throws CommException {
			return runWork();
		}
	}

	protected abstract void cleanup();

	protected abstract void doWork() throws CommException;

	protected Callback callback;
	protected final String logTag = CommonUtils.objectSimpleName(this);
	private CallableWorker worker = new CallableWorker();

	public final Task setCallback(Callback callback) {
		this.callback = callback;
		return this;
	}

	@Override
	public final void execute() {
		try {
			// A new executor for each call; it is shut down after a result, after a failure, and
			// after an interrupted wait.
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			try {
				// get blocks the calling thread until doWork returns or throws.
				executorService.submit(this.worker).get();
			} catch (ExecutionException executionException) {
				executorService.shutdownNow();
				// Throwing the cause means callers see the CommException or runtime exception from
				// doWork itself, not an ExecutionException wrapper.
				throw executionException.getCause();
			} catch (InterruptedException interruptedException) {
				Logger.LOG.beginThreadBlock(this.logTag)
						.appendCode(457)
						.appendThrowable(interruptedException).newLine();
				try {
					// Only the wait was interrupted, so the worker may still be running while
					// cleanup runs; the shutdownNow afterwards interrupts it.
					cleanup();
				} catch (Throwable throwable) {
					executorService.shutdownNow();
					throw throwable;
				}
			}
			executorService.shutdownNow();
		} catch (Throwable throwable) {
			// rethrow the worker's checked exceptions without declaring them
			throw sneakyThrow(throwable);
		}
	}

	@Override
	public final void stop() {
		Logger.LOG.beginThreadBlock(this.logTag).appendCode(458).newLine();
		// Needs a callback set through setCallback, or this throws NullPointerException.
		this.callback.release();
		Logger.LOG.beginThreadBlock(this.logTag).appendCode(459)
				.newLine();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
