/*
 * Wraps a file download in a Task: provide builds a Task around ProvideTaskWorker, whose doWork
 * takes a URL, fetches it through an OkHttpConnector built on the shared OkHttp client, and
 * returns the resulting File, or null after logging when anything is thrown.
 */
package sk.jaltara.kims.tasks;

import android.app.Activity;

import java.io.File;

import okhttp3.OkHttpClient;

import sk.dorvabex.android.Task;
import sk.dorvabex.android.TaskListener;
import sk.dorvabex.android.TaskWorker;
import sk.dorvabex.android.net.OkHttpClientUtility;
import sk.dorvabex.android.net.OkHttpConnector;
import sk.jaltara.kims.data.KimsDatabaseApplication;

import timber.log.Timber;

public class MethodologyTaskSource
{
    public static Task<String, File> provide(Activity context, TaskListener<File> taskListener)
    {
        return new Task<>(context, new ProvideTaskWorker(), taskListener);
    }

    public static class ProvideTaskWorker extends TaskWorker<String, File>
    {
        @Override
        public File doWork(String url) {
            File f = null;

            OkHttpClient client = OkHttpClientUtility.getInstance().getHttpClient();
            OkHttpConnector connector = new OkHttpConnector(client);
            // The cast requires the hosting Activity's application object to be a
            // KimsDatabaseApplication; it is handed to getFileAttachment together with the URL.
            KimsDatabaseApplication app = (KimsDatabaseApplication) getContext().getApplication();
            try
            {
                f = connector.getFileAttachment(app, url);
            }
            catch (Throwable e) {
                Timber.e(e, "ProvideTaskWorker: %s", e.getMessage());
                return null;
            }
            return f;
        }
    }

}
