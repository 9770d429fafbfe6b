/*
 * Thread that sleeps for the given number of milliseconds, or not at all if the value is zero or
 * negative, then runs its task on this same thread.
 */
package md.stellar.com.utils;

public class ThreadRunnable extends Thread {
    private int delay = 0;
    private Runnable task;

    public ThreadRunnable(Runnable r) {
        task = r;
    }

    public ThreadRunnable(Runnable r, final int milliSec) {
        delay = milliSec;
        task = r;
    }

    @Override
    public void run() {
        // If the thread is interrupted during the sleep, it ends without running the task.
        try {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            if (task != null) {
                task.run();
            }
        } catch (InterruptedException ignored) {
        }
    }
}
