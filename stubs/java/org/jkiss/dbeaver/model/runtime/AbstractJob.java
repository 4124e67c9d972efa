/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.IStatus;

/**
 * A background job, run in a thread of its own.
 */
public abstract class AbstractJob {
    private final Thread thread;

    protected AbstractJob(String name) {
        thread = new Thread(() -> run(new VoidProgressMonitor()), name);
        thread.setDaemon(true);
    }

    protected abstract IStatus run(DBRProgressMonitor monitor);

    public void schedule() {
        thread.start();
    }

    public void join() throws InterruptedException {
        thread.join();
    }
}
