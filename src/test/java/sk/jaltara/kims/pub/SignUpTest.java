/*
 * Drives the sign-up form that LauncherActivity shows after the registration item is picked on its
 * sign-in form. Each test reaches that form through signUpForm, which reuses start and pick from
 * SignInTest. From there a test fills the six fields through fill, picks a menu item, and checks
 * what the activity shows, stores or starts next. The field-validation test chains calls to
 * expect, which fills, submits and checks one message at a time, then clears croutons so each
 * check sees only its own message.
 */
package sk.jaltara.kims.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.jaltara.kims.pub.SignInTest.pick;
import static sk.jaltara.kims.pub.SignInTest.start;

import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.data.user.User;
import sk.jaltara.kims.data.user.UserManager;
import sk.jaltara.kims.stub.KimsBackendStub;

/** Registration from the sign-in form's menu. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void registrationStoresUserAndOpensFindings() {
        // The returned backend stub is kept so the server-side user record can be read once the
        // sign-up has finished.
        KimsBackendStub stub = TestDevice.prepare();
        LauncherActivity activity = signUpForm();

        fill(activity, "hana.signup", "tajne8", "tajne8", "Hana", "Horna", "hana@example.org");
        pick(activity, R.id.signup_complete);
        String done = activity.getString(R.string.signup_complete);
        TestDevice.await(() -> TestDevice.shows(activity, done));

        // Reading the user back from the stub shows the request reached the backend with the
        // entered e-mail, not just that the UI reported success.
        KimsBackendStub.User registered = stub.user("hana.signup");
        assertEquals("hana@example.org", registered.email);
        // The locally stored user must carry the id the backend assigned and the password as
        // typed, so the app is signed in without a separate sign-in.
        User user = new UserManager(activity).getCurrentUser();
        assertEquals(registered.id, user.id);
        assertEquals("tajne8", user.password);
        // Advancing the main looper's clock by 2.5 s lets the delayed hand-over to the findings
        // list run; the asserts below need it to have run within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(activity.isFinishing());
        assertEquals(FindingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void takenNameShowsServerMessage() {
        // The name is registered on the backend first, so the sign-up below collides with it.
        TestDevice.prepare().addUser("ivan.signup", "tajne9");
        LauncherActivity activity = signUpForm();

        fill(activity, "ivan.signup", "ine1", "ine1", "Ivan", "Iny", "ivan@example.org");
        pick(activity, R.id.signup_complete);
        // The text shown is the server's message, including the name that was refused.
        TestDevice.await(() -> TestDevice.shows(activity, "FAIL: user name is taken: ivan.signup"));

        assertFalse(new UserManager(activity).isLoggedIn());
        // The sign-up form is still on screen, so the user can correct the name and retry.
        assertNotNull(activity.findViewById(R.id.signup_username));
    }

    @Test
    public void fieldsAreCheckedInOrderAndNothingIsSent() {
        TestDevice.prepare();
        LauncherActivity activity = signUpForm();

        expect(activity, R.string.signup_please_enter_username, "", "", "", "", "", "");
        expect(activity, R.string.signup_please_enter_password, "jan", "", "x", "x", "x", "x");
        expect(activity, R.string.signup_please_enter_password_again, "jan", "a1", "", "x", "x", "x");
        expect(activity, R.string.signup_entered_passwords_doesnt_match, "jan", "a1", "a2", "x", "x", "x");
        expect(activity, R.string.signup_please_enter_firstname, "jan", "a1", "a1", "", "x", "x");
        expect(activity, R.string.signup_please_enter_lastname, "jan", "a1", "a1", "Jan", "", "x");
        expect(activity, R.string.signup_please_enter_email, "jan", "a1", "a1", "Jan", "Novy", "");
        expect(activity, R.string.signup_please_enter_valid_email, "jan", "a1", "a1", "Jan", "Novy", "jan@");

        // No dialog appeared in any of the eight attempts; that is the only check here that
        // nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void alreadyRegisteredGoesBackToSignIn() {
        TestDevice.prepare();
        LauncherActivity activity = signUpForm();

        pick(activity, R.id.signup_already_registered);

        // The sign-in form replaces the sign-up form inside the same activity rather than a new
        // activity being started.
        assertNotNull(activity.findViewById(R.id.signin_username));
        assertNull(activity.findViewById(R.id.signup_username));
        // A fresh menu is built to show that the options menu now belongs to the sign-in form
        // again.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.signin_complete));
    }

    private static LauncherActivity signUpForm() {
        // The registration item sits on the sign-in form's menu, so the form opened by start is
        // the way in; the assert stops every test early if the sign-up form did not appear.
        LauncherActivity activity = start();
        pick(activity, R.id.registration);
        assertNotNull(activity.findViewById(R.id.signup_username));
        return activity;
    }

    private static void fill(LauncherActivity activity, String... values) {
        // Values map to these ids by position, so callers pass username, password, password again,
        // first name, last name, e-mail in that order; fewer than six values throws
        // ArrayIndexOutOfBoundsException, extra ones are ignored.
        int[] ids = { R.id.signup_username, R.id.signup_password, R.id.signup_password_again,
                R.id.signup_firstname, R.id.signup_lastname, R.id.signup_emailAddress };
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
    }

    private static void expect(LauncherActivity activity, int message, String... values) {
        fill(activity, values);
        pick(activity, R.id.signup_complete);
        // The message text doubles as the assertion message, so a failure names the check that did
        // not fire.
        assertTrue(activity.getString(message), TestDevice.shows(activity, activity.getString(message)));
        // Clearing shown croutons keeps the next call to expect from passing on a message left
        // over from this one.
        Crouton.cancelAllCroutons();
    }
}
