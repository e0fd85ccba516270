/*
 * Serves as the main screen, switching between home, search and contact layouts in response to
 * touches at fixed screen positions. Home touches open the theme or goods category screens, and
 * their results can switch the layout. On the search layout, a keyword runs searchKeyword, which
 * fetches an XML list and parses it into parallel lists that IconicAdapter shows as rows. A plain
 * thread then downloads each row's image and hands it to the UI thread through mHandler. Tapping a
 * row opens DetailView with that row's number.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class platform extends Activity {
	/**
	 * These are request codes for startActivityForResult. onActivityResult acts only on MAP,
	 * THEME_CATEGORY, GOODS_CATEGORY and QRCODE_LIST.
	 */
	private static final int MAP = 1;
	private static final int THEME_CATEGORY = 2;
	private static final int GOODS_CATEGORY = 3;
	private static final int QRCODE_SCAN = 4;
	private static final int QRCODE_CREATE = 5;
	private static final int QRCODE_LIST = 6;
	private static final int DETAIL_VIEW = 10;
	private ListView list;
	/**
	 * These lists run in parallel and are indexed by row position; subjectList also backs the
	 * adapter and sets the row count.
	 */
	private ArrayList<String> subjectList;
	private ArrayList<String> imageURLList;
	private ArrayList<String> numberList;
	private ArrayList<String> placeList;
	/**
	 * Replaced, not cleared, on each search, so a running image thread keeps adding to the list it
	 * started with.
	 */
	private ArrayList<Bitmap> imageList;
	private int currentMode = 0; //메인화면의 모드값(0-홈화면, 2-검색화면, 3-Contact Us)
	private String keywordString = "";
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    setContentView(R.layout.main);
	    
	    subjectList = new ArrayList<String>();
	    imageURLList = new ArrayList<String>();
	    numberList = new ArrayList<String>();
	    placeList = new ArrayList<String>();
	    imageList = new ArrayList<Bitmap>();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are in view pixels, and the regions assume an 800-pixel-tall, 480-pixel-wide
		// screen. The footer band (y 715 to 800) is split into three columns 160 wide: a touch at
		// x 200, y 750 picks Search. The bounds are inclusive, so x 160 goes to Home because that
		// branch is checked first.
		float x = event.getX();
		float y = event.getY();
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Footer Touch
			if(0 <= x && 715 <= y && 160 >= x && 800 >= y) { //Home
				setContentView(R.layout.main);
				currentMode = 0;
			} else if(160 <= x && 715 <= y && 320 >= x && 800 >= y) { //Search
				setContentView(R.layout.search);
				Button searchButton = (Button)findViewById(R.id.search);
		    	searchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty keyword is ignored. Each click runs a new task because an
						// AsyncTask instance can run only once.
						EditText editText = (EditText)findViewById(R.id.keyword);
						if (editText.getText().toString().length() > 0) {
							keywordString = editText.getText().toString();
							new searchKeyword().execute("");
						}
					}
				});
		    	
				currentMode = 2;
			} else if(320 <= x && 715 <= y && 480 >= x && 800 >= y) { //Contact Us
				setContentView(R.layout.contact_us);
				currentMode = 3;
			}
			// Home Touch
			else if (currentMode == 0){
		        if (10 <= x && 218 <= y && 470 >= x && 418 >= y) { //테마별 환경
		        	startActivityForResult(new Intent(platform.this, ThemeCategory.class), THEME_CATEGORY);
		        } else if (10 <= x && 418 <= y && 470 >= x && 618 >= y) { //친환경 상품
		        	startActivityForResult(new Intent(platform.this, GoodsCategory.class), GOODS_CATEGORY);
		        }
			}
		}
		
		// An activity receives only touches that no view below it has consumed.
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from other requests, and any result other than RESULT_OK, leave the current
		// layout unchanged.
		if ((requestCode == MAP || requestCode == THEME_CATEGORY || requestCode == GOODS_CATEGORY || requestCode == QRCODE_LIST) && resultCode == RESULT_OK) {
		    String rtMenuValue = data.getStringExtra("rtMenuValue");
		    
		    if (rtMenuValue.equals("HOME")) {
		    	// Home
		    	setContentView(R.layout.main);
		    	currentMode = 0;
			} else if (rtMenuValue.equals("SEARCH")) {
				// Search
				setContentView(R.layout.search);
				// Sets up the search button the same way as the footer Search touch does.
				Button searchButton = (Button)findViewById(R.id.search);
		    	searchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText editText = (EditText)findViewById(R.id.keyword);
						if (editText.getText().toString().length() > 0) {
							keywordString = editText.getText().toString();
							new searchKeyword().execute("");
						}
					}
				});
				currentMode = 2;
			} else if (rtMenuValue.equals("CONTACT_US")) {
				// Contact Us
				setContentView(R.layout.contact_us);
				currentMode = 3;
			}
		}
	}
	
	/**
	 * Returns null when the download or decoding fails. A malformed address leaves myFileUrl null,
	 * so openConnection throws a NullPointerException that is not caught here; the image loader
	 * catches it.
	 */
	Bitmap downloadFile(String fileUrl) {
        URL myFileUrl = null;
        Bitmap bmImg = null;
        try	{
            myFileUrl = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try	{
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

	
	private class searchKeyword extends AsyncTask<String, Void, Void> {	
		private ProgressDialog Dialog = new ProgressDialog(platform.this);
	    /**
	     * When this is non-empty, onPostExecute shows it as a toast instead of building the list.
	     */
	    private String errorString = "";
	    
	    protected void onPreExecute() {
	        Dialog.setMessage("검색 중...");
	        Dialog.show();
	        
			// The lists are emptied on the UI thread once the list has let go of the last
			// adapter; each search gets its own image list, out of the last image thread's reach.
			if (list != null) list.setAdapter(null);
			// Clearing happens on the UI thread before the background fetch fills the lists again.
			subjectList.clear();
			imageURLList.clear();
			numberList.clear();
			placeList.clear();
			imageList = new ArrayList<Bitmap>();
	    }
		
		@Override
		protected Void doInBackground(String... param) {
			String result = "";
			
			
			String encodeKeyword = "";
			try {
				// For example, "a b" becomes "a+b". If encoding fails, the keyword is sent empty.
				encodeKeyword = URLEncoder.encode(keywordString, "UTF-8");  
		    } catch (UnsupportedEncodingException e) {
		    	errorString = e.toString();
		    }
			
			String url = "http://m.portal.example/app_get_search_list2.asp?kw="+encodeKeyword;
			HttpParams myParams = new BasicHttpParams();
			HttpClient myHttp = new DefaultHttpClient(myParams);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = null;
			
			try {
				response = myHttp.execute(httpGet);
				HttpEntity entity = response.getEntity();
				// On a network failure, result stays "" and errorString is set.
				result = EntityUtils.toString(entity, "UTF-8");
			} catch (Exception e) {
				errorString = e.toString();
			}
			
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);        
				XmlPullParser xmlPullParser = factory.newPullParser();
				xmlPullParser.setInput( new StringReader( result ) );
				int event_type =  xmlPullParser.getEventType();
				while (event_type != XmlPullParser.END_DOCUMENT) 
				{ if(event_type == XmlPullParser.START_DOCUMENT) 
				{ System.out.println("Start document");} 
				else if(event_type == XmlPullParser.END_DOCUMENT) 
				{ System.out.println("End document"); } 
				else if(event_type == XmlPullParser.START_TAG)
				{
					// Each tag's text is appended to its own list, with nextText moving on to the
					// closing tag. Rows line up only if every item supplies subject, place and
					// number tags. Parse errors are swallowed, keeping whatever was read so far.
					if(xmlPullParser.getName().equals("subject")) {
						subjectList.add(xmlPullParser.nextText());
					} else if(xmlPullParser.getName().equals("place")) {
						placeList.add(xmlPullParser.nextText());
					} else if(xmlPullParser.getName().equals("number")) {
						numberList.add(xmlPullParser.nextText());
					} else if(xmlPullParser.getName().equals("image")) {
						imageURLList.add(xmlPullParser.nextText());
					}
				} 
				else if(event_type == XmlPullParser.END_TAG) 
				{ System.out.println("End tag "+xmlPullParser.getName()); } 
				
				event_type = xmlPullParser.next();
				}
	
			} catch (Exception e) { }
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void unused) {
	        // NOTE: You can call UI Element here.
			Dialog.dismiss();

			if (errorString.length() > 0) {
				Toast.makeText(getBaseContext(), "" + errorString, Toast.LENGTH_LONG).show();
			} else {
				// The list view is looked up in the layout shown when the task finishes.
				list = (ListView)findViewById(R.id.list);
				IconicAdapter adapter = new IconicAdapter(platform.this);
	    		list.setAdapter(adapter);
	    		list.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						Intent intent = new Intent(platform.this, DetailView.class);
						intent.putExtra("etContentTypeValue", "1");
						// The position indexes numberList directly, matching the order in which
						// the tags were parsed.
						intent.putExtra("etContentNumberValue", numberList.get(position));
						intent.putExtra("etCategoryNumberValue", "");
						intent.putExtra("etInfoNumberValue", "");
				    	
				    	startActivityForResult(intent, DETAIL_VIEW);
					}
				});
	    		
	    		// Each row's image, null where it fails, is added on the UI thread in row order.
	    		final ArrayList<String> urls = new ArrayList<String>(imageURLList);
	    		final ArrayList<Bitmap> images = imageList;
	    		Runnable imageLoader = new Runnable() {
	    			public void run() {
	    				for(int index = 0; index < urls.size(); index++) {
	    					Bitmap bmImg = null;
	    					try {
	    						bmImg = downloadFile(urls.get(index));
	    					} catch (Exception e) {}
	    					final Bitmap image = bmImg;
	    					// Each result, null included, is added on the UI thread in row order,
	    					// so entry i belongs to row i.
	    					mHandler.post(new Runnable() {
	    			            public void run() {
	    			            	images.add(image);
	    			            	// Redrawing makes rows whose image has just arrived show it.
	    			            	list.invalidateViews();
	    			    		}
	    			    	});
	    				}
	    		    }
	    		};
	    		new Thread(imageLoader).start();
			}
		}
	}
	
    /**
     * Takes its row count from subjectList and reads the other lists at the same position.
     */
    class IconicAdapter extends ArrayAdapter {
        Activity context;
        
        IconicAdapter(Activity context) {
            super(context, R.layout.search_list_item, subjectList);
            this.context=context;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater=context.getLayoutInflater();
            // Each call inflates a new row.
            View row=inflater.inflate(R.layout.search_list_item, null);
            
            TextView name = (TextView)row.findViewById(R.id.list_txt_name);
            name.setText(subjectList.get(position));
            TextView address = (TextView)row.findViewById(R.id.list_txt_address);
            address.setText(placeList.get(position));
            
            // Rows whose image has not arrived yet keep the layout's default image.
            if(imageList.size() > position) {
            	ImageView image = (ImageView)row.findViewById(R.id.list_image);
            	image.setImageBitmap(imageList.get(position));
            }
            
            return(row);
        }
    }
}
