/*
 * Covers the screens other than the main departures view, reached through the toolbar. These are
 * the stop list editor with its save, discard and unchanged exits, the settings page and its
 * summaries, the theme across every screen and the row looks, the about dialog and the gallery
 * link. back presses the toolbar's navigation button and menu fires a toolbar menu item; both idle
 * the looper so that dialogs and finishes take effect before the asserts.
 */
package jp.tordenor.nishitetsubustime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestBase {

    static void back(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, among them the navigation button that
        // acts as back.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
    }

    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void editedListIsSavedOnOkAndDroppedOnCancel() throws Exception {
        saveStops("天神", "00010001", "博多駅前", "00010004", "呉服町", "00010003");
        ActivityController<NishitetsuBusTimeActivity> main = launch();
        menu(main.get(), R.id.menu_edit_list);
        // The editor is built from the intent the main screen started, and main is paused as it
        // would be behind it.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        EditListActivity edit = Robolectric.buildActivity(EditListActivity.class, intent).setup().get();
        DragSortListView list = edit.findViewById(R.id.listview);
        // Moving item 0 to position 2 turns 天神, 博多駅前, 呉服町 into 博多駅前, 呉服町, 天神. Removing item 0 then
        // drops 博多駅前, leaving 呉服町, 天神.
        list.moveItem(0, 2);
        list.removeItem(0);
        idle();
        back(edit);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("変更を保存しますか？", shadowOf(save).getTitle().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        // Saving rewrites LIST in the new order and removes the dropped stop from
        // busstop.properties.
        assertEquals("呉服町,天神", prefs().getString("LIST", ""));
        assertNull(FileUtil.readProperties(edit, "busstop.properties").get("博多駅前"));
        // Resuming alone is enough for the main spinners to reflect the saved list.
        main.resume();
        idle();
        assertEquals(Arrays.asList("呉服町", "天神", "バス停を検索"), names(main.get().findViewById(R.id.spinner_from)));

        edit = Robolectric.buildActivity(EditListActivity.class, intent).setup().get();
        ((DragSortListView) edit.findViewById(R.id.listview)).moveItem(0, 1);
        back(edit);
        // Negative discards the move, so LIST keeps the previously saved order.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals("呉服町,天神", prefs().getString("LIST", ""));

        // reset clears the latest dialog, so the null check below shows that an unedited list
        // finishes without asking.
        ShadowAlertDialog.reset();
        edit = Robolectric.buildActivity(EditListActivity.class, intent).setup().get();
        back(edit);
        assertTrue(edit.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        File stops = new File(context.getFilesDir(), "busstop.properties");
        Files.write(stops.toPath(), "x=\\uZZZZ\n".getBytes());
        edit = Robolectric.buildActivity(EditListActivity.class, intent).setup().get();
        ((DragSortListView) edit.findViewById(R.id.listview)).removeItem(0);
        idle();
        back(edit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("天神", prefs().getString("LIST", ""));
        assertEquals("x=\\uZZZZ\n", new String(Files.readAllBytes(stops.toPath())));
    }

    @Test
    public void settingsListEveryPreferenceWithSummariesThatFollowTheirValues() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.content_frame);
        ListPreference style = (ListPreference) fragment.findPreference("lst_timetable_style");
        ListPreference theme = (ListPreference) fragment.findPreference("lst_theme");
        EditTextPreference interval = (EditTextPreference) fragment.findPreference("edt_alert_interval");
        EditTextPreference times = (EditTextPreference) fragment.findPreference("edt_alert_times");
        // Default summaries follow the default values; after the changes below, each summary
        // follows its new value, and the interval is shown with 秒.
        assertEquals(Arrays.asList("コンパクト", "スマート", "30 秒", "20"), Arrays.asList(style.getSummary().toString(),
                theme.getSummary().toString(), interval.getSummary().toString(), times.getSummary().toString()));
        // All four check box preferences default to checked.
        for (String key : new String[]{"chk_community_bus", "chk_station", "chk_landmark", "chk_get_data"}) {
            assertTrue(((CheckBoxPreference) fragment.findPreference(key)).isChecked());
        }
        style.setValue("2");
        theme.setValue("0");
        interval.setText("45");
        times.setText("5");
        idle();
        assertEquals(Arrays.asList("一覧", "クラシック", "45 秒", "5"), Arrays.asList(style.getSummary().toString(),
                theme.getSummary().toString(), interval.getSummary().toString(), times.getSummary().toString()));
    }

    @Test
    public void themeSettingStylesEveryScreenAndRestartsTheMainOne() throws Exception {
        Class<?>[] screens = {NishitetsuBusTimeActivity.class, SearchBusStopActivity.class, EditListActivity.class,
                Settings.class};
        // Theme "1" must give a light theme, checked through isLightTheme, and "0" a dark one, on
        // each of the four screens.
        for (String theme : new String[]{"0", "1"}) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lst_theme", theme).commit();
            for (Class<?> screen : screens) {
                // The raw Class cast lets one loop build activities of different types.
                Activity activity = (Activity) Robolectric.buildActivity((Class) screen).setup().get();
                TypedValue light = new TypedValue();
                activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
                assertEquals(screen.getSimpleName(), theme.equals("1"), light.data != 0);
            }
        }

        // At 12:05 row 0, the 12:04 bus, has already left. That gives two looks: grey text with
        // arrow_g for row 0, black text with arrow_b for row 1.
        System.setProperty("transit.time", "12:05");
        ActivityController<NishitetsuBusTimeActivity> main = launch();
        NishitetsuBusTimeActivity activity = main.get();
        until(() -> !rows(activity).isEmpty());
        // The light theme uses swap_black on the swap button.
        assertEquals(R.drawable.swap_black, shadowOf(((ImageButton) activity.findViewById(R.id.button_swap))
                .getDrawable()).getCreatedFromResId());
        ListView list = activity.getListView();
        int[][] rowLooks = {{0xFF666666, R.drawable.arrow_g}, {0xFF000000, R.drawable.arrow_b}};
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rowLooks[i][0], ((TextView) row.findViewById(R.id.txtDeparture)).getCurrentTextColor());
            assertEquals(rowLooks[i][1], shadowOf(((ImageView) row.findViewById(R.id.imgArrow)).getDrawable())
                    .getCreatedFromResId());
        }

        // Changing the theme and then resuming finishes the main screen and starts it again, so
        // the new theme applies.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lst_theme", "0").commit();
        main.pause().resume();
        assertTrue(activity.isFinishing());
        assertEquals(NishitetsuBusTimeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        NishitetsuBusTimeActivity classic = launch().get();
        until(() -> !rows(classic).isEmpty());
        // ListAdapter here is the app's own class from this package, because
        // android.widget.ListAdapter is not imported.
        ListAdapter adapter = (ListAdapter) classic.getListAdapter();
        list = classic.getListView();
        // recycled passes row 0's view as the convertView for row 1. Text colour and arrow must be
        // reset to match a freshly inflated row 1, or a reused row would keep the previous row's
        // look.
        View live = adapter.getView(1, null, list), recycled = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(((TextView) live.findViewById(R.id.txtDeparture)).getCurrentTextColor(),
                ((TextView) recycled.findViewById(R.id.txtDeparture)).getCurrentTextColor());
        assertEquals(shadowOf(((ImageView) live.findViewById(R.id.imgArrow)).getDrawable()).getCreatedFromResId(),
                shadowOf(((ImageView) recycled.findViewById(R.id.imgArrow)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aboutShowsTheVersionAndTheLink() {
        NishitetsuBusTimeActivity activity = launch().get();
        menu(activity, R.id.menu_about);
        View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The about dialog shows the version text and the link label in its custom view.
        assertEquals("Ver.3.62", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("バスタイム全国版", ((TextView) about.findViewById(R.id.txtLinkText)).getText().toString());
    }

    @Test
    public void galleryOpensTheAlbumInTheBrowser() {
        NishitetsuBusTimeActivity activity = launch().get();
        menu(activity, R.id.menu_gallery);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        // The gallery menu item opens the album with ACTION_VIEW rather than inside the app.
        assertEquals("https://gallery.example/u/0/photos/albums/busstops", gallery.getDataString());
    }
}
