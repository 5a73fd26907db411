/*
 * Lets the user pick a departure and a destination stop from two spinners, fetches real-time
 * approach data for that pair in a background task, and shows the parsed rows as this activity's
 * list. It can also poll the same data on a timer and raise notifications about one chosen trip.
 * Stops live in three maps (name to code, name to icon resource id, name to remembered partner
 * name) plus an ordered name list that fixes spinner positions. These are loaded from property
 * files and shared preferences in onCreate and onResume and written back in onPause. Spinner
 * listeners, the swap button, intent extras and search results all write strFrom/strTo.
 * setScheduleList then picks the train or bus fetch from the first four characters of both stop
 * codes. isSwapping suppresses the history auto-fill while selections are set from code, and
 * isGettingData stops a second fetch from starting while one is running.
 */
package jp.tordenor.nishitetsubustime;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A ListActivity whose list rows are TimetableItem objects produced by TimetableUtil from a
 * fetched page.
 */
public class NishitetsuBusTimeActivity extends ListActivity {
    /**
     * Private preferences file that holds the keys FROM, TO, NOTICE, BUNDLE and LIST; the theme
     * and alert settings are read from the default preferences instead.
     */
    public static final String PREFS_NAME = "NishitetsuBusPrefs";
    /**
     * Compared with getCategory's four-character prefix of a stop code; when both stops carry this
     * prefix, or both carry CATEGORY_DENTETSU, the train URL and parser are used and the alert
     * button is not offered.
     */
    private final String CATEGORY_STATION = "0002";
    private final String CATEGORY_DENTETSU = "0004";
    /**
     * When notice equals this value the notice dialog is no longer shown on resume; it is stored
     * only when the "never show" box is checked.
     */
    private static final int NOTICE_NUM = 3;
    /**
     * Set true just before selections are changed from code; each spinner listener skips the
     * history auto-fill while it is true and clears it after running.
     */
    private boolean isSwapping = false;
    /**
     * True from the start of setScheduleList until a fetch task's onPostExecute, so taps and
     * auto-fills during a fetch are ignored.
     */
    private boolean isGettingData = false;
    /**
     * Stop names, which are keys into map and mapIcon, not stop codes.
     */
    private String strFrom, strTo;
    /**
     * Which spinner opened the search screen: 0 for departure, 1 for destination; onActivityResult
     * reads it to decide which name to set.
     */
    private int searchSide;
    private TextView txtTime;
    private Spinner spnFrom, spnTo;
    /**
     * Name of the last stop received through intent extras, persisted under BUNDLE so checkIntent
     * does not offer the same stop again.
     */
    private String bundleStop;
    private Context context;
    private int theme;
    /**
     * Persisted counter for the notice dialog; compared with NOTICE_NUM in onResume.
     */
    private int notice;
    /**
     * Order of this list is the order of spinner items, so an index from getPosition is also a
     * spinner position; the search entry always sits after the last stop.
     */
    ArrayList<String> stopList;
    /**
     * Assigned in setScheduleList and handed to TimetableUtil by each fetch task.
     */
    Resources res;
    HashMap<String, String> map; // Name Code
    HashMap<String, String> mapIcon; // Name Icon
    /**
     * Remembered pairings, stored in both directions after every successful fetch, e.g. A->B and
     * B->A, so choosing either stop can auto-select the other.
     */
    HashMap<String, String> mapHistory;
    /**
     * Raw page text of the latest fetch; shared by all three fetch tasks.
     */
    String result;
    /**
     * Rows of the visible list; cleared in onPreExecute and replaced by the parser's list during a
     * fetch.
     */
    ArrayList<TimetableItem> arraylist = new ArrayList<TimetableItem>();
    /**
     * Rows from the latest alert poll, kept apart from arraylist so polling does not disturb the
     * visible list.
     */
    ArrayList<TimetableItem> alertArraylist = new ArrayList<TimetableItem>();
    PendingIntent pi;
    /**
     * Number of alert polls since the latest ScheduleTimerTask was created; its constructor resets
     * it and each poll increments it on the main thread.
     */
    int loop;
    /**
     * Created on the first startTimer call and shared by every alert task scheduled after it.
     */
    Timer timer;
    /**
     * Poll limit read in startTimer; GetAlertTask compares loop against it.
     */
    int maxAlertTimes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the views are
        // inflated with it.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String strTheme  = sharedPref.getString("lst_theme", "1");
        // Non-numeric text here would throw NumberFormatException; "0" selects the classic theme
        // and any other number the smart one.
        theme = Integer.parseInt(strTheme);
        if (theme == 0) {
            setTheme(R.style.ThemeClassic);
        }else{
            setTheme(R.style.ThemeSmart);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        setToolbar();

        // Kept for the notification builders and the list adapter built after a bus fetch.
        context = getBaseContext();

        stopList = new ArrayList<String>();
        map = new HashMap<String, String>();
        mapIcon = new HashMap<String, String>();
        mapHistory = new HashMap<String, String>();

        txtTime = findViewById(R.id.txtTime);
        spnFrom = findViewById(R.id.spinner_from);
        // The departure spinner either opens the search screen or records the chosen name and
        // tries the history auto-fill.
        spnFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resetScheduleList();
                String item = ((SpnDropdownItem)parent.getItemAtPosition(position)).getName();
                // The last spinner item is the search entry built in setSpinData; choosing it
                // opens SearchBusStopActivity, and onActivityResult later adds the found stop.
                if (item.equals(getString(R.string.txt_search_bus_stop))) {
                    searchSide = 0;
                    searchBusStop();
                }else{
                    strFrom = item; // Name
                    // Auto-fill example: with history A->B and B still in stopList, choosing A
                    // moves the destination spinner to B, sets strTo to B and starts a fetch; if B
                    // was deleted, getPosition gives -1 and nothing happens.
                    if (!isSwapping && mapHistory.get(strFrom) != null) {
                        if (getPosition(mapHistory.get(strFrom)) != -1) {
                            spnTo.setSelection(getPosition(mapHistory.get(strFrom)));
                            strTo = mapHistory.get(strFrom);
                            setScheduleList();
                        }
                    }
                }
                // Cleared after every selection, so only the first selection event after a
                // programmatic change is treated as non-user.
                isSwapping = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spnTo = findViewById(R.id.spinner_to);
        spnTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resetScheduleList();
                String item = ((SpnDropdownItem)parent.getItemAtPosition(position)).getName();
                if (item.equals(getString(R.string.txt_search_bus_stop))) {
                    searchSide = 1;
                    searchBusStop();
                }else{
                    strTo = item; // Name
                    // The destination side fetches when the chosen stop has any remembered partner
                    // still in stopList; it does not move the departure spinner.
                    if (!isSwapping && mapHistory.get(strTo) != null) {
                        if (getPosition(mapHistory.get(strTo)) != -1) {
                            setScheduleList();
                        }
                    }
                }
                isSwapping = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // readPrefs loads strFrom/strTo, readBusStopData fills the maps and stopList, and
        // setSpinData then builds the adapter and selects those two names.
        readPrefs();
        readBusStopData();
        setSpinData();

        // The channel id "NBT" must exist before the builders in sendNotification and
        // sendMessageNotification post on Android O and later.
        setNotificationChannel();

        ImageButton imgBtn = findViewById(R.id.button_swap);

        imgBtn.setOnClickListener(new View.OnClickListener() {
            // Swaps the two names and moves both spinners; isSwapping makes the resulting listener
            // calls skip the history auto-fill.
            public void onClick(View v) {
                isSwapping = true;
                String temp = strFrom;
                strFrom = strTo;
                strTo = temp;
                spnFrom.setSelection(getPosition(strFrom));
                spnTo.setSelection(getPosition(strTo));
            }
        });

        if (theme == 1) {
            // The smart theme uses the black swap image; the classic theme keeps the image from
            // the layout.
            imgBtn.setImageResource(R.drawable.swap_black);
        }

        Button btnRefresh = findViewById(R.id.button_closeto);
        btnRefresh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same stop on both sides gives no meaningful query, so the list is only cleared.
                if (!strFrom.equals(strTo)) {
                    setScheduleList();
                }else{
                    resetScheduleList();
                }
            }
        });

        Button btnTimetable = findViewById(R.id.button_timetable);
        btnTimetable.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showTimetable();
            }
        });

    }

    /**
     * Reads name, code and category extras from the launching intent; category "C", "S" or "L"
     * picks a specific icon, anything else the plain bus stop icon.
     */
    private void checkIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Skipped when the name equals bundleStop, so a stop already offered, even if that
            // dialog was cancelled, is not offered again.
            if (extras.containsKey("name") && !extras.getString("name").equals(bundleStop)) {
                int icon = R.drawable.busstop;
                if (extras.getString("category").equals("C")) {
                    icon = R.drawable.community_busstop;
                }else if (extras.getString("category").equals("S")) {
                    icon = R.drawable.train_omuta;
                }else if (extras.getString("category").equals("L")) {
                    icon = R.drawable.landmark;
                }
                addDataDialog(extras.getString("name"), extras.getString("code"), icon);

                // The name extra is removed so a later onResume with the same intent does not
                // prompt again.
                intent.removeExtra("name");
                intent.getExtras().remove("name");
            }
        }
    }

    @Override
    protected void onResume() {
        String strTheme  = PreferenceManager.getDefaultSharedPreferences(this).getString("lst_theme", "1");
        int newTheme = Integer.parseInt(strTheme);
        // On a theme change the activity starts a fresh copy of itself and finishes, because the
        // theme can only be set in onCreate.
        if (newTheme != theme) {
            Intent intent = new Intent(this,this.getClass());
            startActivity(intent);
            finish();
        }
        super.onResume();

        // State is reloaded on every resume so the spinners match what is stored in preferences
        // and the property files.
        readPrefs();
        readBusStopData();
        // The notice dialog is shown until the user checks its "never show" box.
        if (notice != NOTICE_NUM) showAlertDialog();

        checkIntent();

        setSpinData();

        // May start a fetch automatically when the selected pair matches the remembered history.
        setList();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves maps and selection first; the list is then cleared so stale rows are not shown on
        // return.
        writePrefs();
        resetScheduleList();
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitleTextColor(Color.WHITE);
        // Each menu id opens its screen or dialog; the listener returns true for every item,
        // including ids not listed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_preferences:
                        Intent intent = new Intent(getApplicationContext(), Settings.class);
                        startActivity(intent);
                        break;
                    case R.id.menu_edit_list:
                        Intent intent2 = new Intent(getApplicationContext(), EditListActivity.class);
                        startActivity(intent2);
                        break;
                    case R.id.menu_gallery:
                        Uri uri = Uri.parse("https://gallery.example/u/0/photos/albums/busstops");
                        Intent intent3 = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent3);
                        break;
                    case R.id.menu_about:
                        showAboutDialog();
                        break;
                }
                return true;
            }
        });

        // The menu is inflated into the toolbar after the listener is attached.
        toolbar.inflateMenu(R.menu.main_menu);
    }

    /**
     * Offers a stop received from another screen as departure or destination; bundleStop is set
     * before any button is pressed, so even a cancel counts as offered.
     */
    private void addDataDialog(String name, String code, int icon) {
        // 受け取ったバス停を出発地か目的地として追加するダイアログ
        bundleStop = name;

        new AlertDialog.Builder(NishitetsuBusTimeActivity.this)
                .setIcon(icon)
                .setTitle(name)
                .setPositiveButton("出発地", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // checkMapData returns the existing name when the same code is stored, or
                        // a " (n)" name when the name is taken by another code; addSpinData then
                        // stores it and rebuilds the spinners, which select strFrom.
                        strFrom = checkMapData(name, code);
                        addSpinData(name, code, Integer.toString(icon));
                    }
                })
                .setNeutralButton("目的地", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        strTo = checkMapData(name, code);
                        addSpinData(name, code, Integer.toString(icon));
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        TimetableItem selectItem = (TimetableItem)listView.getItemAtPosition(position);

        String location = selectItem.getLocation();

        // Rows for buses that have already departed open no dialog.
        if (selectItem.getLocation().equals(getString(R.string.txt_departed))) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(NishitetsuBusTimeActivity.this);
        String title = selectItem.getBusNumber() + selectItem.getBusDestination();
        // An empty bus number and destination marks a train row, which gets the train title and
        // icon.
        if (title.length() > 0) {
            alert.setTitle(title);
            alert.setIcon(R.drawable.ic_launcher);
        }else{
            alert.setTitle(R.string.txt_train_info);
            alert.setIcon(R.drawable.train_omuta);
        }

        StringBuilder message = new StringBuilder();
        if (selectItem.getLocationName().length() > 0) {
            message.append(getString(R.string.txt_bus_location) + selectItem.getLocationName() + "\n");
        }

        // When the location text says the bus is some stops before, the separate status field is
        // shown instead of the location.
        if (location.contains(getString(R.string.txt_stop_before))) {
            message.append(getString(R.string.txt_status) + selectItem.getStatus() + "\n");
        }else{
            message.append(getString(R.string.txt_status) + selectItem.getLocation() + "\n");
        }

        // The starting stop is shown only when the trip starts somewhere other than the chosen
        // departure stop.
        if (selectItem.getStartStop().length() > 0 && !selectItem.getStartStop().equals(strFrom)) {
            message.append(getString(R.string.txt_start_stop) + selectItem.getStartStop() + "\n");
        }

        message.append(getString(R.string.txt_fare) + selectItem.getFare() + getString(R.string.txt_fare_unit));

        alert.setMessage(message.toString());

        alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Departure and arrival times identify this trip in later polls; GetAlertTask matches rows
        // on both strings exactly.
        final String dep = selectItem.getDeparture();
        final String arr = selectItem.getArrival();
        // Train pairs get no alert button; only bus pairs can be polled.
        if ((getCategory(map.get(strFrom)).equals(CATEGORY_STATION) && getCategory(map.get(strTo)).equals(CATEGORY_STATION)) || (getCategory(map.get(strFrom)).equals(CATEGORY_DENTETSU) && getCategory(map.get(strTo)).equals(CATEGORY_DENTETSU))) {

        }else{
            alert.setNegativeButton(getString(R.string.pref_alert), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startTimer(dep, arr);
                }
            });
        }

        final String url = selectItem.getRosenUrl();
        alert.setNeutralButton(getString(R.string.txt_passing_stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The route address comes from page markup with entity-escaped ampersands, so they
                // are unescaped before opening it.
                Uri uri = Uri.parse(url.replaceAll("&amp;", "&"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alert.show();
    }

    /**
     * Creates the high-importance "NBT" channel on Android O and later; calling it again with the
     * same id on each onCreate does not reset user changes to the channel.
     */
    public void setNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("NBT", "ALERT", NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Schedules repeated polls for one trip; the interval is in seconds, e.g. the default "30"
     * gives a first poll after 30000 ms and then one every 30000 ms, and non-numeric settings
     * throw NumberFormatException.
     */
    public void startTimer(String _dep, String _arr) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int interval = Integer.parseInt(sp.getString("edt_alert_interval", "30"));
        maxAlertTimes = Integer.parseInt(sp.getString("edt_alert_times", "20"));
        // A cancelled timer is set to null, so this creates a new Timer after an alert has ended.
        if (timer == null) {
            timer = new Timer();
        }
        ScheduleTimerTask task = new ScheduleTimerTask(this, _dep, _arr);
        // Each call adds another task to the same timer; a new task's constructor resets the
        // shared loop counter.
        timer.scheduleAtFixedRate(task, interval * 1000, interval * 1000);

        Toast.makeText(NishitetsuBusTimeActivity.this, getString(R.string.txt_set_alert), Toast.LENGTH_LONG).show();
    }

    /**
     * Captures the stop names at creation so later spinner changes do not alter the polled pair.
     */
    public class ScheduleTimerTask extends TimerTask{
        /**
         * The Handler is created on the thread that builds the task, the main thread in
         * startTimer, so the poll is posted there and AsyncTask.execute runs on the UI thread as
         * it requires.
         */
        private Handler handler = new Handler();
        private Context context;
        String dep;
        String arr;
        String depstop;
        String arrstop;

        public ScheduleTimerTask(Context context, String _dep, String _arr) {
            this.context = context;
            dep = _dep;
            arr = _arr;
            depstop = strFrom;
            arrstop = strTo;
            loop = 0;
        }
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    loop++;
                    new GetAlertTask().execute(dep, arr, depstop, arrstop);
                }
            });
        }
    }

    private class AlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows the current state of the watched trip; the fixed id 1 makes each poll replace the
     * previous notification instead of stacking them.
     */
    private void sendNotification(TimetableItem selectItem) {
        final Intent intent = new Intent(this, NishitetsuBusTimeActivity.class);
        // Tapping the notification reopens this activity.
        pi = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        Notification notification = new NotificationCompat.Builder(context, "NBT")
                .setAutoCancel(true)
                .setContentTitle(selectItem.getBusNumber() + selectItem.getBusDestination() + " " + selectItem.getDeparture() + " -> " + selectItem.getArrival())
                .setContentText(selectItem.getLocation())
                .setTicker(selectItem.getLocation())
                .setSmallIcon(R.drawable.busstop)
                .setColor(ContextCompat.getColor(context, R.color.nishitetsu2))
                // Set the intent that will fire when the user taps the notification.
                .setContentIntent(pi)
                .build();
        manager.notify(1, notification);
    }

    /**
     * Posts a single-line message under the same id 1, so it replaces the last trip notification.
     */
    private void sendMessageNotification(String message) {
        final Intent intent = new Intent(this, NishitetsuBusTimeActivity.class);
        pi = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        Notification notification = new NotificationCompat.Builder(context, "NBT")
                .setAutoCancel(true)
                .setContentTitle(message)
                .setSmallIcon(R.drawable.busstop)
                .setColor(ContextCompat.getColor(context, R.color.nishitetsu2))
                // Set the intent that will fire when the user taps the notification.
                .setContentIntent(pi)
                .build();
        manager.notify(1, notification);
    }

    /**
     * Repeats the bus fetch for the pair captured by ScheduleTimerTask and notifies about the trip
     * whose departure and arrival match.
     */
    private class GetAlertTask extends AsyncTask<String, Void, String> {
        String dep;
        String arr;
        String depstop;
        String arrstop;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            alertArraylist.clear();
        }

        @Override
        protected String doInBackground(String... params) {
            dep = params[0];
            arr = params[1];
            depstop = params[2];
            arrstop = params[3];

            StringBuilder nextUri = new StringBuilder();
            nextUri.append(getString(R.string.uri_real_time));
            // Query is the real-time base string, the departure code, "&t_list=" and the
            // destination code.
            nextUri.append(map.get(depstop) + "&t_list=" + map.get(arrstop));
            String time = null;

            // isJapan is handed to TimetableUtil and is true only when app_name equals the
            // Japanese title string.
            boolean isJapan = false;
            // isJapan is true only when app_name is the Japanese title, and it is passed to the
            // parser.
            if (getString(R.string.app_name).equals("西鉄バスタイム")) {
                isJapan = true;
            }

            // Up to three attempts, stopping at the first that yields rows; time stays null if
            // every response is null.
            for (int i = 0; i < 3; i++) {
                result = WebUtil.getHttpString(nextUri.toString());
                if (result != null) {
                    // Line breaks are removed so the parser sees the page as one line.
                    result = result.replaceAll("\n", "");
                    result = result.replaceAll("\r", "");
                    TimetableUtil tu = new TimetableUtil(res, result, isJapan);
                    time = tu.getTime().toString();
                    // The row list is taken only when a time was parsed; otherwise the list
                    // cleared in onPreExecute stays empty and the loop retries.
                    if (time.length() > 0) {
                        alertArraylist = tu.getList();
                    }
                }
                if (alertArraylist != null && alertArraylist.size() > 0) {
                    break;
                }
            }
            return time;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            TimetableItem selectItem = null;
            // With no rows at all nothing happens and the timer keeps polling.
            if (alertArraylist != null && alertArraylist.size() > 0) {
                for (int i = 0; i < alertArraylist.size(); i++) {
                    if (dep.equals(alertArraylist.get(i).getDeparture()) && arr.equals(alertArraylist.get(i).getArrival())) {
                        selectItem = alertArraylist.get(i);
                        break;
                    }
                }
                // Example with maxAlertTimes 20: polls 1 to 20 only notify, and poll 21 makes loop
                // 21 > 20, so it notifies, posts the cancel message and stops the timer.
                if (selectItem != null && !selectItem.getLocation().equals(getString(R.string.txt_departed))) {
                    sendNotification(selectItem);
                    if (loop > maxAlertTimes) {
                        sendMessageNotification(getString(R.string.txt_alert_canceled));
                        // 停止したTimerは再利用できないので破棄する
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                }else{
                    // If the trip is no longer listed or has departed, polling stops without a
                    // message.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Starts one fetch for the current pair, picking the train task when both codes share a
     * category prefix and the bus task otherwise.
     */
    private void setScheduleList() {
        // A second call while a fetch is running is dropped.
        if (isGettingData) return;
        isGettingData = true;

        resetScheduleList();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slidelist);
        // Rows slide in one after another with a delay of one animation length each.
        LayoutAnimationController controller = new LayoutAnimationController(animation, 1.0f);
        this.getListView().setLayoutAnimation(controller);

        res = getResources();

        if ((getCategory(map.get(strFrom)).equals(CATEGORY_STATION) && getCategory(map.get(strTo)).equals(CATEGORY_STATION)) || (getCategory(map.get(strFrom)).equals(CATEGORY_DENTETSU) && getCategory(map.get(strTo)).equals(CATEGORY_DENTETSU))) {
            new GetTrainScheduleTask().execute();
        }else{
            new GetScheduleTask().execute();
        }

    }

    /**
     * Returns null for null, the whole code when it has fewer than four characters, and otherwise
     * its first four characters, e.g. a code starting with 0004 gives 0004.
     */
    private String getCategory(String code) {
        if (code == null) return null;
        if (code.length() < 4)  return code;
        return code.substring(0, 4);
    }

    /**
     * Refreshes strFrom/strTo from the spinners and fetches only when chk_get_data is on (default
     * true) and the remembered partner of the departure stop is the current destination.
     */
    private void setList() {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isGetData = setting.getBoolean("chk_get_data", true);
        strFrom = ((SpnDropdownItem)spnFrom.getSelectedItem()).getName();
        strTo = ((SpnDropdownItem)spnTo.getSelectedItem()).getName();

        // A departure stop with no history leaves the list as it is.
        if (mapHistory.containsKey(strFrom)) {
            if (isGetData && mapHistory.get(strFrom).equals(strTo)) {
                setScheduleList();
            }else{
                resetScheduleList();
            }
        }
    }

    /**
     * Installs a cleared adapter and hides the time label; a null arraylist leaves the screen
     * untouched.
     */
    private void resetScheduleList() {
        if (arraylist == null) return;

        ListAdapter adapter = new ListAdapter(getApplicationContext(), arraylist, theme);
        adapter.clear();

        this.setListAdapter(adapter);

        txtTime.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the full timetable for the pair in an external viewer, choosing the train or bus
     * template as setScheduleList does.
     */
    private void showTimetable() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        String strTT = sp.getString("lst_timetable_style", "1");
        // Style "2" is sent as "5" in the URL template; other stored values are passed through
        // unchanged.
        if (strTT.equals("2")) strTT = "5";

        Uri uri = null;
        if ((getCategory(map.get(strFrom)).equals(CATEGORY_STATION) && getCategory(map.get(strTo)).equals(CATEGORY_STATION)) || (getCategory(map.get(strFrom)).equals(CATEGORY_DENTETSU) && getCategory(map.get(strTo)).equals(CATEGORY_DENTETSU))) {
            uri = Uri.parse(String.format(getString(R.string.uri_train_timetable), strTT) + map.get(strFrom) + "&t_list=" + map.get(strTo));
        }else{
            uri = Uri.parse(String.format(getString(R.string.uri_timetable), strTT) + map.get(strFrom) + "&t_list=" + map.get(strTo));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

    private class GetScheduleTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            arraylist.clear();
        }

        /**
         * Reads strFrom/strTo when the background work runs, so it uses the pair selected at that
         * moment.
         */
        @Override
        protected String doInBackground(String... params) {
            StringBuilder nextUri = new StringBuilder();
            nextUri.append(getString(R.string.uri_real_time));
            nextUri.append(map.get(strFrom) + "&t_list=" + map.get(strTo));
            String time = null;

            boolean isJapan = false;
            if (getString(R.string.app_name).equals("西鉄バスタイム")) {
                isJapan = true;
            }

            for (int i = 0; i < 3; i++) {
                result = WebUtil.getHttpString(nextUri.toString());
                if (result != null) {
                    result = result.replaceAll("\n", "");
                    result = result.replaceAll("\r", "");
                    TimetableUtil tu = new TimetableUtil(res, result, isJapan);
                    time = tu.getTime().toString();
                    if (time.length() > 0) {
                        arraylist = tu.getList();
                    }
                }
                if (arraylist != null && arraylist.size() > 0) {
                    break;
                }
            }
            return time;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            // Cleared on both success and failure so the next fetch can start.
            isGettingData = false;
            if (arraylist != null && arraylist.size() > 0) {
                txtTime.setText(String.format(getString(R.string.txt_current_time), str));
                txtTime.setVisibility(View.VISIBLE);
                ListAdapter adapter = new ListAdapter(context, arraylist, theme);

                NishitetsuBusTimeActivity.this.setListAdapter(adapter);

                // The pair is remembered both ways and written to the history file at once, not
                // only in onPause.
                mapHistory.put(strFrom, strTo);
                mapHistory.put(strTo, strFrom);
                try {
                    FileUtil.writeProperties(getApplicationContext(), mapHistory, getString(R.string.history_file));
                }catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(NishitetsuBusTimeActivity.this, getString(R.string.txt_no_real_time_info), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Train counterpart of GetScheduleTask: it uses the train real-time URL and getTrainList, and
     * shows no time label.
     */
    private class GetTrainScheduleTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            arraylist.clear();
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder uri = new StringBuilder();
            uri.append(getString(R.string.uri_train_real_time));
            uri.append(map.get(strFrom) + "&t_list=" + map.get(strTo));

            boolean isJapan = false;
            if (getString(R.string.app_name).equals("西鉄バスタイム")) {
                isJapan = true;
            }

            for (int i = 0; i < 3; i++) {
                result = WebUtil.getHttpString(uri.toString());
                if (result != null) {
                    result = result.replaceAll("\n", "");
                    result = result.replaceAll("\r", "");
                    TimetableUtil tu = new TimetableUtil(res, result, isJapan);
                    // The list is replaced on every non-null response, even when it comes back
                    // empty.
                    arraylist = tu.getTrainList();
                }
                if (arraylist != null && arraylist.size() > 0) {
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);

            isGettingData = false;
            if (arraylist != null && arraylist.size() > 0) {
                txtTime.setVisibility(View.INVISIBLE);
                ListAdapter adapter = new ListAdapter(getApplicationContext(), arraylist, theme);
                NishitetsuBusTimeActivity.this.setListAdapter(adapter);

                mapHistory.put(strFrom, strTo);
                mapHistory.put(strTo, strFrom);
                try {
                    FileUtil.writeProperties(getApplicationContext(), mapHistory, getString(R.string.history_file));
                }catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(NishitetsuBusTimeActivity.this, getString(R.string.txt_no_real_time_info), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Missing keys fall back to the two default stop names, notice 0 and an empty bundleStop.
     */
    private void readPrefs() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        strFrom = settings.getString("FROM", getString(R.string.default1));
        strTo = settings.getString("TO", getString(R.string.default2));
        notice = settings.getInt("NOTICE", 0);
        bundleStop = settings.getString("BUNDLE", "");

        // Spinner
        isSwapping = true;
        spnFrom.setSelection(getPosition(strFrom) >= 0 ? getPosition(strFrom) : 0, true);
        isSwapping = true;
        spnTo.setSelection(getPosition(strTo) >= 0 ? getPosition(strTo) : 0, true);
    }

    /**
     * Saves all three maps as property files, then the selection, notice state, bundleStop and the
     * stop order.
     */
    private void writePrefs() {
        FileUtil.writeProperties(this, map, getString(R.string.property_file));
        FileUtil.writeProperties(this, mapIcon, getString(R.string.property_icon_file));
        FileUtil.writeProperties(this, mapHistory, getString(R.string.history_file));
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("FROM", strFrom);
        editor.putString("TO", strTo);
        editor.putInt("NOTICE", notice);
        editor.putString("BUNDLE", bundleStop);

        // The order is saved as one comma-joined string; readStopList splits it on commas and
        // falls back to map order when the counts differ.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stopList.size(); i++) {
            if (i != 0) sb.append(",");
            sb.append(stopList.get(i));
        }
        editor.putString("LIST", sb.toString());

        // apply writes asynchronously, so the method returns before the file is on disk.
        editor.apply();
    }

    private void searchBusStop() {
        Intent intent = new Intent(this, SearchBusStopActivity.class);
        // Request code 0; onActivityResult acts on any RESULT_OK without checking it.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Expects NAME, CODE and ICON extras; ICON is later parsed as a drawable id in
            // setSpinData, and the returned name may carry a " (n)" suffix.
            String name = addSpinData(data.getStringExtra("NAME"), data.getStringExtra("CODE"), data.getStringExtra("ICON"));
            if (searchSide == 0) {
                strFrom = name;
            }else{
                strTo = name;
            }
            // Saved at once so the new stop and selection are stored even before onPause.
            writePrefs();
        }
    }

    /**
     * Adds a stop and returns the name it was stored under, which may carry a " (n)" suffix. If
     * the same code is already stored under that name, nothing is added, the stop is selected
     * and its stored name is returned.
     */
    private String addSpinData(String key, String value, String icon) {
        String result = checkMapData(key, value);
        // The map already holds the name only when checkMapData found the same code; new stops go
        // to the end of stopList, just above the search entry.
        if (!map.containsKey(result)) {
            map.put(result, value);
            mapIcon.put(result, icon);
            stopList.add(result);
        }
        setSpinData();
        return result;
    }

    // 同じ名前で別コードのバス停があれば " (n)" を付けた名前を返す。同じバス停が登録済みならその名前
    private String checkMapData(String key, String value) {
        int count = 2;
        String result = key;
        while(true) {
            if (map.containsKey(result)) {
                if (map.get(result).equals(value)) {
                    return result;
                }
                // Example: with A stored under code X, adding A with code Y gives "A (2)"; if "A
                // (2)" is also stored with another code, the loop goes on to "A (3)".
                result = key + " (" + Integer.toString(count) + ")";
                count++;
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Linear search of stopList; running past the end throws, and that or a null item is caught
     * and returned as -1.
     */
    private int getPosition(String item) {
        int result = 0;

        try {
            while (true) {
                if (item.equals(stopList.get(result))) break;
                result++;
            }
        }catch(Exception e) {
            return -1;
        }
        return result;
    }

    /**
     * Rebuilds the one adapter shared by both spinners from stopList order, then reselects
     * strFrom/strTo.
     */
    private void setSpinData() {
        ArrayList<SpnDropdownItem> list = new ArrayList<SpnDropdownItem>();

        CustomSpnAdapter adapter = new CustomSpnAdapter(this, R.layout.spn_layout, list);
        adapter.setDropDownViewResource(R.layout.spn_dropdown_layout);

        int count = 0;
        while(true) {
            if (count >= stopList.size()) {
                break;
            }
            SpnDropdownItem item = new SpnDropdownItem();
            item.setName(stopList.get(count));
            if (mapIcon.containsKey(stopList.get(count))) {
                try {
                    // Icons are stored as resource id strings; a value that is not a number, or an
                    // id with no drawable, leaves the item without an icon.
                    item.setDrawable(ContextCompat.getDrawable(this, Integer.parseInt(mapIcon.get(stopList.get(count)))));
                }catch(Exception e) {
                    item.setDrawable(null);
                }
            }else{
                item.setDrawable(null);
            }
            list.add(item);
            count++;
        }
        // The search entry is always appended last; the listeners recognise it by its text.
        SpnDropdownItem item = new SpnDropdownItem();
        item.setName(getString(R.string.txt_search_bus_stop));
        item.setDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_search));
        list.add(item);

        spnFrom.setAdapter(adapter);
        spnTo.setAdapter(adapter);

        // Spinner
        isSwapping = true;
        spnFrom.setSelection(getPosition(strFrom) >= 0 ? getPosition(strFrom) : 0, true);
        spnTo.setSelection(getPosition(strTo) >= 0 ? getPosition(strTo) : 0, true);
    }

    /**
     * Loads stops from the property files; an empty stop map installs the two default stops,
     * otherwise the order list and history are loaded.
     */
    private void readBusStopData() {
        try {
            map = FileUtil.readProperties(this, getString(R.string.property_file));
            mapIcon = FileUtil.readProperties(this, getString(R.string.property_icon_file));

            if (map.isEmpty()) {
                readDefaultBusStopData();
            }else{
                readStopList();
                mapHistory = FileUtil.readProperties(this, getString(R.string.history_file));
            }

        }catch(Exception e) {
            // Any read failure is only logged, and the maps keep whatever was assigned before the
            // exception.
            Log.v("Err", "Err");
        }
    }

    /**
     * Restores spinner order from the LIST preference; an empty value, or a count that no longer
     * matches the map, rebuilds the order from the map keys.
     */
    private void readStopList() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String result = settings.getString("LIST", "");
        if (result.equals("")) {
            createStopListFromMap();
        }else{
            String[] list = result.split(",");

            stopList.clear();
            stopList.addAll(Arrays.asList(list));

            if (map.size() != stopList.size()) {
                createStopListFromMap();
            }
        }
    }

    /**
     * HashMap key order is unspecified, so a rebuilt list can come out in any order.
     */
    private void createStopListFromMap() {
        stopList.clear();
        Object[] objkeys = map.keySet().toArray();
        for (int i = 0; i < objkeys.length; i++) {
            stopList.add(objkeys[i].toString());
        }
    }

    /**
     * Logs every key and value of the given map at verbose level under the given tag.
     */
    private void showMapData(String tag, HashMap<String, String> map) {
        Set keys = map.keySet();
        Iterator i = keys.iterator();
        while(i.hasNext()){
            String key = (String)i.next();
            String value = map.get(key);
            Log.v(tag, "key=" + key + " value=" + value);
        }
    }

    /**
     * Seeds the two default stops with the plain icon and one history entry from the first to the
     * second, so setList can fetch at once when those two are selected.
     */
    private void readDefaultBusStopData() {
        map.put(getString(R.string.default1), getString(R.string.default1_code));
        map.put(getString(R.string.default2), getString(R.string.default2_code));
        mapIcon.put(getString(R.string.default1), Integer.toString(R.drawable.busstop));
        mapIcon.put(getString(R.string.default2), Integer.toString(R.drawable.busstop));
        mapHistory.put(getString(R.string.default1), getString(R.string.default2));

        createStopListFromMap();
    }

    /**
     * Dialog to rename or delete stops; flags records every row tapped while it is open, and both
     * buttons act on each flagged row.
     */
    private void editBusStopList() {
        final String list[] = new String[stopList.size()];
        final boolean flags[] = new boolean[stopList.size()];

        // 初期化
        for (int i = 0; i < stopList.size(); i++) {
            list[i] = stopList.get(i);
            flags[i] = false;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(android.R.drawable.ic_menu_edit);
        alertDialogBuilder.setTitle(getString(R.string.txt_edit_list));
        alertDialogBuilder.setSingleChoiceItems(list, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        flags[which] = true;
                    }
                });
        alertDialogBuilder.setPositiveButton(getString(R.string.btn_edit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < list.length; i++) {
                            if (flags[i]) {
                                showEditDialog(i, list[i]);
                            }
                        }
                    }
                });
        alertDialogBuilder.setNeutralButton(getString(R.string.btn_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Adapters are detached before the entries are removed, then rebuilt by
                        // setSpinData.
                        spnFrom.setAdapter(null);
                        spnTo.setAdapter(null);
                        for (int i = 0; i < list.length; i++) {
                            if (flags[i]) {
                                map.remove(list[i]);
                                mapIcon.remove(list[i]);
                                stopList.remove(list[i]);
                            }
                        }

                        // Deleting every stop brings back the two defaults, so the spinners always
                        // hold at least one stop.
                        if (map.isEmpty()) readDefaultBusStopData();
                        setSpinData();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        final AlertDialog dlg = alertDialogBuilder.create();
        dlg.show();
    }

    /**
     * Rename dialog for one stop; OK writes the new name into stopList at the same index and moves
     * its map entries.
     */
    private void showEditDialog(final int position, final String value) {
        LayoutInflater inflater = LayoutInflater.from(NishitetsuBusTimeActivity.this);
        View inputview = inflater.inflate(R.layout.input_dialog, null);
        final EditText editText = inputview.findViewById(R.id.dialog_edittext);
        editText.setText(value);

        new AlertDialog.Builder(NishitetsuBusTimeActivity.this)
                .setTitle(value)
                .setView(inputview)
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString();
                        stopList.set(position, newName);
                        replaceMap(value, newName);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Moves the code, icon and the history entry keyed by the old name to the new name, then
     * rebuilds the spinners.
     */
    private void replaceMap(String oldName, String newName) {
        String code = map.get(oldName);

        map.remove(oldName);
        String icon = mapIcon.remove(oldName);
        map.put(newName, code);
        mapIcon.put(newName, icon);

        if (mapHistory.containsKey(oldName)) {
            String partner = mapHistory.remove(oldName);
            mapHistory.put(newName, partner);
        }

        setSpinData();
        // readPrefs reselects the spinners from the saved FROM/TO values.
        readPrefs();
    }

    /**
     * The version name stays empty if the package lookup fails.
     */
    private void showAboutDialog() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LayoutInflater inflater = LayoutInflater.from(NishitetsuBusTimeActivity.this);
        View aboutview = inflater.inflate(R.layout.about, null);
        TextView txtVersion = aboutview.findViewById(R.id.txtVersion);
        txtVersion.setText("Ver." + versionName);

        TextView textLink = aboutview.findViewById(R.id.txtLinkText);
        textLink.setText(Html.fromHtml("<a href=\"https://play.google.com/store/apps/details?id=com.example.thebustime\">" + getString(R.string.ad_app_name) + "</a>"));
        // LinkMovementMethod makes the link inside the text view tappable.
        textLink.setMovementMethod(LinkMovementMethod.getInstance());

        new AlertDialog.Builder(NishitetsuBusTimeActivity.this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getString(R.string.app_name))
                .setView(aboutview)
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Keeps onResume from stacking a second notice dialog while one is open.
     */
    boolean isShown = false;

    /**
     * Notice dialog with a link and a "never show" box; only a checked box changes notice, and it
     * is saved at once.
     */
    private void showAlertDialog() {
        if (isShown) return;
        isShown = true;

        LayoutInflater inflater = LayoutInflater.from(NishitetsuBusTimeActivity.this);
        View aboutview = inflater.inflate(R.layout.notice, null);
        TextView textLink = aboutview.findViewById(R.id.txtLinkText);
        textLink.setText(Html.fromHtml("<a href=\"https://play.google.com/store/apps/details?id=com.example.nishitetsubusmap\">" + getString(R.string.txt_download_now) + "</a>"));
        textLink.setMovementMethod(LinkMovementMethod.getInstance());

        final CheckBox neverShownCheck = aboutview.findViewById(R.id.chkNeverShown);

        new AlertDialog.Builder(NishitetsuBusTimeActivity.this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle("お知らせ")
                .setView(aboutview)
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (neverShownCheck.isChecked()) {
                            notice = NOTICE_NUM;
                            writePrefs();
                        }
                        isShown = false;
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
