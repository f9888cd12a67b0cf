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

    public boolean canCancel() {
        return false;
    }

    public boolean canRetry() {
        return true;
    }

    public boolean hasError() {
        return false;
    }

    public boolean isRetryable() {
        return true;
    }

    public long getRetryDelay() {
        return 0;
    }
}
