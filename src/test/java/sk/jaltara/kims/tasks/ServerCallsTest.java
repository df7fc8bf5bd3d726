/*
 * Runs two server-backed tasks on a Robolectric activity and checks what their listeners receive.
 * The transform test signs in and sends a Bratislava WGS84 point to the JTSK code. It then sends
 * the JTSK result back to WGS84, and finally repeats the call with credentials that were never
 * signed in, expecting the refusal message and no result. The methodology test downloads the file
 * from the server's methodology URL and checks the saved path and bytes. It then serves the file
 * under a name with a parent-directory step and expects nothing to be saved.
 */
package sk.jaltara.kims.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.dorvabex.android.net.GenericServerResponse;
import sk.jaltara.kims.Captured;
import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.data.transformations.Jtsk;
import sk.jaltara.kims.data.transformations.TransformationCoord;
import sk.jaltara.kims.data.transformations.TransformationInput;
import sk.jaltara.kims.data.transformations.Wgs84;
import sk.jaltara.kims.data.user.Login;
import sk.jaltara.kims.stub.KimsBackendStub;

/** Point transforms and the methodology download, called as their signatures say. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    /**
     * Executes the transform task once and waits on the captured listener for its response, so
     * each call is one round trip to the server; a refusal comes back as a response with Success
     * false.
     */
    private static GenericServerResponse<TransformationCoord, Void> call(Activity activity, TransformationInput input) {
        Captured<GenericServerResponse<TransformationCoord, Void>> listener = new Captured<>();
        TransformPointTaskSource.transformPoint(activity, listener).execute(input);
        return listener.await();
    }

    /**
     * Unwraps only a successful response; on failure the assertion text is the server's Message,
     * so a rejected login or unsupported code shows up in the test output.
     */
    private static TransformationCoord transform(Activity activity, TransformationInput input) {
        GenericServerResponse<TransformationCoord, Void> response = call(activity, input);
        assertTrue(response.Message, response.Success);
        return response.Result;
    }

    @Test
    public void transformPointTurnsWgs84IntoJtskAndBackAndRefusesAStranger() {
        KimsBackendStub stub = TestDevice.prepare();
        Login login = new Login(TestDevice.signIn(stub, "transformer", "heslo"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The cast fails the test unless the result parsed for Jtsk.CODE is a Jtsk; each axis is
        // allowed 1000 m of error.
        Jtsk jtsk = (Jtsk) transform(activity, new TransformationInput(login, new Wgs84(48.1486, 17.1077), Jtsk.CODE));
        assertEquals(-573700, jtsk.getX(), 1000); // Bratislava: easting and northing, Krovak East North
        assertEquals(-1280300, jtsk.getY(), 1000);

        // The round trip must reproduce the input to within 1e-6 degrees (about 0.1 m of
        // latitude), so latitude and longitude swapped anywhere between request and result (48
        // against 17) would fail.
        Wgs84 back = (Wgs84) transform(activity, new TransformationInput(login, jtsk, Wgs84.CODE));
        assertEquals(48.1486, back.getLatitude(), 1e-6);
        assertEquals(17.1077, back.getLongitude(), 1e-6);

        Login stranger = new Login();
        stranger.userName = "nobody";
        stranger.password = "nic";
        GenericServerResponse<TransformationCoord, Void> refused =
                call(activity, new TransformationInput(stranger, new Wgs84(48.1, 17.1), Jtsk.CODE));
        assertFalse(refused.Success);
        assertEquals("Wrong user name or password", refused.Message);
        assertNull(refused.Result);
    }

    @Test
    public void methodologyIsSavedInDownloadsAndAPathOutsideIsRefused() throws Exception {
        KimsBackendStub stub = TestDevice.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These bytes match the methodology the backend stub serves until setMethodologyFile
        // changes it, so the saved file can be compared byte for byte.
        byte[] pdf = "%PDF-1.4\n% stand-in methodology\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

        Captured<File> saved = new Captured<>();
        MethodologyTaskSource.provide(activity, saved).execute(stub.methodologyUrl());
        // The served name is "Metodika zberu.pdf"; the expected file has an underscore in place of
        // the space and lies under downloads in the app folder.
        assertEquals(new File(TestDevice.appFolder(), "downloads/Metodika_zberu.pdf"), saved.await());
        assertArrayEquals(pdf, Files.readAllBytes(saved.result.toPath()));

        Captured<File> refused = new Captured<>();
        // Used as served, this name would put the file at downloads/../evil.pdf, that is
        // appFolder/evil.pdf; the task is expected to deliver null and write nothing there.
        stub.setMethodologyFile("../evil.pdf", pdf);
        try {
            MethodologyTaskSource.provide(activity, refused).execute(stub.methodologyUrl());
            assertNull(refused.await());
        } finally {
            // Restores the default name even when an assertion above fails, because the stub keeps
            // whatever setMethodologyFile last set.
            stub.setMethodologyFile("Metodika zberu.pdf", pdf);
        }
        assertFalse(new File(TestDevice.appFolder(), "evil.pdf").exists());
    }
}
