package de.lanvevik.wbpro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would (README: mvn -q test -Dtest=StartApp -Dtest.redirect=false): the
 * stand-in server, then the manifest's launcher activity through the manifest's Application. Prints
 * what the screen shows and writes target/screenshots/*.png. With -Duser=... -Dpassword=... it also
 * logs in and shows the main screen after the first sync.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void start() throws IOException {
        System.out.println("Project server on http://localhost:" + driver.server.getPort());
        Activity screen = driver.launch();
        show(screen, "login");
        String user = System.getProperty("user.login");
        if (user != null) {
            driver.type(screen, R.id.login_user, user);
            driver.type(screen, R.id.login_pw, System.getProperty("user.password", ""));
            screen.findViewById(R.id.login_btn).performClick();
            driver.waitFor(() -> org.robolectric.Shadows.shadowOf(driver.app).peekNextStartedActivity() != null);
            int syncs = driver.syncCount();
            Activity main = driver.next();
            driver.awaitSync(syncs);
            show(main, "main");
        }
    }

    private static void show(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.print(AppDriver.texts(decor));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
