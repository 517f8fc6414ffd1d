package de.lanvevik.wbpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.lanvevik.wbpro.stub.ProjectServer;
import de.lanvevik.wbpro.sync.SyncManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as its users do: the stand-in server on a free port of this machine (app.properties'
 * sync.port is pointed at it), the launcher activity of the manifest, taps, and waits for the sync.
 */
public class AppDriver extends ExternalResource {

    public static final String USER = "bauleiter";
    public static final String PASSWORD = "geheim";
    public static final String PROJECT = "4711";

    public ProjectServer server;
    public WBProApplication app;
    private final AtomicInteger syncsDone = new AtomicInteger();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        server = new ProjectServer(Paths.get("stubs/server/data"), Files.createTempDirectory("outbox"), 0);
        server.start();
        app = (WBProApplication) RuntimeEnvironment.getApplication();
        // FileProvider caches its roots for the process; each test here has new folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        app.getProperties().setProperty("sync.port", String.valueOf(server.getPort()));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncsDone.incrementAndGet();
            }
        }, SyncManager.SYNC_DONE);
    }

    /** Ends the activities still open, as Android does, so that none hears the next test's broadcasts. */
    @Override
    protected void after() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        stop();
    }

    public void stop() {
        server.stop();
    }

    /** Starts the manifest's launcher activity, as Android does on a tap on the app icon. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            endFinished();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the app asked for last, or fails when it asked for none. */
    public <T extends Activity> T next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            fail("no activity was started");
        }
        return start(intent);
    }

    /** Logs in through the login form; returns the main screen after its first sync. */
    public <T extends Activity> T login() {
        Activity login = launch();
        type(login, R.id.login_user, USER);
        type(login, R.id.login_pw, PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        int before = syncsDone.get();
        T main = next();
        awaitSync(before);
        return main;
    }

    public void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public int syncCount() {
        return syncsDone.get();
    }

    /** Waits until more syncs than {@code before} have ended. */
    public void awaitSync(int before) {
        waitFor(() -> syncsDone.get() > before);
    }

    /** The controller of an activity started here, to rotate, leave or end it as Android does. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not started here");
    }

    /** Leaves the activity for another app and comes back with that app's result, as Android does. */
    public void returnWithResult(Activity activity, Runnable deliverResult) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().stop().restart();
                deliverResult.run();
                controller.resume();
            }
        }
    }

    /** Stops and destroys the activities that finished, as Android does. */
    public void endFinished() {
        for (ActivityController<?> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing()) {
                controllers.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            endFinished();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The texts the view shows, one line each, in layout order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
