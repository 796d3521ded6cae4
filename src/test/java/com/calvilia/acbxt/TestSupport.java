package com.calvilia.acbxt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.app.AppSignIn;
import com.calvilia.acbxt.dialog.TimePickerDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/** Shared steps of the tests: the host's install, the stand-in platform, waiting on the app. */
public final class TestSupport {

    public static final int PORT = 18090;
    public static final File LOG = new File("target/platform.log");
    private static Process platform;
    private static int logMark;
    private static String data;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(TestSupport::stopPlatform));
    }

    private TestSupport() {
    }

    /**
     * Grants the manifest's permissions, as an install does. Frames are drawn only as the clock
     * moves on (a 16 ms vsync): some dialogs ask for a new layout at every layout pass.
     */
    public static void install() throws Exception {
        newProcess();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Starts the stand-in platform (once per JVM) with its data file, and resets its data. */
    public static void startPlatform() throws Exception {
        startPlatform(null);
    }

    /** Starts it afresh with the given data file (null: the one beside it). */
    public static synchronized void startPlatform(String dataFile) throws Exception {
        if (platform == null || !platform.isAlive() || !Objects.equals(dataFile, data)) {
            stopPlatform();
            data = dataFile;
            List<String> command = new ArrayList<>();
            command.add("python3");
            command.add("stubs/platform/platform.py");
            command.add("--port");
            command.add(String.valueOf(PORT));
            if (dataFile != null) {
                command.add("--data");
                command.add(dataFile);
            }
            platform = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.to(LOG)).start();
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                try (Socket socket = new Socket("127.0.0.1", PORT)) {
                    break;
                } catch (Exception e) {
                    if (System.currentTimeMillis() > end)
                        throw e;
                    Thread.sleep(50);
                }
            }
        } else {
            admin("POST", "/admin/reset", "{}");
        }
        logMark = Files.readAllBytes(LOG.toPath()).length;
    }

    /** Starts it afresh with a copy of its data file, target/data-name.json, where text is replaced. */
    public static void startPlatform(String name, String text, String replacement) throws Exception {
        File copy = new File("target/data-" + name + ".json");
        Files.write(copy.toPath(), new String(Files.readAllBytes(new File("stubs/platform/data.json").toPath()),
                StandardCharsets.UTF_8).replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        startPlatform(copy.getPath());
    }

    public static synchronized void stopPlatform() {
        if (platform != null) {
            platform.destroy();
            try {
                platform.waitFor();
            } catch (InterruptedException ignored) {
            }
            platform = null;
        }
    }

    /** A call to the stand-in's local admin routes; returns the body. */
    public static String admin(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the stand-in logged since the last startPlatform(). */
    public static String log() throws Exception {
        byte[] log = Files.readAllBytes(LOG.toPath());
        return new String(log, logMark, log.length - logMark, StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (work on IO threads is waited for). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call()))
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            Thread.sleep(20);
        }
    }

    public static Dialog awaitDialog() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Every text the view tree shows, for reports and assertions. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Signs in on AppSignIn as the user does and returns the main screen it opens. */
    public static AppMain signIn(String username, String password, boolean corporate) throws Exception {
        return signInMain(username, password, corporate).get();
    }

    /** As signIn, keeping the main screen's controller. */
    @SuppressWarnings("unchecked")
    public static ActivityController<AppMain> signInMain(String username, String password, boolean corporate)
            throws Exception {
        AppSignIn signIn = Robolectric.buildActivity(AppSignIn.class).setup().get();
        signIn.findViewById(corporate ? R.id.login_corp_checkbox : R.id.login_personal_checkbox).performClick();
        ((EditText) signIn.findViewById(R.id.login_username)).setText(username);
        ((EditText) signIn.findViewById(R.id.login_password)).setText(password);
        signIn.findViewById(R.id.login_signin).performClick();
        return (ActivityController<AppMain>) nextController(signIn);
    }

    /** Makes the tracker of that name the current one, as the user does in the right menu. */
    public static void switchTracker(AppMain main, String alias) throws Exception {
        main.displayOrHideSecondMenu();
        ViewGroup grid = main.findViewById(R.id.app_main_menu_left_gridview);
        await(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (texts(grid.getChildAt(i)).contains(alias))
                grid.getChildAt(i).findViewById(R.id.app_main_menu_right_item_icon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens a section from the left menu, as the user does, and waits until it shows. */
    public static void openSection(AppMain main, int menuItem, Class<?> fragment) throws Exception {
        main.findViewById(menuItem).performClick();
        await(() -> fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.app_main_body_container)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Clicks a time field, sets the picker it opens to the given time and confirms. */
    public static void pickTime(Activity activity, int field, long millis) throws Exception {
        activity.findViewById(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) awaitDialog();
        dialog.setDate(millis);
        dialog.findViewById(R.id.dialog_ok).performClick();
    }

    /** Waits until the activity starts another one, and starts that one as the system would. */
    public static Activity next(Activity from) throws Exception {
        return nextController(from).get();
    }

    private static ActivityController<? extends Activity> nextController(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    /**
     * Drops the process-wide cache and database helper, as a new process would: the next use loads
     * them from this test's database (both are static, and would else outlive a test).
     */
    public static void newProcess() throws Exception {
        java.lang.reflect.Field helper = OpenHelperManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        if (helper.get(null) != null)
            ((OrmLiteSqliteOpenHelper) helper.get(null)).close();
        OpenHelperManager.setHelper(null);
        java.lang.reflect.Field instance = com.calvilia.acbxt.cache.CacheHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
