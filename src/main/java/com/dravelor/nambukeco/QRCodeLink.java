/*
 * Shows the links attached to one QR-code entry, whose id and qrcode come from the starting
 * Intent. onCreate creates two empty lists and starts loadQRCodeText. That task fetches an XML
 * document on a worker thread and appends each link_item_text and link_item_content value to
 * textList and linkList. Its onPostExecute binds IconicAdapter, which pairs the two lists by
 * index. Tapping a row opens WebBrowser for that row's link, a returned rtError text is shown as a
 * toast, and a press in a fixed top-left area vibrates and closes the screen.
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

public class QRCodeLink extends Activity{
	private ArrayList<String> textList;
	private ArrayList<String> linkList;
	
	private static final int WEBBROWSER = 1;
	
	private String idString = "";
	private String qrcodeString = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_link);

        Intent intent = this.getIntent();
        // getStringExtra returns null when an extra is missing, which replaces the empty default;
        // encodeParam later sends such a value as the text "null".
        idString = intent.getStringExtra("etIdValue");
        qrcodeString = intent.getStringExtra("etQrCodeValue");
        
        textList = new ArrayList<String>();
        linkList = new ArrayList<String>();
        
        new loadQRCodeText().execute("");
    }
	
	/**
	 * Form-encodes a query value as UTF-8, so "a b&c" becomes "a+b%26c"; String.valueOf maps null
	 * to "null", and since Java requires UTF-8 support the empty-string fallback is not reached in
	 * practice.
	 */
	static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	/**
	 * Only touches that no child view consumed reach here; an ACTION_DOWN at x 0–110 and y 40–108
	 * in this view's pixels buzzes for 50 ms and closes the activity, and every event still goes
	 * on to the default handling.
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
	
	/**
	 * Only results from the WEBBROWSER request are handled; on RESULT_OK the rtError extra of the
	 * returned Intent is shown as a long toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
		case WEBBROWSER:
			if(resultCode == RESULT_OK) {
				String value = intent.getStringExtra("rtError");
				
				Toast.makeText(getBaseContext(), value, Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
	
	/**
	 * The row count follows textList, the list given to the super constructor, and getView reads
	 * linkList at the same index, so linkList needs at least as many entries; each call inflates a
	 * new row rather than reusing convertView.
	 */
	class IconicAdapter extends ArrayAdapter {
		Activity context;
		
		IconicAdapter(Activity context) {
			super(context, R.layout.qrcode_link_item, textList);
			
			this.context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.qrcode_link_item, null);
			TextView label1 = (TextView) row.findViewById(R.id.list_txt_name);
			label1.setText(textList.get(position));
			TextView label2 = (TextView) row.findViewById(R.id.list_txt_link);
			label2.setText(linkList.get(position));
			
			return(row);
		}
	}
	
	/**
	 * The ProgressDialog is built when the task object is created, so the task has to be
	 * constructed on the UI thread while the activity is alive; errorString carries a network
	 * failure from doInBackground to onPostExecute.
	 */
	private class loadQRCodeText extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(QRCodeLink.this);
		private String errorString = "";
		
		@Override
        protected void onPreExecute() {
        	Dialog.setMessage("QR코드 링크 로딩 중...");
        	Dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... args) {
			String responseString = "";
			String text = "http://www.shop.example/qrcode/app_get_view.asp?id=" + encodeParam(idString) + "&qrcode=" + encodeParam(qrcodeString);
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(text);
			
			try {
				// Any network failure leaves responseString empty and is shown; the parser then
				// fails, and the list shows no rows.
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
				// nextText returns an element's text and leaves the parser on its end tag, so
				// next() then moves past it; a parse exception ends the loop and keeps the items
				// already added.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_DOCUMENT) {
						System.out.println("Start document");
					} else if(eventType == XmlPullParser.END_DOCUMENT) {
						System.out.println("End document");
					} else if(eventType == XmlPullParser.START_TAG) {
						if(xpp.getName().equals("link_item_text")) {
							textList.add(xpp.nextText());
						}
						else if(xpp.getName().equals("link_item_content")) {
							linkList.add(xpp.nextText());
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
			// Runs on the UI thread after doInBackground returns, so both lists are complete
			// before the adapter first reads them.
			Dialog.dismiss();
			if (errorString.length() > 0) {
				Toast.makeText(QRCodeLink.this, errorString, Toast.LENGTH_LONG).show();
			}
			
			ListView list = (ListView) findViewById(R.id.list);
			IconicAdapter adapter = new IconicAdapter(QRCodeLink.this);
			
			list.setAdapter(adapter);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(QRCodeLink.this, WebBrowser.class);
				
					intent.putExtra("etURLValue", linkList.get(position));
				
					// Request code WEBBROWSER lets onActivityResult pick out the result of this
					// browser screen.
					startActivityForResult(intent, WEBBROWSER);
				}
			});
		}
	}
}
