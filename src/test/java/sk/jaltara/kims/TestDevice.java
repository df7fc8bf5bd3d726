package sk.jaltara.kims;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import sk.dorvabex.android.TaskManager;
import sk.jaltara.kims.common.LocationManagerWrapper;
import sk.jaltara.kims.data.user.User;
import sk.jaltara.kims.data.user.UserManager;
import sk.jaltara.kims.stub.KimsBackendStub;

/**
 * The Robolectric device set up as a user's phone: storage mounted with kims.conf pointing at the
 * backend stand-in, location on and the app's permissions granted. Process-wide singletons of the
 * previous test are dropped, as a new process would have them.
 */
public final class TestDevice {
    private TestDevice() { }

    public static KimsBackendStub prepare() {
        return prepare(true);
    }

    public static KimsBackendStub prepare(boolean locationOn) {
        clearStatic(LocationManagerWrapper.class, "instance");
        clearStatic(TaskManager.class, "instance");
        // FileProvider keeps its roots per process; each test has its own storage folders.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Crouton.cancelAllCroutons();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA",
                "android.permission.RECORD_AUDIO", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO",
                "android.permission.POST_NOTIFICATIONS");
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
        KimsBackendStub stub = KimsBackendStub.shared();
        stub.writeKimsConf(appFolder());
        return stub;
    }

    /**
     * A user known to the backend stand-in and stored as signed in, as a finished sign-in leaves
     * it (the sign-in job itself has its own tests).
     */
    public static User signIn(KimsBackendStub stub, String userName, String password) {
        User user = new User();
        user.id = stub.user(userName) != null ? stub.user(userName).id : stub.addUser(userName, password);
        user.userName = userName;
        user.password = password;
        new UserManager(RuntimeEnvironment.getApplication()).setLoginInfo(user);
        return user;
    }

    /** The app's folder on external storage (KIMSPublic). */
    public static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "KIMSPublic");
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a view in the activity's window (where a Crouton goes) shows the text. */
    public static boolean shows(Activity activity, String text) {
        return findText(activity, text) != null;
    }

    /** The view in the activity's window that shows the text, or null. */
    public static View findText(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
