/*
 * Shows the images linked to one id and QR code, one at a time, and pages through them.
 * loadQRCodeItem requests an XML list built from the two intent values, collects the image URLs,
 * and downloads only the first image. Paging happens through swipes in onTouch or taps on screen
 * regions in onTouchEvent. Both move currentIndex and either show an image that is already loaded
 * or start loadQRCodeImage to fetch the one at that index. downloadingFile adds exactly one entry
 * to imageList per call, so when images load in order, the imageList index matches the
 * imageURLList index. currentIndex and the two lists are shared between the UI thread and these
 * background tasks.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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

public class QRCodeImage extends Activity implements View.OnTouchListener {
	/**
	 * Index of the picture on screen. The navigation checks keep it between 0 and
	 * imageURLList.size()-1.
	 */
	private int currentIndex = 0;
	
	/**
	 * Read from intent extras in onCreate and sent as the id and qrcode query values.
	 */
	private String idString = "";
	private String qrcodeString = "";
	
	/**
	 * imageURLList is filled once by the parser. imageList only grows, one entry per download.
	 */
	private ArrayList<String> imageURLList;
	private ArrayList<Bitmap> imageList;
	
	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int DETAIL_VIEW = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	 
	    setContentView(R.layout.qrcode_image);
	    
	    Intent intent = getIntent();
        
        idString = intent.getStringExtra("etIdValue");
	    qrcodeString = intent.getStringExtra("etQrCodeValue");
	    
	    imageList = new ArrayList<Bitmap>();
	    imageURLList = new ArrayList<String>();
	    
	    // The first image is fetched off the UI thread; nothing is on screen until onPostExecute.
	    new loadQRCodeItem().execute("");
	}
	
	private class loadQRCodeItem extends AsyncTask<String, Void, Void>{
		private ProgressDialog Dialog = new ProgressDialog(QRCodeImage.this);
		
		protected void onPreExecute() {
			// Progress Dialog 생성
			Dialog.setMessage("QR코드 이미지 로딩 중...");
			Dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... arg0) {
			// The id and QR code values are encoded, so no character of theirs can break the query.
			String strURL = "http://www.photoserver.example/qrcode/app_get_view.asp?id=" + QRCodeLink.encodeParam(idString) + "&qrcode=" + QRCodeLink.encodeParam(qrcodeString);

			BasicHttpParams httpParameters = new BasicHttpParams();
			
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(strURL);
			
			String xmlData = "";

            try {
				HttpResponse response = httpClient.execute(httpGet);

				HttpEntity entityResponse = response.getEntity();
				xmlData = EntityUtils.toString(entityResponse, "UTF-8");
			} catch (Exception ex) {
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
						if (xpp.getName().equals("image_item_content")) {
							// nextText returns the element's text and stops on its END_TAG.
							imageURLList.add(xpp.nextText());//요렇게 하면 하위태그 없는 순수 텍스트만 건져옵니다.
						}
					} else if (eventType == XmlPullParser.END_TAG) {
							System.out.println("End tag " + xpp.getName());
					}
					
					eventType = xpp.next();
				}
			} catch (Exception e) {
			}
			
			// only the first image is loaded here
			if (imageURLList.size() > 0) {
				String fileName = imageURLList.get(0);
				// This splits and encodes the URL the same way as loadQRCodeImage and the picker's
				// loader.
				String directoryURL = imageURLList.get(0);
				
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
					// Only the file name is EUC-KR encoded, and '+' becomes "%20". For example, "a
					// b.png" becomes "a%20b.png".
					downloadURL = directoryURL + URLEncoder.encode(fileName, "EUC-KR").replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
					downloadURL = directoryURL + "";
				}
				
				downloadingFile(downloadURL);
			}
			
			return null;
		}
		
		protected void onPostExecute(Void unused) {
			// Close dialog
			Dialog.dismiss();
			
			// If the first download failed, entry 0 is null, and setImageBitmap(null) shows
			// nothing.
			if (imageList.size() > 0) {
				ImageView imageView = (ImageView)findViewById(R.id.image);
				imageView.setImageBitmap(imageList.get(0));
			}
		}
	}
	
	private class loadQRCodeImage extends AsyncTask<String, Void, Void>{
		private ProgressDialog Dialog = new ProgressDialog(QRCodeImage.this);
		
		protected void onPreExecute() {
			// Progress Dialog 생성
			Dialog.setMessage("QR코드 이미지 로딩 중...");
			Dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... arg0) {
			// This guard keeps get(currentIndex) off an empty list.
			if (imageURLList.size() > 0) {
				// Loads the image at currentIndex; navigation only starts this once every earlier
				// index already has an entry (null where it failed), so the new one lands at that
				// index.
				String fileName = imageURLList.get(currentIndex);
				String directoryURL = imageURLList.get(currentIndex);
				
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
					downloadURL = directoryURL + URLEncoder.encode(fileName, "EUC-KR").replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
					downloadURL = directoryURL + "";
				}
				
				downloadingFile(downloadURL);
			}
			
			return null;
		}
		
		protected void onPostExecute(Void unused) {
			// Close dialog
			Dialog.dismiss();
			
			// A failed download adds null, which shows no picture. A later swipe may have moved on
			// past what is loaded; its own task shows that picture.
			if (imageList.size() > currentIndex) {
				ImageView imageView = (ImageView)findViewById(R.id.image);
				imageView.setImageBitmap(imageList.get(currentIndex));
			}
		}
	}

	void downloadingFile(String url) {
		final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		HttpGet httpGet = null;
		// The list size before the download; the finally block uses it to add null when no bitmap
		// was added.
		int count = imageList.size();

		try {
		    httpGet = new HttpGet(url);
		} catch (Exception ex) {
			ErrorToast.show(QRCodeImage.this, ex);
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
					// A sample size of 2 halves both dimensions. For example, 800x600 decodes to
					// 400x300, which is then cropped to 300x300 at x = 50.
					options.inSampleSize = 2;
					
					Bitmap bm = BitmapFactory.decodeStream(new FlushedInputStream(inputStream), null, options);
					
					Bitmap squareBitmap;
					
					// crop to a centered square
					if (bm.getWidth() > bm.getHeight()) {
						squareBitmap = Bitmap.createBitmap(bm, (bm.getWidth() - bm.getHeight()) / 2, 0, bm.getHeight(), bm.getHeight());
					} else {
						squareBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getWidth());
					}
					
					// Bitmaps are appended in load order, and imageList index must match
					// imageURLList index for the viewer to show the right picture; a failed
					// download appends null below.
					imageList.add(squareBitmap);
		        } finally {
		        	if (inputStream != null) {
		        		inputStream.close();
		        	}
		        	
		            responseEntity.consumeContent();
		        }
		    }
		} catch (Exception ex) {
			ErrorToast.show(QRCodeImage.this, ex);
		    // httpGet is null if its constructor threw.
		    if (httpGet != null) {
		    	httpGet.abort();
		    }
		} 
		finally {
		    if (httpClient != null) {
		    	httpClient.close();
		    }
		    if (imageList.size() == count) {
		    	imageList.add(null);
		    }
		}
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// The view still gets the event. Returning true below keeps this listener receiving the
		// gesture, so ACTION_UP reaches it.
		v.onTouchEvent(event);
		 
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			xAtDown = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			xAtUp = event.getX();
			
			// A swipe counts only past 100 px. Example: down at x 300 and up at x 150 gives 150 +
			// 100 < 300, so the next picture is shown.
			if (xAtUp + 100.0f < xAtDown) {
				//next
				if (currentIndex < imageURLList.size()-1) {
					currentIndex++;
					
					// A loaded index is shown directly. Otherwise a download task is started, and
					// its onPostExecute shows the result.
					if (imageList.size() > currentIndex) {
						ImageView imageView = (ImageView)findViewById(R.id.image);
						imageView.setImageBitmap(imageList.get(currentIndex));
					} else {
						new loadQRCodeImage().execute("");
					}
				}
			} else if (xAtUp - 100.0f > xAtDown) {
				//prev
				if (currentIndex > 0) {
					currentIndex--;
					
					if (imageList.size() > currentIndex) {
						ImageView imageView = (ImageView)findViewById(R.id.image);
						imageView.setImageBitmap(imageList.get(currentIndex));
					}
				}
			}
		}
		
		return true;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The regions are in raw pixels. The back area is x 0–110, y 40–108. The left and
			// right halves cover y 140–640 and split at x 240, which matches the left branch
			// because it is tested first.
			if (x >= 0 && y >= 40 && x <= 110 && y <= 108) {//back
				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vib.vibrate(50);
				finish();
			} else if (x >= 0 && y >= 140 && x <= 240 && y <= 640) {//왼쪽 이미지
				//prev
				if (currentIndex > 0) {
					currentIndex--;
					
					if (imageList.size() > currentIndex) {
						ImageView imageView = (ImageView)findViewById(R.id.image);
						imageView.setImageBitmap(imageList.get(currentIndex));
					}
				}
			} else if (x >= 240 && y >= 140 && x <= 480 && y <= 640) {//오른쪽 이미지
				//next
				if (currentIndex < imageURLList.size()-1) {
					currentIndex++;
					
					if (imageList.size() > currentIndex) {
						ImageView imageView = (ImageView)findViewById(R.id.image);
						imageView.setImageBitmap(imageList.get(currentIndex));
					} else {
						new loadQRCodeImage().execute("");
					}
				}
			}
		}
		
		// Taps outside these regions, and all non-down events, go only to the default handling.
		return super.onTouchEvent(event);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == DETAIL_VIEW && resultCode == RESULT_OK) {
			// This assumes the returning activity sent a data intent along with RESULT_OK.
			String mStringError = data.getStringExtra("rtError");
			Toast.makeText(getBaseContext(), mStringError, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * onTouch stores the x positions at ACTION_DOWN and ACTION_UP and compares them to detect a
	 * swipe.
	 */
	float xAtDown, yAtDown, xAtUp, yAtUp;
	
	// Skips fully, reading a byte whenever the underlying skip makes no progress.
	class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				// The loop retries until n bytes have been skipped. It falls back to a single-byte
				// read when skip returns 0 and stops early only at the end of the stream.
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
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
}
