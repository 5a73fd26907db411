/*
 * Lets the user reorder and delete saved bus stops. onCreate reads the comma-joined stop names and
 * the stop property files, then binds the names to a drag-sort list. Its drop and remove listeners
 * edit that list in place and set isChange. Leaving through the toolbar's back icon asks whether
 * to save if anything changed: OK writes the property map and the rejoined list, and Cancel
 * finishes without writing.
 */
package jp.tordenor.nishitetsubustime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EditListActivity extends AppCompatActivity {

    public static final String PREFS_NAME = "NishitetsuBusPrefs";
    DragSortListView listView;
    ArrayAdapter<String> adapter;
    ArrayList<String> stopList;
    HashMap<String, String> map;
    HashMap<String, String> mapIcon;
    /**
     * Becomes true once a drop moves a stop or a stop is removed. It decides whether leaving asks
     * to save.
     */
    boolean isChange;

    private DragSortListView.DragListener onDrag = new DragSortListView.DragSortListener() {
        @Override
        public void drop(int from, int to) {
        }

        public void remove(int which) {
        }

        @Override
        public void drag(int from, int to) {
        }
    };

    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Dropping a stop where it was picked up changes nothing. Otherwise, for
                    // example, drop(2, 0) takes the name at index 2 out and reinserts it at index
                    // 0. The adapter edits stopList, which backs it.
                    if (from != to) {
                        String item = adapter.getItem(from);
                        adapter.remove(item);
                        adapter.insert(item, to);
                        isChange = true;
                    }
                }
            };

    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {

                    // The name is read before removal. Its map entry is dropped so the stop leaves
                    // the property file on save. A map that could not be read is null, and save
                    // then leaves the property file as it was.
                    String item = adapter.getItem(which);
                    stopList.remove(which);
                    if (map != null) map.remove(item);
                    adapter.remove(item);
                    isChange = true;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it. A stored "0" picks the classic theme, and "1" (the default) or any other number
        // picks the smart theme. A non-numeric value makes parseInt throw.
        final String themeValue = settings.getString("lst_theme", "1");
        if (Integer.parseInt(themeValue) == 0) {
            this.setTheme(R.style.ThemeClassic);
        } else {
            this.setTheme(R.style.ThemeSmart);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_list);
        setToolbar();
        isChange = false;
        // The reads below replace these containers, and the list stays empty when nothing was
        // saved.
        stopList = new ArrayList<>();
        map = new HashMap<>();
        mapIcon = new HashMap<>();
        readBusStopData();
        listView = findViewById(R.id.listview);
        // The adapter is given stopList itself, so its insert and remove calls change the list
        // that writePrefs later saves.
        adapter = new ArrayAdapter<>(this, R.layout.edit_list_item, R.id.txt_stop_name, stopList);
        // The controller starts a drag on touch-down on the drag handle and removes a row when its
        // remove view is clicked. It acts as both the float view manager and the touch listener.
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.img_drag);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setRemoveMode(DragSortController.CLICK_REMOVE);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setDropListener(onDrop);
        listView.setRemoveListener(onRemove);
        listView.setAdapter(adapter);
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.txt_edit_list);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no changes, the activity finishes at once without asking.
                if (isChange) {
                    showAlertDialog();
                } else finish();
            }
        });
    }

    @Override
    protected void onPause() {

        super.onPause();
    }


    private void showAlertDialog() {
        new AlertDialog.Builder(EditListActivity.this)
                .setIcon(R.drawable.busstop)
                .setTitle(getString(R.string.txt_save_changes))
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        writePrefs();
                        isChange = false;
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        isChange = false;
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    /**
     * readProperties returns an empty map for a missing file and null for a failed read. If either
     * call throws, the stop list is not read and stays empty.
     */
    private void readBusStopData() {
        try {
            map = FileUtil.readProperties(this, this.getString(R.string.property_file));
            mapIcon = FileUtil.readProperties(this, this.getString(R.string.property_icon_file));
            readStopList();
        } catch (Exception e) {
            Log.v("Err", "Err");
        }
    }

    private void readStopList() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String string = settings.getString("LIST", "");
        // An empty string means nothing was saved. Skipping it keeps the list empty, because
        // splitting "" would give one blank name. Names must not contain commas, since "A,B" reads
        // back as the two stops A and B.
        if (!string.equals("")) {
            stopList.clear();
            stopList.addAll(Arrays.asList(string.split(",")));
        }
    }

    private void writePrefs() {
        FileUtil.writeProperties(this, map, getString(R.string.property_file));

        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Joins the names with commas in the form readStopList splits, so [A, B, C] becomes
        // "A,B,C". apply saves the preference in the background.
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < stopList.size(); i++) {
            if (i != 0) {
                buffer.append(",");
            }
            buffer.append(stopList.get(i));
        }
        editor.putString("LIST", buffer.toString());
        editor.apply();
    }
}
