/*
 * Loads one user's monitoring records from the local database in a background Task. getMonitorings
 * wraps GetMonitorignsTaskWorker, whose doWork takes a user id, builds an ORMLite query filtered
 * on user_id and sorted by date, and returns the list, or null after logging when anything is
 * thrown.
 */
package sk.jaltara.kims.tasks;

import android.app.Activity;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;

import sk.dorvabex.android.Task;
import sk.dorvabex.android.TaskListener;
import sk.dorvabex.android.TaskWorker;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.data.Monitoring;

import timber.log.Timber;

public class MonitoringTaskSource
{
    public static Task<Integer, ArrayList<Monitoring>> getMonitorings(Activity context, TaskListener<ArrayList<Monitoring>> taskListener) {
        return new Task<>(context, new GetMonitorignsTaskWorker(), taskListener);
    }

    public static class GetMonitorignsTaskWorker extends TaskWorker<Integer, ArrayList<Monitoring>>
    {
        @Override
        public ArrayList<Monitoring> doWork(Integer input) {
            ArrayList<Monitoring> result;
            try
            {
                KimsDatabaseApplication app = (KimsDatabaseApplication) this.getContext().getApplication();
                KimsDatabase db = app.getDatabase();

                QueryBuilder query = db.getMonitoringDao().queryBuilder();
                query.where().eq("user_id", input);
                // false means descending, so the newest date comes first.
                query.orderBy("date", false);
                // The cast requires the DAO to return an ArrayList; any other List type would
                // throw, and the catch would turn that into a null result.
                result = (ArrayList<Monitoring>) db.getMonitoringDao().query(query.prepare());
            }
            catch (Throwable e)
            {
                Timber.e("GetMonitorignsTaskWorker: " + e.getMessage());
                return null;
            }
            return result;
        }
    }


}
