package sk.jaltara.kims;

import sk.dorvabex.android.TaskListener;

/** A caller's TaskListener that keeps what its Task delivers. */
public class Captured<T> extends TaskListener<T> {
    public volatile boolean finished;
    public T result;
    public Throwable error;

    @Override
    public void done(T result) {
        this.result = result;
        finished = true;
    }

    @Override
    public void handleError(Throwable exc) {
        error = exc;
        finished = true;
    }

    /** Waits for the Task, fails on an error, returns its result. */
    public T await() {
        TestDevice.await(() -> finished);
        if (error != null) {
            throw new AssertionError(error);
        }
        return result;
    }
}
