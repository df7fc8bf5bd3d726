/*
 * Gates entry to the app: on creation it asks for runtime permissions, starts the application
 * database and backend configuration, then checks location services before sending a logged-in
 * user to FindingsActivity or showing sign-in. Sign-in and sign-up are layouts swapped into this
 * same activity with setContentView. registrationMode picks which options menu onCreateOptionsMenu
 * inflates after each invalidateOptionsMenu call. Menu actions check the form fields and start
 * background tasks through UserTaskSource; the two nested listener classes get the results, cast
 * their context back to this activity and store login data in its registrationManager. onResume
 * repeats the location check after a short delay until a redirect has begun, and one menu action
 * zips the log and database for sharing.
 */
package sk.jaltara.kims.pub;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import sk.dorvabex.android.TaskListener;
import sk.dorvabex.android.net.GenericServerResponse;
import sk.jaltara.kims.common.BackendConfiguration;
import sk.jaltara.kims.common.LibraryUtils;
import sk.jaltara.kims.common.LocationManagerWrapper;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.data.user.Login;
import sk.jaltara.kims.data.user.User;
import sk.jaltara.kims.data.user.UserManager;
import sk.jaltara.kims.data.user.UserRegistration;
import sk.jaltara.kims.data.user.UserRegistrationConfirmation;
import sk.jaltara.kims.tasks.UserTaskSource;

import timber.log.Timber;

public class LauncherActivity extends Activity {

    /**
     * Request code passed to requestPermissions and compared by both blocks of
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1001;
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private Menu menu;
    /**
     * Created in onCreate only when location is on at startup, otherwise in
     * checkLocationAndRedirect; the listeners reach it through the activity they hold as context.
     */
    private UserManager registrationManager;
    /**
     * One listener instance per activity, reused for every sign-up or sign-in submit.
     */
    private CreateRegistrationTaskListener createRegistrationTaskListener = new CreateRegistrationTaskListener();
    private VerifyRegistrationTaskListener verifyRegistrationTaskListener = new VerifyRegistrationTaskListener();
    /**
     * True while the sign-up layout is shown; onCreateOptionsMenu reads it to pick signup_menu or
     * signin_menu.
     */
    private boolean registrationMode = false;
    /**
     * Stops repeated onResume checks from stacking location dialogs; both dialog buttons clear it.
     */
    private boolean isLocationDialogShowing = false;
    /**
     * Set once checkLocationAndRedirect begins routing, so later onResume calls skip the delayed
     * check instead of rebuilding the sign-in layout.
     */
    private boolean isRedirecting = false;

    /**
     * Copies the file into the archive under entryName in 4 KB chunks; a missing file is skipped
     * without error, so the zip may lack that entry. The caller owns the stream and closes it.
     */
    private static void addFileToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
        if (!file.exists()) return;

        try (FileInputStream fis = new FileInputStream(file)) {
            ZipEntry entry = new ZipEntry(entryName);
            zos.putNextEntry(entry);

            byte[] buffer = new byte[4096];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            // Each entry must be closed before the next putNextEntry call starts a new one.
            zos.closeEntry();
        }
    }

    /**
     * Switches back from the sign-up layout to sign-in; returning true marks the menu item as
     * handled.
     */
    private boolean alreadyRegistered() {
        registrationMode = false;
        launchSigninActivity();
        return true;
    }

    /**
     * Runs from onResume. Without fine-location permission it does nothing and the current screen
     * stays. With permission and location on, it starts tracking and routes by login state. With
     * permission but location off, it shows the guarded settings dialog.
     */
    private void checkLocationAndRedirect() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            if (LocationManagerWrapper.getInstance(this).isLocationEnabled()) {
                // Set before navigating so any later resume of this activity does not route a
                // second time.
                isRedirecting = true;
                Timber.i("Resuming location tracking...");
                LocationManagerWrapper.getInstance(this).startTracking();
                // Rebuilt here because onCreate returns early, without creating it, when location
                // was off at startup.
                this.registrationManager = new UserManager(this);
                if (this.registrationManager.isLoggedIn()) {
                    launchDefaultActivity();
                } else {
                    launchSigninActivity();
                }
                return;
            }

            Timber.i("Location is not enabled!");
            showLocationSettingsDialog();
        }
    }

    /**
     * Clears the stored user through UserManager; the current layout and menu stay as they are.
     */
    private boolean clearRegistration() {
        this.registrationManager.clearCurrentUser();
        return true;
    }

    /**
     * Writes the log file and the database file into cache/export/kims_export.zip.
     * FileOutputStream truncates, so each export replaces the previous archive. The zip is
     * returned even if neither source file exists.
     */
    private static File createExportZip(Activity activity) throws IOException {
        File cache = new File(activity.getCacheDir(), "export");
        File zipFile;
        KimsDatabaseApplication app = (KimsDatabaseApplication) activity.getApplication();
        SQLiteOpenHelper helper = app.getDatabase();

        // Toto spraví "Commit" pre databázu
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // A FULL checkpoint moves write-ahead-log content into the main database file, so the
            // copied .db holds recent commits; the -wal file itself is not added to the archive.
            Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            if (cursor != null) {
                // The pragma runs only when the cursor is read.
                cursor.moveToFirst();
                cursor.close();
            }
        } catch (SQLException e) {
            // A failed checkpoint is only logged; the export goes on with whatever the main file
            // holds.
            Timber.e(e, "wal_checkpoint error");
        }

        String dbPath = helper.getWritableDatabase().getPath();

        // The mkdirs result is not checked; if the directory cannot be made, opening the zip file
        // throws IOException to exportDiagData.
        if (!cache.exists()) {
            cache.mkdirs();
        }

        zipFile = new File(cache, "kims_export.zip");

        // Closing the stream writes the zip central directory, so the archive is complete only
        // after this block ends, which is before it is returned.
        try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(zipFile)))) {

            // PRIDAJ LOG SÚBOR
            File logFile = new File(activity.getFilesDir(), "logs/kimspub.log");
            addFileToZip(zos, logFile, "kimspub.log");

            // PRIDAJ DATABÁZU
            File dbFile = new File(dbPath);
            addFileToZip(zos, dbFile, "kimspub.db");

        }

        return zipFile;
    }


    /**
     * Shares the zip through a FileProvider content URI. The authority package name plus
     * ".fileprovider" must match a provider declared for the app, or getUriForFile throws. Returns
     * true on both success and IOException so the menu item counts as handled.
     */
    private static boolean exportDiagData(Activity activity) {
        try {

            File zip = createExportZip(activity);

            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", zip);
            Intent send = new Intent(Intent.ACTION_SEND);

            send.setType("application/zip");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the app picked in the chooser read the content URI without holding storage
            // permissions.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, "Zdieľať diagnostické dáta"));
            return true;

        } catch (IOException e) {
            // Only IOException is caught here; other exceptions from building the URI propagate.
            Timber.e(e, "Export ZIP failed");
            Toast.makeText(activity, "Export zlyhal", Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    /**
     * Shares only the plain-text log file, with a Toast and no chooser when the file is absent.
     */
    private static boolean exportLog(LauncherActivity activity) {
        File logFile = new File(new File(activity.getFilesDir(), "logs"),
                "kimspub.log");

        if (!logFile.exists()) {
            Toast.makeText(activity, "Log súbor neexistuje",
                    Toast.LENGTH_SHORT).show();
            return true;
        }

        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", logFile);

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(Intent.createChooser(send, "Zdieľať log"));
        Timber.d("Exporting log");
        return true;
    }

    /**
     * The permission-settings dialog, kept so showSettingsDialog can skip while it is visible and
     * onDestroy can dismiss it.
     */
    private AlertDialog alertDialog;

    /**
     * Reads the fields of the common login layout through LibraryUtils. An empty field shows an
     * alert Crouton and returns false. Otherwise it starts the verify task asynchronously and
     * returns true, meaning a request was sent, not that sign-in worked; the outcome arrives in
     * VerifyRegistrationTaskListener.
     */
    private boolean handleSigninComplete() {
        String userName = LibraryUtils.getUserNameEditText(this).getText().toString();
        if (userName.length() == 0) {
            Crouton.makeText(this, getString(R.string.signin_please_enter_username), Style.ALERT).show();
            return false;
        }
        String password = LibraryUtils.getPasswordEditText(this).getText().toString();
        if (password.length() == 0) {
            Crouton.makeText(this, getString(R.string.signin_please_enter_password), Style.ALERT).show();
            return false;
        }
        // The Login object is wrapped in the task input and filled through its getter.
        UserTaskSource.VerifyUserTaskInput input = new UserTaskSource.VerifyUserTaskInput(new Login());
        input.getLogin().userName = userName;
        input.getLogin().password = password;
        Timber.i("handleSigninComplete: %s", input.getLogin().userName);
        UserTaskSource.verifyUser(this, this.verifyRegistrationTaskListener).execute(input);
        return true;
    }

    /**
     * Checks in a fixed order: user name, password, repeated password, match, first name, last
     * name, email present, email format, and stops at the first failure with that field's message.
     * Example: password "abc" and repeat "abd" are both non-empty, so the mismatch message shows
     * and the names are never checked.
     */
    private boolean handleSignupComplete() {
        EditText userNameEdit = findViewById(R.id.signup_username);
        String userName = userNameEdit.getText().toString();
        if (userName.length() == 0) {
            Crouton.makeText(this, getString(R.string.signup_please_enter_username), Style.ALERT).show();
            return false;
        }

        EditText passwordEdit = findViewById(R.id.signup_password);
        String password = passwordEdit.getText().toString();
        if (password.length() == 0) {
            Crouton.makeText(this, getString(R.string.signup_please_enter_password), Style.ALERT).show();
            return false;
        }

        EditText password2Edit = findViewById(R.id.signup_password_again);
        String password2 = password2Edit.getText().toString();
        if (password2.length() == 0) {
            Crouton.makeText(this, getString(R.string.signup_please_enter_password_again), Style.ALERT).show();
            return false;
        }

        if (!password.equals(password2)) {
            Crouton.makeText(this, getString(R.string.signup_entered_passwords_doesnt_match), Style.ALERT).show();
            return false;
        }

        EditText firstNameEdit = findViewById(R.id.signup_firstname);
        String firstName = firstNameEdit.getText().toString();
        if (firstName.length() == 0) {
            Crouton.makeText(this, getString(R.string.signup_please_enter_firstname), Style.ALERT).show();
            return false;
        }

        EditText lastNameEdit = findViewById(R.id.signup_lastname);
        String lastName = lastNameEdit.getText().toString();
        if (lastName.length() == 0) {
            Crouton.makeText(this, getString(R.string.signup_please_enter_lastname), Style.ALERT).show();
            return false;
        }


        EditText emailEdit = findViewById(R.id.signup_emailAddress);
        String email = emailEdit.getText().toString();
        if (emailEdit.length() == 0) {
            Crouton.makeText(this, getString(R.string.signup_please_enter_email), Style.ALERT).show();
            return false;
        }


        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Crouton.makeText(this, getString(R.string.signup_please_enter_valid_email), Style.ALERT).show();
            return false;
        }

        UserRegistration registration = new UserRegistration();
        registration.userName = userName;
        registration.password = password;
        registration.firstName = firstName;
        registration.lastName = lastName;
        registration.email = email;
        // Runs asynchronously; CreateRegistrationTaskListener stores the login and navigates on
        // success.
        UserTaskSource.createRegistration(this, this.createRegistrationTaskListener).execute(registration);
        return true;
    }

    /**
     * The dialog closes after the click, so the flag is cleared; when the user returns, onResume
     * checks again and may show it again.
     */
    private void openLocationSettingsFromDialog(DialogInterface dialog, int which) {
        isLocationDialogShowing = false;
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Finishing here leaves the activity without routing anywhere.
     */
    private void exitFromLocationDialog(DialogInterface dialog, int which) {
        this.isLocationDialogShowing = false;
        finish();
    }

    private boolean launchAbout() {
        startActivity(new Intent(this, AboutActivity.class));
        return true;
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the current task, so Back from FindingsActivity cannot
     * return to this launcher.
     */
    private void launchDefaultActivity() {
        Intent intent = new Intent(this, FindingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Sign-in is a layout swap rather than a new activity. The user name is prefilled from
     * preferences, and a null value gives an empty field. invalidateOptionsMenu makes
     * onCreateOptionsMenu inflate the sign-in menu.
     */
    private void launchSigninActivity() {
        registrationMode = false;
        setContentView(LibraryUtils.getCommonLoginActivityLayout(this));
        LibraryUtils.getUserNameEditText(this).setText(readLastUserName());
        invalidateOptionsMenu();
    }

    private void launchSignupActivity() {
        registrationMode = true;
        setContentView(R.layout.signup_activity);
        invalidateOptionsMenu();
    }

    /**
     * Static so the registration listener can call it with its context; commit writes
     * synchronously. getPreferences is per activity, so readLastUserName sees this value only when
     * called from LauncherActivity.
     */
    private static void persistLastUserName(Activity activity, String value) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("lastUserName", value);
        editor.commit();
    }

    private String readLastUserName() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        return prefs.getString("lastUserName", null);
    }

    /**
     * From API 33 (TIRAMISU) it asks for the separate media permissions and POST_NOTIFICATIONS;
     * below that it asks for READ_EXTERNAL_STORAGE. Only permissions not yet granted go into one
     * system prompt, and when all are already granted no request or callback happens.
     */
    private void requestAllPermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList(
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
        ));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(android.Manifest.permission.READ_MEDIA_VIDEO);
            permissions.add(android.Manifest.permission.READ_MEDIA_AUDIO);
            permissions.add(android.Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }

        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsToRequest.toArray(new String[0]),
                    REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it and reset the flag.
     */
    private void showLocationSettingsDialog() {
        if (isLocationDialogShowing) return;

        new AlertDialog.Builder(this)
                .setTitle("GPS je vypnuté")
                .setMessage("Pre správne fungovanie aplikácie a presnú polohu je potrebné zapnúť GPS.")
                .setPositiveButton("Nastavenia", this::openLocationSettingsFromDialog)
                .setNegativeButton("Zrušiť", this::exitFromLocationDialog)
                .setCancelable(false)
                .show();
        // Set after show(); both button handlers clear it again.
        isLocationDialogShowing = true;
    }

    private void showSettingsDialog() {
        // One dialog serves every permission denied in the same request.
        if (isFinishing() || isDestroyed() || (alertDialog != null && alertDialog.isShowing())) return;

        alertDialog = new AlertDialog.Builder(this)
                .setMessage("Some permissions were denied permanently. Please enable them in the app settings.")
                .setCancelable(false)
                .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings, where permissions can
                        // be granted by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();

        alertDialog.show();

    }
    /**
     * Order matters: permissions are requested and app services initialised first. If location
     * services are off it returns before creating registrationManager or setting any layout, and
     * the later onResume check does the routing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestAllPermissions();
        KimsDatabaseApplication.initializeApplication((KimsDatabaseApplication) this.getApplication());
        BackendConfiguration.obtain();

        if (!LocationManagerWrapper.getInstance(this).isLocationEnabled()) {
            showLocationSettingsDialog();
            return;
        }
        this.registrationManager = new UserManager(this);
        if (this.registrationManager.isLoggedIn()) {
            launchDefaultActivity();
        } else {
            launchSigninActivity();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        if (this.registrationMode) {
            getMenuInflater().inflate(R.menu.signup_menu, menu);
            return true;
        }
        getMenuInflater().inflate(R.menu.signin_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Zavrie dialog, ak je aktuálne zobrazený
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.registration_clear) {
            return clearRegistration();
        }
        if (id == R.id.signup_complete) {
            return handleSignupComplete();
        }
        if (id == R.id.registration) {
            launchSignupActivity();
            return true;
        }
        if (id == R.id.signup_already_registered) {
            return alreadyRegistered();
        }
        if (id == R.id.signin_complete) {
            return handleSigninComplete();
        }
        if (id == R.id.export_log) {
            return exportDiagData(this);
        }
        if (id == R.id.action_about) {
            return launchAbout();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            boolean allGranted = true;
            boolean anyDenied = false;

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        LocationManagerWrapper.getInstance(this).startTracking();
                    }
                    Timber.i("Permission granted: %s", permissions[i]);
                } else {
                    anyDenied = true;
                    allGranted = false;
                    Timber.i("Permission denied: " + permissions[i]);
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        showSettingsDialog();
                    }
                }
            }

            if (anyDenied && allGranted) {
                Timber.i("Some permissions were denied, but not permanently.");
            }

            if (allGranted) {
                Timber.i("All permissions granted!");
                // Všetky povolenia boli udelené
            } else {
                Timber.i("Some permissions were denied.");}
        }


        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // grantResults is empty when the request was interrupted, hence the length check
            // before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationManagerWrapper.getInstance(this).startTracking();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (isRedirecting) {
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLocationAndRedirect();
            }
        }, 100);
    }

    /**
     * The context from TaskListener is cast to LauncherActivity, so the task must be built with
     * this activity. On success it builds a User from the server id and user name, marks
     * registration complete, saves the user name, shows a confirmation and opens FindingsActivity
     * after 2500 ms.
     */
    public static class CreateRegistrationTaskListener extends TaskListener<GenericServerResponse<UserRegistrationConfirmation, UserRegistration>> {
        @Override
        public void done(GenericServerResponse<UserRegistrationConfirmation, UserRegistration> response) {
            final LauncherActivity context = (LauncherActivity) getContext();
            if (response != null && response.Success && response.Result != null) {
                UserRegistrationConfirmation result = response.Result;
                UserRegistration tag = response.Tag;
                User user = new User();
                user.id = result.id;
                user.userName = result.userName;
                // The password comes from Tag, the UserRegistration that was submitted, not from
                // the confirmation.
                user.password = tag.password;
                context.registrationManager.setLoginInfo(user);
                context.registrationManager.setRegistrationComplete(true);
                context.registrationMode = false;
                persistLastUserName(getContext(), user.userName);
                Crouton.makeText(context, context.getString(R.string.signup_complete), Style.CONFIRM).show();
                // The delay keeps the confirmation Crouton on screen before navigation; pending
                // Croutons are cancelled first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Crouton.cancelAllCroutons();
                        context.launchDefaultActivity();
                    }
                }, 2500);
                return;
            }
            // A response with Success false or a null Result shows "FAIL: " plus the server
            // message; a null response shows "FAIL: Unknown error".
            String message = "FAIL: ";
            if (response != null) {
                message = message + response.Message;
            } else {
                message = message + "Unknown error";
            }
            Crouton.makeText(context, message, Style.ALERT).show();
        }
    }

    /**
     * On success the User in Tag becomes the login and the app moves to FindingsActivity. Any
     * failure first clears the stored login. A null result shows the generic error, and a non-null
     * failure shows the wrong user or password message.
     */
    public static class VerifyRegistrationTaskListener extends TaskListener<GenericServerResponse<Integer, User>> {
        @Override
        public void done(GenericServerResponse<Integer, User> result) {
            LauncherActivity context = (LauncherActivity) getContext();
            if (result != null && result.Success) {
                context.registrationManager.setLoginInfo(result.Tag);
                context.launchDefaultActivity();
                return;
            }
            context.registrationManager.setLoginInfo(null);
            if (result == null) {
                Crouton.makeText(getContext(), R.string.signin_other_error, Style.ALERT).show();
            } else {
                Crouton.makeText(getContext(), R.string.signin_wrong_password_or_user, Style.ALERT).show();
            }
            // Logs the server message, or "Unknown error" when no response arrived.
            Timber.i("authentication FAIL: %s", result != null ? result.Message : "Unknown error");
        }
    }
}
