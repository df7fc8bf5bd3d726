/*
 * Hosts a settings screen whose fragment loads preferences from an XML resource and inflates a
 * custom layout with two buttons: one uploads stored data through UploadManager, the other starts
 * a codelist download task using the current user's stored name and password. Both button handlers
 * go through static entry points that take the hosting activity, so the fragment must live inside
 * a SettingsActivity. Codelist results come back to a listener owned by the activity, which shows
 * a success or failure message. Upload failures are caught, logged and shown as a message instead
 * of propagating.
 */
package sk.jaltara.kims.pub;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import sk.dorvabex.android.TaskListener;
import sk.jaltara.kims.data.user.Login;
import sk.jaltara.kims.data.user.User;
import sk.jaltara.kims.data.user.UserManager;
import sk.jaltara.kims.services.UploadManager;
import sk.jaltara.kims.tasks.CodelistTaskSource;

import timber.log.Timber;

public class SettingsActivity extends PreferenceActivity {


    public SettingsActivity() {
    }


    /**
     * Static so the fragment's click handler can trigger it with only its host activity; it
     * delegates unchanged.
     */
    public static void startCodelistSync (final SettingsActivity activity) {

        forceSynchronizeCodelists(activity);
    }

    public static void startDataSync (final SettingsActivity activity) {

        forceSynchronizeData(activity);
    }


    /**
     * The task is built with the activity's single listener instance, so every codelist sync
     * started from this screen reports to the same listener.
     */
    private static void forceSynchronizeCodelists(SettingsActivity activity)  {
        GetCodelistsTaskListener listener = activity.getCodelistsTaskListener;

        AsyncTask task = CodelistTaskSource.getCodelists(activity, listener);


        // Credentials come from the locally stored current user and are copied into a Login; the
        // user's id and a false flag go into the task input beside it.
        UserManager um = new UserManager(activity);
        User user = um.getCurrentUser();
        Login login = new Login();
        login.userName = user.userName;
        login.password = user.password;

        // typed array, as the task is started through the raw AsyncTask type
        task.execute(new CodelistTaskSource.GetCodelistsTaskInput[] {
                new CodelistTaskSource.GetCodelistsTaskInput(login, user.id, false) });
        Timber.d("FORCE SYNCHRONIZE CODELISTS");
    }
    private static void forceSynchronizeData(SettingsActivity activity) {

        // Any exception from the upload is caught here, so a failed upload shows the
        // data_upload_failed message rather than ending the activity.
        try {
            new UploadManager(activity, null).uploadData();
        } catch (Exception e) {

            Timber.e("Failed to upload data");
            Timber.e(e);
            String errorMessage = activity.getResources().getString(R.string.data_upload_failed);
            Crouton.makeText(activity, errorMessage, Style.ALERT).show();
        }
    }


    /**
     * One listener per activity instance, created with the activity and shared by every codelist
     * sync started from it.
     */
    private final GetCodelistsTaskListener getCodelistsTaskListener = new GetCodelistsTaskListener();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getActionBar().setHomeButtonEnabled(true);


        // The fragment replaces the activity's root content view, so the activity sets no layout
        // of its own.
        SettingsFragment cf = new SettingsFragment();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(android.R.id.content, cf);
        ft.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action bar home button closes the screen; the item is still passed to the
            // superclass afterwards.
            case android.R.id.home:
                finish();
                break;

        }


        return super.onOptionsItemSelected(item);
    }

    public static class GetCodelistsTaskListener extends TaskListener<Boolean> {




        @Override
        public void done(Boolean result) {
            // Expects a non-null result, since it is unboxed for the test; true shows the success
            // message, false the failure one.
            if (result) {
                Crouton.makeText(getContext(), R.string.codelist_synchronization_success, Style.CONFIRM).show();


            } else {
                Crouton.makeText(getContext(), R.string.codelist_synchronization_failed, Style.CONFIRM).show();
            }

        }


    }


    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.settings);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inflated layout must contain both sync buttons looked up in onViewCreated.
            return inflater.inflate(R.layout.settings_activity, container, false);
        }

        @Override
        public void onViewCreated(View root, Bundle savedInstanceState) {

            Button dataSyncButton = root.findViewById(R.id.settings_button_sync_data_now);
            dataSyncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast assumes the host activity is a SettingsActivity.
                    startDataSync((SettingsActivity) getActivity());
                }
            });

            Button syncCodelistsButton = root.findViewById(R.id.settings_button_sync_codelists);
            syncCodelistsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startCodelistSync((SettingsActivity) getActivity());
                }
            });

        }


    }


}
