/*
 * Exercises the main screen against the site with its clock at 12:02. It covers the default and
 * saved stop lists, bus and train departures, row dialogs, alerts and their notifications,
 * swapping, remembered partners, timetable links, stops handed in by another app, the notice, and
 * persistence across starts. Each test seeds preferences or stop files, launches, drives clicks,
 * then uses until to let the paused fetches finish before reading rows. Expected values such as
 * 12:04 or 1停前 follow from the fixed clock and the pages the site returns.
 */
package jp.tordenor.nishitetsubustime;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    @Test
    public void firstStartShowsDefaultStopsAndFetchesTheirDepartures() throws Exception {
        // launch marks the notice dismissed, so no dialog covers the screen.
        NishitetsuBusTimeActivity activity = launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("西鉄バスタイム", toolbar.getTitle());
        assertEquals(4, toolbar.getMenu().size());
        for (int id : new int[]{R.id.spinner_from, R.id.spinner_to}) {
            // With nothing saved, both spinners list the default pair and end with the search
            // entry.
            assertEquals(Arrays.asList("天神", "博多駅前", "バス停を検索"), names(activity.findViewById(id)));
        }
        // mapIcon keeps each icon resource id as a string, which is why the expected id has ""
        // appended.
        assertEquals(R.drawable.busstop + "", activity.mapIcon.get("天神"));
        // Rows stay empty until the paused fetch is run, because the layout is drawn first.
        until(() -> !rows(activity).isEmpty());
        // At 12:02 the first bus from 天神 to 博多駅前 leaves at 12:04 and is one stop away.
        assertEquals("12:04", rows(activity).get(0).getDeparture());
        assertEquals("1停前", rows(activity).get(0).getLocation());
    }

    @Test
    public void busDeparturesForTwoStopsAreShownAndRememberedBothWays() throws Exception {
        saveStops("呉服町", "00010003", "博多駅前", "00010004");
        NishitetsuBusTimeActivity activity = launch().get();
        Spinner to = activity.findViewById(R.id.spinner_to);
        // The departure side starts on 呉服町, the first saved stop, so choosing it for the
        // destination too makes both sides equal. The button then shows no rows and queues no
        // fetch.
        select(to, "呉服町");
        activity.findViewById(R.id.button_closeto).performClick();
        assertTrue(rows(activity).isEmpty());
        assertFalse(fetches.hasQueuedTasks());

        select(to, "博多駅前");
        activity.findViewById(R.id.button_closeto).performClick();
        until(() -> !rows(activity).isEmpty());
        List<TimetableItem> rows = rows(activity);
        // The first row left at 12:00, before the 12:02 clock, and keeps its 12:04 arrival with
        // the status 発車済み. The second, bus [3], leaves at 12:10 and is three stops away.
        assertEquals(Arrays.asList("12:00", "12:04", "発車済み"), Arrays.asList(rows.get(0).getDeparture(),
                rows.get(0).getArrival(), rows.get(0).getLocation()));
        assertEquals(Arrays.asList("12:10", "12:14", "[3]", "3停前"), Arrays.asList(rows.get(1).getDeparture(),
                rows.get(1).getArrival(), rows.get(1).getBusNumber(), rows.get(1).getLocation()));
        TextView time = activity.findViewById(R.id.txtTime);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Bus pairs show the clock time of the fetch; train pairs hide this line.
        assertEquals("12:02 現在", time.getText().toString());
        // A successful fetch records the pair in both directions, so each stop remembers the other
        // as its partner.
        HashMap<String, String> history = FileUtil.readProperties(activity, "history.properties");
        assertEquals("博多駅前", history.get("呉服町"));
        assertEquals("呉服町", history.get("博多駅前"));

        // A repeat fetch that nothing answers leaves a toast and no new rows.
        unanswered(() -> activity.findViewById(R.id.button_closeto).performClick(),
                () -> ShadowToast.shownToastCount() > 0);
        assertEquals("接近情報がありません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trainPairsListDirectAndTransferTrainsWithTheFare() throws Exception {
        saveStops("香椎", "00020003", "博多", "00020001", "長者原", "00020004", "西鉄福岡(天神)", "00040001",
                "大橋", "00040003");
        NishitetsuBusTimeActivity activity = launch().get();
        // Each trip lists from, to, departure, arrival, the status kept in location, and the fare;
        // subList(2, 6) compares the last four with the first row shown.
        String[][] trips = {{"香椎", "博多", "12:06", "12:17", "直通", "280"},
                {"香椎", "長者原", "12:06", "12:34", "乗換1回", "510"},
                {"西鉄福岡(天神)", "大橋", "12:04", "12:13", "直通", "200"}};
        for (String[] trip : trips) {
            // Spinners are set again for every trip; the fetch only happens on the button click
            // below.
            select(activity.findViewById(R.id.spinner_from), trip[0]);
            select(activity.findViewById(R.id.spinner_to), trip[1]);
            activity.findViewById(R.id.button_closeto).performClick();
            until(() -> !rows(activity).isEmpty());
            TimetableItem row = rows(activity).get(0);
            assertEquals(Arrays.asList(trip).subList(2, 6),
                    Arrays.asList(row.getDeparture(), row.getArrival(), row.getLocation(), row.getFare()));
            // Train rows leave the time line INVISIBLE, keeping its space, unlike the bus case,
            // where it is VISIBLE.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtTime).getVisibility());
        }
    }

    @Test
    public void tappingRowsOpensTheirDetailsAndTheRoutePage() throws Exception {
        NishitetsuBusTimeActivity activity = launch().get();
        until(() -> !rows(activity).isEmpty());
        activity.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The bus dialog title joins the bus number and its destination. The message lists
        // location name, status and fare, with 円 appended to the fare.
        assertEquals("[3]博多駅前行き", shadowOf(dialog).getTitle().toString());
        assertEquals("現在地：薬院駅前\n状況：定刻\n運賃：190円", shadowOf(dialog).getMessage().toString());
        // The negative button, which sets an alert in the alert tests, is offered for bus rows.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Neutral opens the route page in the browser, built from bus number 3 and the two stop
        // codes.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("http://jik.nishitetsu.jp/busroute?f=busbin&no=3&from=00010001&to=00010004",
                route.getDataString());

        // At 12:05 the first row is the 12:04 bus, now departed. Tapping it opens no dialog, so
        // the latest dialog is still the earlier one.
        System.setProperty("transit.time", "12:05");
        activity.findViewById(R.id.button_closeto).performClick();
        until(() -> rows(activity).size() > 0 && rows(activity).get(0).getDeparture().equals("12:04"));
        activity.getListView().performItemClick(null, 0, 0);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // For a train pair the dialog has a fixed title, shows only status and fare, and hides the
        // alert button.
        saveStops("香椎", "00020003", "博多", "00020001");
        NishitetsuBusTimeActivity trains = launch().get();
        select(trains.findViewById(R.id.spinner_to), "博多");
        trains.findViewById(R.id.button_closeto).performClick();
        until(() -> !rows(trains).isEmpty());
        trains.getListView().performItemClick(null, 0, 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("電車情報", shadowOf(dialog).getTitle().toString());
        assertEquals("状況：直通\n運賃：280円", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void alertFollowsTheBusThenCancelsAfterItsPolls() throws Exception {
        // An interval of 1 and a count of 1 make the alert poll after one second and stop after
        // its single poll, so the test sees both the update and the cancel.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("edt_alert_interval", "1").putString("edt_alert_times", "1").commit();
        NishitetsuBusTimeActivity activity = launch().get();
        until(() -> !rows(activity).isEmpty());
        activity.getListView().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The toast confirms the alert at once; the notification only comes after a poll, which
        // until lets run.
        assertEquals("アラートを設定しました", ShadowToast.getTextOfLatestToast());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        until(() -> shadowOf(manager).getNotification(1) != null);
        Notification bus = shadowOf(manager).getNotification(1);
        // Notification id 1 on channel NBT carries the bus, its two times in the title and how far
        // away it is in the text.
        assertEquals("NBT", bus.getChannelId());
        assertEquals("[3]博多駅前行き 12:04 -> 12:14", bus.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1停前", bus.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once the allowed polls are used up, the same id 1 is replaced by the cancel message and
        // the timer field is set back to null.
        until(() -> "アラートを解除しました".equals(
                shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
        assertNull(activity.timer);
    }

    @Test
    public void alertStopsSilentlyOnceTheBusHasDeparted() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("edt_alert_interval", "1").commit();
        NishitetsuBusTimeActivity activity = launch().get();
        until(() -> !rows(activity).isEmpty());
        activity.getListView().performItemClick(null, 0, 0);
        // The clock moves past the 12:04 departure before the alert starts. The first poll then
        // finds the bus gone, clears the timer and posts no notification at all.
        System.setProperty("transit.time", "12:05");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> activity.timer == null);
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void swapExchangesDepartureAndDestination() throws Exception {
        NishitetsuBusTimeActivity activity = launch().get();
        activity.findViewById(R.id.button_swap).performClick();
        idle();
        // Swap exchanges the two selections, so the defaults 天神 → 博多駅前 become 博多駅前 → 天神.
        assertEquals("博多駅前", selected(activity.findViewById(R.id.spinner_from)));
        assertEquals("天神", selected(activity.findViewById(R.id.spinner_to)));
    }

    @Test
    public void departureWithARememberedPartnerMovesTheDestinationAndFetches() throws Exception {
        saveStops("天神", "00010001", "博多駅前", "00010004", "呉服町", "00010003");
        HashMap<String, String> history = new HashMap<>();
        history.put("呉服町", "博多駅前");
        // history.properties maps a stop to its remembered partner; here only 呉服町 → 博多駅前 is set.
        FileUtil.writeProperties(context, history, "history.properties");
        NishitetsuBusTimeActivity activity = launch().get();
        Spinner to = activity.findViewById(R.id.spinner_to);
        // The destination is moved away first, so the test can see the partner rule move it back.
        select(to, "天神");
        select(activity.findViewById(R.id.spinner_from), "呉服町");
        // Choosing 呉服町 as departure moves the destination to its partner and fetches without any
        // button press.
        assertEquals("博多駅前", selected(to));
        until(() -> !rows(activity).isEmpty());
        // Row 1 at 12:10 matches the 呉服町 to 博多駅前 page used in the two-way test.
        assertEquals("12:10", rows(activity).get(1).getDeparture());
    }

    @Test
    public void timetableOpensTheBusOrTrainTimetableInTheBrowser() throws Exception {
        // Setting value 2 appears as style=5 in the bus timetable link, while value 0 appears as
        // style=0 in the train link further down.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lst_timetable_style", "2").commit();
        NishitetsuBusTimeActivity activity = launch().get();
        activity.findViewById(R.id.button_timetable).performClick();
        Intent bus = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bus.getAction());
        assertEquals("http://jik.nishitetsu.jp/timetable?style=5&f_list=00010001&t_list=00010004", bus.getDataString());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lst_timetable_style", "0").commit();
        saveStops("香椎", "00020003", "博多", "00020001");
        NishitetsuBusTimeActivity trains = launch().get();
        select(trains.findViewById(R.id.spinner_to), "博多");
        trains.findViewById(R.id.button_timetable).performClick();
        assertEquals("http://jik.nishitetsu.jp/train_timetable?style=0&f_list=00020003&t_list=00020001",
                shadowOf(trains).getNextStartedActivity().getDataString());
    }

    /**
     * Builds an intent like one another app would send, carrying a stop's name, code and category
     * letter. The tests show L gives the landmark icon and C the community_busstop icon.
     */
    static Intent stopFromAnotherApp(String name, String code, String category) {
        return new Intent(Intent.ACTION_MAIN).putExtra("name", name).putExtra("code", code)
                .putExtra("category", category);
    }

    @Test
    public void stopHandedInByAnotherAppIsOfferedOnceForEitherSide() throws Exception {
        // The notice is dismissed by hand here, because these launches use this intent instead of
        // launch().
        prefs().edit().putInt("NOTICE", 3).commit();
        ActivityController<NishitetsuBusTimeActivity> main = Robolectric.buildActivity(NishitetsuBusTimeActivity.class,
                stopFromAnotherApp("福岡タワー", "00050001", "L")).setup();
        NishitetsuBusTimeActivity activity = main.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("福岡タワー", shadowOf(dialog).getTitle().toString());
        // Positive puts the handed-in stop on the departure side; neutral, used below, puts it on
        // the destination side.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Spinner from = activity.findViewById(R.id.spinner_from);
        assertEquals("福岡タワー", selected(from));
        assertEquals(R.drawable.landmark + "", activity.mapIcon.get("福岡タワー"));
        // A further resume shows no new dialog, so the stop is offered once per intent.
        main.pause().resume();
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        activity = Robolectric.buildActivity(NishitetsuBusTimeActivity.class,
                stopFromAnotherApp("市役所前", "00030001", "C")).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Spinner to = activity.findViewById(R.id.spinner_to);
        assertEquals("市役所前", selected(to));
        assertEquals(R.drawable.community_busstop + "", activity.mapIcon.get("市役所前"));

        activity = Robolectric.buildActivity(NishitetsuBusTimeActivity.class,
                stopFromAnotherApp("天神", "00010001", "B")).setup().get();
        // 天神 is already in the list; accepting it again still leaves it selected as departure, and
        // the button click does not change that.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.button_closeto).performClick();
        assertEquals("天神", selected(activity.findViewById(R.id.spinner_from)));
    }

    @Test
    public void noticeShowsOnEveryResumeUntilNeverShownIsTicked() throws Exception {
        // launchWithNotice leaves NOTICE unset, so the notice dialog appears on start.
        ActivityController<NishitetsuBusTimeActivity> main = launchWithNotice();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お知らせ", shadowOf(notice).getTitle().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK on its own does not suppress the notice: the next resume shows it again.
        main.pause().resume();
        notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        ((CheckBox) notice.findViewById(R.id.chkNeverShown)).setChecked(true);
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Ticking never-shown before OK stores 3, and after that a resume shows no new dialog.
        assertEquals(3, prefs().getInt("NOTICE", 0));
        main.pause().resume();
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void addedStopAndSelectionAreThereOnTheNextStart() throws Exception {
        prefs().edit().putInt("NOTICE", 3).commit();
        ActivityController<NishitetsuBusTimeActivity> main = Robolectric.buildActivity(NishitetsuBusTimeActivity.class,
                stopFromAnotherApp("福岡タワー", "00050001", "L")).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // Full teardown before relaunching shows that the added stop and the selection were
        // written out, not just kept in memory.
        main.pause().stop().destroy();
        NishitetsuBusTimeActivity activity = launch().get();
        Spinner to = activity.findViewById(R.id.spinner_to);
        // The added stop goes after the existing stops and before the search entry, and stays
        // selected as destination.
        assertEquals(Arrays.asList("天神", "博多駅前", "福岡タワー", "バス停を検索"), names(to));
        assertEquals("福岡タワー", selected(to));
        assertEquals("天神", selected(activity.findViewById(R.id.spinner_from)));
    }
}
