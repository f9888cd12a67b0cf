/*
 * Loads a bitmap on a background thread and puts it into an ImageView that is held only weakly,
 * with the number of concurrent loads limited by App. load either starts at once or parks the task
 * in App.secondaryTasks. Every finished or cancelled task removes itself from App's running set
 * and calls runPendingTasks to start queued ones. onPostExecute can skip the update when the
 * view's tag no longer equals the url, hides a placeholder, and reports success or failure to an
 * optional callback.
 */
package cz.dornetix.tvprogram;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;

public class ImageLoadingTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Weak, so a pending load does not keep a discarded view alive. A cleared reference skips the
     * update.
     */
    final WeakReference imageViewRef;
    /**
     * When set, the bitmap is applied only if the view's tag still equals the loaded url.
     */
    public boolean checkTag;
    public ILTCallback callback;

    int position;
    /** Zastupny view, ktery se po nacteni obrazku skryje */
    View placeholderView;

    String[] urls;
    String url;

    Object tag;
    /**
     * Extra cancel flag checked in onPostExecute. When set, a loaded bitmap is turned into a
     * failure report.
     */
    boolean cancelled2;

    public interface ILTCallback {
        void onImageLoaded(ImageLoadingTask task);

        void onImageLoadFailed(ImageLoadingTask task);
    }

    public ImageLoadingTask(ImageView imageView, int position, View placeholderView) {
        imageViewRef = new WeakReference(imageView);
        this.position = position;
        this.placeholderView = placeholderView;
    }

    public static void runPendingTasks() {
        synchronized (App.secondaryTasks) {
            // Walks from the end, so the most recently queued task starts first, and stops as soon
            // as no slot is free.
            for (int i = App.secondaryTasks.size() - 1; i >= 0; i--) {
                ImageLoadingTask task = (ImageLoadingTask) App.secondaryTasks.get(i);
                if (App.hasFreeImageSlots()) {
                    App.secondaryTasks.remove(i);
                    task.startLoading(task.urls);
                } else {
                    // Zadne dalsi tasky se uz nebudou moct spustit
                    break;
                }
            }
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // A task cancelled before it runs releases its slot and lets a queued task start.
        if (isCancelled()) {
            App.removeImageTask(this);
            runPendingTasks();
            return null;
        }
        this.url = params[0];
        try {
            // Errors are swallowed and returned as a null bitmap, which onPostExecute treats as a
            // failure.
            return App.loadImage(url, true);
        } catch (Throwable e) {
        }
        return null;
    }

    /** Starts loading now while fewer than three image tasks run, else queues it for its turn. */
    public void load(String url) {
        if (App.hasFreeImageSlots()) {
            startLoading(url);
        } else {
            // The url is kept for runPendingTasks, which starts the task later.
            urls = new String[]{url};
            synchronized (App.secondaryTasks) {
                App.secondaryTasks.add(this);
            }
        }
    }

    public void startLoading(String... urls) {
        // Registered before execute, so the slot is counted at once.
        App.addImageTask(this);
        execute(urls);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        update:
        try {
            if (isCancelled() || cancelled2) {
                bitmap = null;
            }
            if (bitmap != null && imageViewRef != null) {
                final ImageView imageView = (ImageView) imageViewRef.get();
                if (imageView != null) {
                    if (checkTag) {
                        // Check if still not changed
                        Object tag = imageView.getTag();
                        // A different tag means the view now shows another url, so this bitmap is
                        // dropped without any callback.
                        if (!url.equals(tag)) {
                            break update;
                        }                        
                    }
                    imageView.setImageBitmap(bitmap);
                    if (this.tag != null) {
                        // A preset tag replaces the view's tag after the image is set.
                        imageView.setTag(this.tag);
                    }
                    if (placeholderView != null) {
                        placeholderView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }
                    if (callback != null) {
                        callback.onImageLoaded(this);
                    }
                }
            } else if (bitmap == null) {
                // Failure is reported only for a null bitmap; a loaded bitmap whose view is gone
                // gets no callback.
                if (callback != null) {
                    callback.onImageLoadFailed(this);
                }
            }
        } catch (Throwable th) {
        }
        
        // Always releases the slot, even after an exception during the update.
        App.removeImageTask(this);
        runPendingTasks();
    }

    @Override
    protected void onTaskCompleted() {
        // Same release as onPostExecute, done on the completion hook.
        App.removeImageTask(this);
        runPendingTasks();
    }

}
