package jp.tordenor.nishitetsubustime;

import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class MainScreenTest extends AppTestBase {

    @Test
    public void firstStartShowsDefaultStopsAndFetchesTheirDepartures() throws Exception {
        NishitetsuBusTimeActivity activity = launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("西鉄バスタイム", toolbar.getTitle());
        assertEquals(4, toolbar.getMenu().size());
        for (int id : new int[]{R.id.spinner_from, R.id.spinner_to}) {
            assertEquals(Arrays.asList("天神", "博多駅前", "バス停を検索"), names(activity.findViewById(id)));
        }
        assertEquals(R.drawable.busstop + "", activity.mapIcon.get("天神"));
        until(() -> !rows(activity).isEmpty());
        assertEquals("12:04", rows(activity).get(0).getDeparture());
        assertEquals("1停前", rows(activity).get(0).getLocation());
    }
}
