/*
 * Shows the replies for one QR-code entry, identified by id, qrcode and seqno from the starting
 * Intent. loadQRCodeReplyList fetches an XML document on a worker thread and appends each
 * reply_item_id, reply_item_date and reply_item_comment value to three parallel lists.
 * IconicAdapter then shows those lists row by row. The write button opens QRCodeReplyWrite with
 * the same three values, and a RESULT_OK from it runs the task again, reloading the list from
 * scratch. A press in a fixed top-left area vibrates and closes the screen.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class QRCodeReplyList extends Activity{
	private ArrayList<String> idList;
	private ArrayList<String> dateList;
	private ArrayList<String> commentList;
	
	private static final int WEBBROWSER = 1;
	private static final int QRCODE_REPLY_WRITE = 2;
	
	private String idString = "";
	private String qrcodeString = "";
	private String seqNoString = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_reply_list);

        Intent intent = this.getIntent();
        idString = intent.getStringExtra("etIdValue");
        qrcodeString = intent.getStringExtra("etQrCodeValue");
        seqNoString = intent.getStringExtra("etSeqNoValue");
        
        // The listener only reads the three strings set just above, so it can be attached before
        // the lists are created.
        Button write = (Button) findViewById(R.id.write);
		write.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(QRCodeReplyList.this, QRCodeReplyWrite.class);

				intent.putExtra("etIdValue", idString);
				intent.putExtra("etQrCodeValue", qrcodeString);
				intent.putExtra("etSeqNoValue", seqNoString);
				
				startActivityForResult(intent, QRCODE_REPLY_WRITE);
			}
		});
        
        // The lists are created once and reused by every reload; each run of the task clears and
        // refills these same objects.
        idList = new ArrayList<String>();
        dateList = new ArrayList<String>();
        commentList = new ArrayList<String>();
        
        new loadQRCodeReplyList().execute("");
    }
	
	/**
	 * UTF-8 form encoding of a query value, with null sent as the text "null" through
	 * String.valueOf.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	/**
	 * Only touches no child view consumed reach here; an ACTION_DOWN inside x 0–110, y 40–108
	 * buzzes for 50 ms and finishes, and the event still goes to the default handler.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(); 
		float y = event.getY(); 
		
		switch(event.getAction()) { 
		case MotionEvent.ACTION_DOWN: 
			if(x >= 0 && y >= 40 && x <= 110 && y <= 108) { 
				Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		    	vibrator.vibrate(50);
		    	
		    	this.finish();
			}
			break;
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only a successful return from the write screen triggers a reload; a canceled write or
		// any other request code leaves the current rows as they are.
		switch (requestCode) {
		case QRCODE_REPLY_WRITE:
			if(resultCode == RESULT_OK) {
				new loadQRCodeReplyList().execute("");
			}
			break;
		}
	}
	
	class IconicAdapter extends ArrayAdapter {
		Activity context;
		
		IconicAdapter(Activity context) {
			// The row count follows idList, and getView reads dateList and commentList at the same
			// index, so both need at least as many entries as idList.
			super(context, R.layout.qrcode_reply_list_item2, idList);
			
			this.context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.qrcode_reply_list_item2, null);
			TextView label1 = (TextView) row.findViewById(R.id.list_txt_name);
			label1.setText(idList.get(position));
			TextView label2 = (TextView) row.findViewById(R.id.list_txt_date);
			label2.setText(dateList.get(position));
			TextView label3 = (TextView) row.findViewById(R.id.list_txt_content);
			label3.setText(commentList.get(position));
			
			return(row);
		}
	}
	
	/**
	 * A new task, with its own ProgressDialog and errorString, is created for the first load and
	 * for each reload, since an AsyncTask instance can be executed only once.
	 */
	private class loadQRCodeReplyList extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(QRCodeReplyList.this);
		private String errorString = "";
		
		@Override
        protected void onPreExecute() {
        	Dialog.setMessage("QR코드 댓글 로딩 중...");
        	Dialog.show();
			
			// The lists are cleared here, on the UI thread, once the list has let go of the old
			// adapter; the worker thread only fills them.
			((ListView) findViewById(R.id.list)).setAdapter(null);
			idList.clear();
	        dateList.clear();
	        commentList.clear();
		}
		
		@Override
		protected Void doInBackground(String... args) {
			String responseString = "";
			// The request sends only id and qrcode, each passed through encodeParam; seqNoString
			// goes only to the write screen.
			String text = "http://www.shop.example/qrcode/app_get_view.asp?id=" + encodeParam(idString) + "&qrcode=" + encodeParam(qrcodeString);
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(text);
			
			try {
				HttpResponse response = httpClient.execute(httpget);
				responseString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		    }
		    catch (Exception e) {
		    	errorString = e.toString();
		    }
			
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				
				xpp.setInput(new StringReader(responseString));
				
				int eventType = xpp.getEventType();
				// nextText leaves the parser on the element's end tag before next() advances; an
				// exception ends parsing and keeps any replies already appended.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_DOCUMENT) {
						System.out.println("Start document");
					} else if(eventType == XmlPullParser.END_DOCUMENT) {
						System.out.println("End document");
					} else if(eventType == XmlPullParser.START_TAG) {
						if(xpp.getName().equals("reply_item_id")) {
							idList.add(xpp.nextText());
						}
						else if(xpp.getName().equals("reply_item_date")) {
							dateList.add(xpp.nextText());
						}
						else if(xpp.getName().equals("reply_item_comment")) {
							commentList.add(xpp.nextText());
						}
					} else if(eventType == XmlPullParser.END_TAG) {
						System.out.println("End tag "+xpp.getName());
					}
					
					eventType = xpp.next();
				}
			}
			catch(Exception e) {
				
			}
			
			return null;
		}
		
		protected void onPostExecute(Void unused) {
			Dialog.dismiss();
			if (errorString.length() > 0) {
				Toast.makeText(QRCodeReplyList.this, errorString, Toast.LENGTH_LONG).show();
			}
			
			// A fresh adapter over the refilled lists replaces the null adapter set in
			// onPreExecute, so the list reads the lists only after they are complete.
			ListView list = (ListView) findViewById(R.id.list);
			IconicAdapter adapter = new IconicAdapter(QRCodeReplyList.this);
			
			list.setAdapter(adapter);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
				}
			});
		}
	}
}
