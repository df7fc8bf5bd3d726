/*
 * Opens the launcher on a prepared device and lays its window out at 720 by 1280 pixels. It prints
 * each text view's text and hint and the options menu titles, then draws the window into a PNG; it
 * asserts nothing.
 */
package sk.jaltara.kims.pub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.stub.KimsBackendStub;

/**
 * The start: the app on the Robolectric device, as a phone would open it, with the backend
 * stand-in up. Prints the screen's texts and saves target/kims-start.png. Run it with
 * mvn -B test -Dtest=KimsPublicStart (the plain test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KimsPublicStart {

    @Test
    public void start() throws Exception {
        KimsBackendStub backend = TestDevice.prepare();
        System.out.println("Backend stand-in: " + backend.baseUrl());
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand fixes the window at the bitmap's 720 by 1280, so the
        // drawing fills the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(root);
        // onCreateOptionsMenu is called on a RoboMenu so that the titles can be listed.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  menu: " + menu.getItem(i).getTitle());
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; try-with-resources closes the stream.
        try (FileOutputStream out = new FileOutputStream("target/kims-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/kims-start.png");
    }

    private static void printTexts(View view) {
        // Buttons and edit fields are TextViews too, so they are printed as well; groups are
        // walked depth-first in child order.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": \"" + text.getText()
                    + "\"" + (text.getHint() != null ? " (hint \"" + text.getHint() + "\")" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
