/*
 * Drives one launch from start to finish. It starts the site, builds the main activity from the
 * launcher intent, then pumps the main looper until departure rows appear or a toast is shown. It
 * then stops the site and prints the toolbar title, every spinner stop, both selections, the time
 * line and one line per row. The site is stopped before anything is printed, so all output comes
 * from state the screen has already loaded.
 */
package jp.tordenor.nishitetsubustime;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import transit.TransitSite;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android's launcher would, here under Robolectric and against the stand-in
 * transit site in stubs/, and prints what the main screen then shows. It is the README's start
 * command, not a test: the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The site is started before the activity so that the fetch issued during setup finds
        // something answering.
        TransitSite site = TransitSite.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NishitetsuBusTimeActivity activity = Robolectric.buildActivity(NishitetsuBusTimeActivity.class, launch)
                .setup().get();
        // As on a device, the screen is laid out before the page arrives.
        for (int i = 0; i < 100 && activity.getListAdapter().isEmpty() && ShadowToast.shownToastCount() == 0; i++) {
            // Each round advances the looper 100 ms and also sleeps 100 ms of real time, so work
            // off the main thread gets wall time too. After 100 rounds, about 10 s, printing goes
            // ahead even if nothing arrived.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        site.stop();

        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + " ==");
        Spinner from = activity.findViewById(R.id.spinner_from), to = activity.findViewById(R.id.spinner_to);
        StringBuilder stops = new StringBuilder();
        for (int i = 0; i < from.getAdapter().getCount(); i++) {
            // The separator goes before every name but the first, so three entries print as A | B
            // | C, the search entry included.
            stops.append(i == 0 ? "" : " | ").append(((SpnDropdownItem) from.getAdapter().getItem(i)).getName());
        }
        System.out.println("Stops: " + stops);
        System.out.println("From:  " + ((SpnDropdownItem) from.getSelectedItem()).getName());
        System.out.println("To:    " + ((SpnDropdownItem) to.getSelectedItem()).getName());
        TextView time = activity.findViewById(R.id.txtTime);
        // The time line is printed only while it is visible; for train pairs it stays INVISIBLE,
        // as MainScreenTest checks.
        if (time.getVisibility() == View.VISIBLE) System.out.println("Time:  " + time.getText());
        Adapter rows = activity.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            TimetableItem row = (TimetableItem) rows.getItem(i);
            System.out.println("  " + row.getDeparture() + " -> " + row.getArrival() + "  " + row.getBusNumber()
                    + row.getBusDestination() + "  " + row.getLocation());
        }
        // The loop above also ends on a toast, which is how the screen reports a fetch that
        // nothing answered; only the latest toast is printed.
        if (ShadowToast.shownToastCount() > 0) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
