/*
 * Shows one picture at a time from a gallery detail list, with its title, and lets the user step
 * through the pictures with arrow buttons or a horizontal swipe. onCreate reads content
 * identifiers and a start position from the launching Intent, then loadDetailInfo fetches an XML
 * list in the background, fills the parallel title, text, info-number and image-URL lists, and
 * downloads pictures up to the start position. Pictures are cached in imageDataList strictly in
 * list order, so a step forward past the cache starts loadImage. loadImage downloads every missing
 * picture up to the new position, while a step backward only reads the cache. currentIndex is the
 * shared position that the buttons, the swipe handler and both tasks read and change.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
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

public class TrafficLine extends Activity implements View.OnTouchListener {
	private static final int TRAVEL_TALK = 5;
	private static final int MAP = 4;
	private static final int MEDIA_LIST = 3;
	private static final int TRAFFIC_LINE_VIEW = 2;
	private static final int PICTURE_PICKER = 1;
	
	private String contentTypeString = ""; 
	private String contentNumberString = "";
	private String categoryNumberString = "";
	private String infoNumberString = "";
	private String parameterString = "";
	
	/**
	 * Zero-based position of the shown picture in the parallel lists; it is -1 until onCreate
	 * reads the start position from the Intent.
	 */
	private int currentIndex = -1;
	
	/**
	 * Filled in XML document order by loadDetailInfo, so index i of titleList, imageURLList,
	 * textList and infoNumList refers to the same entry when the feed gives every tag for every
	 * entry.
	 */
	private ArrayList<String> imageURLList;
	private ArrayList<String> titleList;
	/**
	 * Grows only at the end, one entry per download, so its size is the count of leading pictures
	 * already fetched; any index below its size can be shown without network access.
	 */
	private ArrayList<Bitmap> imageDataList;
	private ArrayList<String> textList;
	private ArrayList<String> infoNumList;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.traffic_line_multi);
   
        // Vibrates for 50 ms as tap feedback, then closes the activity.
        final TextView backButton = (TextView)findViewById(R.id.back_button);
        backButton.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
            	Vibrator mVib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            	mVib.vibrate(50);
            	finish();
            }
        });
        
        // These first listeners act only while details load; loadDetailInfo.onPostExecute replaces
        // both with versions that also show the first or last page notice.
        final ImageButton previousButton = (ImageButton)findViewById(R.id.left_button);
        previousButton.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
            	if (currentIndex > 0) {
            		currentIndex--;
            		
            		if (imageDataList.size() > currentIndex) {
	            		ImageView iV = (ImageView)findViewById(R.id.image);
	            		iV.setImageBitmap(imageDataList.get(currentIndex));
            		}
            		
        			TextView title = (TextView)findViewById(R.id.title);
        			title.setText(titleList.get(currentIndex));
            	}
            }
        });
        
        final ImageButton nextButton = (ImageButton)findViewById(R.id.right_button);
        nextButton.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
            	// The bound comes from imageURLList, so while that list is still empty size - 1 is
            	// -1 and no step is taken.
            	if (currentIndex < imageURLList.size() - 1) {
            		currentIndex++;
            		
            		if (imageDataList.size() > currentIndex) {
	            		ImageView iV = (ImageView)findViewById(R.id.image);
	            		iV.setImageBitmap(imageDataList.get(currentIndex));
            		}
            		else {
            			// The picture is downloaded off the UI thread, after the details load.
            			loadImage load = new loadImage();
	    	    		load.execute("");
            		}
            		
        			TextView title = (TextView)findViewById(R.id.title);
        			title.setText(titleList.get(currentIndex));
            	}
            }
        });
    	// The extras are read before the task starts because loadDetailInfo builds its URL from
    	// them.
    	Intent intent = getIntent();
    	
    	contentTypeString = intent.getStringExtra("etContentTypeValue");
		contentNumberString = intent.getStringExtra("etContentNumberValue");
		categoryNumberString = intent.getStringExtra("etCategoryNumberValue");
		infoNumberString = intent.getStringExtra("etInfoNumberValue");
		
		parameterString = intent.getStringExtra("etParameterValue");
		// The extra must hold a decimal integer, or parseInt throws and onCreate fails.
		currentIndex = Integer.parseInt(intent.getStringExtra("etSelectPictureValue"));
		
		titleList = new ArrayList<String>();
		imageURLList = new ArrayList<String>();
		imageDataList = new ArrayList<Bitmap>();
		textList = new ArrayList<String>();
		infoNumList = new ArrayList<String>();
		
		// 비동기식 호출
		loadDetailInfo load = new loadDetailInfo();
		load.execute("");
    }
	
	/**
	 * Runs on a worker thread, called through downloadUpToCurrent from both tasks. count is the
	 * list size before the request, so the finally block can tell whether the decode path appended
	 * anything.
	 */
	void downloadingFile(String url) {
	    AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
	    HttpGet getRequest = null;
	    int count = imageDataList.size();
	    try {
		    getRequest = new HttpGet(url);
		    
		} catch (Exception e) {
			ErrorToast.show(TrafficLine.this, e);
		}
		
		try {  
			// The entity is passed to the decoder whatever the status code is.
			HttpResponse getResponse = client.execute(getRequest);  
			final int statusCode = getResponse.getStatusLine().getStatusCode();

		    /////// Bitmap로 변환
		    final HttpEntity getResponseEntity = getResponse.getEntity();
			InputStream httpResponseStream = null;
			if (getResponseEntity!=null) {
				try 
				{
				    httpResponseStream = getResponseEntity.getContent();
				    final BitmapFactory.Options options = new BitmapFactory.Options();
				    // A sample size of 2 halves each dimension, so an 800x600 picture decodes as
				    // 400x300, a quarter of the memory.
				    options.inSampleSize = 2;
				    
				    // decodeStream returns null when the bytes are not a decodable image, and that
				    // null is appended like a picture.
				    Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(httpResponseStream), null, options); // 이미지로 형변환
					
					imageDataList.add(bitmap);
				}
				finally {
					if (httpResponseStream!=null) {
						httpResponseStream.close();
					}
					// Runs after the stream is closed so that the rest of the response body is
					// released even if decoding stopped early.
					getResponseEntity.consumeContent();
				}
			}
		} catch (Exception e) {  
			ErrorToast.show(TrafficLine.this, e);
			if (getRequest != null) getRequest.abort();  
		} finally {  
		    if(client != null) client.close();  
		    // A failed download appends null too, so later positions stay aligned.
		    if (imageDataList.size() == count) imageDataList.add(null);
		}    			
	}
	
	/**
	 * Downloads, in order, every picture up to currentIndex that is not loaded yet. Each download
	 * appends one entry, so imageDataList.get(i) stays the picture of imageURLList.get(i).
	 */
	void downloadUpToCurrent() {
		// Starts at the first uncached index, so fetched positions are never requested again. If
		// currentIndex is below imageDataList.size(), the body does not run.
		for (int index = imageDataList.size(); index <= currentIndex; index++) {
			String fileName = imageURLList.get(index);
			String directoryURL = imageURLList.get(index);
			
			for (int i = fileName.length() - 1; i > -1; i--) {
				if (fileName.charAt(i) == '/') {
					directoryURL = directoryURL.substring(0, i + 1);
					fileName = fileName.substring(i + 1, fileName.length());
					break;
				}
			}
			
			// Only the name part is encoded, with spaces turned from URLEncoder's plus sign into
			// %20, so "my pic.jpg" becomes "my%20pic.jpg".
			String encodedFileName = "";
			
			try {
				// If EUC-KR is not available, encodedFileName stays empty and only the directory
				// is requested.
				encodedFileName = URLEncoder.encode(fileName, "EUC-KR").replace("+", "%20");
			}
			catch (UnsupportedEncodingException e) {
			
			}
			
			downloadingFile(directoryURL + encodedFileName);
		}
	}
	
    /**
     * Wraps a response stream so that skip falls short of the requested count only at the end of
     * the stream.
     */
    class FlushedInputStream extends FilterInputStream
    {
      public FlushedInputStream(InputStream inputStream)
      {
          super(inputStream);
      }

      @Override
      public long skip(long n) throws IOException
      {
          long totalBytesSkipped = 0L;
          while (totalBytesSkipped < n)
          {
                  // For n = 10, if the inner skip returns 4 and then 0, one byte is read instead,
                  // and the loop continues from a total of 5.
                  long bytesSkipped = in.skip(n - totalBytesSkipped);
                  if (bytesSkipped == 0L)
                  {
                        // A read of one byte tells a stalled stream from an ended one; -1 stops
                        // the loop with the count skipped so far.
                        int by = read();
                        if (by < 0)
                        {
                                break;
                        }
                        else
                        {
                                bytesSkipped = 1;
                        }
                  }
                  totalBytesSkipped += bytesSkipped;
          }
          return totalBytesSkipped;
      }
    }
	
    /**
     * Started by the next button or a left swipe when the new position is not cached yet; the
     * progress dialog covers the download.
     */
    private class loadImage extends AsyncTask<String, Void, Void>
	
	{
		/**
		 * Built when the task is constructed, which each caller does on the UI thread.
		 */
		private ProgressDialog Dialog = new ProgressDialog(TrafficLine.this);
		protected void onPreExecute()
		
		{
			Dialog.setMessage("사진 로딩 중...");
			Dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params)
		
		{
			// Runs after currentIndex has already been moved forward, so this fetches the newly
			// selected picture and any before it that are not loaded yet.
			downloadUpToCurrent();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused)
		
		{
			Dialog.dismiss();
			
       		// Reads the bitmap at currentIndex, which loadImage has just appended, unless a later
       		// tap has moved on and its own loadImage shows that picture.
       		if (imageDataList.size() > currentIndex) {
	       		ImageView iV = (ImageView)findViewById(R.id.image);
	       		iV.setImageBitmap(imageDataList.get(currentIndex));
       		}
			
			TextView title = (TextView)findViewById(R.id.title);
			// The uncached branches in the replaced listeners and in onTouch leave the title to
			// this method.
			title.setText(titleList.get(currentIndex));
		}
	}	
    
    /**
     * Runs once from onCreate and fills all the lists; its onPostExecute installs the final button
     * listeners.
     */
    private class loadDetailInfo extends AsyncTask<String, Void, Void>
	
	{
		private ProgressDialog Dialog = new ProgressDialog(TrafficLine.this);
		
		/**
		 * Holds the last failure message from doInBackground; when it is not empty, onPostExecute
		 * shows it instead of the picture.
		 */
		String errorString = "";
		
		protected void onPreExecute()
		
		{
			Dialog.setMessage("사진 로딩 중...");
			Dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params)
		
		{
			String url = "";
			
			// Only content type "1" produces a URL; any other type leaves url empty and ends in
			// the "non-URL" message.
			if (contentTypeString.equals("1")) {
				// Three query forms: num alone without a category, num plus the extra parameter
				// string, or num plus cat.
				if (categoryNumberString.length() == 0) {
					url = "http://m.gallery.example/app_get_detail_view1_list.asp?num=" + contentNumberString;
				}
				else {
					if (parameterString.length() > 0) {
						String encodedParameter = "";
					
				    	try {
				    		// Percent-encodes in UTF-8 but restores '=' and '&', so "a=1&b=x y"
				    		// becomes "&a=1&b=x+y" and keeps its field structure.
				    		encodedParameter = "&" + URLEncoder.encode(parameterString, "UTF-8").replace("%3D", "=").replace("%26", "&");
						}
					    catch (UnsupportedEncodingException e) {
						    errorString = e.toString();
						}
					    
					    // The parameter's own fields follow the num value, its separators kept.
					    url = "http://m.gallery.example/app_get_detail_view1_list.asp?num=" + contentNumberString + encodedParameter;
					}
					else {
						url = "http://m.gallery.example/app_get_detail_view1_list.asp?num=" + contentNumberString + "&cat=" + categoryNumberString;
					}
				}
			}
			
			if (url.length() > 0) {
				BasicHttpParams myParams = new BasicHttpParams();		
			    HttpClient client = new DefaultHttpClient(myParams);
		
			    HttpGet get = new HttpGet(url);
			    	    
			    String result = "";
			    
			    try {
			    	// The whole body is read as UTF-8 text before parsing; on failure result stays
			    	// empty and errorString is set.
			    	result = EntityUtils.toString(client.execute(get).getEntity(),
					"UTF-8");
			    }
			    catch (Exception e) {
			    	errorString = e.toString();
			    }
			    
			    try {
			    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
			    	XmlPullParser xpp = factory.newPullParser();
			    	
			    	xpp.setInput( new StringReader(result) );
			    	int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if(eventType == XmlPullParser.START_DOCUMENT) {
							System.out.println("Start document");
						} else if(eventType == XmlPullParser.END_DOCUMENT) {
							System.out.println("End document");
						} else if(eventType == XmlPullParser.START_TAG) {
							// Only these four tag names are collected. nextText returns the
							// element's text and moves to its end tag, and each value is appended
							// in document order.
							if (xpp.getName().equals("subject")) {
								titleList.add(xpp.nextText());
							}
							else if (xpp.getName().equals("content")) {
								textList.add(xpp.nextText());
							}
							else if (xpp.getName().equals("info_num")) {
								infoNumList.add(xpp.nextText());
							}
							else if (xpp.getName().equals("image")) {
								imageURLList.add(xpp.nextText());
							}
						} else if(eventType == XmlPullParser.END_TAG) {
							System.out.println("End tag "+xpp.getName());
						}
						eventType = xpp.next();
					}
			    }					    
			    catch(Exception e) {
					errorString = e.toString();
			    }
			    
				// Downloads only when the start position exists in the URL list; otherwise
				// imageDataList stays empty and no picture is shown.
				if (imageURLList.size() > currentIndex && currentIndex > -1) {
		    		downloadUpToCurrent();
		    	}
			}
			else {
				errorString = "non-URL";
			}
			
		    return null;
		}
		
		@Override
		protected void onPostExecute(Void unused)
		
		{
			Dialog.dismiss();
			
			// On error the touch listener and replacement listeners are not installed, so the
			// onCreate listeners remain.
			if (errorString.length() > 0) {
				Toast.makeText(TrafficLine.this, errorString, Toast.LENGTH_LONG).show();
			}
			else {
				if (imageDataList.size() > currentIndex) {
	        		ImageView iV = (ImageView)findViewById(R.id.image);
	        		iV.setImageBitmap(imageDataList.get(currentIndex));
	        		// Swipes are enabled only here, when the start picture was cached.
	        		iV.setOnTouchListener(TrafficLine.this); 
	    		}
	        	
	        	TextView title = (TextView)findViewById(R.id.title);
	        	// Requires titleList to have an entry at currentIndex.
	        	title.setText(titleList.get(currentIndex));
				
				final ImageButton previousButton = (ImageButton)findViewById(R.id.left_button);
		        previousButton.setOnClickListener(new ImageButton.OnClickListener() {
		            public void onClick(View v) {
		            	if (currentIndex > 0) {
		            		currentIndex--;
		            		
		            		if (imageDataList.size() > currentIndex) {
			            		ImageView iV = (ImageView)findViewById(R.id.image);
			            		iV.setImageBitmap(imageDataList.get(currentIndex));
		            		}
		            		
		        			TextView title = (TextView)findViewById(R.id.title);
		        			title.setText(titleList.get(currentIndex));
		            	}
		            	else {
		            		// showDialog builds this dialog once through onCreateDialog and reuses
		            		// it on later calls.
		            		showDialog(FIRST_PAGE);
		            	}
		            }
		        });
		        
		        final ImageButton nextButton = (ImageButton)findViewById(R.id.right_button);
		        nextButton.setOnClickListener(new ImageButton.OnClickListener() {
		            public void onClick(View v) {
		            	// Unlike the onCreate version, the cached branch sets the title here and
		            	// the uncached branch leaves it to loadImage.onPostExecute.
		            	if (currentIndex < imageURLList.size() - 1) {
		            		currentIndex++;
		            		
		            		if (imageDataList.size() > currentIndex) {
			            		ImageView iV = (ImageView)findViewById(R.id.image);
			            		iV.setImageBitmap(imageDataList.get(currentIndex));
			            		
			        			TextView title = (TextView)findViewById(R.id.title);
			        			title.setText(titleList.get(currentIndex));
		            		}
		            		else {
		            			loadImage load = new loadImage();
		    	    			load.execute("");
		            		}
		            	}
		            	else {
		            		showDialog(LAST_PAGE);
		            	}
		            }
		        });
			}
		}
	}
    
    /**
     * Horizontal touch positions of the last press and release, compared in onTouch.
     */
    float xAtDown, xAtUp, yAtDown, yAtUp;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    static final int FIRST_PAGE = 1;
    static final int LAST_PAGE = 2;
	
	public boolean onTouch(View v, MotionEvent m) {
		// The view gets the event first; returning true below keeps later events of the gesture,
		// including UP, coming to this listener.
		v.onTouchEvent(m);
		
		if (m.getAction() == MotionEvent.ACTION_DOWN) {
			xAtDown = m.getX();
		}
		else if (m.getAction() == MotionEvent.ACTION_UP) {
			xAtUp = m.getX();
			
			// A move of more than 100 pixels counts as a swipe: pressed at 400 and released at
			// 250, 350 < 400 steps forward, while moves of 100 or less do nothing.
			if (xAtUp + 100 < xAtDown) {
				if (currentIndex < imageURLList.size() - 1) {
            		currentIndex++;
            		
            		if (imageDataList.size() > currentIndex) {
	            		ImageView iV = (ImageView)findViewById(R.id.image);
	            		iV.setImageBitmap(imageDataList.get(currentIndex));
	            		
	        			TextView title = (TextView)findViewById(R.id.title);
	        			title.setText(titleList.get(currentIndex));
            		}
            		else {
            			loadImage load = new loadImage();
    	    			load.execute("");
            		}
            	}
            	else {
            		showDialog(LAST_PAGE);
            	}
			}
			else if (xAtUp - 100 > xAtDown) {
				if (currentIndex > 0) {
            		currentIndex--;
            		
            		if (imageDataList.size() > currentIndex) {
	            		ImageView iV = (ImageView)findViewById(R.id.image);
	            		iV.setImageBitmap(imageDataList.get(currentIndex));
            		}
            		
        			TextView title = (TextView)findViewById(R.id.title);
        			title.setText(titleList.get(currentIndex));
            	}
            	else {
            		showDialog(FIRST_PAGE);
            	}			
			}
		}
		
		return true;
	}
	
	/**
	 * Only the PICTURE_PICKER request with RESULT_OK is handled, and the returned rtError text is
	 * shown as a toast.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case (PICTURE_PICKER) : { // 그림 선택 끝나고 돌아오면
			if (resultCode == Activity.RESULT_OK) {
				String returnError = intent.getStringExtra("rtError");
				Toast.makeText(this.getBaseContext(), returnError,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		// The super result is ignored; each known id gets an alert with one button that dismisses
		// it, and any other id yields null.
		super.onCreateDialog(id);
		
		switch(id) {
		case (FIRST_PAGE) : {
			AlertDialog dialogDetails = new AlertDialog.Builder(this)
			.setTitle("알림")
			.setMessage("가장 첫 페이지입니다.")
			.setPositiveButton("확인", new Dialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				}
				}
			)
			.create();
			return dialogDetails;
		}
		case (LAST_PAGE) : {
			AlertDialog dialogDetails = new AlertDialog.Builder(this)
			.setTitle("알림")
			.setMessage("가장 마지막 페이지입니다.")
			.setPositiveButton("확인", new Dialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				}
				}
			)
			.create();
			return dialogDetails;
		}
		
		}
		
		return null;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
}
