/*
 * Settings screen: the activity applies the stored theme, places SettingFragment in its content
 * frame and gives the toolbar a back arrow that finishes it. The fragment loads the preference
 * XML, shows each list and text setting's current value as its summary, and keeps those summaries
 * current through a change listener registered in onResume and removed in onPause.
 */
package jp.tordenor.nishitetsubustime;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

public class Settings extends Activity{

	protected void onCreate(Bundle savedInstanceState) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Same theme rule as the search screen: lst_theme "0" gives classic, any other number
		// smart, set before the content view is inflated.
		if(Integer.parseInt(pref.getString("lst_theme", "1")) == 0){
			this.setTheme(R.style.ThemeClassic);
		}else{
			this.setTheme(R.style.ThemeSmart);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingFragment()).commit();
		
		setToolbar();
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void setToolbar() {
		// ActionBar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.menu_preferences);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public static class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		//Preferenceオブジェクト
		EditTextPreference prefAlertInterval, prefAlertTimes;
		ListPreference prefTimetableStyle, prefTheme;
		
		/**
		 * Display names of the list entries, looked up by the stored value used as an index.
		 */
		CharSequence[] namesStyle, namesTheme;
	    
	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings);
			
			 // The empty key matches none of the keys tested in onSharedPreferenceChanged, so this
			 // call changes no summary; the preference fields are not yet assigned at this point.
			 onSharedPreferenceChanged(null, "");
			
			prefTimetableStyle = (ListPreference)findPreference("lst_timetable_style");
			namesStyle = prefTimetableStyle.getEntries();
			if(prefTimetableStyle.getValue() != null) {
				// The stored value is parsed and used as an index into the entry names, so values
				// must be "0", "1" and so on in entry order; "1" shows the second name.
				prefTimetableStyle.setSummary(namesStyle[Integer.parseInt(prefTimetableStyle.getValue())]);
			}
			
			prefTheme = (ListPreference)findPreference("lst_theme");
			namesTheme = prefTheme.getEntries();
			if(prefTheme.getValue() != null) {
				prefTheme.setSummary(namesTheme[Integer.parseInt(prefTheme.getValue())]);
			}

			
			prefAlertInterval = (EditTextPreference)findPreference("edt_alert_interval");
			// The interval summary is the entered text, a space, then the seconds unit.
			prefAlertInterval.setSummary(prefAlertInterval.getText() + " " + getString(R.string.txt_unit_second));
			
			prefAlertTimes = (EditTextPreference)findPreference("edt_alert_times");
			prefAlertTimes.setSummary(prefAlertTimes.getText() );
			
		}
		
		
		@Override
		public void onResume()
		{
		    super.onResume();
		    // While the fragment is paused the listener is removed, so summaries are refreshed
		    // only for changes made while it is resumed.
		    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause()
		{
		    super.onPause();
		    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// Only the summary of the changed key is refreshed, using the same rules as onCreate.
			if(key.equals("lst_timetable_style"))
			{
				prefTimetableStyle.setSummary(namesStyle[Integer.parseInt(prefTimetableStyle.getValue())]);
			}
			
			if(key.equals("lst_theme"))
			{
				prefTheme.setSummary(namesTheme[Integer.parseInt(prefTheme.getValue())]);
			}

		    if(key.equals("edt_alert_interval"))
		    {       
		    	prefAlertInterval = (EditTextPreference)findPreference("edt_alert_interval");
				prefAlertInterval.setSummary(prefAlertInterval.getText() + " " + getString(R.string.txt_unit_second));
		    }
		    
		    if(key.equals("edt_alert_times"))
		    {       
		    	prefAlertTimes = (EditTextPreference)findPreference("edt_alert_times");
		    	prefAlertTimes.setSummary(prefAlertTimes.getText() );
		    }    
		}
		
	}
}
