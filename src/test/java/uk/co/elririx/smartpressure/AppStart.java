package uk.co.elririx.smartpressure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.elririx.smartpressure.standin.StandInLogger;
import uk.co.elririx.smartpressure.standin.StandInServers;

/**
 * Starts the app in Robolectric, its host here: the application and launcher activity from the
 * manifest, permissions granted, the stand-in logger advertising and the stand-in servers running. It walks to the first screen the
 * app shows and saves each screen it reaches as a PNG under target/screens. Not part of the test
 * run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.preparePhone();
        StandInServers.start();
        new StandInLogger(RuntimeEnvironment.getApplication(), Host.LOGGER_ADDRESS).advertise();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is resolved by name from the manifest. asSubclass throws at once if
        // it is not an Activity.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Gives the app's own threads time to run, then drains the main looper again.
        Host.idle(100);
        save(main, "main");

        // Granting what the first screen asked for is what makes it start the next screen, read
        // below.
        Host.allowRequestedPermissions(main);

        Intent next = shadowOf(main).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        Host.idle(100);
        save(login, "login");
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which a view that was never laid out
        // reports. The floor of 1 keeps the save from throwing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. It is made absolute so the printed
        // location is complete.
        File file = new File("target/screens", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved screen " + name + ": " + file);
    }
}
