/*
 * Feeds hand-written HTML to TimetableUtil and checks what it extracts. Bus pages are read through
 * getTime and getList, and train pages through getTrainList. The application's Resources, taken
 * from Robolectric, are passed to every parser it builds.
 */
package jp.tordenor.nishitetsubustime;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimetableUtilTest {

    Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void busPageKeepsFiveCharacterDeparturesAndDecodesCharacterReferences() {
        // The first row's times, 1234 and 1240, are not five characters long, so that row must be
        // dropped and exactly one item must remain. Decimal references are decoded
        // (2&#20572;&#21069; becomes 2停前, A&#66;C becomes ABC), while the hexadecimal &#x9045; in
        // the delay span must come through unchanged.
        String html = "<p class=\"info_time\">09:15 現在</p>"
                + "<li class=\"time\">1234 - 1240 <span class=\"name\">x</span><a href=\"map\">"
                + "<li class=\"time\">09:20 - 09:31 <span class=\"pass\">2&#20572;&#21069;</span>"
                + "<span class=\"location\">&#22825;&#31070;</span><span class=\"delay late\">&#x9045;</span>"
                + "<span class=\"mark num\">6</span><span class=\"name\">A&#66;C</span><span class=\"num\">210</span>"
                + "<span class=\"rosen\">f=busbin&amp;no=6</span><a href=\"map\">";
        TimetableUtil page = new TimetableUtil(res, html, true);
        assertEquals("09:15", page.getTime());
        List<TimetableItem> items = page.getList();
        assertEquals(1, items.size());
        TimetableItem item = items.get(0);
        // The mark num 6 comes back bracketed as [6]. The rosen text is appended to a fixed route
        // address with &amp; left exactly as it was sent.
        assertEquals(Arrays.asList("09:20", "09:31", "2停前", "天神", "&#x9045;", "[6]", "ABC", "210",
                "http://jik.nishitetsu.jp/busroute?f=busbin&amp;no=6"), Arrays.asList(item.getDeparture(),
                item.getArrival(), item.getLocation(), item.getLocationName(), item.getStatus(), item.getBusNumber(),
                item.getBusDestination(), item.getFare(), item.getRosenUrl()));
        // A page with no info_time paragraph gives an empty time, not null.
        assertEquals("", new TimetableUtil(res, "<p>-</p>", true).getTime());
        // A bare & that begins no character reference must pass into the destination unchanged.
        assertEquals("A&B", new TimetableUtil(res, "<li class=\"time\">09:20 - 09:31 <span class=\"name\">A&B</span>"
                + "<a href=\"map\">", true).getList().get(0).getBusDestination());
    }

    @Test
    public void trainPageTakesTheFareAndCountsTransfersFromTheRowspan() {
        // Only the rows carrying a rowspan cell become trips, so the head row and the leg row must
        // not be counted and two items remain. A rowspan of 1 is read as 直通. A rowspan of 3 gives
        // 3 − 1 = 2 changes, shown as 乗換2回. The 350 inside the 運賃 span becomes the fare, which is
        // checked only on the first item.
        String html = "<p>運賃 <span>350</span>円</p><table><tr class=\"head\"><th>発</th></tr>"
                + "<tr class=\"t\"><td rowspan=\"1\"><strong>10:00</strong></td><td><strong>10:20</strong></td></tr>"
                + "<tr class=\"t\"><td rowspan=\"3\"><strong>10:05</strong></td><td><strong>10:50</strong></td></tr>"
                + "<tr class=\"leg\"><td>10:30</td></tr>";
        List<TimetableItem> items = new TimetableUtil(res, html, true).getTrainList();
        assertEquals(2, items.size());
        assertEquals(Arrays.asList("10:00", "10:20", "直通", "350"), Arrays.asList(items.get(0).getDeparture(),
                items.get(0).getArrival(), items.get(0).getLocation(), items.get(0).getFare()));
        assertEquals(Arrays.asList("10:05", "10:50", "乗換2回"), Arrays.asList(items.get(1).getDeparture(),
                items.get(1).getArrival(), items.get(1).getLocation()));
    }
}
