/*
 * Shows the title and body text stored for a QR code. onCreate reads the id and QR code from the
 * launching intent and immediately starts loadQRCodeText. That task fetches an XML document with a
 * GET request on a background thread and copies the text_item_text and text_item_content elements
 * into titleString and textString. On the UI thread it shows any network error as a toast, then
 * fills the title and text views. A touch in a fixed top-left area vibrates and closes the screen.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class QRCodeText extends Activity {

	/**
	 * Filled by the background task and read only in onPostExecute; each stays empty if the reply
	 * lacks its element.
	 */
	private String titleString = "";
	private String textString = "";
	private String idString = "";
	private String qrcodeString = "";

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.qrcode_text);
		
		Intent intent = this.getIntent();
		
		idString = intent.getStringExtra("etIdValue");
		qrcodeString = intent.getStringExtra("etQrCodeValue");
		
		// Loading starts on every creation, and the views are filled only after the task finishes.
		new loadQRCodeText().execute("");
	}

	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A press inside x 0 to 110 and y 40 to 108 vibrates for 50 ms and finishes the
			// activity, while the event still reaches the superclass.
			if (x >= 0 && y >= 40 && x <= 110 && y <= 108) {
				Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				finish();
			}
		}
        return super.onTouchEvent(event); 
    }

	private static String encodeParam(String value) {
		try {
			// String.valueOf turns a null extra into "null" before encoding; if UTF-8 were
			// unsupported, the parameter would be empty.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static final int DETAIL_VIEW = 1;
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode)
	    {
	    case (DETAIL_VIEW):
	    	// For request code 1 with RESULT_OK, the returned rtError extra is shown as a long
	    	// toast.
	    	if (resultCode == Activity.RESULT_OK) {
	    		
	    		String rtError = data.getStringExtra("rtError");
	    		Context context = getBaseContext();
	    		Toast.makeText(context,rtError, Toast.LENGTH_LONG).show();
	    		
	    	}
	  	break;
	    }
	}

    private class loadQRCodeText extends AsyncTask<String, Void, Void> {

		private ProgressDialog Dialog = new ProgressDialog(QRCodeText.this);
		private String errorString = "";
		
	    @Override
	    protected void onPreExecute() {
	        Dialog.setMessage("QR코드 텍스트 로딩 중...");
	        Dialog.show();
	    }

		@Override
	    protected Void doInBackground(String... unused) {

    		String strRet = "";
    		
    		String postUrl = "http://www.service.example/qrcode/app_get_view.asp?id="+encodeParam(idString)+"&qrcode="+encodeParam(qrcodeString);
    		
    	    BasicHttpParams params = new BasicHttpParams();
    	    HttpClient client = new DefaultHttpClient(params);
    	    HttpGet get = new HttpGet(postUrl);

    	    try
    	    {
    	        HttpResponse response = client.execute(get);
    	        // Get the response
    	        HttpEntity responseEntity = response.getEntity();
    	        strRet = EntityUtils.toString(responseEntity,"UTF-8");
    	    }
    	    catch(Exception e)
    	    {
    	    	// After a failure strRet stays empty, so the parser finds no elements and both
    	    	// texts remain empty.
    	    	errorString = e.toString();
    	    }

    	    XmlPullParserFactory factory;
    	    
            // Parse failures are swallowed, keeping whatever values were read before the failure.
            try {

				factory = XmlPullParserFactory.newInstance();
	            factory.setNamespaceAware(true);
	            XmlPullParser xpp = factory.newPullParser();

	            xpp.setInput( new StringReader ( strRet ) );
	            int eventType = xpp.getEventType();
	            while (eventType != XmlPullParser.END_DOCUMENT) {
	                if(eventType == XmlPullParser.START_DOCUMENT) {
	                    System.out.println("Start document");
	                } else if(eventType == XmlPullParser.END_DOCUMENT) {
	                    System.out.println("End document");
	                } else if(eventType == XmlPullParser.START_TAG) {
	                    if (xpp.getName().equals("text_item_text")) {
	                    	// nextText returns the element's text and moves to its end tag; if an
	                    	// element repeats, the last value wins.
	                    	titleString = xpp.nextText(); 
	                    } else if (xpp.getName().equals("text_item_content")) {
	                    	textString = xpp.nextText(); 
	                    }
	                } else if(eventType == XmlPullParser.END_TAG) {
	                    System.out.println("End tag "+xpp.getName());
	                }
	                eventType = xpp.next();
	            }
			} catch (XmlPullParserException e) {
			} catch (Exception e) {
			}
    		
    		return null;
    	}
    	
	    @Override
	    protected void onPostExecute(Void unused) {
	    	Dialog.dismiss();
	    	// The error toast does not stop the views from being set, so a failed load shows an
	    	// empty title and text.
	    	if (errorString.length() > 0) {
	    		Toast.makeText(QRCodeText.this, errorString, Toast.LENGTH_LONG).show();
	    	}
	    	
	    	TextView tvTitle = (TextView)findViewById(R.id.title);
			tvTitle.setText(titleString);
			TextView tvContent = (TextView)findViewById(R.id.text);
			tvContent.setText(textString);
	    }
	    
	}

}
