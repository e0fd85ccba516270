/*
 * Posts a new travel-talk entry to the server. onCreate reads the post number from the intent and
 * wires the send button. Send proceeds only when name, password and content are all non-empty. It
 * derives a title from the content, stores the inputs in fields, and starts saveTalkInfo. That
 * task URL-encodes the inputs, posts them as a form, and sets sendComplete if the XML reply holds
 * a talk_write element. onPostExecute then either shows the recorded error, or returns RESULT_OK
 * to the caller and closes. If neither applies, the screen stays open with nothing shown.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TravelTalkWrite extends Activity {
    /**
     * Results with another request code, or with a result code other than RESULT_OK, are ignored.
     */
    private static final int MEDIA_PLAY = 1;

	private String titleString = "";
	private String nameString = "";
	private String passwordString = "";
	private String contentString = "";
	/**
	 * Taken from the intent and placed in the form as num without URL encoding.
	 */
	private String contentNumString = "";
	/**
	 * Set only by the parse in saveTalkInfo; once true, it stays true for the life of the
	 * activity.
	 */
	private boolean sendComplete = false;

   	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_talk_write_multi);
        
        TextView thisTextView = (TextView) this.findViewById(R.id.back_button);
        thisTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
 	    	   	// 바이브레이터 실행
    	    	Vibrator mVib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    	    	mVib.vibrate(50);
    	    	
    			// 화면 종료
    	        finish();
     			
			}
        } );

        // 이전화면에서 넘어온 값 체크
        Intent startParentActivity = getIntent();
        
        // Only the post number is read here; the other fields come from the edit boxes when send
        // is tapped.
        contentNumString = startParentActivity.getStringExtra("etContentNumValue");        
        
        Button sendButton = (Button) this.findViewById(R.id.send);
        sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText nameEditText = (EditText) findViewById(R.id.name);
				EditText passwordEditText = (EditText) findViewById(R.id.password);
				EditText contentEditText = (EditText) findViewById(R.id.text);
				
				// 각 항목이 빈값인지 아닌지 체크
				if ( nameEditText.getText().toString().length() > 0
					&& passwordEditText.getText().toString().length() > 0
					&& contentEditText.getText().toString().length() > 0) {
		
					// 입력값 저장
					// 제목은 내용의 첫번째 문자부터 10글자 까지만 가져와서 사용한다.
					titleString = contentEditText.getText().toString();
					// Example: the 18-character content "Hello travel world" gives the title
					// "Hello trav". Content of 10 or fewer characters is used whole. Lengths count
					// UTF-16 chars.
					if ( titleString.length() > 10 ) {
						titleString = titleString.substring(0, 10);
					}
					nameString = nameEditText.getText().toString();
					passwordString = passwordEditText.getText().toString();
					// Read again from the same box the title was cut from, so the title is always
					// a prefix of the content.
					contentString = contentEditText.getText().toString();
					
					new saveTalkInfo().execute("");
					
				}				
				
			}
        } );

    }
    
    // 전달 받은 에러값 출력하기
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    	switch ( requestCode ) {
    	case MEDIA_PLAY:
    		
    		switch ( resultCode ) {
    		case RESULT_OK:
    			
    			String tempErrStr = data.getStringExtra("rtError");
    			Toast.makeText(this.getBaseContext(), tempErrStr, Toast.LENGTH_LONG).show();    				
    		}
    	}
    }
    
    
	// 작성한 여행토크 글을 서버에 등록한다.
    private class saveTalkInfo extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(TravelTalkWrite.this);
		/**
		 * Holds the text of the last exception from any step. A non-empty value makes
		 * onPostExecute show it instead of finishing.
		 */
		private String errorString = "";

		protected void onPreExecute() {
			Dialog.setMessage("여행토크 정보  등록 중...");
			Dialog.show();
		}

		@Override
		protected Void doInBackground(String... strings) {
			
			String tempURLString = "";
			
			String resultString = "";
			
			String tempNameString = "";
			String tempTitleString = "";
			String tempContentString = "";
			String tempPasswordString = "";
			
			try {
				// Encodes the UTF-8 bytes as %XX and spaces as '+', e.g. "a b" becomes "a+b",
				// which matches form encoding. UTF-8 is a charset every Java platform must
				// support.
				tempNameString = URLEncoder.encode(nameString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				errorString = e.toString();
			}
			try {
				tempTitleString = URLEncoder.encode(titleString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				errorString = e.toString();
			}
			try {
				tempContentString = URLEncoder.encode(contentString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				errorString = e.toString();
			}
			try {
				tempPasswordString = URLEncoder.encode(passwordString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				errorString = e.toString();
			}
			
			// The fields, the password among them, go in the body of a form post, not in the URL.
			tempURLString = "http://m.board-server.example/app_set_talk_write_ok.asp";
			// Example body: num=12&board_id=talk&name=...&title=...&content=...&password=..., with
			// each user value already percent-encoded.
			String formString = "num=" + contentNumString;
			formString += "&board_id=talk";
			formString += "&name=" + tempNameString;
			formString += "&title=" + tempTitleString;
			formString += "&content=" + tempContentString;
			formString += "&password=" + tempPasswordString;
			
			HttpParams params = new BasicHttpParams();
			HttpClient mHttpClient = new DefaultHttpClient(params);
			HttpPost mHttpPost = new HttpPost(tempURLString);
			try {
				StringEntity form = new StringEntity(formString);
				// The content type tells the server to read the body as form fields instead of raw
				// text.
				form.setContentType("application/x-www-form-urlencoded");
				mHttpPost.setEntity(form);
				HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
				resultString = EntityUtils.toString(mHttpResponse.getEntity(), "UTF-8");
			} catch (Exception e) {
				errorString = e.toString();
			}
			// Runs after EntityUtils has consumed the response, releasing the client's connections
			// whether or not the post succeeded.
			mHttpClient.getConnectionManager().shutdown();
			
			
		    try {
		        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        factory.setNamespaceAware(true);
		        XmlPullParser xpp = factory.newPullParser();

		        // When the post failed, resultString is empty, no tags are seen, and sendComplete
		        // stays false with errorString already set.
		        xpp.setInput( new StringReader( resultString ) );
		        int eventType = xpp.getEventType();
		        
		        while (eventType != XmlPullParser.END_DOCUMENT) {
		         if(eventType == XmlPullParser.START_DOCUMENT) {
		             System.out.println("Start document");
		         } else if(eventType == XmlPullParser.END_DOCUMENT) {
		             System.out.println("End document");
		         } else if(eventType == XmlPullParser.START_TAG) {
		        	    // Only the presence of this start tag counts as success; its text is not
		        	    // checked.
		        	    if ( xpp.getName().equals("talk_write")) {
		        	    	sendComplete = true;
		        	    }
		         } else if(eventType == XmlPullParser.END_TAG) {
		             System.out.println("End tag "+xpp.getName());
		         }
		         eventType = xpp.next();
		        }
		    } catch (Exception e) {
		    	errorString = e.toString();
		    }

			return null;
		}

		protected void onPostExecute(Void unused) {
			Dialog.dismiss();
			
			// An error wins over success: if any step recorded one, the toast shows it and the
			// screen stays open even when sendComplete is true.
			if ( errorString.length() > 0 ) {
				Toast.makeText(TravelTalkWrite.this.getBaseContext(), errorString, Toast.LENGTH_LONG).show();
			} else if (sendComplete) {
				// 등록 완료 결과를 돌려주고 화면 종료
				Uri talkListUri = Uri.parse("content://travel_talk/write");
				// The result intent carries only a content URI and no action; the caller receives
				// it together with RESULT_OK.
				Intent talkListIntent = new Intent(null, talkListUri);
				
				// The result is set before finish so that it is delivered to the caller's
				// onActivityResult.
				TravelTalkWrite.this.setResult(RESULT_OK, talkListIntent);
				
				TravelTalkWrite.this.finish();
			}
		}
	}
}
