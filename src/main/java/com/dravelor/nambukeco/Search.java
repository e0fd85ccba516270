/*
 * Lets the user type a keyword, fetches matching entries from a remote search service as XML, and
 * shows them in a list with one image per row. A click on the search button stores the keyword and
 * runs searchKeyword. Its onPreExecute empties the parallel result lists on the UI thread,
 * doInBackground refills them tag by tag from the XML, and onPostExecute binds IconicAdapter. It
 * then starts a thread that builds one bitmap per row and posts each into imageList through
 * mHandler. Tapping a type "C" row hands that row's number back to the calling activity through
 * setResult and finishes. Helpers also copy a bundled SQLite file to external storage and read its
 * travel rows, count days between two dates, and prepare a click sound.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Search extends Activity {
	private static final int MAP = Menu.FIRST;
	private static final int HOMEPAGE = Menu.FIRST+1;
	private static final int DETAIL_VIEW = Menu.FIRST+9;
	private static final int SEARCH_LIST = Menu.FIRST;
	private static final int SEARCH_LOCATION = Menu.FIRST+10;
	private static final int QRCODE_SCAN = 20;
	private static final long VIBRATE_DURATION = 50L;
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * The full database path is DB_PATH+DB_NAME with no separator added, so DB_PATH must keep its
	 * trailing slash.
	 */
	private static String DB_PATH = "/sdcard/";
	private static String DB_NAME = "jecheon.sqlite";

	private Handler mHandler = new Handler();
	private ListView list;
	private int currentMode = 0;
	private String keywordString = "";
	private int listcount = 0;
	private int currentPos = 0;
	private String areaString = "";
	private String subAreaString = "";
	private String titleString = "";
	private String isEventString = "FALSE";
	private boolean playBeep = true;
	private boolean vibrate = true;
	private MediaPlayer mediaPlayer;
	private final OnCompletionListener beepListener = new BeepListener();

	/**
	 * Index i of subjectList, placeList, numberList and the other string lists describes one
	 * result only if the XML gives each tag exactly once per item, because each list is filled
	 * independently in document order.
	 */
	private ArrayList<String> subjectList;
	private ArrayList<String> imageURLList;
	private ArrayList<String> numberList;
	private ArrayList<String> placeList;
	private ArrayList<String> pointItemList;
	/**
	 * Replaced with a new list, not cleared, on each search; the adapter shows a row's image only
	 * once this list has grown past that row's position.
	 */
	private ArrayList<Bitmap> imageList;
	private ArrayList<String> typeList;
	private ArrayList<String> busiTypeList;
	private ArrayList<String> themaList;
	private ArrayList<String> upsoList;
	private ArrayList<String> detailUrlList;
	private ArrayList<String> latitudeList;
	private ArrayList<String> longitudeList;
	private ArrayList<String> telList;

	/**
	 * Filled by loadData; entries at the same index across these five lists come from one travel
	 * row.
	 */
	private ArrayList<Integer> bigList;
	private ArrayList<Integer> middleList;
	private ArrayList<Integer> smallList;
	private ArrayList<String> titleList;
	private ArrayList<Integer> noviewList;

	/**
	 * Parses both yyyyMMdd strings and divides the millisecond gap by 86,400,000, truncating
	 * toward zero, so the result is whole days and is negative when end is earlier than begin; a
	 * malformed string makes parse throw.
	 */
	public static long diffOfDate(String begin, String end) throws Exception
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

		Date beginDate = formatter.parse(begin);
		Date endDate = formatter.parse(end);

		long diff = endDate.getTime() - beginDate.getTime();
		long diffDays = diff / (24 * 60 * 60 * 1000);

		return diffDays;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// loadData parses these with Integer.parseInt to choose the rows that form the title, so
		// they must stay numeric strings.
		areaString = "18";
		subAreaString = "2";

		subjectList = new ArrayList<String>();
		imageURLList = new ArrayList<String>();
		numberList = new ArrayList<String>();
		placeList = new ArrayList<String>();
		pointItemList = new ArrayList<String>();
		imageList = new ArrayList<Bitmap>();
		typeList = new ArrayList<String>();
		busiTypeList = new ArrayList<String>();
		themaList = new ArrayList<String>();
		upsoList = new ArrayList<String>();
		detailUrlList = new ArrayList<String>();
		latitudeList = new ArrayList<String>();
		longitudeList = new ArrayList<String>();
		telList = new ArrayList<String>();

		bigList = new ArrayList<Integer>();
		middleList = new ArrayList<Integer>();
		smallList = new ArrayList<Integer>();
		titleList = new ArrayList<String>();
		noviewList = new ArrayList<Integer>();

		initBeepSound();

		setContentView(R.layout.search_multi);

		//뒤로가기
		TextView back_button = (TextView) findViewById(R.id.back_button);

		back_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(VIBRATE_DURATION);

				finish();
			}
		});

		Button search1 = (Button) findViewById(R.id.search);

		search1.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				EditText keyword = (EditText)findViewById(R.id.keyword);
				// An empty field does nothing; a non-empty one starts a new searchKeyword, since
				// an AsyncTask instance can run only once, and the "" argument is not read by
				// doInBackground.
				if (keyword.getText().toString().length() > 0) {
					keywordString = keyword.getText().toString();
					new searchKeyword().execute("");
				}

			}
		} );


		currentMode = 2;

		EditText keyword = (EditText)findViewById(R.id.keyword);
		keyword.setFocusable(true);
		keyword.setFocusableInTouchMode(true);
		keyword.requestFocus();

		// Toggles the soft keyboard so that it opens with focus already on the keyword field.
		InputMethodManager mgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(0, 0);
	}

	/**
	 * Tries a read-only open; a SQLiteException leaves checkDB null, so the result is false when
	 * the file is absent or unreadable, and a database that did open is closed at once.
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(DB_PATH+DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
		} catch(SQLiteException e) {
		}

		if(checkDB != null) {
			checkDB.close();
		}

		return checkDB != null;
	}

	/**
	 * Copies the asset of the same name to DB_PATH+DB_NAME in 1024-byte chunks, replacing any
	 * existing file; read returns -1 at end of stream, which ends the loop.
	 */
	private void copyDataBase() throws IOException {

		InputStream myInput = getAssets().open(DB_NAME);
		String outFileName = DB_PATH+DB_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Wraps an IOException from the copy in an Error, so the copy failure leaves this method as an
	 * Error rather than as the declared IOException.
	 */
	public void createDataBase() throws IOException {

		try {
			copyDataBase();
		}
		catch (IOException e) {
			throw new Error("Error copying database");
		}
	}

	/**
	 * Copies the database, then scans every travel row by column position: 0 big code, 1 middle
	 * code, 2 small code, 3 title, 4 noview flag.
	 */
	public void loadData() {

		try {
			createDataBase();
		}
		catch (IOException ioe) {
			Toast.makeText(this, "DB 파일을 생성할 수 없습니다.", Toast.LENGTH_LONG).show();
		}

		listcount = 0;

		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH+DB_NAME, null, SQLiteDatabase.OPEN_READONLY);

			Cursor cursor = db.query("travel", new String[] {"*"}, null, null, null, null, null);
			// Ties the cursor to the activity lifecycle so the activity manages it after this
			// method returns.
			startManagingCursor(cursor);

			while (cursor.moveToNext()) {
				int _bigcode = cursor.getInt(0);
				int _middlecode = cursor.getInt(1);
				int _smallcode = cursor.getInt(2);
				String _title = cursor.getString(3);
				int _noview = cursor.getInt(4);

				// With area 18 and subarea 2, a row (18,0,0,"A",0) sets the title to "A" and a
				// later row (18,2,0,"B",0) makes it "A B"; the area row must come first in cursor
				// order, or the assignment here overwrites the appended part.
				if (_bigcode == Integer.parseInt(areaString)
						&& _middlecode == 0
						&& _smallcode == 0 && _noview == 0)
					titleString = _title;
				if (_bigcode == Integer.parseInt(areaString)
						&& _middlecode == Integer.parseInt(subAreaString)
						&& _smallcode == 0 && _noview == 0) {
					titleString += " "+_title;
					TextView mainTitle = (TextView)findViewById(R.id.title);
					mainTitle.setText(titleString);
				}

				// Only rows with all three codes nonzero and noview 0 become list entries, and
				// listcount counts them.
				if (_bigcode != 0 && _middlecode != 0
						&& _smallcode != 0 && _noview == 0) {
					bigList.add(_bigcode);
					middleList.add(_middlecode);
					smallList.add(_smallcode);
					titleList.add(_title);
					noviewList.add(_noview);

					listcount++;
				}
			}

			if (db != null){
				db.close();
			}
		}
		catch (Exception e) {
			Toast.makeText(this, "ERROR IN CODE:"+e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the decoded Bitmap, or null when the stream cannot be decoded or an IOException
	 * occurs; a malformed URL leaves myFileUrl null, so openConnection then throws, which the
	 * caller in the image thread catches.
	 */
	Bitmap downloadFile(String imageUrl) {
		URL myFileUrl = null;
		Bitmap bmImg = null;

		try {
			myFileUrl= new URL(imageUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {
			HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			conn.getContentLength();

			bmImg = BitmapFactory.decodeStream(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bmImg;
	}

	/**
	 * Finishes without calling setResult, so the calling activity receives RESULT_CANCELED and no
	 * data.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Prepares the player at most once; on an IOException mediaPlayer is set back to null, which
	 * makes playBeepSoundAndVibrate skip the sound.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// Makes the hardware volume keys adjust the music stream, the same stream the click
			// plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			// A raw resource lives inside the package file, so the player needs the descriptor
			// together with its start offset and length; the descriptor is closed once
			// setDataSource has taken it.
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.click);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Vibrates instead of playing the click when either the ring or the music volume is zero, and
	 * only if vibrate is set.
	 */
	private void playBeepSoundAndVibrate() {
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);

		if (audioService.getStreamVolume(AudioManager.STREAM_RING) == 0 ||
				audioService.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
			if (vibrate) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(VIBRATE_DURATION);
			}
		}
		else {
			if (playBeep && mediaPlayer != null) {
				mediaPlayer.start();
			}
		}
	}

	/**
	 * Rewinds the finished player to the start so the next start() plays the whole click again.
	 */
	private static class BeepListener implements OnCompletionListener {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	}

	/**
	 * The item count comes from subjectList; getView reads placeList and pointItemList at the same
	 * position, so those lists must be at least as long as subjectList.
	 */
	class IconicAdapter extends ArrayAdapter {
		Activity context;

		IconicAdapter(Activity context) {
			super(context, R.layout.search_list_item, subjectList);
			this.context=context;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row;
			LayoutInflater inflater = context.getLayoutInflater();
			// Inflates a fresh row for every call rather than reusing convertView.
			row = inflater.inflate(R.layout.search_list_item_multi, null);

			TextView txt_name = (TextView) row.findViewById(R.id.list_txt_name);
			txt_name.setText(subjectList.get(position));

			TextView txt_address = (TextView) row.findViewById(R.id.list_txt_address);
			txt_address.setText(placeList.get(position));

			TextView txt_point_item = (TextView) row.findViewById(R.id.list_txt_point_item);
			txt_point_item.setText(pointItemList.get(position));

			// With five rows and two bitmaps posted so far, rows 0 and 1 get an image and rows 2
			// to 4 keep the layout's default until more entries arrive.
			if (imageList.size() > position) {
				ImageView imageview = (ImageView) row.findViewById(R.id.list_image);
				imageview.setImageBitmap(imageList.get(position));
			}

			return(row);
		}
	}

	private class searchKeyword extends AsyncTask<String,Void,Void> {
		private ProgressDialog Dialog = new ProgressDialog(Search.this);
		/**
		 * Set only when URL encoding fails; onPostExecute then shows it instead of the list, while
		 * network and parse failures leave it empty and produce an empty list.
		 */
		private String errorString = "";

		protected void onPreExecute() {
			Dialog.setMessage("검색 중...");
			Dialog.show();

			// All result lists are emptied before a new search, on the UI thread once the list has
			// let go of the last adapter, so no adapter mixes rows from two queries. Each search
			// gets its own image list, which the last search's image thread can no longer reach.
			if (list != null) list.setAdapter(null);
			subjectList.clear();
			imageURLList.clear();
			numberList.clear();
			placeList.clear();
			pointItemList.clear();
			imageList = new ArrayList<Bitmap>();
			typeList.clear();
			busiTypeList.clear();
			themaList.clear();
			upsoList.clear();
			detailUrlList.clear();
			latitudeList.clear();
			longitudeList.clear();
			telList.clear();
		}

		/**
		 * Runs off the UI thread and fills the activity's lists directly; they are not shown while
		 * this runs, because onPreExecute detached the old adapter and the new one is bound only
		 * in onPostExecute.
		 */
		protected Void doInBackground(String... urls) {

			XmlPullParserFactory factory = null;
			XmlPullParser parser = null;
			String requestURL = "";
			String responseString = "";
			DefaultHttpClient httpClient = null;

			String encodedKeyword = "";
			try {
				// Spaces become '+' and non-ASCII characters become percent-escaped UTF-8 bytes,
				// so "a b" is sent as "a+b".
				encodedKeyword = URLEncoder.encode(keywordString, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				errorString = e.toString();
			}

			String gun = "";
			try {
				gun = URLEncoder.encode("약속플랫폼", "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				errorString = e.toString();
			}

			requestURL =
					"http://m.search-service.example/app_get_search_all_list_new.asp?gun="+gun+"&kw="+encodedKeyword;

			HttpParams params = new BasicHttpParams();
			httpClient = new DefaultHttpClient(params);
			HttpGet request = new HttpGet(requestURL);

			try {
				HttpResponse response = httpClient.execute(request);
				HttpEntity entity = response.getEntity();

				// On any failure responseString stays "", the parser gets no content, and the
				// lists stay empty.
				responseString = EntityUtils.toString(entity, "UTF-8");
			}
			catch (Exception e) {
			}

			try {
				factory = XmlPullParserFactory.newInstance();
				// With namespaces on, getName returns the local name without a prefix, which is
				// what the tag comparisons below match.
				factory.setNamespaceAware(true);
				parser = factory.newPullParser();

				parser.setInput(new StringReader(responseString));

			    int eventType = parser.getEventType();

			    while (eventType != XmlPullParser.END_DOCUMENT){
			        if(eventType == XmlPullParser.START_DOCUMENT) {
			            System.out.println("Start document");
			        }
			        else if(eventType == XmlPullParser.END_DOCUMENT) {
			            System.out.println("End document");
			        }
			        else if(eventType == XmlPullParser.START_TAG) {
				            // nextText reads the element's text and leaves the parser on its
				            // END_TAG; tags not named here, such as item wrappers, are skipped.
				            if (parser.getName().equals("subject"))
				            	subjectList.add(parser.nextText());
				            else if (parser.getName().equals("place"))
				            	placeList.add(parser.nextText());
				            else if (parser.getName().equals("number"))
				            	numberList.add(parser.nextText());
				            else if (parser.getName().equals("image"))
				            	imageURLList.add(parser.nextText());
				            else if (parser.getName().equals("point_item"))
				            	pointItemList.add(parser.nextText());
				            else if (parser.getName().equals("type"))
				            	typeList.add(parser.nextText());
				            else if (parser.getName().equals("busiType"))
				            	busiTypeList.add(parser.nextText());
				            else if (parser.getName().equals("thema"))
				            	themaList.add(parser.nextText());
				            else if (parser.getName().equals("upso"))
				            	upsoList.add(parser.nextText());
				            else if (parser.getName().equals("detailUrl"))
				            	detailUrlList.add(parser.nextText());
				            else if (parser.getName().equals("latitude"))
				            	latitudeList.add(parser.nextText());
				            else if (parser.getName().equals("longitude"))
				            	longitudeList.add(parser.nextText());
				            else if (parser.getName().equals("tel"))
				            	telList.add(parser.nextText());
				    }
				    else if(eventType == XmlPullParser.END_TAG) {
				            System.out.println("End tag "+parser.getName());
				    }
				    eventType = parser.next();
				}
			}
			catch (Exception e) {

			}

			return null;
		}
		/**
		 * Runs on the UI thread, so the dialog, the list and the adapter can be touched here.
		 */
		protected void onPostExecute(Void unused) {
			Dialog.dismiss();
			if (errorString.length() > 0) {
				Toast.makeText(getBaseContext(), errorString, Toast.LENGTH_LONG).show();
			}
			else {
				// Kept in the list field so the next search's onPreExecute can detach this
				// adapter.
				list = (ListView) findViewById(R.id.list);
				IconicAdapter adapter = new IconicAdapter(Search.this);
				list.setAdapter(adapter);
				list.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {

						// Only type "C" rows react to a tap; the result carries DETAIL_VIEW and
						// that row's number, and the activity then finishes.
						if (typeList.get(position).equals("C")) {
							Uri menuUri = Uri.parse("content://menu/restart");
							Intent intent = new Intent(null, menuUri);
							intent.putExtra("rtMenuValue", "DETAIL_VIEW");
							intent.putExtra("rtContentNumValue", numberList.get(position));

							Search.this.setResult(RESULT_OK, intent);

							finish();
						}
					}
				});

				// The thread reads this search's rows from copies, since a new search clears the
				// lists.
				final ArrayList<String> urls = new ArrayList<String>(imageURLList);
				final ArrayList<String> types = new ArrayList<String>(typeList);
				// This is the same list object the adapter reads, not a copy; the next search
				// replaces imageList, so posts that arrive late from this thread land in the old
				// list.
				final ArrayList<Bitmap> images = imageList;
				Runnable run = new Runnable() {
					public void run() {
						// Every row gets one entry, in row order: the bitmap of a type C row,
						// a bundled icon for a T, S, F or L row, and null for the rest or a
						// failed download.
						for (int i=0;i<urls.size();i++) {
							Bitmap entry = null;
							// types and urls must be the same length, since both are indexed by i
							// up to urls.size().
							if (types.get(i).equals("C")) {
								try
								{
									entry = downloadFile(urls.get(i));
								}
								catch (Exception e) {
								}
							} else if (types.get(i).equals("T")) {
								BitmapDrawable img = (BitmapDrawable)getResources().getDrawable(R.drawable.map_icon4);
								entry = img.getBitmap();
							} else if (types.get(i).equals("S")) {
								BitmapDrawable img = (BitmapDrawable)getResources().getDrawable(R.drawable.map_icon2);
								entry = img.getBitmap();
							} else if (types.get(i).equals("F")) {
								BitmapDrawable img = (BitmapDrawable)getResources().getDrawable(R.drawable.map_icon1);
								entry = img.getBitmap();
							} else if (types.get(i).equals("L")) {
								BitmapDrawable img = (BitmapDrawable)getResources().getDrawable(R.drawable.map_icon3);
								entry = img.getBitmap();
							}

							// Views and the adapter's lists may only be touched on the UI
							// thread, so each entry is added and redrawn through the handler.
							final Bitmap img = entry;
							mHandler.post(new Runnable() {
								public void run() {
									images.add(img);
									list.invalidateViews();
								}
							});
						}
					}
				};

				// Runs the image loop on a plain thread, so downloads do not block the UI thread
				// that shows the list.
				Thread thread = new Thread(run);
				thread.start();
			}
		 }
	}
}
