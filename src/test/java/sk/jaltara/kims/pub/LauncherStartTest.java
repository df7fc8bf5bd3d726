/*
 * Starts LauncherActivity on a prepared device and checks which of two screens it shows. With
 * location on, it shows the sign-in fields and the complete menu item and no alert; after
 * prepare(false), it shows a GPS alert and no sign-in form.
 */
package sk.jaltara.kims.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.jaltara.kims.TestDevice;

/** The app's start: the sign-in form, or the GPS dialog when location is off. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void startShowsSignInForm() {
        TestDevice.prepare();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.signin_username) instanceof EditText);
        assertTrue(activity.findViewById(R.id.signin_password) instanceof EditText);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.signin_complete));
        // With location on, no alert dialog was shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void locationOffShowsGpsDialog() {
        TestDevice.prepare(false);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("GPS je vypnuté", shadowOf(dialog).getTitle().toString());
        // The sign-in layout is not set while the GPS dialog is showing.
        assertNull(activity.findViewById(R.id.signin_username));
    }
}
