/*
 * Shows the current user's findings in a list and lets the user create, open, upload or delete
 * them. refresh starts an asynchronous findings query. Its listener installs a fresh adapter and
 * keeps the returned list in lastSourceData. refresh runs after the codelist check in onCreate,
 * after FindingActivity reports a save, from the refresh menu item and when an upload finishes. A
 * long press switches the list into a checkable multi-selection mode driven by
 * FindingsMultiActionCallback, which shares lastSourceData and the upload callback with this
 * activity.
 */
package sk.jaltara.kims.pub;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import sk.dorvabex.android.TaskListener;
import sk.jaltara.kims.common.ApplicationConstants;
import sk.jaltara.kims.common.LibraryUtils;
import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.data.user.UserManager;
import sk.jaltara.kims.pub.data.FindingAdapter;
import sk.jaltara.kims.services.UploadManager;
import sk.jaltara.kims.tasks.CodelistTaskSource;
import sk.jaltara.kims.tasks.FindingsTaskSource;

import timber.log.Timber;

@SuppressWarnings("deprecation")
public class FindingsActivity extends ListActivity {

    /**
     * One listener instance is reused by every refresh, so each completed query replaces the
     * adapter through the same path.
     */
    private final GetFindingsTaskListener getFindingsListener = new GetFindingsTaskListener();
    private boolean codelistChecked = false;
    /**
     * Holds the last list delivered by the findings query, so startMultiMode can rebuild the list
     * with checkable rows without querying again.
     */
    private List<Finding> lastSourceData;
    /**
     * Shared with each multi-selection session so that a finished upload reloads this list; it is
     * switched off in onDestroy.
     */
    private final UploadManagerCallback uploadManagerCallback = new UploadManagerCallback();
    private ListView listView;
    private UserManager registrationManager;
    /**
     * Handles taps in normal mode; it is removed while multi-selection is active and restored in
     * onActionModeFinished.
     */
    private final AdapterView.OnItemClickListener listOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            Finding item = (Finding) parent.getItemAtPosition(position);
            launchFinding(item.getId());
        }
    };

    /**
     * Passed to UploadManager: finished reloads the list, and isActive reports false once this
     * activity has been destroyed.
     */
    public class UploadManagerCallback implements UploadManager.UploadManagerCallback {

        private boolean active = true;

        @Override
        public void finished() {
            refresh();

        }

        @Override
        public boolean isActive() {
            return active;

        }

        public void setActive(boolean value) {
            active = value;
        }

    }

    /**
     * A null result is only logged, and the current list and click handler stay as they were.
     */
    public class GetFindingsTaskListener extends TaskListener<ArrayList<Finding>> {
        @Override
        public void done(final ArrayList<Finding> result) {
            if (result == null) {
                Timber.e("GetFindingsTaskListener something went wrong.");
                return;
            }

            lastSourceData = result;
            // Each result gets a new adapter, and the click listener is attached again because
            // multi mode clears it.
            getListView().setAdapter(new FindingAdapter(FindingsActivity.this, android.R.layout.simple_list_item_1, result));
            getListView().setOnItemClickListener(listOnClickListener);
        }
    }

    private boolean launchAbout() {
        Intent aboutIntent = new Intent(this, AboutActivity.class);
        startActivity(aboutIntent);
        return true;
    }

    /**
     * With an id, opens that finding under request code 1985. With null, it first asks for a
     * finding type and opens a new finding under 1984, passing the chosen index as kfindingType,
     * so the second entry in finding_types sends 1. Always returns true so the menu item counts as
     * handled.
     */
    private boolean launchFinding(final Integer id) {
        final Intent intent = new Intent(this, FindingActivity.class);
        if (id != null) {
            intent.putExtra(ApplicationConstants.KEY_FINDING, id);
            startActivityForResult(intent, ApplicationConstants.EDIT_FINDING_REQUEST);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_finding_type);
            builder.setItems(R.array.finding_types, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    intent.putExtra(ApplicationConstants.KEY_FINDING_TYPE, which);
                    startActivityForResult(intent, ApplicationConstants.NEW_FINDING_REQUEST);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        return true;
    }

    private boolean launchSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
        return true;
    }

    /**
     * Clears the stored user before starting LauncherActivity. finish removes this screen from the
     * back stack, so Back cannot return to the logged-out user's findings.
     */
    private boolean logout() {
        registrationManager.clearCurrentUser();
        Intent startIntent = new Intent(this, LauncherActivity.class);
        startActivity(startIntent);
        finish();
        return true;
    }

    /**
     * Reads the current user id from a new UserManager on every call and queries that user's
     * findings asynchronously; the list changes later, in GetFindingsTaskListener.
     */
    private boolean refresh() {
        Integer userId = new UserManager(this).getCurrentUser().id;
        FindingsTaskSource.GetFindings(this, getFindingsListener).execute(userId);
        return true;
    }

    /**
     * Detaches the normal click handler and swaps in a checked-row adapter over lastSourceData, so
     * a tap toggles a row instead of opening a finding. The callback switches the list to multiple
     * choice.
     */
    private boolean startMultiMode() {
        this.startActionMode(new FindingsMultiActionCallback(this, listView,
                uploadManagerCallback));
        this.getListView().setOnItemClickListener(null);
        this.getListView().setAdapter(new FindingAdapter(this, android.R.layout.simple_list_item_checked, lastSourceData));
        return true;
    }

    /**
     * Runs when multi-selection ends, by an action or by dismissal, so that taps open findings
     * again.
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        this.getListView().setOnItemClickListener(listOnClickListener);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 1984: new finding created, 1985: existing finding shown
        if ((requestCode == ApplicationConstants.NEW_FINDING_REQUEST || requestCode == ApplicationConstants.EDIT_FINDING_REQUEST) && resultCode == RESULT_FIRST_USER) {
            Crouton.makeText(this, getResources().getString(R.string.saved), Style.CONFIRM).show();
            refresh();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registrationManager = new UserManager(this);
        setContentView(LibraryUtils.getGenericListViewLayout(this));

        // The first load of the list waits until this codelist check reports back, whatever it
        // returns; a null or false result also shows a warning.
        if (!codelistChecked) {
            CodelistTaskSource.seemsLegit(this, new TaskListener<Boolean>() {
                @Override
                public void done(final Boolean result) {
                    if (result == null || !result) {
                        Crouton.makeText(getContext(), R.string.you_dont_have_codelists_downloaded, Style.ALERT).show();
                    }

                    refresh();
                }
            }).execute(Boolean.FALSE);
            codelistChecked = true;
        }

        listView = findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                return startMultiMode();
            }
        });
        // Looks for codelist initialization files in the application folder. The dialog is skipped
        // only on an explicit false, so a null result still offers the import.
        CodelistTaskSource.checkCodelistInitializationFiles(this, new TaskListener<Boolean>() {
            @Override
            public void done(final Boolean hasInitializationFiles) {
                if (hasInitializationFiles != null && !hasInitializationFiles) {
                    return;
                }

                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.codelists_initialization_files_found)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The import starts with no listener, so only its start is
                                // announced here.
                                CodelistTaskSource.initializeCodelistFromFiles(getContext(), null).execute(((KimsDatabaseApplication) getApplication()).getApplicationFolder());
                                Crouton.makeText(getContext(), R.string.codelists_initialization_from_files_started, Style.CONFIRM).show();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        }).execute(((KimsDatabaseApplication) getApplication()).getApplicationFolder());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.findings_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Marks the shared upload callback inactive before teardown, so isActive returns false for
        // any upload that is still running.
        uploadManagerCallback.setActive(false);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_new_finding) {
            return this.launchFinding(null);
        }
        if (itemId == R.id.action_findings_refresh) {
            return this.refresh();
        }
        if (itemId == R.id.action_settings) {
            return this.launchSettings();
        }
        if (itemId == R.id.action_logout) {
            return this.logout();
        }
        if (itemId == R.id.action_about) {
            return this.launchAbout();
        }
        return super.onOptionsItemSelected(item);
    }
}
