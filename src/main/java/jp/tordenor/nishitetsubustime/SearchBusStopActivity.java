/*
 * Lets the user search for a bus stop by keyword and returns the chosen stop to the calling
 * screen. Each change of the search text clears the list and, for non-empty text, starts a
 * RegExpTask. The task fetches the search page on a background thread, parses its option entries
 * into stops, then shows them or a toast on the UI thread. getSettings runs in onResume, so
 * icoPattern is built before any search, and the parser uses it to choose which kinds of entry to
 * keep.
 */
package jp.tordenor.nishitetsubustime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchBusStopActivity extends FragmentActivity implements View.OnClickListener , SearchView.OnQueryTextListener{
	
	private Button btnBack;
	/**
	 * Marker characters the parser accepts, joined into one string; built by getSettings and
	 * placed inside a regex character class.
	 */
	private String icoPattern;
	
	private ListView list;
	
	/**
	 * Written on the background thread and read in onPostExecute to tell a failed fetch from a
	 * fetch that found nothing; set back to true before each fetch.
	 */
	private boolean isGetHttp = true;

	private final String ICO_BUSSTOP = "■";
	private final String ICO_COMMUNITY = "△";
	private final String ICO_STATION = "○";
	private final String ICO_LANDMARK = "◎";
	
	Context context = this;	        

	/**
	 * Replaced as a whole on the background thread and read on the UI thread in onPostExecute;
	 * getData empties it before each search.
	 */
	ArrayList<BusstopItem> stops = new ArrayList<BusstopItem>();
	
     private class RegExpTask extends AsyncTask<String, Void, Void>{
    	    
       @Override
	   protected void onPreExecute() {
			super.onPreExecute();
		}
	   @Override
	   protected Void doInBackground(String... params) {
		   
   		//検索文字列を生成
   		String encKeyword = null;
   		try {
   			// Encoding the keyword as UTF-8 lets it go into the query string, so a space, for
   			// example, becomes "+"; if encoding fails the task ends without fetching.
   			encKeyword = URLEncoder.encode(params[0], "utf-8");
   		} catch (UnsupportedEncodingException e) {
   			e.printStackTrace();
   			return null;
   		}
   		String destUri = String.format(getString(R.string.uri_search_busstop), encKeyword );
   		
   		isGetHttp = true;
   		// getHttpString gives null for any network or decoding failure, which is the case that
   		// sets isGetHttp to false.
   		String html = WebUtil.getHttpString(destUri);
   		
   		if(html != null){
   			execRegularExpression(html);
   		}else{
   			isGetHttp = false;
   		}
   		
   		return null;
   		
	   }
	   
       @Override
	   protected void onPostExecute(Void result) {
		   super.onPostExecute(result);
		   if(stops == null || stops.isEmpty()){
			   if(!isGetHttp){
				   Toast.makeText(SearchBusStopActivity.this, getString(R.string.txt_no_http_data), Toast.LENGTH_SHORT).show();
			   }else{
				   Toast.makeText(SearchBusStopActivity.this, getString(R.string.txt_change_keyword), Toast.LENGTH_SHORT).show();
			   }
		   }else{
			   BusstopAdapter adapter = new BusstopAdapter(context, 0, stops);
			   list.setAdapter(adapter);
		   }
	   }		
		
    }

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// lst_theme holds a number as text: 0 picks the classic theme and any other value the
		// smart one; it is applied before setContentView so the layout is inflated with it.
		if(Integer.parseInt(pref.getString("lst_theme", "1")) == 0){
			this.setTheme(R.style.ThemeClassic);
		}else{
			this.setTheme(R.style.ThemeSmart);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		setToolbar();
		
        SearchView search = findViewById(R.id.svKeyword);
        
        //iconをクリックしなくてもクエリを送信するように設定
        search.setIconifiedByDefault(false);
        
        search.setOnQueryTextListener(this);
		
		list = findViewById(R.id.listBusStop);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {

				// Values come from the tapped row's TextViews rather than from stops, so they are
				// whatever the adapter put there.
				String name = ((TextView)view.findViewById(R.id.txt_busstop)).getText().toString();
				String code = ((TextView)view.findViewById(R.id.txt_stop_code)).getText().toString();
				String icon = ((TextView)view.findViewById(R.id.txt_icon)).getText().toString();
				
				Intent intent = new Intent();
				intent.putExtra("NAME", name);
				intent.putExtra("CODE", code);
				intent.putExtra("ICON", icon);
				// The caller gets RESULT_OK with NAME, CODE and ICON extras; the toolbar's back
				// arrow finishes without setting any result.
				setResult(RESULT_OK, intent);
				finish();

			}
		});
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View view) {
		if(view == btnBack){ //戻るボタンが押された場合
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilding on every resume picks up marker choices changed in the settings screen while
		// this one was hidden.
		getSettings();
		
	}
	
	private void setToolbar() {
		// ActionBar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.txt_search_bus_stop);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void getSettings(){
		StringBuilder builder = new StringBuilder();
		// The bus stop marker is always added, so the character class made from icoPattern is
		// never empty; the other three follow their preferences, each defaulting to true.
		builder.append(ICO_BUSSTOP);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(pref.getBoolean("chk_community_bus", true)) builder.append(ICO_COMMUNITY);
		if(pref.getBoolean("chk_station", true)) builder.append(ICO_STATION);
		if(pref.getBoolean("chk_landmark", true)) builder.append(ICO_LANDMARK);
	
		icoPattern = builder.toString();
	}
	
	private void getData(String searchStr){
		stops.clear();
		list.setAdapter(null);
		
		if(searchStr.length() == 0){
			return;
		}
		
		//AsyncTask非同期で処理開始
		RegExpTask task = new RegExpTask();
      	// Tasks are not tracked or cancelled; each text change starts its own.
      	task.execute(searchStr);
        
        return;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submission to the SearchView's default handling, since searching
		// already happens on every text change.
		return false;
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		getData(newText);
		return false;
	}

    
	/**
	 * Group 1 is the option value used as the stop code, group 2 is the marker, and group 3 is the
	 * text up to the next tag. Options whose marker is not in icoPattern do not match and are left
	 * out. It runs in the background, so it fills a new list and hands it to stops only when done,
	 * leaving the list that the screen shows untouched.
	 */
	private void execRegularExpression(String srcHtml){
		
		//知らない停留所はスルー
		String pattern = "<option value=\"(.+?)\".+?>" + "([" + icoPattern + "])" + "(.+?)<";
		
		// Without DOTALL, '.' does not cross line breaks, so an option entry must lie on one line
		// of the HTML to match.
		Matcher matchItem = Pattern.compile(pattern).matcher(srcHtml);
		
		//元のデータをクリア
		matchItem.reset();
		ArrayList<BusstopItem> found = new ArrayList<BusstopItem>();
		
        //正規表現を適応し、次のデータを作成
     	while( matchItem.find()){
     		
     		//コメントを取り除く
     		String str = matchItem.group(3).trim().replaceAll("/.+?）", "");
     		// Text with no "(" is all name and no city.
     		String stopName = str.replaceAll("/.+", "");
     		// The city stays empty unless the loop below finds a "(".
     		String city = "";
     		
     		//カッコの前半と後半を分割する
     		for(int p = str.length() - 2; p > 0; p--){
     			// Walking p back from the second-to-last character finds the last "("; the name is
     			// the text before it and the city the text between it and the final character. For
     			// "Tenjin(Fukuoka)" the "(" is at index 6, giving "Tenjin" and "Fukuoka". Index 0
     			// is never checked.
     			String checkStr = str.substring(p, p + 1);
     			if(checkStr.equals("(")){
     				stopName = str.substring(0, p).replaceAll("/.+", "");
     				city = str.substring(p + 1, str.length() - 1);
     				break;
     			}
     		}
     		
     		BusstopItem item = new BusstopItem();
     		
     		// Any marker not caught by these three checks can only be the bus stop marker, given
     		// what icoPattern holds, and gets the plain bus stop icon.
     		if(matchItem.group(2).equals(ICO_COMMUNITY)){
     			item.setIcon(R.drawable.community_busstop);
     		}else if(matchItem.group(2).equals(ICO_LANDMARK)){
     			item.setIcon(R.drawable.landmark);
     		}else if(matchItem.group(2).equals(ICO_STATION)){
     			item.setIcon(R.drawable.train_omuta);
     		}else{
     			item.setIcon(R.drawable.busstop);
     		}
     		item.setName(stopName);
     		item.setCity(city);
     		item.setCode(matchItem.group(1));
     		
     		found.add(item);
     	}
     	stops = found;

	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Any item chosen in the options panel closes the screen.
		if(featureId == Window.FEATURE_OPTIONS_PANEL){
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}	


}
