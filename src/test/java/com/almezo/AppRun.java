package com.almezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almezo.app.Almezo;
import com.almezo.app.MainActivity;
import com.almezo.services.BackgroundService;
import com.almezo.util.SharedInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;

/**
 * Brings the app up as a device would (Application and MainActivity from the manifest, the
 * service with its threads bound to the screen) beside the stand-in dispatch server, whose
 * address goes into ConfigTable.host before the app connects. Used by the start and the tests.
 */
public class AppRun {

    public static final String DEVICE = "DEV1";
    public static final String PASSWORD = "secret1";

    public DispatchServer server;
    public ActivityController<MainActivity> main;
    public ServiceController<BackgroundService> service;

    public static AppRun start() throws Exception {
        AppRun run = new AppRun();
        run.server = new DispatchServer(new File("stubs/dispatch/data"));
        run.server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        run.main = Robolectric.buildActivity(MainActivity.class).create();
        Almezo.getDb().execSQL("UPDATE ConfigTable SET host = ?", new Object[] {run.server.getAddress()});
        SharedInstance.loadConfig();
        Intent started = shadowOf(app).getNextStartedService();
        run.service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService.class), run.service.get().onBind(started));
        run.main.start().postCreate(null).resume().visible();
        idle();
        return run;
    }

    public MainActivity main() {
        return main.get();
    }

    /** Types the credentials into Settings as a user would, and agrees to the disclaimer. */
    public void logOn(String device, String password) {
        enterCredentials(device, password);
        AlertDialog disclaimer = waitForDialog(60000);
        disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public void enterCredentials(String device, String password) {
        main.pause();
        Activity settings = menu(main(), 2);
        clickRow(settings, 0);
        Activity deviceId = next(settings);
        ((TextView) deviceId.findViewById(com.almezo.app.R.id.SettingsDeviceIDEditText)).setText(device);
        deviceId.findViewById(com.almezo.app.R.id.SettingsDeviceIDSaveButton).performClick();
        clickRow(settings, 1);
        Activity pw = next(settings);
        ((TextView) pw.findViewById(com.almezo.app.R.id.SettingsPasswordEditText)).setText(password);
        pw.findViewById(com.almezo.app.R.id.SettingsPasswordSaveButton).performClick();
        settings.finish();
        main.resume();
        idle();
    }

    /** Logs on and waits until the stand-in's jobs for the device show in the main list. */
    public void logOnWithJobs() {
        logOn(DEVICE, PASSWORD);
        waitFor(() -> server.recorded("NewJob").size() >= 3, 60000);
        waitFor(() -> texts(main().findViewById(com.almezo.app.R.id.JobListTable)).contains("Greenlane"), 20000);
    }

    /**
     * Dispatch recalls the job once the business rules have flagged its passed commitment: that pass
     * saves the whole job row it read before, so a recall landing in between would be written over.
     */
    public void recall(String jobId) {
        waitFor(() -> new com.almezo.app.objects.Job(jobId).isAlertStart(), 30000);
        server.queueJobRecall(DEVICE, jobId);
    }

    /** Team Clock In / Out as the leader would: Change Task for Jo and Sam, Done, pick Repair, Save. */
    public Activity clockInTeam() {
        Activity team = menu(main(), 6);
        menuItem(team, com.almezo.app.R.id.menu_change_task);
        clickRow(team, 1);
        clickRow(team, 2);
        menuItem(team, com.almezo.app.R.id.menu_done);
        Activity task = next(team);
        tap(task, com.almezo.app.R.id.taskListView, "Repair");
        giveBack(team, task);
        menuItem(team, com.almezo.app.R.id.menu_save);
        return team;
    }

    /** Opens the job whose row in the main list shows the text (MoreJobDetails for a current job). */
    public <T extends Activity> T openJob(String rowText) {
        tap(main(), com.almezo.app.R.id.JobListTable, rowText);
        return next(main());
    }

    /** Waits, turning the main looper, until the stand-in has recorded a message of the type. */
    public dispatch.Recorded awaitMessage(String type, long ms) {
        waitFor(() -> !server.recorded(type).isEmpty(), ms);
        return server.recorded(type).get(0);
    }

    /** Waits for a new dialog, turning the main looper meanwhile. */
    public static AlertDialog waitForDialog(long ms) {
        final android.app.Dialog before = ShadowDialog.getLatestDialog();
        waitFor(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != before && d.isShowing();
        }, ms);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Selects an options-menu item of the activity by its id. */
    public static Activity menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
        return next(activity);
    }

    /** Builds and shows the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T a = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the n-th row of the first table or list of rows that the screen shows. */
    public static void clickRow(Activity activity, int n) {
        View rows = findRows(activity.getWindow().getDecorView());
        if (rows instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) rows;
            shadowOf((android.widget.ListView) list).performItemClick(n);
        } else {
            ((ViewGroup) rows).getChildAt(n).performClick();
        }
        idle();
    }

    private static View findRows(View v) {
        if (v instanceof android.widget.ListView || v instanceof android.widget.TableLayout) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findRows(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row of the list or table that shows the text. */
    public static void tap(Activity a, int listId, String text) {
        ViewGroup list = (ViewGroup) a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    /** Selects an item of the screen's options menu as built by its onCreate/onPrepareOptionsMenu. */
    public static void menuItem(Activity a, int id) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        RoboMenuItem item = (RoboMenuItem) menu.findItem(id);
        if (!item.isVisible()) {
            throw new AssertionError("menu item not shown: " + item.getTitle());
        }
        item.click();
        idle();
    }

    /** Hands the finished child's result to the parent, as the system would. */
    public static void giveBack(Activity parent, Activity child) {
        if (!child.isFinishing()) {
            throw new AssertionError(child.getClass().getSimpleName() + " did not finish");
        }
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    /** The status icon that the team list's row of the member shows, -1 if none. */
    public static int statusIcon(Activity a, String name) {
        ViewGroup list = (ViewGroup) a.findViewById(com.almezo.app.R.id.teamList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(name)) {
                View icon = row.findViewById(com.almezo.app.R.id.statusIconImage);
                return icon.getVisibility() != View.VISIBLE ? -1
                        : shadowOf(((android.widget.ImageView) icon).getDrawable()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no row shows " + name);
    }

    /** Every text that the view tree shows, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the main looper until the condition holds; fails after ms. */
    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + ms + " ms");
            }
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    public void stop() {
        server.stop();
    }
}
