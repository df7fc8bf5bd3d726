/*
 * Reads every stored Layer in a background task through Layer.Dao.Instance.readAll and hands the
 * list to the listener.
 */
package sk.jaltara.kims.tasks;

import android.app.Activity;

import java.util.List;

import sk.dorvabex.android.Task;
import sk.dorvabex.android.TaskListener;
import sk.dorvabex.android.TaskWorker;
import sk.jaltara.kims.data.Layer;

public class LayersTaskSource {

    public static Task<Integer, List<Layer>> getLayers(Activity parent, TaskListener<List<Layer>>
            listener) {
        return new Task<>(parent, new GetLayersTaskWorker(), listener);
    }

    public static class GetLayersTaskWorker extends TaskWorker<Integer, List<Layer>> {

        @Override
        public List<Layer> doWork(Integer integer) {
            return Layer.Dao.Instance.readAll(getContext());
        }
    }
}
