/*
 * Drives the multi-selection action mode over the findings list. Starting the mode switches the
 * list to multiple choice, and an upload or delete action collects the checked rows as Finding
 * objects from the adapter. Delete removes them from the database and then from the adapter;
 * upload hands them to UploadManager along with the activity's callback. When the mode ends, the
 * choices are cleared and the list returns to no-choice mode.
 */
package sk.jaltara.kims.pub;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import sk.dorvabex.android.CoreUtility;
import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.data.Uploadable;
import sk.jaltara.kims.services.UploadManager;

import timber.log.Timber;

public class FindingsMultiActionCallback implements ActionMode.Callback {
    private final Activity activity;
    private final ListView listView;
    private final UploadManager.UploadManagerCallback uploadManagerCallback;

    public FindingsMultiActionCallback(final Activity activity, final ListView listView, final UploadManager.UploadManagerCallback uploadManagerCallback) {
        this.listView = listView;
        this.activity = activity;
        this.uploadManagerCallback = uploadManagerCallback;
    }

    public void cancel() {
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        int itemId = item.getItemId();
        // Only a successful upload start closes the mode. With no connection or an exception the
        // mode stays open with the selection intact, so the user can retry.
        if (itemId == R.id.action_findings_upload) {
            if (uploadSelectedItems(listView.getCheckedItemPositions())) {
                mode.finish();
                return true;
            } else {
                return false;
            }
        }
        // Delete closes the mode even when it failed; deleteSelectedItems reports the failure
        // itself.
        if (itemId == R.id.action_findings_delete) {
            deleteSelectedItems(listView.getCheckedItemPositions());
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.findings_multimode, menu);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Cleared so that checks from earlier use do not carry into the new selection.
        listView.clearChoices();
        return true;

    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        // notifyDataSetChanged redraws the rows so their check marks disappear once the choices
        // are cleared.
        listView.clearChoices();
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        return false;
    }

    private void deleteSelectedItems(final SparseBooleanArray checkedItemPositions) {
        try {
            ArrayList<Finding> itemsToRemove = new ArrayList<Finding>();

            Adapter adapter = listView.getAdapter();
            // Walks every adapter position. SparseBooleanArray.get returns false for positions
            // never checked, so with rows 0 and 2 checked out of three, the list gets exactly
            // those two findings.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (checkedItemPositions.get(i)) {
                    itemsToRemove.add((Finding) adapter.getItem(i));
                }
            }

            // Database rows go first. The adapter entries are removed only if this call did not
            // throw, so a failed delete leaves the list as it was.
            Finding.Dao.Instance.deleteAllCascade(activity, itemsToRemove);
            for (Finding finding : itemsToRemove) {
                ((ArrayAdapter<Finding>) adapter).remove(finding);
            }
        } catch (Exception e) {
            Timber.e("Failed to delete findings %s", e.getMessage());
            Crouton.makeText(activity, activity.getResources().getString(R.string.failed_to_remove), Style.ALERT).show();
        }

    }

    private boolean uploadSelectedItems(final SparseBooleanArray checkedItemPositions) {
        try {
            // Checks connectivity before collecting any rows; without a connection it returns
            // false and logs nothing.
            if (!CoreUtility.isConnectionAvailable(activity)) {
                Crouton.makeText(activity, R.string.your_internet_connection_is_wonky_, Style.CONFIRM).show();
                return false;
            }

            ArrayList<Uploadable> itemsToUpload = new ArrayList<Uploadable>();
            Adapter adapter = listView.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (checkedItemPositions.get(i)) {
                    itemsToUpload.add((Finding) adapter.getItem(i));
                }
            }

            // A new UploadManager is made for each action and carries the activity's callback,
            // whose finished reloads the findings list.
            UploadManager uploadManager = new UploadManager(activity, uploadManagerCallback);
            uploadManager.uploadData(itemsToUpload);
            return true;
        } catch (Exception e) {
            Timber.e("Failed to upload data %s", e.getMessage());
            Crouton.makeText(activity, activity.getResources().getString(R.string.failed_to_upload), Style.ALERT).show();
            return false;
        }
    }

}
