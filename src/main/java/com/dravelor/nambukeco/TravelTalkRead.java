/*
 * Shows one travel-talk board post. onCreate wires the back button, copies four post identifiers
 * from the launching intent into fields, and starts loadTalkInfo. That task builds a GET query
 * from those fields on a background thread, reads the XML reply into five display fields, and then
 * fills three TextViews on the UI thread. The shared fields are the only channel between the two
 * threads; AsyncTask runs onPostExecute after doInBackground, so the values are in place when they
 * are shown.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TravelTalkRead extends Activity {
    /**
     * onActivityResult compares the request code against this value; results carrying any other
     * request code are ignored.
     */
    private static final int MEDIA_PLAY = 1;

	/**
	 * Filled by the XML parse in loadTalkInfo and read in onPostExecute; for any tag the reply
	 * lacks, the empty default is what appears on screen.
	 */
	private String titleString = "";
	private String nameString = "";
	private String dateString = "";
	private String countString = "";
	private String contentString = "";
	
	/**
	 * Set from intent extras in onCreate and pasted into the query; getStringExtra gives null for
	 * a missing extra, and string concatenation then writes the text "null".
	 */
	private String refString = "";
	private String stepString = "";
	private String reLevelString = "";
	private String contentNumString = "";

   	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_talk_read_multi);
        
        TextView thisTextView = (TextView) this.findViewById(R.id.back_button);
        thisTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
 	    	   	// 바이브레이터 실행
    	    	Vibrator mVib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    	    	// A 50 ms haptic pulse confirms the tap before the screen closes.
    	    	mVib.vibrate(50);
    	    	
    			// 화면 종료
    	        finish();
     			
			}
        } );

        // 이전화면에서 넘어온 값 체크
        Intent startParentActivity = getIntent();
        
        // The extra keys must match the ones the launching screen puts into the intent.
        refString = startParentActivity.getStringExtra("etRefValue");
        stepString = startParentActivity.getStringExtra("etStepValue");
        reLevelString = startParentActivity.getStringExtra("etReLevelValue");        
        contentNumString = startParentActivity.getStringExtra("etContentNumValue");        
        
        // 토크 정보 로딩
		new loadTalkInfo().execute("");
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

	// 서버에서 여행토크 글 정보를 받아와 화면에 표시한다.
    private class loadTalkInfo extends AsyncTask<String, Void, Void> {
		/**
		 * Built when the task object is created, which happens on the UI thread in onCreate, using
		 * the activity as context.
		 */
		private ProgressDialog Dialog = new ProgressDialog(TravelTalkRead.this);
		
		String tempURLString = "";
		
		protected void onPreExecute() {
			Dialog.setMessage("여행토크 정보 로딩 중...");
			Dialog.show();
		}

		@Override
		protected Void doInBackground(String... strings) {
			String resultString = "";
			
			// Example: ref=5, step=0, re_level=0, num=12 gives the query
			// ?ref=5&step=0&re_level=0&board_id=talk&board_kind_sub=&num=12, with board_kind_sub
			// sent empty.
			tempURLString = "http://m.board-server.example/app_get_talk_content.asp";
			tempURLString += "?ref=" + refString;
			tempURLString += "&step=" + stepString;
			tempURLString += "&re_level=" + reLevelString;
			tempURLString += "&board_id=talk";
			tempURLString += "&board_kind_sub=";
			tempURLString += "&num=" + contentNumString;
			
			HttpParams params = new BasicHttpParams();
			HttpClient mHttpClient = new DefaultHttpClient(params);
			HttpGet mHttpGet = new HttpGet(tempURLString);
			try {
				HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
				// If the request throws, resultString stays empty; the parser then finds no tags
				// and the display fields keep their empty defaults.
				resultString = EntityUtils.toString(mHttpResponse.getEntity(), "UTF-8");
			} catch (Exception e) {
			}
			
			
		    try {
		        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        factory.setNamespaceAware(true);
		        XmlPullParser xpp = factory.newPullParser();

		        xpp.setInput( new StringReader( resultString ) );
		        int eventType = xpp.getEventType();
		        
		        while (eventType != XmlPullParser.END_DOCUMENT) {
		         if(eventType == XmlPullParser.START_DOCUMENT) {
		             System.out.println("Start document");
		         } else if(eventType == XmlPullParser.END_DOCUMENT) {
		             System.out.println("End document");
		         } else if(eventType == XmlPullParser.START_TAG) {
		        	    // nextText returns the element's text and leaves the parser on its end
		        	    // tag, so the next() below moves past it. Tags are matched by name at any
		        	    // depth, and a repeated tag overwrites the earlier value.
		        	    if ( xpp.getName().equals("title")) {
		        	    	titleString = xpp.nextText();
		        	    } else if ( xpp.getName().equals("name")) {
		        	    	nameString = xpp.nextText();
		        	    } else if ( xpp.getName().equals("date")) {
		        	    	dateString = xpp.nextText();
		        	    } else if ( xpp.getName().equals("count")) {
		        	    	countString = xpp.nextText();
		        	    } else if ( xpp.getName().equals("content")) {
		        	    	contentString = xpp.nextText();
		        	    } 
		         } else if(eventType == XmlPullParser.END_TAG) {
		             System.out.println("End tag "+xpp.getName());
		         }
		         eventType = xpp.next();
		        }
		    } catch (Exception e) {
		    	
		    	
		    }

			// The task returns no result; everything it reads travels back through the outer
			// activity's fields.
			return null;
		}

		protected void onPostExecute(Void unused) {
			Dialog.dismiss();

			// 데이터 화면 출력하기
			// TextView 변수
			
	        // 타이틀 표시하기
	        TextView titleText = (TextView) findViewById(R.id.title);
			
			TextView titleInfoText = (TextView) findViewById(R.id.date);
			
			TextView contentText = (TextView) findViewById(R.id.text);
			
			// 각 컨트롤 화면 표시하기
			titleText.setText(titleString);
			// Joins the view count, registration date and writer into a single line with Korean
			// labels.
			titleInfoText.setText("조회:" + countString + " / 등록일:" + dateString + " / 글쓴이:" + nameString);
			
			contentText.setText(contentString);
			
		}
	}
}
