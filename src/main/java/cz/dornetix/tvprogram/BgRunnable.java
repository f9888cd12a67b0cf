/*
 * Carries a tag and the hooks that App.runInBackground calls. Subclasses implement doWork and
 * override the flags to change the defaults: blocking, no start notice, errors reported, no error,
 * a daemon thread and no start delay.
 */
package cz.dornetix.tvprogram;

/**
 * A piece of work for App.runInBackground: doWork runs on a worker thread, onFinish or onError
 * on the UI thread afterwards.
 */
public abstract class BgRunnable {
    public final String tag;

    public BgRunnable(String tag) {
        this.tag = tag;
    }

    public abstract void doWork() throws Exception;

    public void onFinish() {}

    public void onError(Throwable e) {}

    public void onStart() {}

    public void onCancel() {}

    public boolean isBlocking() {
        return true;
    }

    public boolean notifiesStart() {
        return false;
    }

    public boolean reportsErrors() {
        return true;
    }

    public boolean hasError() {
        return false;
    }

    public boolean isDaemon() {
        return true;
    }

    public long getStartDelay() {
        return 0;
    }
}
