/*
 * Runs a task, then notifies a thread waiting on this object, as runOnUiThreadAndWait expects.
 */
package de.talnolor.android.app;

final class RunnableWaiter implements Runnable {
  final Runnable task;

  RunnableWaiter(Runnable realTask) {
    this.task = realTask;
  }

  public void run() {
    this.task.run();
    synchronized (this) {
      this.notify();
    }
  }
}
