/*
 * Holds the background work for a Task: doWork is called from doInBackground, Task and TaskManager
 * set the activity, and Task.setTag sets the tag.
 */
package sk.dorvabex.android;

import android.app.Activity;

public abstract class TaskWorker<TInput, TOutput> {
    private Activity context;
    private Object tag;

    public abstract TOutput doWork(TInput input);

    public Activity getContext() {
        return context;
    }

    public synchronized Object getTag() {
        return tag;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public synchronized void setTag(Object tag) {
        this.tag = tag;
    }
}
