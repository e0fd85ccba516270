/*
 * Runs a home screen of category buttons backed by a bundled SQLite table, a keyword search screen
 * and a QR scanning flow, all in one activity that swaps layouts with setContentView. onCreate
 * copies the database asset to external storage and loads its rows into parallel lists whose fixed
 * indexes the buttons read. It also shows an event button while today falls inside a fixed date
 * window. Touches on a bottom strip, results from child screens and the back key move between
 * home, scan and search, and the home-screen paths bind every button again because setContentView
 * creates new views. A scanned URL goes through check, which either opens it directly or asks a
 * server through checkURL and routes the reply to setQrcode. The search screen fetches XML results
 * through searchKeyword and fills its list, while row images load on a separate thread.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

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
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TravelCategory extends Activity {
	
	/**
	 * Created while the activity is constructed on the main thread, so Runnables the image thread
	 * posts through it run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Null until the first search result arrives; a later search detaches its adapter before the
	 * shared result lists are cleared.
	 */
	private ListView list;

	private static final int MAP  = 1;
	private static final int CONTENTS  = 1;
	private static final int HOMEPAGE  = 2;
	/**
	 * Request code for every WebBrowser launch in this class.
	 */
	private static final int WEBBROWSER  = 3;							
	/**
	 * Handled in the same branch as IntentIntegrator's own request code.
	 */
	private static final int QRCODE_SCAN  = 20;							
	/**
	 * 0 is home, 1 a scan started, 2 the search screen, 3 contact; onBackPressed returns home only
	 * from 2 and 3.
	 */
	private int currentMode = 0;
	/**
	 * Written on the UI thread before a searchKeyword task starts, and read by that task's
	 * doInBackground.
	 */
	private String keywordString = ""; 
	
	/**
	 * Per-result lists filled by searchKeyword from the XML reply, one entry per tag occurrence,
	 * and read by position in IconicAdapter2 and the result click handler.
	 */
	private ArrayList<String> subjectList;	
	private ArrayList<String> imageURLList;
	private ArrayList<String> numberList;
	private ArrayList<String> placeList;
	private ArrayList<String> pointItemList;
	/**
	 * Replaced with a new list at each search and filled in result order by posts from the image
	 * thread.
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
	 * Parallel lists built once by loadData, one entry per qualifying table row; the home buttons
	 * read fixed indexes of them.
	 */
	private ArrayList<String> titleList;	
	private ArrayList<Integer> bigList;
	private ArrayList<Integer> middleList;
	private ArrayList<Integer> smallList;
	private ArrayList<Integer> noviewList;
	
	/**
	 * Ends equal to the size of each of the five category lists.
	 */
	private int listcount = 0;
	private int currentPos = 0;
	/**
	 * Ids that loadData parses as ints and matches against the table's first two columns to build
	 * the header title.
	 */
	private String areaString = "";
	private String subAreaString = "";
	private String titleString = "";
	/**
	 * Either 1 or 1.5; 1.5 selects the _720 layouts and scales the bottom-strip touch zones.
	 */
	private double resolutionRatio = 1;
	/**
	 * TRUE or FALSE, set once in onCreate and read whenever the home layout is rebuilt.
	 */
	private String isEventString = "FALSE";

	private MediaPlayer mediaPlayer;
	private boolean playBeep = true;
	/**
	 * Click volume on MediaPlayer's 0 to 1 scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate = true;
	private final MediaPlayer.OnCompletionListener beepListener = new BeepListener();
	private static final int SEARCH_LOCATION = 11;
	private static final int DETAIL_VIEW = 10;
	private static final int SEARCH_LIST = 1;
	/**
	 * Vibration length in milliseconds, used when a stream is silent.
	 */
	private static final long VIBRATE_DURATION = 50L;
	
	/**
	 * loadData writes the bundled database to this path and opens it from the same path.
	 */
	private static String DB_PATH = "/sdcard/";
	private static String DB_NAME = "platform.sqlite";
	/**
	 * Fields of the last checkURL reply; its onPreExecute clears them and its onPostExecute reads
	 * them after the background parse.
	 */
	private String currentId = "";
	private String currentQRCode = "";
	private String currentContents = "";
	private String currentSeqNo = "";
	private String directURL = "";
	private String currentImageURL = "";
	private String currentTitle = "";
    

	/**
	 * Returns the whole days from begin to end, both yyyyMMdd strings in the default time zone;
	 * positive when end is later. The millisecond gap is divided by 86,400,000 with integer
	 * division, so any part day is dropped toward zero. A string that does not parse throws
	 * ParseException to the caller.
	 */
	public static long diffOfDate(String begin, String end) throws Exception 
	{ 
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd"); 

			Date beginDate = formatter.parse(begin); 
			Date endDate   = formatter.parse(end); 

			long diff      = endDate.getTime() - beginDate.getTime(); 
			// Example: begin one day before end gives 86,400,000 / 86,400,000 = 1; swapping the
			// two gives -1.
			long diffDays  = diff / (24 * 60 * 60 * 1000);

			return diffDays; 
	} 
    
    /**
     * Sets the layout for this screen size, loads the category rows, checks the event window and
     * binds the fifteen home buttons.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
		
        // The display size in pixels picks one of the two layout sets and the scale for the touch
        // zones in onTouchEvent.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width=dm.widthPixels; //단말의 폭
        int height=dm.heightPixels; //단말의 높이

        // Only two sizes get the 1.5 ratio: width 720 to 800 at height 1280, or exactly 800 by
        // 1232; every other screen keeps 1. Example: 720x1280 gives 1.5, 1080x1920 gives 1.
        if(width >= 720 && width <= 800 && height == 1280)
        {
        	resolutionRatio = 1.5;
        }
        else if(width == 800 && height == 1232)
        {
        	resolutionRatio = 1.5;
        }
        
        // The ratio only ever holds the exact values 1 and 1.5, so the == tests here and elsewhere
        // compare against assigned constants.
        if(resolutionRatio == 1.5)
        {
        	setContentView(R.layout.travel_category3_720);
        }
        else
        {
        	setContentView(R.layout.travel_category3);
        }
		
		// loadData matches these against the table to compose the header text.
		areaString = "18";
		subAreaString = "2";

		// The lists must exist before loadData and before any search, since both only add to them.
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
		
		// loadData runs after setContentView because it writes the header text into R.id.title of
		// the current layout, and before any click because every button reads its lists.
		initBeepSound();
		loadData();

		// A date that fails to parse lands in the empty catch, leaving the event button as the
		// layout declares it and isEventString at FALSE.
		try 
		{
			// Today's date in the same yyyyMMdd form diffOfDate parses.
			SimpleDateFormat formatter = new SimpleDateFormat ( "yyyyMMdd", Locale.KOREA );
			Date currentTime = new Date ();
			String currentString = formatter.format(currentTime);

			// start counts the days from today to the window's first day, end the days from today
			// to its last day.
			long start = diffOfDate(currentString, "20130104"); 
			long end = diffOfDate(currentString, "20130203"); 

			// Today lies inside the window, ends included, when the first day is today or earlier
			// (start <= 0) and the last day is today or later (end >= 0). Example: on the first
			// day start is 0 and end is positive, so the event opens.
			if(start <= 0 && end >= 0)
			{
				// The Event screen opens at once on top of this one, and the button below lets the
				// user reopen it.
				Intent intent = new Intent(this, Event.class);
				startActivity(intent);
				// Remembered so that the layout rebuilds in onTouchEvent, onActivityResult and
				// onBackPressed show or hide the button the same way.
				isEventString = "TRUE";

				ImageView eventButton = (ImageView)findViewById(R.id.event_button);
				eventButton.setVisibility(View.VISIBLE);
				eventButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(TravelCategory.this, Event.class);
						startActivity(intent);
					}
				});
			}
			else
			{
				isEventString = "FALSE";

				// Outside the window the button is set to GONE, so it takes no space in the
				// layout.
				ImageView eventButton = (ImageView)findViewById(R.id.event_button);
				eventButton.setVisibility(View.GONE);
			}
		} 
		catch (Exception e) 
		{
		}

		((TextView)findViewById(R.id.button01)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				// Each category button opens SearchList with a parent value of 1 and one loadData
				// row's three ids and title; its result returns under SEARCH_LIST. This one reads
				// row 0.
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				// String.valueOf turns the int ids into the string extras SearchList receives.
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(0)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(0)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(0)));
				intent.putExtra("etTitleValue",titleList.get(0));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});
		

		((TextView)findViewById(R.id.button02)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(1)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(1)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(1)));
				intent.putExtra("etTitleValue",titleList.get(1));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});
		
		
		((TextView)findViewById(R.id.button03)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				// The buttons do not follow row order: button03 reads row 12, button04 row 8,
				// button05 to button10 rows 2 to 7, button11 row 9, button13 and button14 rows 10
				// and 11, button15 row 13. With fewer than 14 qualifying rows, a click that reads
				// past the end throws IndexOutOfBoundsException.
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(12)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(12)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(12)));
				intent.putExtra("etTitleValue",titleList.get(12));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});

		((TextView)findViewById(R.id.button04)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(8)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(8)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(8)));
				intent.putExtra("etTitleValue",titleList.get(8));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});

		((TextView)findViewById(R.id.button05)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(2)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(2)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(2)));
				intent.putExtra("etTitleValue",titleList.get(2));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});

		((TextView)findViewById(R.id.button06)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(3)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(3)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(3)));
				intent.putExtra("etTitleValue",titleList.get(3));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});

		((TextView)findViewById(R.id.button07)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(4)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(4)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(4)));
				intent.putExtra("etTitleValue",titleList.get(4));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});

		((TextView)findViewById(R.id.button08)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(5)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(5)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(5)));
				intent.putExtra("etTitleValue",titleList.get(5));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});
		
		((TextView)findViewById(R.id.button09)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(6)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(6)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(6)));
				intent.putExtra("etTitleValue",titleList.get(6));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});
		
		((TextView)findViewById(R.id.button10)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(7)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(7)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(7)));
				intent.putExtra("etTitleValue",titleList.get(7));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});
		
		((TextView)findViewById(R.id.button11)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(9)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(9)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(9)));
				intent.putExtra("etTitleValue",titleList.get(9));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});

		((TextView)findViewById(R.id.button12)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				// button12 takes no row from the table and sends fixed ids and a fixed title
				// instead.
				intent.putExtra("etAreaValue","18");
				intent.putExtra("etSubAreaValue","2");
				intent.putExtra("etCategoryValue","17");
				intent.putExtra("etTitleValue","촬영지");
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});		

		((TextView)findViewById(R.id.button13)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(10)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(10)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(10)));
				intent.putExtra("etTitleValue",titleList.get(10));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});
		
		((TextView)findViewById(R.id.button14)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(11)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(11)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(11)));
				intent.putExtra("etTitleValue",titleList.get(11));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});

		((TextView)findViewById(R.id.button15)).setOnClickListener(new TextView.OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				Intent intent = new Intent(TravelCategory.this, SearchList.class);
				intent.putExtra("etParentValue","1");
				intent.putExtra("etAreaValue",String.valueOf(bigList.get(13)));
				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(13)));
				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(13)));
				intent.putExtra("etTitleValue",titleList.get(13));
				startActivityForResult(intent, SEARCH_LIST);
			} 
		});
    }
    
    /**
     * Reports whether the database file at DB_PATH + DB_NAME opens; a failed open leaves checkDB
     * null and gives false, and a successful one is closed before returning true.
     */
    private boolean checkDataBase()
    {
    	SQLiteDatabase checkDB = null;

    	try
    	{
    		String myPath = DB_PATH + DB_NAME;
    		// OPEN_READONLY keeps the check from creating or changing the file.
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}
    	catch (SQLiteException e)
    	{
    	}

    	if(checkDB != null)
    	{
    		checkDB.close();
	    	return true;
    	}
    	else
    	{
    		return false;
    	}
    }

    private void copyDataBase() throws IOException
    {
    	// Copies the bundled asset of the same name over the file on external storage, truncating
    	// any earlier copy, 1 KB at a time.
    	InputStream myInput = getAssets().open(DB_NAME);
    	String outFileName = DB_PATH + DB_NAME;	
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	byte[] buffer = new byte[1024];

    	int length;
    	// read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
    	while ((length = myInput.read(buffer))>0)
    	{
    		myOutput.write(buffer, 0, length);
    	}

    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }
    
    /**
     * Passes a failed copy on to the IOException catch in loadData, which shows the toast.
     */
    public void createDataBase() throws IOException
    {
		try {
			this.copyDataBase();
		} 
		catch (IOException e) 
		{	
			// The cause is kept so the original I/O message stays attached.
			throw new IOException("Error copying database", e);
		}
    }

    /**
     * Builds the category rows and the header title from the travel table, after replacing the
     * on-disk database with the bundled one. Called once from onCreate; a second call would append
     * every row again, since the lists are not cleared here.
     */
    public void loadData()
    {
    	try 
    	{
    		// A failed copy only shows a toast; the method still tries to open whatever file is
    		// already at the path.
    		createDataBase();
    	} 
    	catch(IOException e) 
    	{
    		Toast.makeText(this, "DB 파일을 생성할 수 없습니다.", Toast.LENGTH_LONG).show();
    	}

        listcount = 0;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            String myPath = DB_PATH + DB_NAME;
            // Opened read-only; the copy above has just replaced the file.
            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

            // Reads every column of every row with no ORDER BY, so list indexes follow the table's
            // stored row order. Columns are read by position: 0 to 2 are the three ids, 3 the
            // title, 4 the noview flag.
            cursor = db.query("travel", new String[] { "*" }, null, null, null, null, null);
            startManagingCursor(cursor);
            while (cursor.moveToNext()) 
            {
	            int big = cursor.getInt(0);
	            int middle = cursor.getInt(1);
	            int small = cursor.getInt(2);
	            final String title = cursor.getString(3);
	            final int noview = cursor.getInt(4);
	            
	            // The area's own row, with middle and small both 0, starts the header title.
	            if(big == Integer.parseInt(areaString) && middle == 0 && small == 0 && noview == 0)
	            {
	            	titleString = title;
	            }

	            // The sub-area row appends its title after a space and shows the result, so it
	            // must come after the area row. Example: area row A then sub-area row B shows A B;
	            // in the other order the view shows a space then B, and the later area row resets
	            // titleString without updating the view.
	            if(big == Integer.parseInt(areaString) && middle == Integer.parseInt(subAreaString) && small == 0 && noview == 0)
	            {
	            	titleString = titleString + " " + title;
	            	((TextView)findViewById(R.id.title)).setText(titleString);
	            }

	            // Only rows with all three ids set and noview 0 become category entries; their
	            // position in these lists is the index the home buttons use.
	            if (big != 0 && middle != 0 && small != 0 && noview == 0)
	            {
	            	bigList.add(big);
	            	middleList.add(middle);
	            	smallList.add(small);
	            	titleList.add(title);
	            	noviewList.add(noview);
	            	++listcount;
	            }
            }

            // The cursor is closed with its database, so the activity must not requery it later.
            stopManagingCursor(cursor);
            // The cursor is closed before its database.
            cursor.close();
            if(db != null)
            {
            	db.close();
            }
        } 
        catch (Exception e) 
        {
        	// Any failure while opening or reading, including the NumberFormatException a
        	// non-numeric areaString would cause, shows as a toast; rows read before it stay in
        	// the lists.
        	Toast.makeText(this, "ERROR IN CODE:" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Handles taps on the bottom menu strip, which arrive here only when no view in the layout
	 * consumed the touch. Only ACTION_DOWN is checked, and every event still goes to the
	 * superclass.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Bottom menu areas: home, QR scan, search
		if(event.getAction() == MotionEvent.ACTION_DOWN)	
		{
			// The strip spans y from 715 to 800 base pixels and splits into three 160-pixel zones
			// for home, scan and search, all scaled by resolutionRatio. Example at 1.5: y 1072.5
			// to 1200, home x 0 to 240, scan 240 to 480, search 480 to 720. A tap on a shared edge
			// goes to the earlier zone, since the tests run in order.
			if(x >= 0 && y >= (715 * resolutionRatio) && x <= (160 * resolutionRatio) && y <= (800 * resolutionRatio))
			{
				playBeepSoundAndVibrate();

				// setContentView makes a fresh view tree, so the event button and every category
				// listener below must be bound again; this set repeats onCreate's.
				if(resolutionRatio == 1.5)
				{
					setContentView(R.layout.travel_category3_720);
				}
				else
				{
					setContentView(R.layout.travel_category3);
				}

				// isEventString was fixed in onCreate, so the button matches the state chosen at
				// launch.
				if(isEventString.equals("TRUE"))
				{
					ImageView eventButton = (ImageView)findViewById(R.id.event_button);
					eventButton.setVisibility(View.VISIBLE);
					eventButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(TravelCategory.this, Event.class);
							startActivity(intent);
						}
					});
				}
				else
				{
					ImageView eventButton = (ImageView)findViewById(R.id.event_button);
					eventButton.setVisibility(View.GONE);
				}

				((TextView)findViewById(R.id.button01)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(0)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(0)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(0)));
						intent.putExtra("etTitleValue",titleList.get(0));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button02)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(1)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(1)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(1)));
						intent.putExtra("etTitleValue",titleList.get(1));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button03)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(12)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(12)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(12)));
						intent.putExtra("etTitleValue",titleList.get(12));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button04)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(8)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(8)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(8)));
						intent.putExtra("etTitleValue",titleList.get(8));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button05)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(2)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(2)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(2)));
						intent.putExtra("etTitleValue",titleList.get(2));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button06)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(3)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(3)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(3)));
						intent.putExtra("etTitleValue",titleList.get(3));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button07)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(4)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(4)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(4)));
						intent.putExtra("etTitleValue",titleList.get(4));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button08)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(5)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(5)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(5)));
						intent.putExtra("etTitleValue",titleList.get(5));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button09)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(6)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(6)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(6)));
						intent.putExtra("etTitleValue",titleList.get(6));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button10)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(7)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(7)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(7)));
						intent.putExtra("etTitleValue",titleList.get(7));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button11)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(9)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(9)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(9)));
						intent.putExtra("etTitleValue",titleList.get(9));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button12)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue","18");
						intent.putExtra("etSubAreaValue","2");
						intent.putExtra("etCategoryValue","17");
						intent.putExtra("etTitleValue","촬영지");
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button13)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(10)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(10)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(10)));
						intent.putExtra("etTitleValue",titleList.get(10));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});
				
				((TextView)findViewById(R.id.button14)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(11)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(11)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(11)));
						intent.putExtra("etTitleValue",titleList.get(11));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				((TextView)findViewById(R.id.button15)).setOnClickListener(new TextView.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						Intent intent = new Intent(TravelCategory.this, SearchList.class);
						intent.putExtra("etParentValue","1");
						intent.putExtra("etAreaValue",String.valueOf(bigList.get(13)));
						intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(13)));
						intent.putExtra("etCategoryValue",String.valueOf(smallList.get(13)));
						intent.putExtra("etTitleValue",titleList.get(13));
						startActivityForResult(intent, SEARCH_LIST);
					} 
				});

				// Mode 0 marks the home screen, so the back key finishes the activity from here.
				currentMode = 0;
			}
			else if(x >= (160 * resolutionRatio) && y >= (715 * resolutionRatio) && x <= (320 * resolutionRatio) && y <= (800 * resolutionRatio))
			{
				playBeepSoundAndVibrate();

		        // Starts the scan with the app's CaptureActivity on camera 0; the library beep is
		        // off because playBeepSoundAndVibrate already gave feedback. The result returns to
		        // onActivityResult under IntentIntegrator.REQUEST_CODE.
		        IntentIntegrator integrator = new IntentIntegrator(this);
		        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
		        integrator.setPrompt("Scan");
		        integrator.setCameraId(0);
		        integrator.setBeepEnabled(false);
		        integrator.setBarcodeImageEnabled(false);
		        integrator.setCaptureActivity(CaptureActivity.class);
		        integrator.initiateScan();

		        // Mode 1 is not one onBackPressed returns home from, so back after a scan finishes
		        // the activity.
		        currentMode = 1;
			}
			else if(x >= (320 * resolutionRatio) && y >= (715 * resolutionRatio) && x <= (480 * resolutionRatio) && y <= (800 * resolutionRatio))
			{
				playBeepSoundAndVibrate();

				// Switches to the search layout; mode 2 below lets the back key return home.
				if(resolutionRatio == 1.5)
				{
					setContentView(R.layout.search_720);
				}
				else
				{
					setContentView(R.layout.search);
				}

				((Button)findViewById(R.id.search)).setOnClickListener(new Button.OnClickListener() 
				{ 
					public void onClick(View v) 
					{
						EditText keywordEdt = (EditText)findViewById(R.id.keyword);

						// An empty keyword does nothing; otherwise the text goes into
						// keywordString before the task starts, because doInBackground reads that
						// field rather than its argument.
						if(keywordEdt.getText().toString().length() > 0)
						{
							keywordString = keywordEdt.getText().toString();
							new searchKeyword().execute("");
						}
					} 
				});

				currentMode = 2;

				EditText keywordEdt = 	(EditText)findViewById(R.id.keyword);
				keywordEdt.setFocusable(true);
				keywordEdt.setFocusableInTouchMode(true);
				// Focus goes to the keyword box and the soft keyboard is toggled, which shows it
				// while it is hidden.
				keywordEdt.requestFocus();
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0); 
			}
		}
        return super.onTouchEvent(event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    switch (requestCode) {
		    // Both codes are handled alike, so a scan started with either lands here.
		    case QRCODE_SCAN:
			case IntentIntegrator.REQUEST_CODE: {
				if (resultCode == RESULT_OK) {
					// A null contents value means no code was read and only the home layout is set
					// again; anything else goes to check.
					IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
					String qrNumString = scanResult.getContents();

					if(qrNumString == null)
					{
						if(resolutionRatio == 1.5)
						{
							setContentView(R.layout.travel_category3_720);
						}
						else
						{
							setContentView(R.layout.travel_category3);
						}
					}
					else
					{
		                check(qrNumString);
					}
				}
				break;
			}
			// QRCodeItemView returns under HOMEPAGE and DetailView under DETAIL_VIEW; both hand
			// their rtReturnValue and rtURLValue extras to setQrcode, which calls equals on the
			// first, so a RESULT_OK reply must carry it.
			case HOMEPAGE:
			case DETAIL_VIEW:
				if (resultCode == RESULT_OK) {
					setQrcode(intent.getStringExtra("rtReturnValue"), intent.getStringExtra("rtURLValue"));
				}
				break;
			// SearchList reports in rtMenuValue which bottom menu item the user chose there; each
			// value repeats the matching bottom-strip action.
			case SEARCH_LIST:
			{
				if(resultCode == RESULT_OK) 
				{
					// getStringExtra gives null when SearchList set no menu value, and then only
					// the home layout is set again.
					String rtMenuValue = intent.getStringExtra("rtMenuValue");
					
					if(rtMenuValue == null)
					{
						if(resolutionRatio == 1.5)
						{
							setContentView(R.layout.travel_category3_720);
						}
						else
						{
							setContentView(R.layout.travel_category3);
						}
					}
					else if(rtMenuValue.equals("HOME"))
					{
						// HOME rebuilds the home screen exactly as onTouchEvent and onBackPressed
						// do.
						playBeepSoundAndVibrate();

						if(resolutionRatio == 1.5)
						{
							setContentView(R.layout.travel_category3_720);
						}
						else
						{
							setContentView(R.layout.travel_category3);
						}

						if(isEventString.equals("TRUE"))
						{
							ImageView eventButton = (ImageView)findViewById(R.id.event_button);
							eventButton.setVisibility(View.VISIBLE);
							eventButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(TravelCategory.this, Event.class);
									startActivity(intent);
								}
							});
						}
						else
						{
							ImageView eventButton = (ImageView)findViewById(R.id.event_button);
							eventButton.setVisibility(View.GONE);
						}

						((TextView)findViewById(R.id.button01)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(0)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(0)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(0)));
								intent.putExtra("etTitleValue",titleList.get(0));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button02)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(1)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(1)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(1)));
								intent.putExtra("etTitleValue",titleList.get(1));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button03)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(12)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(12)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(12)));
								intent.putExtra("etTitleValue",titleList.get(12));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button04)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(8)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(8)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(8)));
								intent.putExtra("etTitleValue",titleList.get(8));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button05)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(2)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(2)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(2)));
								intent.putExtra("etTitleValue",titleList.get(2));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button06)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(3)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(3)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(3)));
								intent.putExtra("etTitleValue",titleList.get(3));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button07)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(4)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(4)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(4)));
								intent.putExtra("etTitleValue",titleList.get(4));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button08)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(5)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(5)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(5)));
								intent.putExtra("etTitleValue",titleList.get(5));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button09)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(6)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(6)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(6)));
								intent.putExtra("etTitleValue",titleList.get(6));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button10)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(7)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(7)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(7)));
								intent.putExtra("etTitleValue",titleList.get(7));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button11)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(9)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(9)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(9)));
								intent.putExtra("etTitleValue",titleList.get(9));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button12)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue","18");
								intent.putExtra("etSubAreaValue","2");
								intent.putExtra("etCategoryValue","17");
								intent.putExtra("etTitleValue","촬영지");
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button13)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(10)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(10)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(10)));
								intent.putExtra("etTitleValue",titleList.get(10));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button14)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(11)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(11)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(11)));
								intent.putExtra("etTitleValue",titleList.get(11));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						((TextView)findViewById(R.id.button15)).setOnClickListener(new TextView.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								Intent intent = new Intent(TravelCategory.this, SearchList.class);
								intent.putExtra("etParentValue","1");
								intent.putExtra("etAreaValue",String.valueOf(bigList.get(13)));
								intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(13)));
								intent.putExtra("etCategoryValue",String.valueOf(smallList.get(13)));
								intent.putExtra("etTitleValue",titleList.get(13));
								startActivityForResult(intent, SEARCH_LIST);
							} 
						});

						// Back from here now finishes the activity.
						currentMode = 0;
					}
					else if(rtMenuValue.equals("QRCODE"))
					{
						playBeepSoundAndVibrate();
						
				        // Same scan setup as the bottom-strip scan zone.
				        IntentIntegrator integrator = new IntentIntegrator(this);
				        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
				        integrator.setPrompt("Scan");
				        integrator.setCameraId(0);
				        integrator.setBeepEnabled(false);
				        integrator.setBarcodeImageEnabled(false);
				        integrator.setCaptureActivity(CaptureActivity.class);
				        integrator.initiateScan();

				        currentMode = 1;
					}
					else if(rtMenuValue.equals("SEARCH"))
					{
						// Same search screen as the bottom-strip search zone, with its own
						// listener and keyboard focus.
						playBeepSoundAndVibrate();
						
						if(resolutionRatio == 1.5)
						{
							setContentView(R.layout.search_720);
						}
						else
						{
							setContentView(R.layout.search);
						}

						((Button)findViewById(R.id.search)).setOnClickListener(new Button.OnClickListener() 
						{ 
							public void onClick(View v) 
							{
								EditText keywordEdt = (EditText)findViewById(R.id.keyword);

								if(keywordEdt.getText().toString().length() > 0)
								{
									keywordString = keywordEdt.getText().toString();
									new searchKeyword().execute("");
								}
							} 
						});

						currentMode = 2;

						EditText keywordEdt = 	(EditText)findViewById(R.id.keyword);
						keywordEdt.setFocusable(true);
						keywordEdt.setFocusableInTouchMode(true);
						keywordEdt.requestFocus();
						((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0); 
					}
					else if(rtMenuValue.equals("CONTACT_US"))
					{
						// CONTACT_US only gives feedback and sets mode 3; the layout is not
						// changed here.
						playBeepSoundAndVibrate();
						
						currentMode = 3;
					}
				}
				break;
			}
	   }
	}
	
	/**
	 * Fetches an image over HTTP and decodes it, returning null when the connection or decoding
	 * fails. A malformed URL is only logged and leaves myFileUrl null, so openConnection then
	 * throws NullPointerException, which the IOException catch does not take; the image thread's
	 * own catch absorbs it.
	 */
	Bitmap downloadFile(String fileUrl) {
		URL myFileUrl = null;
		Bitmap bmp = null;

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
			InputStream inputstream = conn.getInputStream();
			bmp = BitmapFactory.decodeStream(inputstream);
		} catch (IOException ee) {
			ee.printStackTrace();
		}

		return bmp;
	}
	
    /**
     * The back key returns to home from search (2) or contact (3), rebuilding the home screen like
     * the other home paths; in modes 0 and 1 it finishes the activity.
     */
    @Override
    public void onBackPressed() {

    	if(currentMode == 2 || currentMode == 3)
    	{
    		if(resolutionRatio == 1.5)
    		{
    			setContentView(R.layout.travel_category3_720);
    		}
    		else
    		{
    			setContentView(R.layout.travel_category3);
    		}

			if(isEventString.equals("TRUE"))
			{
				ImageView eventButton = (ImageView)findViewById(R.id.event_button);
				eventButton.setVisibility(View.VISIBLE);
				eventButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(TravelCategory.this, Event.class);
						startActivity(intent);
					}
				});
			}
			else
			{
				ImageView eventButton = (ImageView)findViewById(R.id.event_button);
				eventButton.setVisibility(View.GONE);
			}

    		((TextView)findViewById(R.id.button01)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(0)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(0)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(0)));
    				intent.putExtra("etTitleValue",titleList.get(0));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button02)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(1)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(1)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(1)));
    				intent.putExtra("etTitleValue",titleList.get(1));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button03)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(12)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(12)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(12)));
    				intent.putExtra("etTitleValue",titleList.get(12));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button04)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(8)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(8)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(8)));
    				intent.putExtra("etTitleValue",titleList.get(8));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button05)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(2)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(2)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(2)));
    				intent.putExtra("etTitleValue",titleList.get(2));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button06)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(3)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(3)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(3)));
    				intent.putExtra("etTitleValue",titleList.get(3));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button07)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(4)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(4)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(4)));
    				intent.putExtra("etTitleValue",titleList.get(4));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button08)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(5)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(5)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(5)));
    				intent.putExtra("etTitleValue",titleList.get(5));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button09)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(6)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(6)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(6)));
    				intent.putExtra("etTitleValue",titleList.get(6));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button10)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(7)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(7)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(7)));
    				intent.putExtra("etTitleValue",titleList.get(7));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button11)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(9)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(9)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(9)));
    				intent.putExtra("etTitleValue",titleList.get(9));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button12)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue","18");
    				intent.putExtra("etSubAreaValue","2");
    				intent.putExtra("etCategoryValue","17");
    				intent.putExtra("etTitleValue","촬영지");
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button13)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(10)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(10)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(10)));
    				intent.putExtra("etTitleValue",titleList.get(10));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});
    		
    		((TextView)findViewById(R.id.button14)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(11)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(11)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(11)));
    				intent.putExtra("etTitleValue",titleList.get(11));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		((TextView)findViewById(R.id.button15)).setOnClickListener(new TextView.OnClickListener() 
    		{ 
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(TravelCategory.this, SearchList.class);
    				intent.putExtra("etParentValue","1");
    				intent.putExtra("etAreaValue",String.valueOf(bigList.get(13)));
    				intent.putExtra("etSubAreaValue",String.valueOf(middleList.get(13)));
    				intent.putExtra("etCategoryValue",String.valueOf(smallList.get(13)));
    				intent.putExtra("etTitleValue",titleList.get(13));
    				startActivityForResult(intent, SEARCH_LIST);
    			} 
    		});

    		// Home again, so a second back press finishes the activity.
    		currentMode = 0;
    	}
    	else
    	{
    	    finish();
    	}
    }
    
	/**
	 * Prepares the click sound once; the playBeep and null checks make later calls do nothing.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// Hardware volume keys then adjust the music stream, the one the player uses.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			// The raw resource opens as a descriptor into the package file, so the data source
			// needs its start offset and length; the descriptor can be closed once the source is
			// set.
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.click);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				// prepare is synchronous, so the sound is ready for start when this returns.
				mediaPlayer.prepare();
			} catch (IOException e) {
				// On failure the player is dropped, and playBeepSoundAndVibrate then skips the
				// sound.
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Static, so the listener keeps no reference to the activity.
	 */
	private static class BeepListener implements MediaPlayer.OnCompletionListener {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding on completion lets the next start play the click from its beginning.
			mediaPlayer.seekTo(0);
		}
	}

	/**
	 * Gives touch feedback: a 50 ms vibration when the ring or music stream volume is 0, otherwise
	 * the click sound. Example: ring volume 0 with music at 7 vibrates only; both above 0 plays
	 * the click.
	 */
	private void playBeepSoundAndVibrate() {
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		int soundVolume = audioService.getStreamVolume(AudioManager.STREAM_MUSIC);
		// ringerMode holds the ring stream's volume level, read the same way as the music volume.
		int ringerMode = audioService.getStreamVolume(AudioManager.STREAM_RING);
		if ((ringerMode == 0) || (soundVolume == 0)) {
			if (vibrate) {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(VIBRATE_DURATION);
			}
		} else {
			if (playBeep && mediaPlayer != null) {
				mediaPlayer.start();
			}
		}
	}

    public void check(String qrNumString)
    {
		String viewQuery = "";
		String v1Prefix = "";
		String productPrefix = "";
		String addrString = "";

		int isQrcode = 1;
		try 
		{ 
			addrString = qrNumString.substring(qrNumString.indexOf("http"), qrNumString.indexOf("\n")); 
		}
		catch(StringIndexOutOfBoundsException strException) 
		{ 
			try 
			{
		    	// Reached when there is no newline or the first newline precedes http; the rest of
		    	// the text, newlines included, goes to the line pass below.
		    	addrString = qrNumString.substring(qrNumString.indexOf("http"), qrNumString.length());
			} 
			catch(StringIndexOutOfBoundsException strException2) 
			{
				try
				{
					addrString = qrNumString.substring(qrNumString.indexOf("www."), qrNumString.indexOf("\n"));
				}
				catch(StringIndexOutOfBoundsException strException3)
				{
					try
					{
						addrString = qrNumString.substring(qrNumString.indexOf("www."), qrNumString.length());
					}
					catch(StringIndexOutOfBoundsException strException4)
					{
						// Only this last fallback clears the URL and marks the text as having
						// none.
						addrString = "";
						isQrcode = 0;
					}
				}
			}
		}

		StringTokenizer st = new StringTokenizer(addrString, "\n");

		while (st.hasMoreElements()) 
		{
			String line = st.nextToken();

			try
			{
				// Lines shorter than four characters throw here and are skipped.
				String lineStart = line.substring(0, 4);

				if(lineStart.equals("http")) 
				{
					addrString = line;
				}
				else if(lineStart.equals("www."))
				{
					addrString = "http://" + line;
				}
			}
			catch(StringIndexOutOfBoundsException strException)
			{
			}
		}

		Log.i("SCAN URL", addrString); 

		// 1 means a URL marker was found and addrString holds the chosen URL.
		if(isQrcode == 1)
		{
			if(addrString.length() > 0)
			{
				// A URL of 40 or fewer characters goes straight to WebBrowser, even one that
				// starts with the 36-character v1 prefix.
				if(addrString.length() > 40)
				{
					Log.i("LENGTH > 40", addrString); 

					String viewPrefix = "";
					String v1Query = "";

					// Prefixes and query tails used to recognise the known QR URL formats
					try
					{
						// The query cuts start one character before the end of each prefix, at
						// index 39 and 35, so they keep the prefix's final question mark and can
						// be appended to checkURL's endpoint as a query string.
						viewPrefix = addrString.substring(0, 40);
						v1Prefix = addrString.substring(0, 36);
						viewQuery = addrString.substring(39, addrString.length());
						v1Query = addrString.substring(35, addrString.length()); 
						// This throws for URLs of 41–54 characters. The earlier cuts are already
						// set by then, and productPrefix stays "", so the product branch cannot
						// match.
						productPrefix = addrString.substring(0, 55); 
					}
					catch (Exception e)
					{
						Log.e("", e.toString()); 
					}

					// Tests run in order and the first match wins: the 40-character view prefix,
					// the 36-character v1 prefix, the two shop-page patterns, then the
					// 55-character product prefix.
					if(viewPrefix.equals("http://www.qrco.example/qrcode/view.asp?")) 
					{
						Log.i("LENGTH > 40", "http://www.qrco.example/qrcode/view.asp?"); 

						// checkURL gets the query and the full scanned URL and asks the server
						// what the code points to.
						new checkURL().execute(viewQuery, addrString);
					}
					else if(v1Prefix.equals("http://www.qrcode.ne.kr/v1/view.asp?")) 
					{
						Log.i("LENGTH > 40", "http://www.qrcode.ne.kr/v1/view.asp?"); 

						new checkURL().execute(v1Query, addrString);
					}
					else if(addrString.matches("http://shop.mall.example/M_main_vd.asp?vcd=.*"))
					{
						// matches needs the pattern to cover the whole URL; these shop pages open
						// in the system browser through ACTION_VIEW.
						Log.i("LENGTH > 40", "http://shop.mall.example/M_main_vd.asp?vcd="); 

						Intent shopIntent = new Intent(Intent.ACTION_VIEW); 
						shopIntent.setData(Uri.parse(addrString));
						startActivity(shopIntent);
					}
					else if(addrString.matches(".*M_main_vd.asp.*"))
					{
						// Any URL containing M_main_vd.asp anywhere also goes to the system
						// browser.
						Log.i("LENGTH > 40", "http://shop.mall.example/M_main_vd.asp?vcd="); 

						Intent shopIntent = new Intent(Intent.ACTION_VIEW); 
						shopIntent.setData(Uri.parse(addrString));
						startActivity(shopIntent);
					}
					else if(productPrefix.equals("http://shop.mall.example/Shop/M_ViewProduct.asp?itemcd=")) 
					{
						Log.i("LENGTH > 40", "http://shop.mall.example/Shop/M_ViewProduct.asp?itemcd="); 

						Intent shopIntent = new Intent(Intent.ACTION_VIEW); 
						shopIntent.setData(Uri.parse(addrString));
						startActivity(shopIntent);
					}
					else
					{
						// Unrecognised long URLs open in the app's WebBrowser under the WEBBROWSER
						// request code.
						Log.i("LENGTH > 40", "ETC!!!!");

						Intent shopIntent = new Intent(this, WebBrowser.class);
						shopIntent.putExtra("etURLValue", addrString);
						startActivityForResult(shopIntent, WEBBROWSER);
					}
				}
				else
				{
					Log.i("LENGTH < 40", addrString); 

					Intent shopIntent = new Intent(this, WebBrowser.class);
					shopIntent.putExtra("etURLValue", addrString);
					startActivityForResult(shopIntent, WEBBROWSER);
				}
			}
			else
			{
				// Reached only when extraction produced an empty string.
				Toast.makeText(getBaseContext(), "QR코드에서 URL을 스캔하지 못했습니다.", Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// With no URL found, the whole scanned text is handed to WebBrowser unchanged.
			Intent shopIntent = new Intent(this, WebBrowser.class);
			shopIntent.putExtra("etURLValue", qrNumString);
			startActivityForResult(shopIntent, WEBBROWSER);
		}
    }

	/**
	 * "RESTART" rescans, "SHOPPING" opens a fixed category list, "DETAIL_VIEW" opens DetailView for
	 * the number and "HOMEPAGE_URL" opens the URL in WebBrowser. Any other key does nothing here.
	 */
	public void setQrcode(String returnValue, String returnString) {
		// Each screen opened here replies through onActivityResult, and HOMEPAGE and DETAIL_VIEW
		// replies re-enter this method, so a RESTART reply from DetailView starts another scan.
		if(returnValue.equals("RESTART"))
		{
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
			integrator.setPrompt("Scan");
			integrator.setCameraId(0);
			integrator.setBeepEnabled(false);
			integrator.setBarcodeImageEnabled(false);
			integrator.setCaptureActivity(CaptureActivity.class);
			integrator.initiateScan();
		}
		else if(returnValue.equals("SHOPPING"))
		{
			// SHOPPING sends fixed ids and a fixed title, not a loadData row.
			Intent intent = new Intent(this, SearchList.class);
			intent.putExtra("etParentValue","1");
			intent.putExtra("etAreaValue","2");
			intent.putExtra("etSubAreaValue","8");
			intent.putExtra("etCategoryValue","31");
			intent.putExtra("etTitleValue","영월군 쇼핑");
			startActivityForResult(intent, SEARCH_LIST);
		}
		else if(returnValue.equals("DETAIL_VIEW"))
		{
			// The intent comes from DetailView.forContent with the given value; the reply returns
			// under DETAIL_VIEW.
			startActivityForResult(DetailView.forContent(this, returnString), DETAIL_VIEW);
		}
		else if(returnValue.equals("HOMEPAGE_URL"))
		{
			// Opens returnString in WebBrowser; checkURL uses this for event pages named by
			// DirectURL.
			Intent intent = new Intent(this, WebBrowser.class);
			intent.putExtra("etURLValue", returnString);
			startActivityForResult(intent, WEBBROWSER);
		}
	}
	
    /**
     * Adapter for the search results, backed by subjectList; placeList and pointItemList are read
     * at the same position, so each needs at least as many entries as subjectList or getView
     * throws.
     */
    class IconicAdapter2 extends ArrayAdapter {
        Activity context;
  
        IconicAdapter2(Activity context) {
                // ArrayAdapter holds subjectList itself, so its count follows later changes to
                // that list.
                super(context, R.layout.search_list_item, subjectList);
                this.context=context;
        }
  
        /**
         * A new row is inflated on every call; convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater=context.getLayoutInflater();
                View row=null;
                
        		if(resolutionRatio == 1.5)
        		{
        			row=inflater.inflate(R.layout.search_list_item_720, null);
        		}
        		else
        		{
        			row=inflater.inflate(R.layout.search_list_item, null);
        		}
        		
                TextView name = (TextView)row.findViewById(R.id.list_txt_name);
        		name.setText(subjectList.get(position));

        		TextView place = (TextView)row.findViewById(R.id.list_txt_address);
        		place.setText(placeList.get(position));

        		TextView pointItem = (TextView)row.findViewById(R.id.list_txt_point_item);
        		pointItem.setText(pointItemList.get(position));

        		// The size check lets rows show before their image arrives; images are added one
        		// by one in result order, so position i gets its picture once entry i exists.
        		if(imageList.size() > position)
        		{
            			ImageView imageview = (ImageView)row.findViewById(R.id.list_image);
            			imageview.setImageBitmap(imageList.get(position));
        		}

                return(row);
        }
    }

    /**
     * Runs the keyword search. It clears the shared result lists on the UI thread, once the list
     * has let go of the last adapter, then fills them from the XML reply on the background thread.
     */
    private class searchKeyword extends AsyncTask<String, Void, Void> {

        private ProgressDialog Dialog = new ProgressDialog(TravelCategory.this);
        /**
         * Set by any encoding or network failure; onPostExecute then shows it and skips building
         * the list.
         */
        private String errorString = "";

        @Override
        protected void onPreExecute() 
        {
                // The dialog stays up until onPostExecute dismisses it.
                Dialog.setMessage("검색 중...");
                Dialog.show();

                // Each search gets its own image list, out of the last image thread's reach.
                if(list != null) list.setAdapter(null);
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

        @Override
        protected Void doInBackground(String... params) {
    	  	String xmlValue = "";

    		String encodedKeyword = "";
    		
			try {
				// The keyword is URL-encoded as UTF-8 before going into the query string.
				encodedKeyword = URLEncoder.encode(keywordString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				errorString = e.toString();
			}
			
    		String encodedGun = "";
    		
			try {
				// The gun value is a fixed string, encoded the same way.
				encodedGun = URLEncoder.encode("영주시", "UTF-8");
			} catch (UnsupportedEncodingException e) {
				errorString = e.toString();
			}
      				
            // The GET carries the fixed gun value and the keyword; the reply is read as XML.
            final String url = "http://m.qrco.example/app_get_search_all_list.asp?gun=" + encodedGun + "&kw=" + encodedKeyword;

            BasicHttpParams basicHttpParams = new BasicHttpParams();

            // A new client with default parameters is built for each search.
            HttpClient client = new DefaultHttpClient(basicHttpParams);
            HttpGet httpGet = new HttpGet(url);

            try 
            {
	            HttpResponse response = client.execute(httpGet);
	            HttpEntity entity = response.getEntity();
	            // The body is decoded as UTF-8; any failure leaves xmlValue empty and records the
	            // message.
	            xmlValue = EntityUtils.toString(entity, HTTP.UTF_8);
            } 
            catch (Exception e) 
            {
            	errorString = e.toString();
            }
            
            // Parse errors are swallowed, so a broken reply keeps whatever entries were added
            // before the error and raises no toast.
            try {			  
			// XML Parsing
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			// The whole reply is parsed from memory; an empty reply after a network failure adds
			// no entries.
			xpp.setInput( new StringReader(xmlValue));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) 
				{
					System.out.println("Start document");
				}
				else if(eventType == XmlPullParser.END_DOCUMENT) 
				{
					System.out.println("End document");
				}
				else if(eventType == XmlPullParser.START_TAG)
				{
					// Each recognised tag appends its text to its own list, so the lists line up
					// by result only when every result carries every tag once; a result missing
					// tel, for example, shifts every later tel by one.
					if(xpp.getName().equals("subject")) 
					{
						// nextText reads the element's text and leaves the parser on its end tag,
						// which the next() below steps past.
						subjectList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("place")) 
					{
						placeList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("number")) 
					{
						numberList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("image")) 
					{
						imageURLList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("point_item")) 
					{
						pointItemList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("type")) 
					{
						typeList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("busiType")) 
					{
						busiTypeList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("thema")) 
					{
						themaList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("upso")) 
					{
						upsoList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("detailUrl")) 
					{
						detailUrlList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("latitude")) 
					{
						latitudeList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("longitude")) 
					{
						longitudeList.add(xpp.nextText());
					}
					else if(xpp.getName().equals("tel")) 
					{
						telList.add(xpp.nextText());
					}
				} 
				else if(eventType == XmlPullParser.END_TAG)
				{
					System.out.println("End tag "+xpp.getName());
				} 
					eventType = xpp.next();
				}
            }
            catch (Exception e) 
            {
            }

		return null;
        }

        @Override
        protected void onPostExecute(Void unused) 
        {
                Dialog.dismiss();
                
            	// Any error shows a toast and leaves the list empty.
            	if(errorString.length() > 0)
            	{
                  Toast.makeText(getBaseContext(), errorString, Toast.LENGTH_LONG).show();
            	}
            	else
            	{
            	    // The list exists only in the search layout, so it is looked up here, once
            	    // results are in.
            	    list = (ListView)findViewById(R.id.list);
            	    IconicAdapter2 adapter2=new IconicAdapter2(TravelCategory.this);
	            	list.setAdapter(adapter2);
                
	            	list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	            	{
	            		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	            		{
	            			// Only results of type C open DetailView with their number; other
	            			// types do nothing on click.
	            			if(typeList.get(position).equals("C"))
	            			{
	            				Intent detailIntent = new Intent(TravelCategory.this, DetailView.class);
	            				detailIntent.putExtra("etContentTypeValue","1");
	            				detailIntent.putExtra("etContentNumberValue",numberList.get(position));
	            				detailIntent.putExtra("etCategoryNumberValue","");
	            				detailIntent.putExtra("etInfoNumberValue","");
	            				startActivityForResult(detailIntent, DETAIL_VIEW);
	            			}
	            		}
	            	});

	            	// Fetches row images off the UI thread, from copies of this search's rows, and
	            	// adds them to this search's image list in result order on the UI thread; a row
	            	// whose download fails, or of another type, gets null, so no image shifts.
	            	final ArrayList<String> urls = new ArrayList<String>(imageURLList);
	            	final ArrayList<String> types = new ArrayList<String>(typeList);
	            	final ArrayList<Bitmap> images = imageList;
	            	final Runnable r = new Runnable() 
	            	{ 
	            		public void run() 
	            		{
	            			// types must have at least as many entries as urls, or get(i) throws
	            			// and ends the thread.
	            			for(int i = 0; i < urls.size(); i++) 
	            			{ 
	            				Bitmap bmImg = null;
	            				// Type C images come from the network; T, S, F and L use bundled
	            				// map icons, and any other type gets null.
	            				if(types.get(i).equals("C"))
	            				{
	            					try
	            					{
		        						bmImg = downloadFile(urls.get(i));
	            					}
	            					catch (Exception e)
	            					{
	            					}
	            				}
	            				else if(types.get(i).equals("T"))
	            				{
		                            BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.map_icon4);
		                            bmImg = bd.getBitmap();
	            				}
	            				else if(types.get(i).equals("S"))
	            				{
		                            BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.map_icon2);
		                            bmImg = bd.getBitmap();
	            				}
	            				else if(types.get(i).equals("F"))
	            				{
		                            BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.map_icon1);
		                            bmImg = bd.getBitmap();
	            				}
	            				else if(types.get(i).equals("L"))
	            				{
		                            BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.map_icon3);
		                            bmImg = bd.getBitmap();
	            				}

	            				// A final copy lets the posted Runnable capture this iteration's
	            				// bitmap.
	            				final Bitmap image = bmImg;
	            				mHandler.post(new Runnable() 
	            				{
	            					public void run() 
	            					{
	            						// The entry and its redraw go to the UI thread, because
	            						// the adapter's list and the views may only be touched there.
	            						images.add(image);
	            						list.invalidateViews();
	            					}
	            				});
	            			}
	            		} 
	            	}; 
	            
	            	// The thread runs outside the AsyncTask, so downloads continue after
	            	// onPostExecute returns.
	            	new Thread(r).start();
            	}
        	}
        }

    /**
     * Adapter over titleList that shows one category title per row, with the 720 row layout at
     * ratio 1.5.
     */
    class IconicAdapter extends ArrayAdapter {
        Activity context;
  
        IconicAdapter(Activity context) {
                super(context, R.layout.travel_category_item, titleList);
                this.context=context;
        }
  
        /**
         * A fresh row is inflated on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater=context.getLayoutInflater();
                View row=null;
                
        		if(resolutionRatio == 1.5)
        		{
                    row=inflater.inflate(R.layout.travel_category_item_720, null);
        		}
        		else
        		{
                    row=inflater.inflate(R.layout.travel_category_item, null);
        		}
                
                TextView name = (TextView)row.findViewById(R.id.list_txt_name);
        		name.setText(titleList.get(position));
        		
                return(row);
        }
    }

    /**
     * Asks the server what a scanned view URL points to, then opens DetailView, QRCodeItemView or
     * WebBrowser depending on the reply's content and DirectURL fields.
     */
    private class checkURL extends AsyncTask<String, Void, Void> {

        private ProgressDialog Dialog = new ProgressDialog(TravelCategory.this);
        /**
         * Keeps the full scanned URL passed as the second argument.
         */
        private String fullURL = "";
        private String errorString = "";

        @Override
        protected void onPreExecute() 
        {
                Dialog.setMessage("QR코드 스캔 정보 로딩 중...");
                Dialog.show();

                // Nothing of the previous scan may drive which screen this one opens.
                currentTitle = "";
                currentId = "";
                currentSeqNo = "";
                currentQRCode = "";
                currentContents = "";
                directURL = "";
                currentImageURL = "";
        }

        @Override
        protected Void doInBackground(String... params) {
    	  	String xmlValue = "";
    	  	
    		String url = "";
    		
  	  		// params[0] begins with the question mark kept by check, so appending it forms the
  	  		// endpoint's query string.
  	  		url = "http://www.qrco.example/qrcode/app_get_view.asp" + params[0];

            Log.i("QRCODE_SCAN!!!!!", url);
            
            // params[1] is the full scanned URL from check.
            fullURL = params[1];
            
            BasicHttpParams basicHttpParams = new BasicHttpParams();
            
            HttpClient client = new DefaultHttpClient(basicHttpParams);
            HttpGet httpGet = new HttpGet(url);
            
            try 
            {
	            HttpResponse response = client.execute(httpGet);
	            HttpEntity entity = response.getEntity();
	            // A network failure is recorded and leaves xmlValue empty.
	            xmlValue = EntityUtils.toString(entity, HTTP.UTF_8);
            } 
            catch (Exception e) 
            {
            	errorString = e.toString();
            }
            
            // As in searchKeyword, parse errors are swallowed and fields read before the error
            // keep their values.
            try {			  
			// XML Parsing
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput( new StringReader(xmlValue));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) 
				{
					System.out.println("Start document");
				}
				else if(eventType == XmlPullParser.END_DOCUMENT) 
				{
					System.out.println("End document");
				}
				else if(eventType == XmlPullParser.START_TAG)
				{
					// A tag that is missing leaves its field empty.
					if(xpp.getName().equals("title")) 
					{
						currentTitle = xpp.nextText();
					}
					else if(xpp.getName().equals("type")) 
					{
					}
					else if(xpp.getName().equals("id")) 
					{
						currentId = xpp.nextText();
					}
					else if(xpp.getName().equals("seqno")) 
					{
						currentSeqNo = xpp.nextText();
					}
					else if(xpp.getName().equals("qrcode")) 
					{
						currentQRCode = xpp.nextText();
					}
					else if(xpp.getName().equals("content")) 
					{
						currentContents = xpp.nextText();
					}
					else if(xpp.getName().equals("DirectURL")) 
					{
						directURL = xpp.nextText();
					}
					else if(xpp.getName().equals("img_url")) 
					{
						currentImageURL = xpp.nextText();
					}
				} 
				else if(eventType == XmlPullParser.END_TAG)
				{
					System.out.println("End tag "+xpp.getName());
				} 
					eventType = xpp.next();
				}
            }
            catch (Exception e) 
            {
            }

		return null;
        }

        @Override
        protected void onPostExecute(Void unused) 
        {
                Dialog.dismiss();
                // An error toast does not stop the routing below; with the fields cleared in
                // onPreExecute, an empty content opens nothing.
                if(errorString.length() > 0)
                {
                	Toast.makeText(getBaseContext(), errorString, Toast.LENGTH_LONG).show();
                }
        		
        		// Empty content, as after a failed request, opens no screen.
        		if(currentContents.length() > 0)
        		{
        			// Contents longer than 58 characters are split after the 58-character popup
        			// prefixes and the 62-character mobile-web prefix; 58 or fewer go to the NONE
        			// test or WebBrowser.
        			if(currentContents.length() > 58)
        			{
        				String popupPrefix = "";
        				String popupNum = "";
        				String mobileWebPrefix = "";
        				String mobileWebNum = "";
        				
        				// Split the content URL after the 58- and 62-character known prefixes
        				try
						{
							// Shorter contents throw at the 62 cut and leave mobileWebNum empty. The
							// 58 cut has already been made by then.
							popupPrefix = currentContents.substring(0, 58);
							popupNum = currentContents.substring(58, currentContents.length()); 
							mobileWebPrefix = currentContents.substring(0, 62); 
							mobileWebNum = currentContents.substring(62, currentContents.length()); 
						}
						catch (Exception e)
						{
							Log.e("", e.toString());
						}

						// Each count is the number of = signs in the tail plus one, the number of
						// key=value fields it holds. Example: tail 123&cat=4&info_num=5 has two =
						// signs, so the count is 3.
						int popupFieldCount = 1;
						for(int i = 0; i < popupNum.length(); i++)
						{
							if(popupNum.charAt(i) == '=')
							{
								++popupFieldCount;
							}
						}

						// The same count for the mobile-web tail.
						int mobileWebFieldCount = 1;
						for(int i = 0; i < mobileWebNum.length(); i++)
						{
							if(mobileWebNum.charAt(i) == '=')
							{
								++mobileWebFieldCount;
							}
						}
						
						String addrTemp1 = "";
						String addrTemp2 = "";
						String addrTemp3 = "";
						
        				// Popup lists 1 and 2: the tail is split at & up to three times, cat= and
        				// info_num= are stripped from the pieces, and DetailView opens with the
        				// num value. Example: tail 123&cat=4&info_num=5 gives popupNum 123,
        				// addrTemp1 4 and addrTemp2 5, and DetailView gets 123.
        				if(popupPrefix.equals("http://www.qrco.example/products/goods/popuplist1.asp?num=") || popupPrefix.equals("http://www.qrco.example/products/goods/popuplist2.asp?num=")) 
        				{
        					// Cuts at the first '&': popupNum keeps the num value and addrTemp1
        					// keeps the rest.
        					for(int i = 0; i < popupNum.length(); i++)
        					{
        						if(popupNum.charAt(i) == '&')
        						{
        							addrTemp1 = popupNum.substring(i + 1, popupNum.length());
        							popupNum = popupNum.substring(0, i);

        							break;
        						}
        					}
        					
        					// A second split at & runs only when the tail holds at least three
        					// fields, a third only with four.
        					if(popupFieldCount > 2)
        					{
	        					for(int i = 0; i < addrTemp1.length(); i++)
	        					{
	        						if(addrTemp1.charAt(i) == '&')
	        						{
	        							addrTemp2 = addrTemp1.substring(i + 1, addrTemp1.length());
	        							addrTemp1 = addrTemp1.substring(0, i);

	        							break;
	        						}
	        					}
        					}

        					if(popupFieldCount > 3)
        					{
	        					for(int i = 0; i < addrTemp2.length(); i++)
	        					{
	        						if(addrTemp2.charAt(i) == '&')
	        						{
	        							addrTemp3 = addrTemp2.substring(i + 1, addrTemp2.length());
	        							addrTemp2 = addrTemp2.substring(0, i);

	        							break;
	        						}
	        					}
        					}
        					
        					// Each strip needs a value after the key; a bare cat= or info_num=
        					// stays as it is.
        					if(addrTemp1.length() > 4)
        					{
        						if(addrTemp1.substring(0, 4).equals("cat="))
        						{
                					addrTemp1 = addrTemp1.substring(4, addrTemp1.length());
        						}
        					}

        					if(addrTemp2.length() > 9)
        					{
        						if(addrTemp2.substring(0, 9).equals("info_num="))
        						{
        							addrTemp2 = addrTemp2.substring(9, addrTemp2.length());
        						}
        					}

        					if(addrTemp3.length() > 9)
        					{
        						if(addrTemp3.substring(0, 9).equals("info_num="))
        						{
        							addrTemp3 = addrTemp3.substring(9, addrTemp3.length());
        						}
        					}

        					setQrcode("DETAIL_VIEW", popupNum);
        				} 
        				else if(popupPrefix.equals("http://www.qrco.example/products/goods/popuplist3.asp?num=")) 
        				{
        					// Popup list 3 keeps only the num value before the first &.
        					for(int i = 0; i < popupNum.length(); i++)
        					{
        						if(popupNum.charAt(i) == '&')
        						{
        							addrTemp1 = popupNum.substring(i + 1, popupNum.length());
        							popupNum = popupNum.substring(0, i);

        							break;
        						}
        					}

        					setQrcode("DETAIL_VIEW", popupNum);
        				} 
        				else if(mobileWebPrefix.equals("http://m.qrco.example/detail_view_mobileweb.asp?catView=T&num=")) 
        				{
        					// The mobile-web tail is split the same way, then DirectURL decides
        					// the screen: one under the event path opens in WebBrowser, anything
        					// else opens DetailView with the num value.
        					for(int i = 0; i < mobileWebNum.length(); i++)
        					{
        						if(mobileWebNum.charAt(i) == '&')
        						{
        							addrTemp1 = mobileWebNum.substring(i + 1, mobileWebNum.length());
        							mobileWebNum = mobileWebNum.substring(0, i);

        							break;
        						}
        					}

        					if(mobileWebFieldCount > 2)
        					{
	        					for(int i = 0; i < addrTemp1.length(); i++)
	        					{
	        						if(addrTemp1.charAt(i) == '&')
	        						{
	        							addrTemp2 = addrTemp1.substring(i + 1, addrTemp1.length());
	        							addrTemp1 = addrTemp1.substring(0, i);

	        							break;
	        						}
	        					}
        					}

        					if(mobileWebFieldCount > 3)
        					{
	        					for(int i = 0; i < addrTemp2.length(); i++)
	        					{
	        						if(addrTemp2.charAt(i) == '&')
	        						{
	        							addrTemp3 = addrTemp2.substring(i + 1, addrTemp2.length());
	        							addrTemp2 = addrTemp2.substring(0, i);

	        							break;
	        						}
	        					}
        					}

        					if(addrTemp1.length() > 4)
        					{
        						if(addrTemp1.substring(0, 4).equals("cat="))
        						{
                					addrTemp1 = addrTemp1.substring(4, addrTemp1.length());
        						}
        					}

        					if(addrTemp2.length() > 9)
        					{
        						if(addrTemp2.substring(0, 9).equals("info_num="))
        						{
        							addrTemp2 = addrTemp2.substring(9, addrTemp2.length());
        						}
        					}

        					if(addrTemp3.length() > 9)
        					{
        						if(addrTemp3.substring(0, 9).equals("info_num="))
        						{
        							addrTemp3 = addrTemp3.substring(9, addrTemp3.length());
        						}
        					}
        					
        					// An empty DirectURL goes straight to DetailView.
        					if(directURL.length() > 0)
        					{
        						// matches covers the whole string, so only URLs under the event
        						// path qualify.
        						if(directURL.matches("http://shop.mall.example/AniEvent/.*"))
        						{
            						Log.i("==directURL==!!!!!!!!!!!!!!!!!!!" , directURL);

    	        					setQrcode("HOMEPAGE_URL", directURL);
        						}
                				else
                				{
                					setQrcode("DETAIL_VIEW", mobileWebNum);
                				}
        					}
        					else
        					{
        						setQrcode("DETAIL_VIEW", mobileWebNum);
        					}
        				} 
        				else 
        				{
            				// Long content with none of the three prefixes opens in WebBrowser as
            				// it stands.
            				Intent intent = new Intent(TravelCategory.this, WebBrowser.class);
            				intent.putExtra("etURLValue", currentContents);
            				startActivityForResult(intent, WEBBROWSER);
        				}
        			}
        			else
        			{
        			// NONE means the code has no content URL; QRCodeItemView then opens with the
        			// reply's fields unless DirectURL is under the event path, which opens in
        			// WebBrowser.
        			if(currentContents.equals("NONE"))
        			{
        				if(directURL.length() > 0)
        				{
        					if(directURL.matches("http://shop.mall.example/AniEvent/.*"))
        					{
        						Log.i("==directURL==!!!!!!!!!!!!!!!!!!!" , directURL);

        						setQrcode("HOMEPAGE_URL", directURL);
        					}
            				else
            				{
            					// QRCodeItemView gets the reply's id, qrcode, seqno and DirectURL;
            					// its result under HOMEPAGE goes on to setQrcode.
            					Intent intent = new Intent(TravelCategory.this, QRCodeItemView.class);
            					intent.putExtra("etIdValue", currentId);
            					intent.putExtra("etQrCodeValue", currentQRCode);
            					intent.putExtra("etSeqNoValue", currentSeqNo);
            					intent.putExtra("etDirectURLValue", directURL);
            					startActivityForResult(intent, HOMEPAGE);
            				}
        				}
        				else
        				{
        					Intent intent = new Intent(TravelCategory.this, QRCodeItemView.class);
        					intent.putExtra("etIdValue", currentId);
        					intent.putExtra("etQrCodeValue", currentQRCode);
        					intent.putExtra("etSeqNoValue", currentSeqNo);
        					intent.putExtra("etDirectURLValue", directURL);
        					startActivityForResult(intent, HOMEPAGE);
        				}
        			}
        			else
        			{
            			// Any other short content opens in WebBrowser as it stands.
            			Intent intent = new Intent(TravelCategory.this, WebBrowser.class);
            			intent.putExtra("etURLValue", currentContents);
            			startActivityForResult(intent, WEBBROWSER);
        			}
        			}
        		}
        	}
        }
}
