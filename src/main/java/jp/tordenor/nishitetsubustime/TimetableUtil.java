/*
 * Extracts timetable data from HTML pages with regular expressions. An instance holds one page and
 * a single items list: getList cuts a bus timetable into per-departure chunks and parses each with
 * getItemData. getTrainList cuts a train result into table rows, parses each with getTrainItemData
 * and gives every row the page's fare. getTime reads a header time through a pattern kept in
 * resources, and decodeCharacterReferences turns numeric references in extracted text into
 * characters.
 */
package jp.tordenor.nishitetsubustime;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimetableUtil {

	Resources resources;
	String html;
	boolean isJapan;
	
	/**
	 * Both list methods return this same instance, so a later call changes a list a caller already
	 * holds.
	 */
	ArrayList<TimetableItem> items;
	
	public TimetableUtil(Resources resources, String html, boolean isJapan) {
		this.resources = resources;
		this.html = html;
		this.isJapan = isJapan;
		items = new ArrayList<TimetableItem>();
	}
	
	public CharSequence getTime(){
		//ヘッダ部分から時間を抜き出す
		String patItem = resources.getString(R.string.pattern_info_time);
		
		// Only the first match counts and its group 1 is the result; a page without a match gives
		// an empty string.
		Matcher matchItem = Pattern.compile(patItem).matcher(html);
		
		//元のデータをクリア
		matchItem.reset();
		if(matchItem.find()){
			return matchItem.group(1);
		}

		return "";
		
	}
	
	public ArrayList<TimetableItem> getList(){
		
		// Clearing first makes the result hold only this page's departures. Each chunk runs from
		// class="time" to the first href="map after it, and without DOTALL it must lie on one line
		// of the HTML.
		items.clear();
		
		//class="timeからリンク前までを取り出して配列に保存
		Matcher matchItem = Pattern.compile("(class=\"time\".+?href=\"map)").matcher(html);
		
		//元のデータをクリア
		matchItem.reset();
		
		//時刻表の一覧を取り出す
		while(matchItem.find()){
			if(isJapan){
				TimetableItem item = getItemData(matchItem.group(1));
				if(item == null){
				}else{
					// Entries whose departure is four characters or fewer are dropped; "12:34" has
					// five and is kept.
					if(item.getDeparture().length() > 4){
						items.add(item);
					}
				}
			}else{
				TimetableItem item = getItemData(matchItem.group(1));
				if(item == null){
				}else{
					if(item.getDeparture().length() > 4){
						items.add(item);
					}
				}
			}
		}
		
		return items;
		
	}
	
	private TimetableItem getItemData(String originalStr){
		
		TimetableItem item = new TimetableItem();
		
		Matcher matchItem;
		
		
			//class="とりま"からhref="mapまで
			
			//まずは時刻
			matchItem = Pattern.compile("([0-9:]+)").matcher(originalStr);
			// The first two runs of digits and colons in the chunk, in order, become departure and
			// arrival.
			matchItem.reset();
			if(matchItem.find()) item.setDeparture(matchItem.group(1));
			if(matchItem.find()) item.setArrival(matchItem.group(1));
			
			//次はpass
			matchItem = Pattern.compile("class=\"pass\">(.*?)<").matcher(originalStr);
			matchItem.reset();
			// Each field here takes only its pattern's first match in the chunk and stays unset
			// when there is none.
			if(matchItem.find()) item.setLocation(decodeCharacterReferences(matchItem.group(1)));
	
			//location
			matchItem = Pattern.compile("class=\"location\">(.*?)<").matcher(originalStr);
			matchItem.reset();
			if(matchItem.find()) item.setLocationName(decodeCharacterReferences(matchItem.group(1)));
			
			//status
			matchItem = Pattern.compile("class=\"delay.+?\">(.+?)<").matcher(originalStr);
			matchItem.reset();
			if(matchItem.find()) item.setStatus(decodeCharacterReferences(matchItem.group(1)));
			
			//Busnumber
			matchItem = Pattern.compile("class=\"mark num\">(.+?)<").matcher(originalStr);
			matchItem.reset();
			// The bus number is wrapped in brackets, so "3" is stored as "[3]".
			if(matchItem.find()) item.setBusNumber("[" + matchItem.group(1) + "]");
			
			//BusDestination
			matchItem = Pattern.compile("class=\"name\">(.+?)<").matcher(originalStr);
			matchItem.reset();
			if(matchItem.find()) item.setBusDestination(decodeCharacterReferences(matchItem.group(1)));
			
			//料金
			matchItem = Pattern.compile("class=\"num\">(.+?)<").matcher(originalStr);
			matchItem.reset();
			if(matchItem.find()) item.setFare(matchItem.group(1));
			
			//URL
			matchItem = Pattern.compile("(f=busbin.+?)<").matcher(originalStr);
			matchItem.reset();
			// The route link is a fixed route address followed by the chunk's text from f=busbin
			// up to the next tag.
			if(matchItem.find()) item.setRosenUrl("http://jik.nishitetsu.jp/busroute?" + matchItem.group(1));

			return item;

	}	
	
	private TimetableItem getItemDataEn(String originalStr){
		
		TimetableItem item = new TimetableItem();
		
		Matcher matchItem;
		int i = 0;
		
			matchItem = Pattern.compile("td.+?>(.*?)</td>").matcher(originalStr);
			matchItem.reset();
			
			while(matchItem.find()){
				//開始時刻
				switch (i) {
				case 0:
					Matcher matchItemOk = Pattern.compile("(<p.+?</p>)").matcher(matchItem.group(1));
					int j = 0; 
					while(matchItemOk.find()){
						switch (j) {
						case 0:
							Matcher matchItemOk2 = Pattern.compile("strong>([0-9:\\-]+).+?>([0-9:\\-]+)").matcher(matchItemOk.group(1));
							matchItemOk2.reset();
							if(matchItemOk2.find()){
								item.setDeparture(matchItemOk2.group(1));
								item.setArrival(matchItemOk2.group(2));
							}

							break;
						case 1:
							Matcher matchItemOk3 = Pattern.compile("location:</strong><span>(.+?)<").matcher(matchItemOk.group(1));
							matchItemOk3.reset();
							if(matchItemOk3.find()){
								item.setLocation(matchItemOk3.group(1).trim().replace("passed previous stop", " stop before"));
							}
							
							break;
						case 2:
							//ここはLabel
							item.setLocationName(matchItemOk.group(1).replaceAll("<.?p>", ""));
							break;
						case 3:
							//ここはStatusかも
							item.setLocationName(matchItemOk.group(1).replaceAll("<.?p>", ""));
							break;
						}
						j++;
					}
				
					break;
				case 2:
					item.setStartStop(matchItem.group(1).replaceAll("<br.+", "").trim());
					break;
				case 3:
					Matcher matchItemOk2 = Pattern.compile("(\\[.+?\\])(.+?)<").matcher(matchItem.group(1));
					matchItemOk2.reset();
					if(matchItemOk2.find()){
						item.setBusNumber(decodeCharacterReferences(matchItemOk2.group(1)));
						item.setBusDestination(decodeCharacterReferences(matchItemOk2.group(2)));
					}
					break;
				case 4:
					//料金
					Matcher matchItemOk3 = Pattern.compile("\\<span>([0-9]+)<").matcher(originalStr);
					matchItemOk3.reset();
					if(matchItemOk3.find()){
						item.setFare(matchItemOk3.group(1));
					}
					break;
				case 5:
					//URL
					matchItem = Pattern.compile("(rosen.+?)\"").matcher(originalStr);
					matchItem.reset();
					if(matchItem.find()){
						item.setRosenUrl(matchItem.group(1));
					}
					break;
				}
				i++;
			}

			return item;

	}

	public ArrayList<TimetableItem> getTrainList(){

		//まず料金を取り出す式
		String patItem = "(\\d+)</span";
		
		Matcher matchItem = Pattern.compile(patItem).matcher(html);
		
		String fare = "";
		
		//元のデータをクリア
		matchItem.reset();
		
		// The first run of digits followed by </span anywhere on the page is taken as the fare and
		// given to every row; it stays empty when none is found.
		if(matchItem.find()){
			fare = matchItem.group(1);
		}

		patItem = "(<tr class.+?</tr>)";
		// Each match is one <tr class ...> row. items is not cleared here, so rows are added after
		// whatever the list already holds.
		matchItem = Pattern.compile(patItem).matcher(html);
		
		//元のデータをクリア
		matchItem.reset();
		
		//時刻表の一覧を取り出す
		while(matchItem.find()){
			if(isJapan){
				TimetableItem item = getTrainItemData(matchItem.group(1));
				if(item.getDeparture().length() > 4){
					item.setFare(fare);
					items.add(item);
				}
			}else{
				TimetableItem item = getTrainItemData(matchItem.group(1));
				if(item.getDeparture().length() > 4){
					item.setFare(fare);
					items.add(item);
				}
			}
		}
		
		return items;
		
	}
	
	private TimetableItem getTrainItemData(String originalStr){
		
		TimetableItem item = new TimetableItem();
		
		Matcher matchItem;
		int i = 0;

			// Cells are counted in order: the first gives departure and transfer count, the second
			// the arrival, and any later cells are skipped.
			matchItem = Pattern.compile("<td(.*?>.*?)</td").matcher(originalStr);
			matchItem.reset();

			while(matchItem.find()){
				//開始時刻
				switch (i) {
				case 0:
				
					// The rowspan digit tells how many rows the trip spans: "1" means a direct
					// train, while "3" gives a transfer count of 2 for the txt_transfer_train
					// format. Only one digit is read.
					Matcher matchItemOk = Pattern.compile("rowspan=\"(\\d).+?strong>([0-9:]+)").matcher(matchItem.group(1));
					matchItemOk.reset();
					if(matchItemOk.find()){
						item.setDeparture(matchItemOk.group(2));
						
						//経由が１なら直通、他は乗換
						if(matchItemOk.group(1).equals("1")){
							item.setLocation(resources.getString(R.string.txt_direct_train));
						}else{
							int junction = Integer.parseInt(matchItemOk.group(1)) - 1;
							item.setLocation(String.format(resources.getString(R.string.txt_transfer_train), Integer.toString(junction)));
						}
					}
					break;
				case 1:
					
					matchItemOk = Pattern.compile("strong>([0-9:]+)").matcher(matchItem.group(1));
					matchItemOk.reset();
					if(matchItemOk.find()){
						item.setArrival(matchItemOk.group(1));
					}
					
					break;
				}
				i++;
			}


		
		return item;
		
	}

	private static String convert(String target){
		try{
			String[] result = target.split(";");
			char[] parsed = new char[result.length];
			for(int i=0; i<result.length; i++){
				if(!result[i].toLowerCase().contains("&#x")){
					parsed[i] = (char)Integer.parseInt(result[i].toLowerCase().replace("&#x", ""),16);
				}else{
					parsed[i] = (char)Integer.parseInt(result[i].replace("&#",""));
				}
			}
			
			return new String(parsed);
		}catch(NumberFormatException e){
			e.printStackTrace();
			return target;
		}
	}
	
	/**
	 * Turns decimal character references into characters, e.g. "A&#66;C" gives "ABC". Text without
	 * "&" comes back unchanged. If any reference is not a decimal number, or an "&" has no ";"
	 * after it, the whole input is returned undecoded.
	 */
	private static String decodeCharacterReferences(String target){

		if(!target.contains("&")){
			return target;
		}
		
		StringBuilder builder = new StringBuilder();
		
		int index = 0;
		while(true){
			
			// Walks the text one character at a time, copying plain characters and replacing each
			// span from & to ; with one decoded character.
			if(index > target.length() - 1){
				break;
			}
			
			//&から；までを数値参照として文字に変換する
			if(target.substring(index, index + 1).equals("&")){
				
				int end = index;
				//；が見つかるまで一文字ずつ読む
				while(true){
					if(end > target.length() - 1){
						return target;
					}
					if(target.substring(end, end + 1).equals(";")){
						break;
					}
					
					end ++;						
				}
				
				//int型に変換したい
				try{
					// "&#", "&" and ";" are stripped before parsing, so "&#66" becomes "66" and
					// appends 'B'; the cast to char keeps only the low 16 bits of the number.
					builder.append((char)Integer.parseInt(target.substring(index, end).trim().replace("&#", "").replace("&", "").replace(";", "").replace("amp", " ")));
				}catch(NumberFormatException e){
					return target;
				}
				
				// Resumes just after the ";", which is not copied.
				index = end + 1;
				
			}else{
				builder.append(target.substring(index, index + 1));
				index ++;
			}
			
		}		
		return builder.toString();
	}
	
	
}
