/*
 * Fetches the list of videos for one content number as XML on an AsyncTask, fills three parallel
 * lists from its subject, content and url elements, and shows the subjects in a ListView. Picking
 * row n opens MediaPlay with the nth url, so rows match their URLs only when every item carries
 * each tag. The four navigation icons instead return a menu value to the caller and finish, and an
 * OK result coming back from MediaPlay is shown as a toast.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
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

/**
 * Lists the videos for one content number, fetched as XML, and plays a chosen item in MediaPlay.
 */
public class MediaList extends Activity {
	/**
	 * Request code for MediaPlay, matched in onActivityResult.
	 */
	private static final int MEDIA_PLAY = 1;
	private String contentNumberString = "";
	private ArrayList<String> subjectList;
	private ArrayList<String> contentList;
	private ArrayList<String> mediaURLList;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        
        Intent data_intent = getIntent();
        contentNumberString = data_intent.getStringExtra("etContentNumberValue");
        
        // The lists are created before the task starts because doInBackground appends to them.
        subjectList = new ArrayList<String>();
        contentList = new ArrayList<String>();
        mediaURLList = new ArrayList<String>();
    
		// The string argument is never read by doInBackground.
		new loadMediaList().execute("");
    }
    
    public void setLayout() {
    	setContentView(R.layout.media_list_multi);
    	 
    	((TextView) findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
    			finish();
    		}
    	});
    	
    	((ImageView) findViewById(R.id.navi1)).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			Uri goContentUri = Uri.parse("content://detail_view/traffic_line");
    			Intent goIntent = new Intent(null, goContentUri);
    			goIntent.putExtra("rtMenuValue", "TRAFFIC_LINE");
    			setResult(RESULT_OK, goIntent);
    			finish();
    		}
    	});
    	((ImageView) findViewById(R.id.navi2)).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			Uri goContentUri = Uri.parse("content://detail_view/media_list");
    			Intent goIntent = new Intent(null, goContentUri);
    			goIntent.putExtra("rtMenuValue", "MEDIA_LIST");
    			setResult(RESULT_OK, goIntent);
    			finish();
    		}
    	});
    	((ImageView) findViewById(R.id.navi3)).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			Uri goContentUri = Uri.parse("content://detail_view/map");
    			Intent goIntent = new Intent(null, goContentUri);
    			goIntent.putExtra("rtMenuValue", "MAP");
    			setResult(RESULT_OK, goIntent);
    			finish();
    		}
    	});
    	((ImageView) findViewById(R.id.navi4)).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			Uri goContentUri = Uri.parse("content://detail_view/travel_talk");
    			Intent goIntent = new Intent(null, goContentUri);
    			goIntent.putExtra("rtMenuValue", "TRAVEL_TALK");
    			setResult(RESULT_OK, goIntent);
    			finish();
    		}
    	});
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case MEDIA_PLAY:
			if(resultCode == RESULT_OK){
				// Only an OK result from MediaPlay is reported, with its rtError extra as the
				// toast text.
				Toast.makeText(getBaseContext(), data.getStringExtra("rtError"), Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
    
   
    /**
     * Backed by subjectList, so the row count equals the number of subject elements read; getView
     * inflates a new row on each call instead of reusing convertView.
     */
    class IconicAdapter extends ArrayAdapter {
	  	Activity context;
	  		IconicAdapter(Activity context) {
	  			super(context, R.layout.media_list_item, subjectList);
	  			this.context = context;
	  		}
    
	  		public View getView(int position, View convertView,ViewGroup parent) {
	  			View row = context.getLayoutInflater().inflate(R.layout.media_list_item_multi, null);		  	              
	  			TextView name = (TextView) row.findViewById(R.id.list_txt_name);
	  			name.setText(subjectList.get(position));		  			
	  			return row;
	  		}      
  	}
    
    private class loadMediaList extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(MediaList.this);
		/**
		 * Network error text written in doInBackground and shown in onPostExecute.
		 */
		private String errorString = "";
		protected void onPreExecute() {
			Dialog.setMessage("동영상 목록 로딩 중...");
			Dialog.show();
		}

		protected Void doInBackground(String... arg0) {
			// The content number is appended without URL encoding.
			String url = "http://m.media-host.example/app_get_detail_view2.asp?num=" + contentNumberString;
			String response = "";

		    BasicHttpParams basicHttpParams = new BasicHttpParams();
		    HttpClient client = new DefaultHttpClient(basicHttpParams);
		    HttpGet request = new HttpGet(url);
			
		    try {
		        HttpResponse getResponse = client.execute(request);
		        HttpEntity getResponseEntity = getResponse.getEntity();
		    
		        // On a network failure response stays "", the parser then throws, and the list
		        // shows empty with the failure's message.
		        response = EntityUtils.toString(getResponseEntity, "UTF-8");

		    }catch (Exception e){
		    	errorString = e.toString();
		    }
		    
		    try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
		
				// Parse errors are caught below, keeping whatever items were added before the
				// error.
				parser.setInput(new StringReader(response));
		
				int eventType = parser.getEventType();
		
				while (eventType != XmlPullParser.END_DOCUMENT) {
		
					if (eventType == XmlPullParser.START_DOCUMENT) {
						System.out.println("Start document");
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						System.out.println("End document");
					} else if (eventType == XmlPullParser.START_TAG) {
		
						String name = parser.getName();
						// nextText reads the element's text and leaves the parser on its end tag,
						// so <item><subject>A</subject><url>u</url></item> adds "A" to subjectList
						// and "u" to mediaURLList; other tags are ignored wherever they appear.
						if (name.equals("subject")){
							subjectList.add(parser.nextText());
						}
						else if(name.equals("content")){
							contentList.add(parser.nextText());
						}
						else if(name.equals("url")){
							mediaURLList.add(parser.nextText());
						}
					
					} else if (eventType == XmlPullParser.END_TAG) {
						System.out.println("End tag " + parser.getName());
					}
					eventType = parser.next();
		
				}
		
			} catch (Exception e) {
				
			}

			return null;
		}
	
		/**
		 * Runs on the UI thread after doInBackground, so the lists it filled are complete when the
		 * adapter is built.
		 */
		protected void onPostExecute(Void result) {
			Dialog.dismiss();
			if (errorString.length() > 0) {
				Toast.makeText(MediaList.this, errorString, Toast.LENGTH_LONG).show();
			}
		
			ListView selectList = (ListView) findViewById(R.id.list);
			IconicAdapter adapter = new IconicAdapter(MediaList.this);
			selectList.setAdapter(adapter);
			selectList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent play2MediaMain = new Intent(Intent.ACTION_VIEW);
					// The intent names MediaPlay explicitly; the URL goes both as typed data and
					// as the etMediaURLValue extra, and MediaPlay reads the extra.
					play2MediaMain.setDataAndType(Uri.parse(mediaURLList.get(position)), "video/*");
					play2MediaMain.setClass(MediaList.this, MediaPlay.class);
					play2MediaMain.putExtra("etMediaURLValue", mediaURLList.get(position));
					startActivityForResult(play2MediaMain, MEDIA_PLAY);
				}
				
			});
		}
	}
}
