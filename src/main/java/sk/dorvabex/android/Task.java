/*
 * Runs a TaskWorker off the UI thread through AsyncTask and delivers the outcome to an optional
 * TaskListener. onPreExecute acquires a full wake lock, shows a WaitDialog or the activity's
 * indeterminate progress bar, and registers the task with TaskManager. doInBackground passes the
 * first parameter to the worker and stores any Throwable in lastError, while onPostExecute or
 * onCancelled undoes the setup steps and unregisters the task. The context, worker and listener
 * fields are package-visible so TaskManager can swap the owning activity during detach and attach.
 */
package sk.dorvabex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import timber.log.Timber;

public class Task<TInput, TOutput> extends AsyncTask<TInput, Void, TOutput> {
    WaitDialog waitDialog;
    Activity context;
    Throwable lastError;
    TaskListener<TOutput> taskListener;
    private PowerManager.WakeLock wakeLock = null;
    private boolean useWakeLock = true;
    private boolean useWaitDialog = true;
    TaskWorker<TInput, TOutput> taskWorker;

    /**
     * The worker is required, because its context is set here without a null check; the listener
     * may be null.
     */
    public Task(Activity context, TaskWorker<TInput, TOutput> taskWorker, TaskListener<TOutput> taskListener) {
        super();
        this.context = context;
        this.taskListener = taskListener;
        if (taskListener != null) {
            taskListener.setContext(context);
        }
        this.taskWorker = taskWorker;
        this.taskWorker.setContext(context);
        this.lastError = null;
        Timber.d("Task(Context=%s): ctor", buildTag());
    }

    private String buildTag() {
        String contextTag = context == null ? "none?" : context.getClass().getCanonicalName();
        String workerTag = taskWorker == null ? "none?" : taskWorker.getClass().getCanonicalName();
        String listenerTag = taskListener == null ? "none?" : taskListener.getClass().getCanonicalName();
        return contextTag + ", Worker=" + workerTag + ", Listener=" + listenerTag;
    }

    @Override
    public TOutput doInBackground(TInput... params) {
        Timber.d("Task(Context=%s): doInBackground begin", buildTag());
        TOutput retval = null;
        try {
            TInput input = null;
            // Only the first parameter is used; a null or empty array gives the worker a null
            // input.
            if (params != null && params.length != 0) {
                input = params[0];
            }

            retval = taskWorker.doWork(input);
        } catch (Throwable exc) {
            Log.e("VVA", "Task:doInBackground error: " + exc.getMessage());
            this.lastError = exc;
            Timber.d("Task(Context=%s): doInBackground end", buildTag());
        }

        return retval;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Releases the lock acquired in onPreExecute and clears the field, which lets
        // setUseWakeLock take effect again.
        if (useWakeLock) {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
        if (useWaitDialog && waitDialog != null) {
            waitDialog.dismiss();
        } else if (!useWaitDialog) {
            // With the dialog disabled, hides the progress bar shown in onPreExecute, using
            // whatever activity TaskManager last assigned to context.
            context.setProgressBarIndeterminateVisibility(false);
        }
        TaskManager.getInstance().removeTask(this);
        Timber.d("Task(Context=%s): cancelled", buildTag());
    }

    @Override
    public void onPostExecute(TOutput result) {
        super.onPostExecute(result);
        if (useWakeLock) {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
        if (useWaitDialog && waitDialog != null) {
            waitDialog.dismiss();
        } else if (!useWaitDialog) {
            context.setProgressBarIndeterminateVisibility(false);
        }
        TaskManager.getInstance().removeTask(this);

        // lastError takes precedence, so when the worker threw, done is never called and
        // handleError receives the Throwable instead.
        if (taskListener != null) {
            if (lastError != null) {
                taskListener.handleError(lastError);
            } else {
                taskListener.done(result);
            }
        }
        String className = result == null ? "none?" : result.getClass().getCanonicalName();
        String resultStr = result == null ? "none?" : result.toString();

        Timber.d("Task(Context=%s): onPostExecute with result=%s class=%s", buildTag(), resultStr, className);
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (useWakeLock) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A new lock is created and acquired on every execution, before the dialog is shown
            // and before the task is registered.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "VVA");
            wakeLock.acquire();
        }
        if (useWaitDialog) {
            waitDialog = new WaitDialog(this.context);
            waitDialog.show();
        } else {
            context.setProgressBarIndeterminateVisibility(true);
        }
        TaskManager.getInstance().addTask(context, this);
        Timber.d("Task(Context=%s): onPreExecute", buildTag());
    }

    public synchronized void setTag(Object tag) {
        if (taskListener != null) {
            taskListener.setTag(tag);
        }
        taskWorker.setTag(tag);
        String className = tag == null ? "null" : tag.getClass().getCanonicalName();
        Timber.d("Task(Context=%s): setTag: %s", buildTag(), className);
    }

    public synchronized void setUseWaitDialog(boolean useWaitDialog) {
        this.useWaitDialog = useWaitDialog;
    }

    public synchronized void setUseWakeLock(boolean useWakeLock) {
        // The flag only changes while no wake lock is held, so toggling it mid-run cannot skip
        // releasing an acquired lock.
        if (this.wakeLock == null) {
            this.useWakeLock = useWakeLock;
        }
    }
}
