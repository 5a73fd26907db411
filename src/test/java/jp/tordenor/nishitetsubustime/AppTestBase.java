/*
 * Shared harness for the screen tests. The site starts once per class and stops after it, while
 * each test gets a fresh fixed clock and a paused executor on which AsyncTask work is queued. A
 * test seeds stops or preferences, launches the screen, then calls until so queued fetches run and
 * their results reach the views; the spinner and list helpers read back what the screen shows.
 * Tests call saveStops before launch so that the new screen lists those stops.
 */
package jp.tordenor.nishitetsubustime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import transit.TransitSite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stand-in transit site, its clock fixed at 12:02. The
 * fetches wait until until() lets them run, as on a device, where the screen is laid out before a
 * page arrives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static TransitSite site;
    /**
     * It is replaced in every setUp, so no fetch queued in one test can run in the next; it is
     * static so that until can drain it.
     */
    static PausedExecutorService fetches;
    Context context;

    @BeforeClass
    public static void startSite() throws Exception {
        site = TransitSite.start();
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    @Before
    public void setUp() {
        // This is the clock the site reads. Tests that move time forward set it again, and it is
        // put back to 12:02 before each test.
        System.setProperty("transit.time", "12:02");
        context = RuntimeEnvironment.getApplication();
        fetches = new PausedExecutorService();
        // From here on AsyncTask work is only queued. Nothing runs until until() calls runAll,
        // which lets a test check the screen before any page arrives, or check that no fetch was
        // queued at all.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
    }

    /** Starts the main screen from the launcher intent, the notice already dismissed for good. */
    ActivityController<NishitetsuBusTimeActivity> launch() {
        // 3 is what the screen stores once the notice's never-shown box is ticked, as the notice
        // test checks. The value is committed synchronously, so it is written before the activity
        // reads it.
        prefs().edit().putInt("NOTICE", 3).commit();
        return launchWithNotice();
    }

    ActivityController<NishitetsuBusTimeActivity> launchWithNotice() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(NishitetsuBusTimeActivity.class, intent).setup();
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences(NishitetsuBusTimeActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Lets the main looper and the background fetches run until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds, each about 25 ms of real sleep plus looper time, so roughly 5 s
        // in all. The final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            // This sits between two idles: the first lets looper work queue its fetch, and the
            // second delivers the fetch result to the screen.
            fetches.runAll();
            idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the action with nothing answering on the proxy port, until the condition holds. */
    static void unanswered(Runnable action, BooleanSupplier condition) throws InterruptedException {
        String port = System.getProperty("http.proxyPort");
        // Fetches sent through the proxy now go to port 1, where nothing answers. The finally
        // block puts back the previous port even when the condition assert fails.
        System.setProperty("http.proxyPort", "1");
        try {
            action.run();
            until(condition);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Saves these stops, name then code, as the app keeps its stop list. */
    void saveStops(String... stops) {
        HashMap<String, String> map = new LinkedHashMap<>();
        // Arguments are read two at a time, so (天神, 00010001, 博多駅前, 00010004) gives two entries;
        // an odd count throws ArrayIndexOutOfBoundsException. LinkedHashMap keeps argument order,
        // which becomes the order of LIST.
        for (int i = 0; i < stops.length; i += 2) map.put(stops[i], stops[i + 1]);
        FileUtil.writeProperties(context, map, context.getString(R.string.property_file));
        // LIST holds only names, comma-joined in argument order (for example 天神,博多駅前); the codes
        // live in the properties file.
        prefs().edit().putString("LIST", String.join(",", map.keySet())).commit();
    }

    static void select(Spinner spinner, String name) {
        // false asks for no animation; the idle that follows lets the selection listener run
        // before the caller asserts.
        spinner.setSelection(names(spinner).indexOf(name), false);
        idle();
    }

    static String selected(Spinner spinner) {
        return ((SpnDropdownItem) spinner.getSelectedItem()).getName();
    }

    static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(((SpnDropdownItem) spinner.getItemAtPosition(i)).getName());
        }
        return names;
    }

    static List<TimetableItem> rows(NishitetsuBusTimeActivity activity) {
        List<TimetableItem> rows = new ArrayList<>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            rows.add((TimetableItem) activity.getListAdapter().getItem(i));
        }
        return rows;
    }
}
