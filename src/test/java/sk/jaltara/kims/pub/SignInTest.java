/*
 * Drives sign-in through the launcher's fields and menu item against users added to the backend
 * that TestDevice.prepare returns, then checks what UserManager stores and which activity starts
 * next. Sign-in ends later, so tests wait with TestDevice.await for the activity to finish or for
 * a message to show. Offline sign-in against the last stored login, forwarding a signed-in user,
 * logout and clearing the registration are covered as well. start() and pick() are package-visible
 * for reuse.
 */
package sk.jaltara.kims.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.data.user.User;
import sk.jaltara.kims.data.user.UserManager;
import sk.jaltara.kims.stub.KimsBackendStub;

/** Sign in, log out, clearing the stored user and the start of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInStoresUserAndOpensFindings() {
        KimsBackendStub stub = TestDevice.prepare();
        // addUser returns the backend's id for the account, which is compared below with the
        // stored user.
        int id = stub.addUser("ana.signin", "tajne1");
        LauncherActivity activity = start();

        signIn(activity, "ana.signin", "tajne1");
        TestDevice.await(activity::isFinishing);

        User user = new UserManager(activity).getCurrentUser();
        assertEquals(id, user.id);
        assertEquals("ana.signin", user.userName);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindingsActivity.class.getName(), next.getComponent().getClassName());
        // The list opened from the started intent must finish its first load.
        assertNotNull(findingsList(next));
    }

    @Test
    public void wrongPasswordShowsMessageAndStays() {
        TestDevice.prepare().addUser("boris.signin", "tajne2");
        LauncherActivity activity = start();

        signIn(activity, "boris.signin", "zle");
        String wrong = activity.getString(R.string.signin_wrong_password_or_user);
        TestDevice.await(() -> TestDevice.shows(activity, wrong));

        assertFalse(activity.isFinishing());
        // A dialog appeared here, while the empty-field case below shows none.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new UserManager(activity).isLoggedIn());
    }

    @Test
    public void emptyFieldsShowTheirMessageAndSendNothing() {
        TestDevice.prepare();
        LauncherActivity activity = start();

        signIn(activity, "", "tajne");
        assertTrue(TestDevice.shows(activity, activity.getString(R.string.signin_please_enter_username)));
        // Clears the first message so that the second one is the one shown.
        Crouton.cancelAllCroutons();
        signIn(activity, "cyril", "");
        assertTrue(TestDevice.shows(activity, activity.getString(R.string.signin_please_enter_password)));

        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlineAcceptsOnlyTheLastUser() {
        TestDevice.prepare().addUser("zuzka.offline", "tajne7");
        User last = new User();
        last.id = 77;
        last.userName = "dusan";
        last.password = "tajne3";
        UserManager users = new UserManager(RuntimeEnvironment.getApplication());
        // dusan stays stored as the last login while no one is signed in.
        users.setLoginInfo(last);
        users.clearCurrentUser();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network puts the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        LauncherActivity activity = start();

        // zuzka exists on the backend, but offline only the stored login is accepted.
        signIn(activity, "zuzka.offline", "tajne7");
        String wrong = activity.getString(R.string.signin_wrong_password_or_user);
        TestDevice.await(() -> TestDevice.shows(activity, wrong));
        assertFalse(activity.isFinishing());

        signIn(activity, "dusan", "tajne3");
        TestDevice.await(activity::isFinishing);
        assertEquals(77, users.getCurrentUser().id);
        assertEquals(FindingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserStartsInFindings() {
        // Stores eva as signed in, so the launcher finishes during setup and forwards to the list.
        TestDevice.signIn(TestDevice.prepare(), "eva", "tajne4");

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(FindingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutShowsSignInFormNowAndAtNextStart() {
        TestDevice.signIn(TestDevice.prepare(), "fero", "tajne5");
        FindingsActivity findings = findingsList(null);

        pick(findings, R.id.action_logout);

        assertTrue(findings.isFinishing());
        assertFalse(new UserManager(findings).isLoggedIn());
        Intent next = shadowOf(findings).getNextStartedActivity();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        assertNotNull(launcher.findViewById(R.id.signin_username));
        // Opened from the logout intent, the launcher shows the form and forwards nowhere, and a
        // plain start does the same.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertNotNull(start().findViewById(R.id.signin_username));
    }

    @Test
    public void clearingRegistrationForgetsStoredUser() {
        KimsBackendStub stub = TestDevice.prepare();
        LauncherActivity activity = start();
        // The user is signed in after the launcher is already up, so clearing is picked from its
        // menu.
        TestDevice.signIn(stub, "gabo", "tajne6");

        pick(activity, R.id.registration_clear);

        UserManager users = new UserManager(activity);
        assertFalse(users.isLoggedIn());
        // The cleared user is an object with id -1 rather than null.
        assertEquals(-1, users.getCurrentUser().id);
        LauncherActivity again = start();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNotNull(again.findViewById(R.id.signin_username));
    }

    /** The launcher as a user sees it a moment after the start. */
    static LauncherActivity start() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // One second of looper time lets the start-up work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** The findings list once its first load is done (so no work of it runs on into later tests). */
    private static FindingsActivity findingsList(Intent intent) {
        FindingsActivity findings = Robolectric.buildActivity(FindingsActivity.class, intent).setup().get();
        TestDevice.await(() -> findings.getListView().getAdapter() != null);
        return findings;
    }

    private static void signIn(LauncherActivity activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.signin_username)).setText(name);
        ((EditText) activity.findViewById(R.id.signin_password)).setText(password);
        pick(activity, R.id.signin_complete);
    }

    /** Picks a menu item, after checking that the activity's current menu offers it. */
    static void pick(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(itemId));
        shadowOf(activity).clickMenuItem(itemId);
    }
}
