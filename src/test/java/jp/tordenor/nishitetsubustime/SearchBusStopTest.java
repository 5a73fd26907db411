/*
 * Exercises the bus-stop search screen under Robolectric. The first test opens the search from the
 * main screen's destination spinner, types a keyword and taps a hit, then checks that the chosen
 * stop reaches both spinners and busstop.properties. The second test drives the search view on its
 * own. It covers the chk_community_bus preference, the empty query, the no-match and failed-fetch
 * toasts, and two queued keywords finishing one after the other. The inherited helpers launch,
 * select, until, idle and unanswered, and the fetches queue, pace the asynchronous parts.
 */
package jp.tordenor.nishitetsubustime;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SearchBusStopTest extends AppTestBase {

    /**
     * Flattens each adapter item into "name/city/code" so a whole result list is checked with one
     * assertEquals. It calls getAdapter() on every pass, so it must only run once an adapter is
     * set; on a null adapter it throws NullPointerException.
     */
    static List<String> stops(ListView list) {
        List<String> stops = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BusstopItem stop = (BusstopItem) list.getAdapter().getItem(i);
            stops.add(stop.getName() + "/" + stop.getCity() + "/" + stop.getCode());
        }
        return stops;
    }

    @Test
    public void tappedStopJoinsBothSpinnersOnTheSideThatSearched() throws Exception {
        ActivityController<NishitetsuBusTimeActivity> main = launch();
        NishitetsuBusTimeActivity activity = main.get();
        Spinner to = activity.findViewById(R.id.spinner_to);
        // Choosing the last entry makes the main activity start the search for a result. That
        // intent is kept as the request, both to build the search activity and to hand the result
        // back later.
        select(to, "バス停を検索");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        SearchBusStopActivity search = Robolectric.buildActivity(SearchBusStopActivity.class, request).setup().get();
        ListView list = search.findViewById(R.id.listBusStop);
        ((SearchView) search.findViewById(R.id.svKeyword)).setQuery("天神", false);
        // Before the keyword is answered the list has no adapter, so the test waits for one
        // instead of asserting at once.
        until(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("天神/福岡市中央区/00010001", "天神四丁目/福岡市中央区/00010002",
                "天神/北九州市小倉北区/00010006", "西鉄福岡(天神)/福岡市中央区/00040001"), stops(list));
        // The fourth hit, code 00040001, must carry the train_omuta drawable as its icon.
        assertEquals(R.drawable.train_omuta, ((BusstopItem) list.getAdapter().getItem(3)).getIcon());

        // Taps position 2, the 北九州市小倉北区 天神 (00010006). Its name clashes with the 天神 already in the
        // spinners, which is why it must appear as "天神 (2)".
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The same result is delivered twice, each time between pause and resume. The second
        // delivery must add neither a "天神 (3)" nor a duplicate, and "バス停を検索" must stay last in
        // both spinners.
        for (int i = 0; i < 2; i++) {
            main.pause();
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
            main.resume();
            idle();
            assertEquals(Arrays.asList("天神", "博多駅前", "天神 (2)", "バス停を検索"), names(to));
            assertEquals(names(to), names(activity.findViewById(R.id.spinner_from)));
            assertEquals("天神 (2)", selected(to));
        }
        // The suffixed label is stored against 00010006, so it maps to the stop that was tapped
        // rather than to the 00010001 one.
        assertEquals("00010006", FileUtil.readProperties(activity, "busstop.properties").get("天神 (2)"));
    }

    @Test
    public void markersFilterTheListAndEmptyUnmatchedOrUnansweredSearchesSaySo() throws Exception {
        // commit writes synchronously, so the setting is in place before the search activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("chk_community_bus", false).commit();
        SearchBusStopActivity search = Robolectric.buildActivity(SearchBusStopActivity.class).setup().get();
        SearchView keyword = search.findViewById(R.id.svKeyword);
        ListView list = search.findViewById(R.id.listBusStop);
        keyword.setQuery("前", false);
        until(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("博多駅前/福岡市博多区/00010004", "薬院駅前/福岡市中央区/00010005"), stops(list));

        // An empty keyword must clear the list and queue no fetch at all.
        keyword.setQuery("", false);
        assertNull(list.getAdapter());
        assertFalse(fetches.hasQueuedTasks());

        keyword.setQuery("博多港", false);
        until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("キーワードを変えてください", ShadowToast.getTextOfLatestToast());

        unanswered(() -> keyword.setQuery("博多", false), () -> ShadowToast.shownToastCount() == 2);
        assertEquals("データを取得できませんでした", ShadowToast.getTextOfLatestToast());

        // Two keywords typed back to back queue two fetches. After the first has run, the list
        // must not change when the second completes.
        keyword.setQuery("天神", false);
        keyword.setQuery("前", false);
        fetches.runNext();
        idle();
        List<String> shown = stops(list);
        fetches.runNext();
        assertEquals(shown, stops(list));
    }
}
