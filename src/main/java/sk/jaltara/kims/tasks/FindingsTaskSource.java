/*
 * Loads the findings stored for one user in a background task, handing the worker's result to the
 * listener.
 */
package sk.jaltara.kims.tasks;

import android.app.Activity;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;

import sk.dorvabex.android.Task;
import sk.dorvabex.android.TaskListener;
import sk.dorvabex.android.TaskWorker;
import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.KimsDatabaseApplication;

import timber.log.Timber;

public class FindingsTaskSource {

    public static Task<Integer, ArrayList<Finding>> GetFindings(Activity parent,
                                                                TaskListener<ArrayList<Finding>> listener) {
        return new Task<>(parent, new GetFindingsTaskWorker(), listener);
    }

    public static class GetFindingsTaskWorker extends TaskWorker<Integer, ArrayList<Finding>> {

        @Override
        public ArrayList<Finding> doWork(Integer userId) {
            try {
                KimsDatabase database = ((KimsDatabaseApplication) getContext().getApplication()).
                        getDatabase();
                QueryBuilder query = database.getFindingsDao().queryBuilder();
                query.where().eq("user_id", userId);
                query.orderBy("date", false);
                return (ArrayList<Finding>) database.getFindingsDao().query(query.prepare());
            } catch (Throwable e) {
                Timber.e("GetFindingsTaskWorker error: " + e.getMessage());
                // Any failure is logged and turned into null, so the listener must handle a null
                // list.
                return null;
            }
        }
    }
}
