/*
 * Shows, for one content item passed in by the caller, nearby member stores in three tabs (food,
 * accommodation, shopping) loaded from remote XML feeds, with each row's distance from the item
 * and a button that opens route lookup. onCreate copies the intent extras into fields, and
 * setLayout wires the buttons and starts loadDetailInfo. That task fetches the item's title and
 * coordinates, then selects the food tab and starts loadMapInfo, which fills the parallel string
 * lists that IconicAdapter reads by row index. When the food feed returns nothing, loadStationInfo
 * runs a blog search instead, and the shopping tab uses loadShoppingMapInfo plus a thread that
 * downloads row images. All tasks share the activity's fields, so categoryString,
 * contentLat/contentLng and the lists must be set by the earlier step before the later one reads
 * them.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class StationMemberStoreActivity extends Activity {
	
	/**
	 * Food, accommodation and shopping tab images; setLayout assigns them before starting
	 * loadDetailInfo, whose onPostExecute changes their backgrounds.
	 */
	ImageView day1Button, day2Button, day3Button;
	
	private String latitude;
	private String longitude;
	private String name;
	
	/**
	 * Parallel lists filled by loadMapInfo and loadShoppingMapInfo, one entry per matching XML tag
	 * in document order; IconicAdapter reads titleList, latitudeList, longitudeList and
	 * addressList at the same row position, so a row is only complete when the feed supplies one
	 * of each per entry.
	 */
	private ArrayList<String> latitudeList = new ArrayList<String>();
	private ArrayList<String> longitudeList = new ArrayList<String>();
	private ArrayList<String> contentNumList = new ArrayList<String>();
	private ArrayList<String> titleList = new ArrayList<String>();
	private ArrayList<String> addressList = new ArrayList<String>();	
	private ArrayList<String> mp3List = new ArrayList<String>();
	private ArrayList<String> phoneList = new ArrayList<String>();
	private ArrayList<String> photoList = new ArrayList<String>();
	private ArrayList<String> contentList = new ArrayList<String>();
	private ArrayList<String> busiTypeList = new ArrayList<String>();
	private ArrayList<String> themeList = new ArrayList<String>();
	private ArrayList<String> upsoList = new ArrayList<String>();
	private ArrayList<String> typeList = new ArrayList<String>();
	private ArrayList<String> infoNumList = new ArrayList<String>();

	/**
	 * Bitmaps in photoList order, with null where a download failed; loadShoppingMapInfo replaces
	 * it with a new list on each load, and the shopping rows read it by row index.
	 */
	private ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();
	
	/**
	 * Number values collected from the shopping feeds, the same values loadShoppingMapInfo also
	 * puts into contentNumList.
	 */
	private ArrayList<String> shoppingContentNumList = new ArrayList<String>();
	
	/**
	 * Content number sent with each request: first the intent's value, then reset by each map
	 * loader from oldContentNum or contentNum.
	 */
	private String contentNumberString = "";
	private String categoryNumberString = "";
	
	/**
	 * Selected category: "F" food, "L" accommodation, "S" shopping, or "F1"/"L1" after a switch to
	 * blog search; it picks the feed URL in loadMapInfo, the row layout in IconicAdapter and what
	 * a row click does.
	 */
	private String categoryString = "";
	
	String stationName = "", stationCode = "";
	String lineNum = "", frCode = "";
	String contentNum = "";
	
	/**
	 * Snapshot of the intent values taken in onCreate; each loader uses oldContentNum while
	 * stationName and lineNum still equal these, and contentNum otherwise.
	 */
	String oldStationName = "", oldLineNum = "";
	String oldContentNum = "";
	
	String stationInfo = "";
	
	/**
	 * stringDay records the selected tab, "1" food, "2" accommodation, "3" shopping, so a tap on
	 * the tab already selected returns before reloading.
	 */
	String stringStationCode = "", stringDay = "1";
	String stringUpDown = "1", stringLine = "";
	
	/**
	 * Blog search hits from loadStationInfo, shown through IconicAdapter2.
	 */
	ArrayList<MemberStore> memberStoreList = new ArrayList<MemberStore>(); 
	
	String contentTitle  = "";

	/**
	 * Coordinates of the content item, set by loadDetailInfo; they stay 0 until it succeeds, and
	 * IconicAdapter then shows addresses without distance and the route button does nothing.
	 */
	double contentLat = 0, contentLng = 0;
	
	/**
	 * Rows for IconicAdapter3, filled by loadFranchiseContentsList with entries closer than 10 km,
	 * sorted nearest first.
	 */
	ArrayList<Franchise> franchiseContentsList = new ArrayList<Franchise>();

	private MediaPlayer mediaPlayer;
	/**
	 * Created with the activity on the UI thread, so work posted to it from the image threads runs
	 * where views may be touched.
	 */
	private Handler mHandler = new Handler();

	private boolean playBeep = true;
	private boolean vibrate = true;
		
	/**
	 * BEEP_VOLUME is applied to both stereo channels; VIBRATE_DURATION is in milliseconds.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private static final long VIBRATE_DURATION = 50L;

	private final OnCompletionListener beepListener = new BeepListener();

	/**
	 * Reads a whole asset into a String with the platform default charset, sizing one buffer from
	 * available() and filling it with one read. Returns null when the asset is empty or opening or
	 * reading throws; the stream is closed in every case.
	 */
	String readAsset(Context context, String filename) {

		String s = null;

		InputStream is = null;
		
		AssetManager assetManager = context.getResources().getAssets();
		try {
			is = assetManager.open(filename);

			int size = is.available();
			if (size > 0) {
				byte[] buffer = new byte[size];
				is.read(buffer);
				s = new String(buffer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception ignored) {

			}
		}
		return s;
	}

	/**
	 * Order matters here: the beep player is prepared before any click handler can fire, and every
	 * extra and its snapshot is stored before setLayout starts the first load, because the loaders
	 * read those fields from their background threads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_member_store);
		
		initBeepSound();
		
		Intent intent = getIntent();
		
		stationName = intent.getStringExtra("etStationNameValue");
		stationCode = intent.getStringExtra("etStationCodeValue");
		lineNum = intent.getStringExtra("etLineNumValue");		
		frCode = intent.getStringExtra("etFrCodeValue");
		contentNum = intent.getStringExtra("etContentNumValue");
		// The first request, in loadDetailInfo, uses this value directly; the map loaders later
		// recompute it from the snapshot.
		contentNumberString = contentNum;
			
		oldStationName = stationName;		
		oldLineNum = lineNum;
		oldContentNum = contentNum;
		
		setLayout(true);
	}
	
	/**
	 * Shows the station name until loadDetailInfo replaces it with the content title. Each tab
	 * handler sets its tab's select background, clears the other two, sets categoryString and
	 * starts the matching loader; food and accommodation share loadMapInfo, shopping uses
	 * loadShoppingMapInfo.
	 */
	void setLayout(boolean buttonFlag) {			

		TextView btnTitle = (TextView) (TextView) findViewById(R.id.back_button);		
		btnTitle.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				playBeepSoundAndVibrate();	
				
				// Closes without setting a result, so the caller receives RESULT_CANCELED; only a
				// row click in the franchise or shopping lists returns RESULT_OK.
				finish(); 	 								
			}				
		});
		
		TextView tvStationName = (TextView) findViewById(R.id.station_name);
		tvStationName.setText(stationName);		
		tvStationName.setSelected(true);
		
		day1Button = (ImageView) findViewById(R.id.button_food);
		
		day1Button.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {	
				playBeepSoundAndVibrate();
				
				// stringDay starts as "1", so before any other tab has been chosen a food tap
				// returns here; if loadDetailInfo fails, only the accommodation or shopping tab
				// can start a load.
				if (stringDay.equals("1"))
					return;
				
				stringDay = "1";

				ImageView day1Button = (ImageView) findViewById(R.id.button_food);
				ImageView day2Button = (ImageView) findViewById(R.id.button_accommodation);
				ImageView day3Button = (ImageView) findViewById(R.id.button_shopping);
				
				day1Button.setBackgroundResource(R.drawable.subway_member_store_food_select_button);
				day2Button.setBackgroundResource(R.drawable.subway_member_store_accommodation_noselect_button);
				day3Button.setBackgroundResource(R.drawable.subway_member_store_shopping_noselect_button);

				// "F" sends loadMapInfo to its food-specific feed URL with cat=F.
				categoryString = "F";
				
				new loadMapInfo().execute("");
			}
		});
		day2Button = (ImageView) findViewById(R.id.button_accommodation);
		
		day2Button.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {	
				playBeepSoundAndVibrate();
				
				if (stringDay.equals("2"))
					return;
				
				stringDay = "2";

				ImageView day1Button = (ImageView) findViewById(R.id.button_food);
				ImageView day2Button = (ImageView) findViewById(R.id.button_accommodation);
				ImageView day3Button = (ImageView) findViewById(R.id.button_shopping);

				day1Button.setBackgroundResource(R.drawable.subway_member_store_food_noselect_button);
				day2Button.setBackgroundResource(R.drawable.subway_member_store_accommodation_select_button);
				day3Button.setBackgroundResource(R.drawable.subway_member_store_shopping_noselect_button);

				// "L" takes loadMapInfo's general feed URL with cat=L.
				categoryString = "L";

				new loadMapInfo().execute("");
			}
		});
		day3Button = (ImageView) findViewById(R.id.button_shopping);
		
		day3Button.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {	
				playBeepSoundAndVibrate();
				
				if (stringDay.equals("3"))
					return;
				
				stringDay = "3";

				ImageView day1Button = (ImageView) findViewById(R.id.button_food);
				ImageView day2Button = (ImageView) findViewById(R.id.button_accommodation);
				ImageView day3Button = (ImageView) findViewById(R.id.button_shopping);

				day1Button.setBackgroundResource(R.drawable.subway_member_store_food_noselect_button);
				day2Button.setBackgroundResource(R.drawable.subway_member_store_accommodation_noselect_button);
				day3Button.setBackgroundResource(R.drawable.subway_member_store_shopping_select_button);

				categoryString = "S";

				// Shopping has its own feed, tag names and image download, so it does not go
				// through loadMapInfo.
				new loadShoppingMapInfo().execute("");
			}
		});
		
		// First load: fetches the item's title and coordinates, then selects the food tab itself.
		new loadDetailInfo().execute();
	}
	
	/**
	 * Fetches the content item's JSON record; errorString carries any failure from doInBackground
	 * to onPostExecute on the UI thread.
	 */
	private class loadDetailInfo extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(StationMemberStoreActivity.this);
		String errorString = "";
	
		protected void onPreExecute() {		
			Dialog.setMessage("컨텐츠 정보 로딩 중...");
			Dialog.show();
		}
		
		protected Void doInBackground(String... args) {
	
			// Host and port come from the "detailServer" shared preference, falling back to the
			// built-in default.
			String url = "http://" + PreferenceManager.getDefaultSharedPreferences(StationMemberStoreActivity.this).getString("detailServer", "203.0.113.10:88") + "/Index/JsonDetailPhoto?num=" + contentNumberString;

			if (url.length() > 0) {
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet request = new HttpGet(url);

				try {
					HttpResponse response = client.execute(request);
					HttpEntity resultEntity = response.getEntity();
					// getString and getDouble throw when a key is missing or not convertible; the
					// exception text becomes errorString, so the toast shows and no tab is loaded.
					JSONObject detail = new JSONObject(EntityUtils.toString(resultEntity, "UTF-8"));
					contentTitle = detail.getString("title");
					contentLat = detail.getDouble("latitude");
					contentLng = detail.getDouble("longitude");
					
				} catch (Exception e) {
					errorString = e.toString();
				}
			}
			else
				errorString = "non-URL";

			return null;
		}
	
		/**
		 * On success the header switches from the station name to the content title and the food
		 * tab is selected as if tapped, so distances computed afterwards use the coordinates just
		 * fetched.
		 */
		protected void onPostExecute(Void unused) {
			Dialog.dismiss();
			
			if (errorString.length() > 0)
				Toast.makeText(StationMemberStoreActivity.this, errorString, Toast.LENGTH_LONG).show();
			else
			{
				TextView tvStationName = (TextView) findViewById(R.id.station_name);
				tvStationName.setText(contentTitle);		
				tvStationName.setSelected(true);
					
				// Marks food as selected so a later food tap does not start a second identical
				// load.
				stringDay = "1";
				
				day1Button.setBackgroundResource(R.drawable.subway_member_store_food_select_button);
				day2Button.setBackgroundResource(R.drawable.subway_member_store_accommodation_noselect_button);
				day3Button.setBackgroundResource(R.drawable.subway_member_store_shopping_noselect_button);
				
				categoryString = "F";
				
				new loadMapInfo().execute("");
			}		
		}
	}
	
	/**
	 * One blog search hit; the constructor stores its five arguments in the five fields in order,
	 * whatever the parameter names say.
	 */
	class MemberStore {
		String title;
		String link;
		String description;
		String bloggername;
		String bloggerlink;
		
		MemberStore(String main_category, String sub_category, String company_name, String category_name, String address) {
			super();
			this.title = main_category;
			this.link = sub_category;
			this.description = company_name;
			this.bloggername = category_name;
			this.bloggerlink = address;
		}		
	}

	/**
	 * GET request whose body is decoded as UTF-8; any failure is swallowed and yields an empty
	 * string, which loadStationInfo then hands to the XML parser.
	 */
	String loadXML(String url) {
		String result = "";

		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(url);

		try {
			HttpResponse response = client.execute(request);
			HttpEntity resultEntity = response.getEntity();
			result = EntityUtils.toString(resultEntity, "UTF-8");
		} catch (Exception e) {
			
		}

		return result;
	}

	/**
	 * Opens the URL and decodes the response as a bitmap; returns null when BitmapFactory cannot
	 * decode the data or the connection throws IOException.
	 */
	Bitmap downloadFile(String fileUrl) {

		URL myFileUrl = null;
		Bitmap bmImg = null;

		try {
			myFileUrl = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();

			conn.setDoInput(true);
			conn.connect();

			conn.getContentLength();
			InputStream is = conn.getInputStream();

			bmImg = BitmapFactory.decodeStream(is);
			

		} catch (IOException e) {
			e.printStackTrace();
			
		}

		return bmImg;
	}
	
	/**
	 * Compares with explicit tests instead of subtracting and casting to int, which would turn 0.3
	 * - 0.7 = -0.4 into 0 and treat the two as equal; NaN distances compare as equal to
	 * everything.
	 */
	static class DistAscCompare implements Comparator<Franchise> {
		public int compare(Franchise arg0, Franchise arg1) {
			return arg0.dist < arg1.dist ? -1 : arg0.dist > arg1.dist ? 1	: 0;
		}
	}
	
	/**
	 * One franchise row; bitmap starts null and is set later by the image thread in
	 * loadFranchiseContentsList.
	 */
	class Franchise {

		int num;
		String image;
		String title;
		double lat;
		double lng;
		String addr;
		double dist;
		
		Bitmap bitmap;

		Franchise(int num, String image, String title, double lat, double lng, String addr, double dist) {

			this.num = num;
			this.image = image;
			this.title = title;
			this.lat = lat;
			this.lng = lng;
			this.addr = addr;
			this.dist = dist;
					
			bitmap = null;
		}
	}
	
	/**
	 * Rows over franchiseContentsList; getView inflates its own layout, so the layout id passed to
	 * super is not used for these rows.
	 */
	class IconicAdapter3 extends ArrayAdapter {
		Activity context;

		IconicAdapter3(Activity context) {
			super(context, R.layout.activity_station_member_store_list_item, franchiseContentsList);
			this.context = context;
		}

		/**
		 * The route button starts from the content item's coordinates and ends at the franchise;
		 * distance below 5 km asks for walking, otherwise driving, so 3.2 km gives WALK and 7.8 km
		 * gives CAR. Any exception while binding is logged and the row is still returned.
		 */
		public View getView(final int pos, View convertView, ViewGroup parent) {

			LayoutInflater inflater = context.getLayoutInflater();
			View row = convertView;
			if (row == null)
				row = inflater.inflate(R.layout.activity_station_member_store_list_item2, null);

			try {
				TextView tvtitle = (TextView) row.findViewById(R.id.title);
				TextView tvexplain = (TextView) row.findViewById(R.id.explain);			
				
				tvtitle.setText(franchiseContentsList.get(pos).title);	
				
				// Address followed by the distance in red bold with one decimal, rendered through
				// Html.fromHtml; for example dist 2.36 shows as 2.4.
				tvexplain.setText(Html.fromHtml(String.format("%s <font color=red><b>(약 %.1fkm)</b></font>", franchiseContentsList.get(pos).addr, franchiseContentsList.get(pos).dist)));

				ImageView findPath = (ImageView) row.findViewById(R.id.find_path);
				findPath.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						try {

							playBeepSoundAndVibrate();

							Intent intent = new Intent(StationMemberStoreActivity.this, TravelRouteLookupActivity.class);
							
							intent.putExtra("etAddressString", "현재위치" );
							intent.putExtra("etAddressLatitudeString", contentLat + "");
							intent.putExtra("etAddressLongitudeString", contentLng + "");
							intent.putExtra("etTravelAreaNameValue", "목적지");
							intent.putExtra("etTravelAreaLatitudeValue", franchiseContentsList.get(pos).lat + "");
							intent.putExtra("etTravelAreaLongitudeValue", franchiseContentsList.get(pos).lng + "");	
							
							if (franchiseContentsList.get(pos).dist < 5)
								intent.putExtra("etTypeValue", "WALK");
							else
								intent.putExtra("etTypeValue", "CAR");

							startActivity(intent);
							
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				
				// The image is only set once the download thread has filled bitmap.
				if (franchiseContentsList.get(pos).bitmap != null) {
					ImageView imageView = (ImageView) row.findViewById(R.id.image);		
					imageView.setImageBitmap(franchiseContentsList.get(pos).bitmap);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (row);
		}
	}
	
	/**
	 * Expects three arguments, used as the big, middle and type query values in that order. The
	 * raw body is fetched in the background and parsed on the UI thread; when parsing fails or no
	 * franchise is within 10 km, it falls back to loadMapInfo.
	 */
	private class loadFranchiseContentsList extends AsyncTask<String, Void, String> {
		private ProgressDialog Dialog = new ProgressDialog(StationMemberStoreActivity.this);
	
		protected void onPreExecute() {		
			Dialog.setMessage("가맹점 정보 로딩 중...");
			Dialog.show();
		}
		
		protected String doInBackground(String... args) {
			
			String big = args[0];
			String middle = args[1];
			String type = args[2];			
			
			// Host and port come from the "franchiseServer" shared preference, falling back to the
			// built-in default.
			String url = "http://" + PreferenceManager.getDefaultSharedPreferences(StationMemberStoreActivity.this).getString("franchiseServer", "203.0.113.10:3000") + "/franchise/list/contents?big=" + big + "&middle=" + middle + "&type=" + type;
		
			franchiseContentsList.clear();
	
			String result = "";
			
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet(url);

			try {
				HttpResponse response = client.execute(request);
				HttpEntity resultEntity = response.getEntity();
				result = EntityUtils.toString(resultEntity, "UTF-8");				
			} catch (Exception e) {

			}

			return result;
		}
	
		protected void onPostExecute(String result) {
			Dialog.dismiss();
			
			JSONArray jArray = null;
			
			try {
				// Distances are measured from the content item's coordinates as they are when the
				// response arrives.
				double lat0 = contentLat, lng0 = contentLng;		
								
				JSONObject json = new JSONObject(result);
				jArray = json.getJSONArray("franchise_list");			
				
				franchiseContentsList.clear();

				for (int i = 0; i < jArray.length(); i++) {
											
					JSONObject jObject = jArray.getJSONObject(i);
					
					int num = jObject.getInt("num");
					String image = jObject.getString("image");	
					String title = jObject.getString("title");	
					// Coordinates arrive as strings; a value that does not parse ends the loop,
					// keeping the entries already added, unsorted, and since jArray is already set
					// there is no fallback.
					double lat = Double.parseDouble(jObject.getString("lat"));				
					double lng = Double.parseDouble(jObject.getString("lng"));					
					String addr = jObject.getString("addr");	
					
					double dist = distance(lat0, lng0, lat, lng, 'K');
					
					// Only franchises closer than 10 km are kept, so 9.9 km is listed and 10.0 km
					// is not.
					if (dist < 10)
						franchiseContentsList.add(new Franchise(num, image, title, lat, lng, addr, dist));
				}
				
				Collections.sort(franchiseContentsList, new DistAscCompare());
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// jArray stays null when the body is not a JSON object with a franchise_list array,
			// which includes the empty string returned after a failed request.
			if (jArray == null) {
				new loadMapInfo().execute("");
			} else if (franchiseContentsList.size() > 0) {
				
				try {				
					
					ListView lv = (ListView) findViewById(R.id.list);	
					lv.setAdapter(new IconicAdapter3(StationMemberStoreActivity.this));
					lv.setOnItemClickListener(new OnItemClickListener(){
						public void onItemClick(AdapterView<?> parent, View view, int position, long id){						
							Intent intent = new Intent();
							
							// Hands the franchise num back to the caller as a string content
							// number and closes.
							intent.putExtra("rtContentNumberValue", franchiseContentsList.get(position).num + "");
							
							setResult(RESULT_OK, intent);
							finish();						
						}
					});					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Downloads images one by one in list order; each success is stored on its
				// Franchise and a redraw is posted to the UI thread so the new bitmap appears.
				new Thread(new Runnable() {
					public void run() {

						for (int i = 0; i < franchiseContentsList.size(); i++) {

							try {
								Bitmap bitmap = downloadFile(franchiseContentsList.get(i).image);
								if (bitmap != null) {
									
									franchiseContentsList.get(i).bitmap = bitmap;

									mHandler.post(new Runnable() {
										public void run() {
											ListView lv = (ListView) findViewById(R.id.list);								
											lv.invalidateViews();
										}
									});
								} else {
									franchiseContentsList.get(i).bitmap = null;
								}
								
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			} else {
				new loadMapInfo().execute("");
			}
		}
	}
	
	/**
	 * Rows over memberStoreList; title and description go through Html.fromHtml, so markup
	 * returned by the search is rendered rather than shown as tags.
	 */
	class IconicAdapter2 extends ArrayAdapter {
		Activity context;

		IconicAdapter2(Activity context) {
			super(context, R.layout.activity_station_member_store_list_item3, memberStoreList);
			this.context = context;
		}

		public View getView(final int pos, View convertView, ViewGroup parent) {

			LayoutInflater inflater = context.getLayoutInflater();
			View row = convertView;
			if (row == null)
				row = inflater.inflate(R.layout.activity_station_member_store_list_item3, null);

			TextView tvtitle = (TextView) row.findViewById(R.id.title);
			TextView tvexplain = (TextView) row.findViewById(R.id.explain);
			
			tvtitle.setText(Html.fromHtml(memberStoreList.get(pos).title));
			tvexplain.setText(Html.fromHtml(memberStoreList.get(pos).description));

			return (row);
		}
	}
	
	/**
	 * Runs a blog search for args[0] and shows the hits; a row click opens its link with
	 * ACTION_VIEW.
	 */
	private class loadStationInfo extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(StationMemberStoreActivity.this);
		String errorString = "";
	
		protected void onPreExecute() {
			Dialog.setMessage("가맹점 정보 로딩 중...");
			Dialog.show();
		}
		
		protected Void doInBackground(String... args) {		
			
			memberStoreList.clear();	
	
			stationInfo = "";
			
			String title = "";
			String link = "";
			String description = "";
			String bloggername = "";
			String bloggerlink = "";
			
			String word = "";
									
			try {
				// The query is URL-encoded as UTF-8, so spaces become '+' and non-ASCII characters
				// become percent escapes.
				word = URLEncoder.encode(args[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				errorString = e.toString();
			}
			
			String request = "http://openapi.naver.com/search?key=YOUR_NAVER_API_KEY&query=" + word + "&display=50&start=1&target=blog&sort=sim";
			
			// Log only the query so the API key stays out of the log
			Log.i("request", word);
			
			if (request.length() > 0) {
				
				String result = loadXML(request);

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xmlPullParser = factory.newPullParser();

					xmlPullParser.setInput(new StringReader(result));
					int eventType = xmlPullParser.getEventType();

					// Each hit's values are remembered as their tags pass and an entry is added
					// only when bloggerlink arrives, so channel-level title, link or description
					// seen earlier are overwritten by the item's own values first.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {
							if (xmlPullParser.getName().equals("title")) {								
								title = xmlPullParser.nextText();							
								
							} else if (xmlPullParser.getName().equals("link")) {
								link = xmlPullParser.nextText();
								
							} else if (xmlPullParser.getName().equals("description")) {
								description = xmlPullParser.nextText();
								
							} else if (xmlPullParser.getName().equals("bloggername")) {
								bloggername = xmlPullParser.nextText();
								
							} else if (xmlPullParser.getName().equals("bloggerlink")) {
								bloggerlink = xmlPullParser.nextText();
								
								// Example: title A, link B, description C, bloggername D,
								// bloggerlink E give MemberStore(A, B, C, D, E); a later item
								// without bloggername reuses D.
								memberStoreList.add(new MemberStore(title, link, description, bloggername, bloggerlink));
							}
						}
						eventType = xmlPullParser.next();
					}
				} catch (Exception e) {		
					Log.e("loadStationInfo", e.toString());
					errorString = e.toString();
				}
			}
			else
				errorString = "non-URL";
			
			Log.i("stationInfo", stationInfo);		
			
			return null;
		}
	
		protected void onPostExecute(Void unused) {
			Dialog.dismiss();
			
			if (errorString.length() > 0)
				Toast.makeText(StationMemberStoreActivity.this, errorString, Toast.LENGTH_LONG).show();
			else
			{
				ListView lv = (ListView) findViewById(R.id.list);					
				lv.setAdapter(new IconicAdapter2(StationMemberStoreActivity.this));					
			
				lv.setOnItemClickListener(new OnItemClickListener(){

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
						Intent intent=new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(memberStoreList.get(position).link));
						startActivity(intent);
					}
				});
			}		
		}
	}
	
	/**
	 * Main loader for the food and accommodation tabs. The background picks the content number,
	 * builds the feed URL from categoryString, and parses the XML into the shared parallel lists;
	 * onPostExecute either binds them, toasts an error, or falls back to blog search when the food
	 * feed was empty.
	 */
	private class loadMapInfo extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(StationMemberStoreActivity.this);
		String errorString = "";
	
		protected void onPreExecute() {		
			Dialog.setMessage("가맹점 정보 로딩 중...");
			Dialog.show();
	
			// The lists are cleared here, on the UI thread, once the list has let go of its
			// adapter; the background only fills them.
			((ListView) findViewById(R.id.list)).setAdapter(null);
			latitudeList.clear();
			longitudeList.clear();
			contentNumList.clear();
			titleList.clear();
			addressList.clear();	
			mp3List.clear();
			phoneList.clear();
			photoList.clear();
			contentList.clear();
			busiTypeList.clear();
			themeList.clear();
			upsoList.clear();
			typeList.clear();	
			infoNumList.clear();	
		}
		
		protected Void doInBackground(String... args) {
			
			if (oldStationName.equals(stationName) && oldLineNum.equals(lineNum))
				contentNumberString = oldContentNum;
			else
				contentNumberString = contentNum;
			
			String url = "";
			
			// An empty category omits cat; "F" uses the food-specific feed; any other value,
			// including "L", uses the general feed with cat appended.
			if (categoryString.length() == 0)
				url = "http://m.tourguide.example/app_getMapPopuplist4XML_10.asp?contentNum=" + contentNumberString;
			else if (categoryString.equals("F"))
				url = "http://m.tourguide.example/app_getMapPopuplist4XML3_10.asp?contentNum=" + contentNumberString + "&cat=" + categoryString;
			else
				url = "http://m.tourguide.example/app_getMapPopuplist4XML_10.asp?contentNum=" + contentNumberString + "&cat=" + categoryString;

			String result = "";

			if (url.length() > 0) {
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet request = new HttpGet(url);

				try {
					HttpResponse response = client.execute(request);
					HttpEntity resultEntity = response.getEntity();
					result = EntityUtils.toString(resultEntity, "UTF-8");
					
				} catch (Exception e) {
					// Parsing still runs on the empty result after a network failure, so
					// errorString ends up holding whichever failure came last.
					errorString = e.toString();
				}

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xmlPullParser = factory.newPullParser();

					xmlPullParser.setInput(new StringReader(result));
					int eventType = xmlPullParser.getEventType();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_DOCUMENT) {
							System.out.println("Start document");
						} else if (eventType == XmlPullParser.END_DOCUMENT) {
							System.out.println("End document");
						} else if (eventType == XmlPullParser.START_TAG) {
							// subject and title both append to titleList, so a feed that sends
							// both for one entry gives it two title rows.
							if (xmlPullParser.getName().equals("subject")) {
								titleList.add(xmlPullParser.nextText());
							} else if (xmlPullParser.getName().equals("marker")) {
								
								// line markers are skipped
								if (xmlPullParser.getAttributeName(3).equals("stype") && xmlPullParser.getAttributeValue(3).equals("line"))
								{
		
								} else {
									// Marker attributes are read by position: 0 latitude, 1
									// longitude, 2 content number, 3 type; a marker with fewer
									// than four attributes throws, ending the parse with an error
									// toast.
									latitudeList.add(xmlPullParser.getAttributeValue(0));
									longitudeList.add(xmlPullParser.getAttributeValue(1));
									contentNumList.add(xmlPullParser.getAttributeValue(2));
									typeList.add(xmlPullParser.getAttributeValue(3));
								}
							} else if (xmlPullParser.getName().equals("title")) {
								titleList.add(xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equals("addr")) {
								addressList.add(xmlPullParser.nextText());					
								
							} else if (xmlPullParser.getName().equals("mp3")) {
								mp3List.add(xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equals("tel")) {
								phoneList.add(xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equals("infoImage")) {
								photoList.add(xmlPullParser.nextText());	
								
							} else if (xmlPullParser.getName().equals("infoContent")) {
								contentList.add(xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equals("busiType")) {
								busiTypeList.add(xmlPullParser.nextText());				
								
							} else if (xmlPullParser.getName().equals("thema")) {
								themeList.add(xmlPullParser.nextText());				
								
							} else if (xmlPullParser.getName().equals("upso")) {
								upsoList.add(xmlPullParser.nextText());						
								
							} else if (xmlPullParser.getName().equals("info_num")) {
								infoNumList.add(xmlPullParser.nextText());						
								
							}
	
						} else if (eventType == XmlPullParser.END_TAG) {
							System.out.println("End tag " + xmlPullParser.getName());
	
						}
						eventType = xmlPullParser.next();
					}
	
				} catch (Exception e) {
					errorString = e.toString();
				}
			}
			else
				errorString = "non-URL";

			return null;
		}
	
		protected void onPostExecute(Void unused) {
			Dialog.dismiss();
			
			// Any error, from the network or from parsing, shows as a toast and leaves the list
			// empty.
			if (errorString.length() > 0)
				Toast.makeText(StationMemberStoreActivity.this, errorString, Toast.LENGTH_LONG).show();
			else if (latitudeList.size() > 0 && longitudeList.size() > 0)
			{			
				try {				
					ListView lv = (ListView) findViewById(R.id.list);	
					lv.setAdapter(new IconicAdapter(StationMemberStoreActivity.this));
					// In the food or accommodation category a row click switches to "F1" or "L1"
					// and runs a blog search on that row's title; in any other category a click
					// does nothing.
					lv.setOnItemClickListener(new OnItemClickListener(){
						public void onItemClick(AdapterView<?> parent, View view, int position, long id){
						
							if (categoryString.equals("F"))
							{
								categoryString = "F1";
								
								new loadStationInfo().execute(titleList.get(position));
							}
							else if (categoryString.equals("L"))
							{
								categoryString = "L1";
								
								new loadStationInfo().execute(titleList.get(position));
							}							
						}
					});					
				} catch (Exception e) {
					Log.e("loadMapInfo onPostExecute", e.toString());
				}
			}
			else
			{				
				// An empty food result falls back to a blog search for the station name followed
				// by a fixed suffix; other categories show an empty list.
				if (categoryString.equals("F"))
				{
					categoryString = "F1";

					new loadStationInfo().execute(stationName + "역 주변 맛집");
				}
				else
				{
					ListView lv = (ListView) findViewById(R.id.list);					
					lv.setAdapter(new IconicAdapter(StationMemberStoreActivity.this));
				}
			}
		}
	}
	
	/**
	 * Rows over titleList for both map loaders. A newly inflated row takes the image-capable
	 * layout when categoryString is "S" and the plain layout otherwise.
	 */
	class IconicAdapter extends ArrayAdapter {
		Activity context;

		IconicAdapter(Activity context) {
			super(context, R.layout.activity_station_member_store_list_item, titleList);
			this.context = context;
		}

		public View getView(final int pos, View convertView, ViewGroup parent) {

			LayoutInflater inflater = context.getLayoutInflater();
			View row = convertView;
			if (row == null)
			{
				if (categoryString.equals("S"))
					row = inflater.inflate(R.layout.activity_station_member_store_list_item2, null);
				else
					row = inflater.inflate(R.layout.activity_station_member_store_list_item, null);
			}

			TextView tvtitle = (TextView) row.findViewById(R.id.title);
			TextView tvexplain = (TextView) row.findViewById(R.id.explain);
			
			try {
							
				String titleString = "";
				
				// strip the category prefix from the title
				if (titleList.get(pos).length() > 4)
				{
					String major = titleList.get(pos).substring(2, 4);
									
					if (major.equals("한식") || major.equals("횟집") || major.equals("중식") || major.equals("기타"))
					{
						if (titleList.get(pos).length() > 6)
							titleString = titleList.get(pos).substring(6, titleList.get(pos).length());
						else 
							titleString = titleList.get(pos);
					}
					else if (major.equals("펜션") || major.equals("민박") || major.equals("기타"))
					{
						if (titleList.get(pos).length() > 6)
							titleString = titleList.get(pos).substring(6, titleList.get(pos).length());
						else
							titleString = titleList.get(pos);
					}
					else if (major.equals("모텔"))
					{
						if (titleList.get(pos).length() > 9)
							titleString = titleList.get(pos).substring(9, titleList.get(pos).length());
						else if (titleList.get(pos).length() > 6)
							titleString = titleList.get(pos).substring(6, titleList.get(pos).length());
						else
							titleString = titleList.get(pos);
					}
					else			
						titleString = titleList.get(pos);
				}
				else
					titleString = titleList.get(pos);
				
				tvtitle.setText(titleString);

				double lat0 = contentLat, lng0 = contentLng;

				// Both coordinates must be positive, which holds only after loadDetailInfo has
				// stored the item's position.
				if (lat0 > 0 && lng0 > 0) {
					// A coordinate that does not parse, or coordinate lists shorter than
					// titleList, throws here; the catch below logs it and the row keeps only the
					// text already set.
					double lat = Double.parseDouble(latitudeList.get(pos));
					double lng = Double.parseDouble(longitudeList.get(pos));

					double dist = distance(lat0, lng0, lat, lng, 'K');

					tvexplain.setText(Html.fromHtml(String.format("%s <font color=red><b>(약 %.1fkm)</b></font>", addressList.get(pos), dist)));
				} else {
					tvexplain.setText(addressList.get(pos));
				}

				ImageView findPath = (ImageView) row.findViewById(R.id.find_path);
				findPath.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						double lat0 = contentLat, lng0 = contentLng;

						if (lat0 > 0 && lng0 > 0) {
							double lat = Double.parseDouble(latitudeList.get(pos));
							double lng = Double.parseDouble(longitudeList.get(pos));

							double dist = distance(lat0, lng0, lat, lng, 'K');
													
							playBeepSoundAndVibrate();

							Intent intent = new Intent(StationMemberStoreActivity.this, TravelRouteLookupActivity.class);

							intent.putExtra("etAddressString", "현재위치" );
							intent.putExtra("etAddressLatitudeString", lat0 + "");
							intent.putExtra("etAddressLongitudeString", lng0 + "");
							intent.putExtra("etTravelAreaNameValue", "목적지");
							intent.putExtra("etTravelAreaLatitudeValue", latitudeList.get(pos));
							intent.putExtra("etTravelAreaLongitudeValue", longitudeList.get(pos));
							
							// Same rule as the franchise rows: under 5 km walks, 5 km or more
							// drives.
							if (dist < 5)
								intent.putExtra("etTypeValue", "WALK");
							else
								intent.putExtra("etTypeValue", "CAR");

							startActivity(intent);
						}
					}
				});
				
				// While downloads are running imageList can be shorter than the rows, so the size
				// check keeps rows without a bitmap from throwing.
				if (categoryString.equals("S")) {
					
					if (imageList.size() > pos) { 
						if (imageList.get(pos) != null) {
							ImageView imageView = (ImageView) row.findViewById(R.id.image);		
							imageView.setImageBitmap(imageList.get(pos));
						}
					}
				}
			}
			catch (Exception e) {
				Log.e("IconicAdapter getView", e.toString());
			}
			

			return (row);
		}
	}
	
	/**
	 * Great-circle distance by the spherical law of cosines: acos gives the central angle, degrees
	 * times 60 give nautical miles, times 1.1515 give statute miles, and 'K' converts to
	 * kilometres while 'N' converts back to nautical miles; any other unit returns statute miles.
	 * Example: two points 1 degree of latitude apart on one meridian give 1 degree, 69.09 miles,
	 * about 111.2 km.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
				* Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		if (unit == 'N') {
			dist = dist * 0.8684;
		} else if (unit == 'K') {
			dist = dist * 1.609344;
		}
		return (dist);
	}

	// This function converts decimal degrees to radians
	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	// This function converts radians to decimal degrees
	private double rad2deg(double rad) {
		return (rad / Math.PI * 180.0);
	}
	
	/**
	 * Shopping tab loader: reads a shopping feed whose tags map onto the same parallel lists,
	 * binds IconicAdapter in shopping layout, and downloads each row's image. When the feed has no
	 * coordinates and no error, no adapter is set and the list stays empty.
	 */
	private class loadShoppingMapInfo extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(StationMemberStoreActivity.this);
		String errorString = "";
	
		protected void onPreExecute() {		
			Dialog.setMessage("가맹점 정보 로딩 중...");
			Dialog.show();
	
			// As in loadMapInfo, the lists are cleared on the UI thread once the list has let go
			// of its adapter.
			((ListView) findViewById(R.id.list)).setAdapter(null);
			latitudeList.clear();
			longitudeList.clear();
			contentNumList.clear();
			titleList.clear();
			addressList.clear();	
			mp3List.clear();
			phoneList.clear();
			photoList.clear();
			contentList.clear();
			busiTypeList.clear();
			themeList.clear();
			upsoList.clear();
			infoNumList.clear();	
			
			// Images and shopping numbers are cleared together with the text lists so that indexes
			// restart at 0; each load gets its own image list, out of the last image thread's reach.
			imageList = new ArrayList<Bitmap>();
			shoppingContentNumList.clear();
		}
		
		protected Void doInBackground(String... args) {
						
			if (oldStationName.equals(stationName) && oldLineNum.equals(lineNum))
				contentNumberString = oldContentNum;
			else
				contentNumberString = contentNum;
			
			// Unlike loadMapInfo there is no category parameter; this feed returns shopping
			// entries only.
			String url = "http://m.tourguide.example/app_get_all_shopping_list_t.asp?num=" + contentNumberString;

			String result = "";

			if (url.length() > 0) {
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet request = new HttpGet(url);

				try {
					HttpResponse response = client.execute(request);
					HttpEntity resultEntity = response.getEntity();
					result = EntityUtils.toString(resultEntity, "UTF-8");
					
				} catch (Exception e) {
					errorString = e.toString();
				}

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xmlPullParser = factory.newPullParser();

					xmlPullParser.setInput(new StringReader(result));
					int eventType = xmlPullParser.getEventType();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_DOCUMENT) {
							System.out.println("Start document");
						} else if (eventType == XmlPullParser.END_DOCUMENT) {
							System.out.println("End document");
						} else if (eventType == XmlPullParser.START_TAG) {
							if (xmlPullParser.getName().equals("subject")) {
								titleList.add(xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equals("number")) {
								// Each number goes both into contentNumList, which a row click
								// returns, and into shoppingContentNumList.
								String number = xmlPullParser.nextText();
								
								contentNumList.add(number);
								
								shoppingContentNumList.add(number);
								
							} else if (xmlPullParser.getName().equals("latitude")) {
								latitudeList.add(xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equals("longitude")) {
								longitudeList.add(xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equals("place")) {
								addressList.add(xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equals("mp3")) {
								mp3List.add(xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equals("tel")) {
								phoneList.add(xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equals("image")) {
								photoList.add(xmlPullParser.nextText());
								
							} else if (xmlPullParser.getName().equals("content")) {
								contentList.add(xmlPullParser.nextText());
								
							} 
	
						} else if (eventType == XmlPullParser.END_TAG) {
							System.out.println("End tag " + xmlPullParser.getName());
	
						}
						eventType = xmlPullParser.next();
					}
	
				} catch (Exception e) {
					errorString = e.toString();
				}
			}
			else
				errorString = "non-URL";

			return null;
		}
	
		protected void onPostExecute(Void unused) {
			Dialog.dismiss();
			
			if (errorString.length() > 0)
				Toast.makeText(StationMemberStoreActivity.this, errorString, Toast.LENGTH_LONG).show();
			else if (latitudeList.size() > 0 && longitudeList.size() > 0)
			{
				try {
					ListView lv = (ListView) findViewById(R.id.list);	
					lv.setAdapter(new IconicAdapter(StationMemberStoreActivity.this));
					lv.setOnItemClickListener(new OnItemClickListener(){
						public void onItemClick(AdapterView<?> parent, View view, int position, long id){					
							Intent intent = new Intent();
							
							// Returns the row's content number to the caller and closes.
							intent.putExtra("rtContentNumberValue", contentNumList.get(position));
							
							setResult(RESULT_OK, intent);
							finish();
						}
					});
				} catch (Exception e) {
					Log.e("loadShoppingMapInfo onPostExecute", e.toString());
				}
				
				// The thread reads a private copy of the URLs, so a new load clearing photoList on
				// the UI thread does not shift or shorten what it iterates.
				final ArrayList<String> photos = new ArrayList<String>(photoList);
				final ArrayList<Bitmap> images = imageList;
				new Thread(new Runnable() {
					public void run() {
		
						for (int i = 0; i < photos.size(); i++) {
		
							Bitmap bitmapImage = null;
							try {
								bitmapImage = downloadFile(photos.get(i));
							}catch (Exception e) {
		
							}
							// imageList is appended in the same order as photoList, with null for
							// failures. This keeps index i matched to row i. The list and its view
							// may only be touched on the UI thread, so both go through mHandler.
							final Bitmap image = bitmapImage;
							mHandler.post(new Runnable() {
								public void run() {
									images.add(image);
									ListView lv = (ListView) findViewById(R.id.list);								
									lv.invalidateViews();
								}
							});
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Reads a different shopping feed only for its number values into shoppingContentNumList; it
	 * updates no view and shows only an error toast.
	 */
	private class loadShoppingMapInfo2 extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(StationMemberStoreActivity.this);
		String errorString = "";
	
		protected void onPreExecute() {		
			Dialog.setMessage("가맹점 정보 로딩 중...");
			Dialog.show();
		}
		
		protected Void doInBackground(String... args) {
	
			// Cleared before the request, so a failed request leaves the list empty rather than
			// holding the previous numbers.
			shoppingContentNumList.clear();
			
			if (oldStationName.equals(stationName) && oldLineNum.equals(lineNum))
				contentNumberString = oldContentNum;
			else
				contentNumberString = contentNum;
			
			String url = "http://m.tourguide.example/app_get_all_shopping_list.asp?num=" + contentNumberString;

			String result = "";

			if (url.length() > 0) {
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet request = new HttpGet(url);

				try {
					HttpResponse response = client.execute(request);
					HttpEntity resultEntity = response.getEntity();
					result = EntityUtils.toString(resultEntity, "UTF-8");
					
				} catch (Exception e) {
					errorString = e.toString();
				}

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xmlPullParser = factory.newPullParser();

					xmlPullParser.setInput(new StringReader(result));
					int eventType = xmlPullParser.getEventType();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_DOCUMENT) {
							System.out.println("Start document");
						} else if (eventType == XmlPullParser.END_DOCUMENT) {
							System.out.println("End document");
						} else if (eventType == XmlPullParser.START_TAG) {
							if (xmlPullParser.getName().equals("number")) {

								shoppingContentNumList.add(xmlPullParser.nextText());
								
							} 
	
						} else if (eventType == XmlPullParser.END_TAG) {
							System.out.println("End tag " + xmlPullParser.getName());
	
						}
						eventType = xmlPullParser.next();
					}
	
				} catch (Exception e) {
					errorString = e.toString();
				}
			}
			else
				errorString = "non-URL";

			return null;
		}
	
		protected void onPostExecute(Void unused) {
			Dialog.dismiss();
			
			if (errorString.length() > 0)
				Toast.makeText(StationMemberStoreActivity.this, errorString, Toast.LENGTH_LONG).show();			
		}
	}
	
	/**
	 * Prepares the click sound once; setVolumeControlStream lets the volume keys adjust the music
	 * stream while the activity is in front. An IOException leaves mediaPlayer null, so later taps
	 * play no sound.
	 */
	private void initBeepSound() {
		
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.click);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				
				mediaPlayer = null;
			}
		}
	}
	
	/**
	 * When either the ring or the music stream is muted the device vibrates instead of beeping;
	 * for example music at 5 and ring at 0 gives vibration only, and both non-zero gives the beep.
	 */
	private void playBeepSoundAndVibrate() {
		
		AudioManager mAudioManager  = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		int ringVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

		if (ringVolume == 0 || currentVolume == 0)
		{
			if (vibrate) {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(VIBRATE_DURATION);
			}
		}
		else
		{	
			if (playBeep && mediaPlayer != null) {
				
				mediaPlayer.start();
			}
		}
	}
	
	private static class BeepListener implements OnCompletionListener {
		public void onCompletion(MediaPlayer mediaPlayer) {
			
			// Rewinds after each play so the next start() plays the sound from its beginning.
			mediaPlayer.seekTo(0);
		}
	}
}
