/*
 * Lists the travel talk posts for one content number and opens a post for reading or a form for
 * writing. loadTalkList clears seven parallel string lists, fetches an XML list from the server in
 * the background and appends each recognised element's text to its list. It then binds
 * IconicAdapter, which reads those lists by row position. A tap on a row whose ref, step or
 * re_level is not "-1" opens TravelTalkRead. A successful return from TravelTalkWrite reloads the
 * list, and a successful return from TravelTalkRead shows its rtError text.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TravelTalk extends Activity {

    
    /**
     * Request codes that tell onActivityResult whether a result came back from the read screen or
     * the write screen.
     */
    private static final int TRAVEL_TALK_READ = 1;
    private static final int TRAVEL_TALK_WRITE = 2;
   
    private String contentNumberString = "";
    /**
     * Parallel lists in which entry i of each list belongs to row i. Each list grows only when its
     * own tag is seen, so the sizes can differ, and readers go through valueAt.
     */
    private ArrayList<String> titleList;
    private ArrayList<String> nameList;
    private ArrayList<String> dateList;
    private ArrayList<String> refList;
    private ArrayList<String> stepList;
    private ArrayList<String> reLevelList;
    private ArrayList<String> contentList;
    
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.travel_talk_multi);
		
		
		//뒤로분류 이미지 클릭시
		TextView backButton = (TextView)findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View arg0) 
			{
				Vibrator vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				finish();
			}
		});
		
		//글쓰기 이미지 클릭시
		TextView writeButton = (TextView)findViewById(R.id.write_button);
		writeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				//글쓰기 액티비티로 이동

				Intent intent = new Intent(TravelTalk.this, TravelTalkWrite.class);
				// contentNumberString is read at click time, after onCreate has filled it from the
				// intent below.
				intent.putExtra("etContentNumValue", contentNumberString);			
				startActivityForResult(intent, TRAVEL_TALK_WRITE);	
			}
		});
		
		Intent startIntent = getIntent();

		// May be null when the extra is missing; encodeParam then sends the text "null".
		contentNumberString = startIntent.getStringExtra("etContentNumberValue");

		
		// The lists are created once here and reused by every load, which clears and refills them.
		this.titleList = new ArrayList<String>();
		this.nameList = new ArrayList<String>();
		this.dateList = new ArrayList<String>();
		this.refList = new ArrayList<String>();
		this.stepList = new ArrayList<String>();
		this.reLevelList = new ArrayList<String>();
		this.contentList = new ArrayList<String>();

		loadTalkList ltl = new loadTalkList();
		ltl.execute("");				
	}
	
	/**
	 * Returns the entry at position, or fallback when position is outside the list; for example,
	 * position 3 in a two-entry list gives fallback.
	 */
	private static String valueAt(ArrayList<String> list, int position, String fallback) {
		if (position >= 0 && position < list.size()) {
			return list.get(position);
		}
		return fallback;
	}
	
	/**
	 * Encodes the value as UTF-8 for a query string, and String.valueOf turns null into "null". If
	 * UTF-8 is reported unsupported, the raw text is used.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case TRAVEL_TALK_READ:
	
				if (resultCode == RESULT_OK) {
	
					// Shows whatever message the read screen put in its rtError extra.
					String rtError = data.getStringExtra("rtError");
					
				    Toast toast = Toast.makeText(getBaseContext(), rtError, Toast.LENGTH_LONG);
				    toast.show();
	
				}
	
				break;
				
			case TRAVEL_TALK_WRITE:
			
				if (resultCode == RESULT_OK) {
	
					// A successful write reloads the whole list so the new post appears.
					loadTalkList ltl = new loadTalkList();
					ltl.execute("");				
				} 
		}
	}
	
	/**
	 * Backed by titleList, so the row count follows the size of titleList; the other lists supply
	 * text for the same position.
	 */
	class IconicAdapter extends ArrayAdapter {
		Activity context;
		
		IconicAdapter(Activity context) {
			super(context, R.layout.travel_talk_item, titleList);
			this.context=context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater=context.getLayoutInflater(); 
			// A new row is inflated on every call; convertView is not reused.
			View row=inflater.inflate(R.layout.travel_talk_item_multi, null);
			
			TextView title = (TextView)row.findViewById(R.id.list_txt_name);
			TextView name = (TextView)row.findViewById(R.id.list_txt_date);
			TextView content = (TextView)row.findViewById(R.id.list_txt_content);
			
			// valueAt turns a position past the end of a shorter list into empty text instead of
			// an exception.
			title.setText(valueAt(titleList, position, ""));
			name.setText(valueAt(nameList, position, ""));
			content.setText(valueAt(contentList, position, ""));
			
			return(row);
		}
	}
	
	private class loadTalkList extends AsyncTask<String, Void, Void> {
		
		private ProgressDialog Dialog = new ProgressDialog(TravelTalk.this);
		private String errorString = "";
		
		@Override
		protected void onPreExecute() 
		{
			Dialog.setMessage("여행토크 목록 로딩 중...");
			Dialog.show();
			
			// The list lets go of the previous load's adapter before its lists are cleared and
			// refilled on the background thread.
			((ListView) findViewById(R.id.list)).setAdapter(null);
			titleList.clear();
			nameList.clear();
			dateList.clear();
			refList.clear();
			stepList.clear();
			reLevelList.clear();
			contentList.clear();
		}
		
		@Override
		protected Void doInBackground(String... sText) { 

			// The content number is URL-encoded before it is appended as the num parameter.
			String targetUrl = "http://m.travelapp.example/app_get_talk_list.asp?num=" + encodeParam(contentNumberString);
			
			HttpParams params = new BasicHttpParams(); 
			HttpClient client = new DefaultHttpClient(params);
			HttpGet method = new HttpGet(targetUrl);	

			String getResponseBody = "";
			 
			try {

				// Any network failure leaves the body empty and is shown; the parser then finds no
				// items and the placeholder row is shown.
				getResponseBody = EntityUtils.toString(client.execute(method).getEntity(), HTTP.UTF_8);   
				
			}  
			catch (Exception e) {  
				errorString = e.toString();
			}
	 		 	
			
			try
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput( new StringReader ( getResponseBody) );
				
				int eventType = xpp.getEventType();
				
				while(eventType != XmlPullParser.END_DOCUMENT)
				{
					switch(eventType)
				    {
				        case XmlPullParser.START_DOCUMENT:
				            System.out.println("Start document");
				            break;
				 
				        case XmlPullParser.END_DOCUMENT:
				            System.out.println("End document");
				            break;
				 
				        case XmlPullParser.START_TAG:
				        	
				            // Each recognised element appends its text, so row i is assembled from
				            // the i-th occurrence of each tag in document order.
				            if (xpp.getName().equals("title")) 
				            {
				            	titleList.add(xpp.nextText());
				            }
				            else if (xpp.getName().equals("name")) 
				            {
				            	nameList.add(xpp.nextText());
				            }
				            else if (xpp.getName().equals("date")) 
				            {
				            	dateList.add(xpp.nextText());
				            }
				            else if (xpp.getName().equals("ref")) 
				            {
				            	refList.add(xpp.nextText());
				            }
				            else if (xpp.getName().equals("step")) 
				            {
				            	stepList.add(xpp.nextText());
				            }
				            else if (xpp.getName().equals("re_level")) 
				            {
				            	reLevelList.add(xpp.nextText());
				            }
				            else if (xpp.getName().equals("content"))
				            {
				            	contentList.add(xpp.nextText());
				            }
				            break;
				 
				        case XmlPullParser.END_TAG:
				            System.out.println("End tag "+xpp.getName());
				            break;
				    }
				 		
					eventType = xpp.next();
				}
			}
			catch(Exception ex)
			{
				
			}
			
			return null;
			 
		}
		  

		 @Override
		 protected void onPostExecute(Void unused) { 
			 
			 Dialog.dismiss();
			 if (errorString.length() > 0) {
				 Toast.makeText(TravelTalk.this, errorString, Toast.LENGTH_LONG).show();
			 }
			 
			 // An empty result, including one after a network or parse failure, gets a single
			 // placeholder row whose ref, step and re_level are all "-1".
			 if(titleList.size() == 0)
			 {
				 titleList.add("[소통의 공간, 즐거운 대화 여행토크]");
				 nameList.add("");
				 dateList.add("");
				 refList.add("-1");
				 stepList.add("-1");
				 reLevelList.add("-1");
				 contentList.add("");
			 }
			 
			 //listview update
			 final ListView list = (ListView) findViewById(R.id.list);
			 // A fresh adapter is set on every load, because onPreExecute removed the previous
			 // one.
			 list.setAdapter(new IconicAdapter(TravelTalk.this));
			 
			 list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	               @Override
	               public void onItemClick(AdapterView<?> parent, View view,
	                             int position, long id) {
	   
	            	   //새로운글 작성이 아닐경우만 상세글 보러가도록
	            	   String refValue = valueAt(refList, position, "-1");
	            	   String stepValue = valueAt(stepList, position, "-1");
	            	   String reLevelValue = valueAt(reLevelList, position, "-1");
	            	   // A row opens only if at least one of the three values differs from "-1",
	            	   // so the placeholder row does not open the read screen, nor does any row
	            	   // that is missing all three values.
	            	   if(!refValue.equals("-1") || !stepValue.equals("-1") || !reLevelValue.equals("-1"))
	            	   {
		                   //토크 읽기로 이동
		                   Intent intent = new Intent(TravelTalk.this, TravelTalkRead.class);

		                   intent.putExtra("etRefValue", refValue);
		                   intent.putExtra("etStepValue", stepValue);
		                   intent.putExtra("etReLevelValue", reLevelValue);
		                   intent.putExtra("etContentNumValue", contentNumberString);
		                   
		                   
		                   // The read screen's result returns to onActivityResult under
		                   // TRAVEL_TALK_READ.
		                   startActivityForResult(intent, TRAVEL_TALK_READ);
	            	   }
	               }
	        });  

		 }
	}
}
