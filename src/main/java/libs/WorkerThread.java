/*
 * Runs one Runnable on a new thread of its own once started.
 */
package libs;

/**
 * A background thread for one Runnable.
 */
public final class WorkerThread extends Thread {
    public WorkerThread(Runnable runnable) {
        super(runnable);
    }
}
