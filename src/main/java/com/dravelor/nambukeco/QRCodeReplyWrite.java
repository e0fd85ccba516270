/*
 * Lets the user post a comment for a QR code entry. onCreate reads the id, QR code and sequence
 * number from the launching intent and shows the id as a read-only name. The send button copies
 * the two text fields into the activity's fields and starts saveTalkInfo. That task sends them as
 * a GET request on a background thread and marks success if the XML reply contains a result
 * element. Back on the UI thread it either shows the error text or returns RESULT_OK and closes; a
 * touch in a fixed top-left area also closes the screen.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class QRCodeReplyWrite extends Activity {

	private String titleString = "";
	private String nameString = "";
	private String contentString = "";
	private String contentNumString = "";
	/**
	 * Set by the background task when the reply contains a result element, and read in
	 * onPostExecute to decide whether to close.
	 */
	private boolean sendComplete = false;
	private String idString = "";
	private String qrcodeString = "";
	private String seqNoString = "";

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.qrcode_reply_write);
		
		Intent intent = this.getIntent();
		
		// If an extra is missing from the intent, its field is null, and encodeParam later turns
		// that null into the text "null".
		idString = intent.getStringExtra("etIdValue");
		qrcodeString = intent.getStringExtra("etQrCodeValue");
		seqNoString = intent.getStringExtra("etSeqNoValue");
		
		EditText editTextName = (EditText)findViewById(R.id.name);
		editTextName.setText(idString);
		// The name field shows the launching id and cannot be edited by touch.
		editTextName.setFocusableInTouchMode(false);
		
		Button sendButton = (Button)findViewById(R.id.send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

		    	EditText editTextName = (EditText)findViewById(R.id.name);
		    	EditText editTextView = (EditText)findViewById(R.id.text);
		    	// Sending needs both the name and the comment to be non-empty; otherwise the click
		    	// does nothing.
		    	if (editTextName.getText().toString().length() > 0 && editTextView.getText().toString().length() > 0) {
		    		titleString = editTextView.getText().toString();
		    		// The title keeps at most the first 10 characters, so a 15-character comment
		    		// gives a title of its first 10.
		    		if (titleString.length() > 10) titleString = titleString.substring(0,10);
		    		nameString = editTextName.getText().toString();
			    	contentString = editTextView.getText().toString();

		    		new saveTalkInfo().execute("");
		    	}
			}
		});
	    
	}

	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A press inside x 0 to 110 and y 40 to 108 vibrates for 50 ms and closes the screen;
			// the event is still passed to the superclass.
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
			// String.valueOf maps null to "null" before encoding; if UTF-8 were unsupported, the
			// parameter would be empty.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static final int MEDIA_PLAY = 1;
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode)
	    {
	    case (MEDIA_PLAY):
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


    /**
     * Runs as one AsyncTask: the dialog is shown before, the request and parsing run in the
     * background, and the result is handled afterwards on the UI thread.
     */
    private class saveTalkInfo extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(QRCodeReplyWrite.this);
		private String errorString = "";
    	
        @Override
        protected void onPreExecute() {
            Dialog.setMessage("댓글  등록 중...");
            Dialog.show();
        }

    	@Override
        protected Void doInBackground(String... unused) {

    		String strRet = "";
    		
    		String encodedUserId = "";
    		try {
    			encodedUserId = java.net.URLEncoder.encode(nameString, "UTF-8");
    		} catch (UnsupportedEncodingException e) {
    			// An encoding failure is kept in errorString so that onPostExecute shows it
    			// instead of closing.
    			errorString = e.toString();
    		}
    		String encodedComment = "";
    		try {
    			encodedComment = java.net.URLEncoder.encode(contentString, "UTF-8");
    		} catch (UnsupportedEncodingException e) {
    			errorString = e.toString();
    		}
    		// The user id and comment are URL-encoded so that spaces and non-ASCII characters
    		// survive the query string.
    		String postUrl = "http://m.service.example/app_set_view_comment_proc.asp?UserId="+encodedUserId+"&Mode=insert&qrcodeSeq="+encodeParam(seqNoString)+"&qrcode="+encodeParam(qrcodeString)+"&id="+encodeParam(idString)+"&comment="+encodedComment;
    		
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
    	    	// After a network failure strRet stays empty, so the parsing below finds no result
    	    	// element.
    	    	errorString = e.toString();
    	    }

    	    XmlPullParserFactory factory;
    	    
            // Parser exceptions are caught and ignored, leaving sendComplete as it was when the
            // failure happened.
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
	                    // Only the presence of a result start tag counts; its contents are not
	                    // read.
	                    if (xpp.getName().equals("result")) {
                    		sendComplete = true;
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
            // An error takes precedence, so with both an error and a result the screen stays open
            // showing the error; with neither, only the dialog closes.
            if (errorString.length() > 0) {
        		Context context = getBaseContext();
        		Toast.makeText(context,errorString, Toast.LENGTH_LONG).show();
            } else if (sendComplete) {
            	
            	Uri data = Uri.parse("content://travel_talk/write");
            	// The result intent carries only the data URI and no action.
            	Intent i = new Intent(null, data);
            	setResult(RESULT_OK, i);
            	finish();
            }
        }
    }
}
