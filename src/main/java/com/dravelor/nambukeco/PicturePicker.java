/*
 * Shows a grid of pictures for one content item and hands the chosen picture on to TrafficLine.
 * onCreate copies the five request values from the launching intent and starts loadDetailInfo. Its
 * background step builds a request URL from those values, parses the XML reply into the title,
 * text and image-URL lists, then downloads each image through downloadingFile. onPostExecute then
 * shows an error toast or binds ImageAdapter to the grid. The adapter reads imageURLList for its
 * count and imageDataList for its pictures, so both lists must be the same length by then. Tapping
 * a cell starts TrafficLine with the same values plus the cell's position.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PicturePicker extends Activity {
	/**
	 * Request code given to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int TRAFFIC_LINE = 1;
    
	/**
	 * These five values come from intent extras in onCreate and are passed unchanged to
	 * TrafficLine. getStringExtra gives null for a missing extra, and doInBackground calls methods
	 * on three of them.
	 */
	private String contentTypeString = "";
	private String contentNumberString = "";
	private String categoryNumberString = "";
	private String infoNumberString = "";
	private String parameterString = "";
	
	/**
	 * Each list gets one entry per matching XML element, in document order.
	 */
	private ArrayList<String> titleList;
	private ArrayList<String> imageURLList;
	private ArrayList<String> textList;
	
	private ArrayList<Bitmap> imageDataList;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.picture_picker_multi);
		
		// The back button vibrates for 50 ms and closes the picker.
		TextView back = (TextView)findViewById(R.id.back_button);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vib.vibrate(50);
				finish();
			}
		});
		
        Intent intent = getIntent();
        
        contentTypeString = intent.getStringExtra("etContentTypeValue");
	    contentNumberString = intent.getStringExtra("etContentNumberValue");
	    categoryNumberString = intent.getStringExtra("etCategoryNumberValue");
	    infoNumberString = intent.getStringExtra("etInfoNumberValue");
	    parameterString = intent.getStringExtra("etParameterValue");
	    
	    // The lists must exist before the task starts, because doInBackground appends to them.
	    titleList = new ArrayList<String>();
	    imageURLList = new ArrayList<String>();
	    imageDataList = new ArrayList<Bitmap>();
	    textList = new ArrayList<String>();
	    
	    // execute returns at once, so onCreate ends before any data has arrived.
	    loadDetailInfo mTask = new loadDetailInfo();
	    mTask.execute("");
	}
	
	private class loadDetailInfo extends AsyncTask<String, Void, Void>{
		/**
		 * Any non-empty value makes onPostExecute show it as a toast instead of the grid. A later
		 * failure overwrites an earlier message.
		 */
		String errorString = "";
		private ProgressDialog Dialog = new ProgressDialog(PicturePicker.this);
		
		protected void onPreExecute() {
			// Progress Dialog 생성
			Dialog.setMessage("이미지 목록 로딩 중...");
			Dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... arg0) {
			String requestURL = "";
			
			// Only content type "1" builds a request URL; any other type leaves requestURL empty and
			// the task ends with the "non-URL" error.
			if (contentTypeString.equals("1")) {
				// With no category, only num is sent. With a category, the raw parameter string is
				// used if there is one, and otherwise cat is sent.
				if (categoryNumberString.length() == 0) {
					requestURL = "http://m.photoserver.example/app_get_detail_view1_list.asp?num=" + contentNumberString;
				} else {
					if (parameterString.length() > 0) {
						String strPara = "";
						
						try {
							// Example: parameter "cat=3&sub=a b" encodes to "cat%3D3%26sub%3Da+b",
							// and after the two replacements "&cat=3&sub=a+b" is appended.
							strPara = "&" + URLEncoder.encode(parameterString, "UTF-8").replace("%3D", "=").replace("%26", "&");
						} catch (UnsupportedEncodingException e) {
							errorString = e.toString();
							strPara = "";
						}
						
						// The parameter's own fields follow the num value, its separators kept.
						requestURL = "http://m.photoserver.example/app_get_detail_view1_list.asp?num=" + contentNumberString + strPara;
					} else {
						requestURL = "http://m.photoserver.example/app_get_detail_view1_list.asp?num=" + contentNumberString + "&cat=" + categoryNumberString;
					}
				}
			}
			
			if (requestURL.length() > 0) {
				// The parameters are empty, so no timeouts are set on this client.
				BasicHttpParams httpParameters = new BasicHttpParams();
				
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(requestURL);
				
				String xmlData = "";
				
				try {
					HttpResponse response = httpClient.execute(httpGet);

					HttpEntity entityResponse = response.getEntity();
					// The whole reply body is read into memory as one UTF-8 string before parsing
					// starts.
					xmlData = EntityUtils.toString(entityResponse, "UTF-8");
				} catch (Exception ex) {
					// xmlData stays empty here, and the parser still runs on it. Any parser
					// exception replaces this message.
					errorString = ex.toString();
				}
				
				XmlPullParserFactory factory;
				
				try {
					factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();

					xpp.setInput(new StringReader(xmlData));
					int eventType = xpp.getEventType();
					
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_DOCUMENT) {
							System.out.println("Start document");
						} else if (eventType == XmlPullParser.END_DOCUMENT) {
								System.out.println("End document");
						} else if (eventType == XmlPullParser.START_TAG) {
							if (xpp.getName().equals("subject")) {
								// nextText leaves the parser on the element's END_TAG, so the
								// next() call below moves past it.
								titleList.add(xpp.nextText());//요렇게 하면 하위태그 없는 순수 텍스트만 건져옵니다.
							} else if (xpp.getName().equals("content")) {
								textList.add(xpp.nextText());//요렇게 하면 하위태그 없는 순수 텍스트만 건져옵니다.
							} else if (xpp.getName().equals("small_image")) {
								imageURLList.add(xpp.nextText());//요렇게 하면 하위태그 없는 순수 텍스트만 건져옵니다.
							}
						} else if (eventType == XmlPullParser.END_TAG) {
								System.out.println("End tag " + xpp.getName());
						}
						
						eventType = xpp.next();
					}
				} catch (Exception e) {
					errorString = e.toString();
				}
			} else {
				 errorString = "non-URL";
			}
			
			// Images are fetched one after another on this background thread, before onPostExecute
			// can run.
			if (imageURLList.size() > 0) {
				for (int i = 0; i < imageURLList.size(); i++) {
					String fileName = imageURLList.get(i);
					String directoryURL = imageURLList.get(i);
					
					// split the URL into its directory part and its file name
					for (int j = fileName.length() -1; j > -1; j--) {
						char mChar = fileName.charAt(j);
						
						if (mChar == '/') {
							directoryURL	= directoryURL.substring(0, j+1);
							fileName = fileName.substring(j+1, fileName.length());
							break;
						}
					}
					
					String downloadURL = "";
					
					try {
						// Only the file name is encoded. URLEncoder turns spaces into '+', which
						// is rewritten as "%20", so "a b.jpg" becomes "a%20b.jpg".
						downloadURL = directoryURL + URLEncoder.encode(fileName, "EUC-KR").replace("+", "%20");
					} catch (UnsupportedEncodingException e) {
						downloadURL = directoryURL + "";
					}
					
					downloadingFile(downloadURL);
				}
			}
			
			return null;
		}
		
		protected void onPostExecute(Void unused) {
			// Close dialog
			Dialog.dismiss();
			
			// On error no adapter is set, so any images that did download are not shown.
			if (errorString.length() > 0) {
				Toast.makeText(PicturePicker.this, errorString, Toast.LENGTH_LONG).show();
			} else {
				GridView gridview = (GridView) findViewById(R.id.gridview);
				// The adapter counts entries in imageURLList but draws from imageDataList, so
				// every URL needs a matching entry (null where it failed) at the same position.
				gridview.setAdapter(new ImageAdapter(PicturePicker.this));

				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// position is the grid cell index, which is also the index into
						// imageURLList.
						Intent mIntent = new Intent(PicturePicker.this, TrafficLine.class);
						
						mIntent.putExtra("etContentTypeValue", contentTypeString);
			    		mIntent.putExtra("etContentNumberValue", contentNumberString);
			    		mIntent.putExtra("etCategoryNumberValue", categoryNumberString);
			    		mIntent.putExtra("etInfoNumberValue", infoNumberString);
			    		mIntent.putExtra("etParameterValue", parameterString);
			    		mIntent.putExtra("etSelectPictureValue", String.valueOf(position));
						
						startActivityForResult(mIntent, TRAFFIC_LINE);
						finish();
					}
				 });
			}
		}
	}
	
	/**
	 * Runs on the background thread; a decoded and cropped bitmap is appended to imageDataList,
	 * and a failed download appends null, so every image keeps the position of its URL.
	 */
	void downloadingFile(String url) {
		// Each download gets its own client, which is closed in the finally block.
		final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		HttpGet httpGet = null;
		// The list size before this download; the finally block compares against it to tell
		// whether a bitmap was added.
		int count = imageDataList.size();

		try {
		    httpGet = new HttpGet(url);
		} catch (Exception ex) {
			ErrorToast.show(PicturePicker.this, ex);
		}
		
		try {
		    HttpResponse response = httpClient.execute(httpGet);
		    response.getStatusLine().getStatusCode();

		    HttpEntity responseEntity = response.getEntity();
		    if (responseEntity != null) {
		    	//GET IMAGE
		        InputStream inputStream = null;
		        
		        try {
		        	inputStream = responseEntity.getContent();

		        	BitmapFactory.Options options = new BitmapFactory.Options();
					// A sample size of 1 decodes the image at full resolution.
					options.inSampleSize = 1;
					
					// decodeStream returns null for data it cannot decode. bm.getWidth() then
					// throws, the outer catch handles it, and the finally block appends null.
					Bitmap bm = BitmapFactory.decodeStream(new FlushedInputStream(inputStream), null, options);
					Bitmap squareBitmap;
					
					// crop to a centered square
					if (bm.getWidth() > bm.getHeight()) {
						// Example: a 400x300 image starts at x = (400-300)/2 = 50 and keeps a
						// 300x300 square.
						squareBitmap = Bitmap.createBitmap(bm, (bm.getWidth() - bm.getHeight()) / 2, 0, bm.getHeight(), bm.getHeight());
					} else {
						// A portrait or square image keeps its top square. For example, 300x400
						// keeps rows 0 to 299.
						squareBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getWidth());
					}
					
					imageDataList.add(squareBitmap);
		        } finally {
		        	if (inputStream != null) {
		        		inputStream.close();
		        	}
		        	
		            // Releases whatever is left of the response body, whether or not decoding
		            // succeeded.
		            responseEntity.consumeContent();
		        }
		    }
		} catch (Exception ex) {
			ErrorToast.show(PicturePicker.this, ex);
		    // httpGet stays null if its constructor threw.
		    if (httpGet != null) {
		    	httpGet.abort();
		    }
		} 
		finally {
		    if (httpClient != null) {
		    	httpClient.close();
		    }
		    // The size still equals count only if no bitmap was added, so each call adds exactly
		    // one entry.
		    if (imageDataList.size() == count) {
		    	imageDataList.add(null);
		    }
		}
	}
	
	// Skips fully, reading a byte whenever the underlying skip makes no progress.
	class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					// If in.skip makes no progress, reading one byte either proves the stream has
					// ended or counts as one byte skipped.
					int mByte = read();
					if (mByte < 0) {
						break;  // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
	
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;

	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    /**
	     * The count comes from the URL list, not the bitmap list; downloadingFile keeps the two the
	     * same length.
	     */
	    public int getCount() {
	        return imageURLList.size();
	    }

	    public Object getItem(int position) {
	        // The click listener uses only the position, so no item object or id is needed.
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    // create a new ImageView for each item referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	            imageView = new ImageView(mContext);
	            // The cell size is given in pixels, not density-independent units.
	            imageView.setLayoutParams(new GridView.LayoutParams(150, 150));
	            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        } else {
	            // A recycled cell keeps its layout and scale type; only its bitmap is replaced.
	            imageView = (ImageView) convertView;
	        }

	        // A null entry, left by a failed download, shows an empty cell.
	        imageView.setImageBitmap(imageDataList.get(position));
	        return imageView;
	    }
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == TRAFFIC_LINE && resultCode == RESULT_OK) {
			// This assumes TrafficLine returns a data intent along with RESULT_OK.
			String mStringError = data.getStringExtra("rtError");
			Toast.makeText(getBaseContext(), mStringError, Toast.LENGTH_LONG).show();
		}
	}
}
