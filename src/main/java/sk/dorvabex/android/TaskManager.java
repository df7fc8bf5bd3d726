/*
 * Lazily created singleton that keeps live Tasks grouped by the canonical class name of the
 * activity that started them. A Task adds itself in onPreExecute and removes itself when it
 * finishes or is cancelled. Keying by class name lets a recreated instance of the same activity
 * class find the tasks its predecessor started. detachTasks sets the activity to null in each task
 * and in its worker and listener, and attachTasks hands them the new instance.
 */
package sk.dorvabex.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Class used to track asynchronous tasks belonging to Activities.
 */
public class TaskManager {
    /**
     * A single-thread executor shared by every caller of getExecutor, so work submitted to it runs
     * one item at a time.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private static TaskManager instance;
    private final HashMap<String, List<Task<?, ?>>> tasks = new HashMap<>();

    /**
     * Zamedzi vytvoreniu inej instancie aby bolo vstavene singleton pouzitie triedy
     */

    private TaskManager() {
    }

    /**
     * Vrati instanciu tejto triedy - vytvori ju ak neexistuje
     *
     * @return Instancia
     */

    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Metoda ktora prida novu ulohu do zoznamu vlakien zadanej Activity
     *
     * @param activity Zdrojová Activity, čiže komponent z ktorého sme zavolali inicializáciu Task-u
     * @param task     Task (objekt) ktorý sa pridá do zoznamu vlakien pre zadanú Activitu
     */
    public void addTask(Activity activity, Task<?, ?> task) {
        String className = activity.getClass().getCanonicalName();
        // A list is created on first use for each activity class; a task added twice appears
        // twice.
        List<Task<?, ?>> activityTasks = tasks.get(className);
        if (activityTasks == null) {
            activityTasks = new ArrayList<>();
            tasks.put(className, activityTasks);
        }
        activityTasks.add(task);
    }

    /**
     * Metoda, ktora odstrani Activity s hodnotou null ktoru do nej nastavili pri detachTasks(...) a nastavi ju na novu Activitu
     *
     * @param activity zdrojova Activity taska ktorý sa má pripojiť
     * @return true alebo false v závislosti od výsledku operácie
     */
    public boolean attachTasks(Activity activity) {
        return resetTasksOwner(activity, activity);
    }

    /**
     * Metoda, ktora odstrani Activity z jej Taskov a nastavi do nich hodnotu null
     *
     * @param activity zdrojova Activity taska ktorý sa má odpojiť
     * @return true alebo false v závislosti od výsledku operácie
     */
    public boolean detachTasks(Activity activity) {
        return resetTasksOwner(activity, null);
    }

    /**
     * Metoda, ktora vrati jeden executor pre tento manager
     *
     * @return Executor
     */
    public Executor getExecutor() {
        return executor;
    }

    /**
     * Odstráni konkrétny Task zo zoznamu vlákien z Manageru
     *
     * @param task Konkrétne vlákno Task, ktoré sa odstráni z Manageru
     */
    public void removeTask(Task<?, ?> task) {
        // Removes the first identity match from each list. When a list becomes empty, its key is
        // removed and the method returns immediately, so iteration never advances over the
        // modified entry set. A list left non-empty lets the scan continue to the other activity
        // classes.
        for (Map.Entry<String, List<Task<?, ?>>> entry : tasks.entrySet()) {
            String className = entry.getKey();
            List<Task<?, ?>> tasksList = entry.getValue();
            for (int ix = 0; ix < tasksList.size(); ix++) {
                if (tasksList.get(ix) != task) {
                    continue;
                }
                tasksList.remove(ix);
                break;
            }
            if (tasksList.size() == 0) {
                tasks.remove(className);
                return;
            }
        }
    }

    /**
     * Nastaví novú Activity (alebo null) všetkým Taskom zadanej Activity, ich Workerom aj Listenerom
     *
     * @param activity activita, aby sme neresetovali cudzie vlákna
     * @param context nová Activity alebo null
     * @return true ak sa pre Activity našli Tasky, inak false
     */
    public boolean resetTasksOwner(Activity activity, Activity context) {
        // Matching is by class name, so any instance of the activity class rewires all of that
        // class's tasks. Returns false when no list exists, which is the case once the last task
        // of that class has been removed.
        String className = activity.getClass().getCanonicalName();
        List<Task<?, ?>> activityTasks = tasks.get(className);
        if (activityTasks == null) {
            return false;
        }
        for (Task<?, ?> task : activityTasks) {
            // Writes the package-visible field directly, so the task's later UI steps use the new
            // activity, or null after detaching.
            task.context = context;
            if (task.taskWorker != null) {
                task.taskWorker.setContext(context);
            }
            if (task.taskListener != null) {
                task.taskListener.setContext(context);
            }
        }
        return true;
    }
}
