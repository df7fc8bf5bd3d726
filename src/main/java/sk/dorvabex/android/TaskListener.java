/*
 * Base for receivers of a Task's outcome: Task assigns the owning activity, then on the UI thread
 * calls done with the result or handleError with the worker's Throwable.
 */
package sk.dorvabex.android;

import android.app.Activity;
import android.util.Log;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import sk.jaltara.kims.pub.R;

import timber.log.Timber;

public abstract class TaskListener<TOutput> {
    private Activity context;
    private Object tag;

    public abstract void done(TOutput result);

    public Activity getContext() {
        return context;
    }

    public synchronized Object getTag() {
        return tag;
    }

    /**
     * Needs a non-null context for the resource lookup. It builds a Crouton with the general-error
     * text and shows it, then logs the subclass name, the message and the stack trace.
     */
    public void handleError(Throwable exc) {
        String text = getContext().getResources().getString(R.string.general_error_occurred);
        Crouton.makeText(getContext(), text, Style.ALERT).show();

        String className = getClass().getCanonicalName();
        Timber.e(className + " reported error: " + exc.getMessage());
        Timber.e(Log.getStackTraceString(exc));
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public synchronized void setTag(Object tag) {
        this.tag = tag;
    }
}
