/*
 * Lists QR-code entries fetched as XML and opens a detail screen for the tapped one.
 * loadQRCodeList reads the document on a worker thread into six parallel lists indexed by row. Its
 * onPostExecute binds IconicAdapter to show each title, then starts a plain thread that downloads
 * every image URL through downloadFile and posts a redraw through mHandler after each bitmap. A
 * tap passes the row's content text to performQRCodeScan, which either parses a long product popup
 * URL into numbers for DetailView or opens QRCodeItemView with the row's id, qrcode and seqno.
 * Presses on fixed screen areas close the screen, some after setting a menu result.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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

public class QRCodeList extends Activity {
	/**
	 * Parallel lists filled by loadQRCodeList in tag order, where entry i of each describes row i;
	 * imageList instead gets one bitmap per image that decoded, in URL order.
	 */
	private ArrayList<String> idList;
	private ArrayList<String> seqnoList;
	private ArrayList<String> titleList;
	private ArrayList<String> imageURLList;
	private ArrayList<String> contentList;
	private ArrayList<String> qrcodeList;	
	private ArrayList<Bitmap> imageList;
	
	private ListView list;
	
	/**
	 * Created during activity construction on the main thread, so runnables posted from the
	 * download thread run on the UI thread, where views may be touched.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Request codes for the two screens opened from a tap; onActivityResult below only calls
	 * super, so the results of both are ignored.
	 */
	private final static int QRCODE_ITEM = 1;
	private final static int CONTENTS = 2;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_list);

        titleList = new ArrayList<String>();
        imageURLList = new ArrayList<String>();
        contentList = new ArrayList<String>();
        qrcodeList = new ArrayList<String>();
        idList = new ArrayList<String>();
        imageList = new ArrayList<Bitmap>();
        seqnoList = new ArrayList<String>();
        
        new loadQRCodeList().execute("");
    }
	
	/**
	 * Blocks on the network, so it is called only from the image thread started in onPostExecute.
	 * It returns null for a malformed URL, an I/O failure, or data BitmapFactory cannot decode,
	 * and callers check for null.
	 */
	Bitmap downloadFile(String imageHttpAddress) {
		URL imageUrl = null;
     
		Bitmap imgBitmap = null;
		HttpURLConnection conn = null;
		
        try {
            imageUrl = new URL(imageHttpAddress);
        } catch(MalformedURLException e) {
            e.printStackTrace();
            return imgBitmap;
        }
         
        try {
            conn = (HttpURLConnection)imageUrl.openConnection();         
            conn.setDoInput(true);
            conn.connect();
     
            conn.getContentLength();
        
            InputStream is = conn.getInputStream();

            imgBitmap = BitmapFactory.decodeStream(is);
            return imgBitmap;
        } catch(IOException e) {
            e.printStackTrace();
            return imgBitmap;
        }
 
    }
	
	/**
	 * Each known popup prefix is exactly 58 characters long, so longer text is split into that
	 * prefix and the tail after num=. Text of 58 characters or fewer, even a bare prefix, takes
	 * the QRCodeItemView path, which needs position to be valid in idList, qrcodeList and
	 * seqnoList. Long text whose prefix matches none of the three known ones starts nothing.
	 */
	public void performQRCodeScan(String contents, int position) {
		//58자를 넘는 상품 팝업 URL이면 DetailView로, 58자 이하면 QRCodeItemView로 이동함
		if(contents.length() > 58) {
			String popupPrefix = contents.substring(0, 58);
					
			String popupNum = contents.substring(58, contents.length());
					
			// popupFieldCount ends up as 1 plus the count of '=' after the prefix;
			// "12&cat=3&info_num=7" gives 3, so cat and one info_num get split.
			int popupFieldCount = 1;
			for(int i=0;i<popupNum.length();i++) {
				if(popupNum.charAt(i) == '=') {
					popupFieldCount = popupFieldCount + 1;
				}
			}
					
			// Tracing the tail "12&cat=3&info_num=7": the first split leaves popupNum "12" and cat
			// "cat=3&info_num=7". The count of 3 allows a second split into cat "cat=3" and
			// info_num1 "info_num=7", so category becomes "3" and info_num "7".
			if(popupPrefix.equals("http://www.shop.example/products/goods/popuplist1.asp?num=") || popupPrefix.equals("http://www.shop.example/products/goods/popuplist2.asp?num=")) {
				String cat = "";
				String info_num1 = "";
						
				String info_num2 = "";
						
				for(int i=0;i<popupNum.length();i++) {
					if(popupNum.charAt(i) == '&') {
						// popupNum keeps only the num value; the rest, starting "cat=", goes into
						// cat.
						cat = popupNum.substring(i + 1, popupNum.length());
						popupNum = popupNum.substring(0, i);
						break;
					}
				}
						
				// Further splits depend on how many '=' were counted, not on '&', so a tail like
				// "12&cat=3" has a count of 2 and stops after the first split.
				if(popupFieldCount > 2) {
					for(int i=0;i<cat.length();i++) {
						if(cat.charAt(i) == '&') {
							info_num1 = cat.substring(i + 1, cat.length());
							cat = cat.substring(0, i);
							break;
						}
					}
				}
						
				if(popupFieldCount > 3) {
					for(int i=0;i<info_num1.length();i++) {
						if(info_num1.charAt(i) == '&') {
							info_num2 = info_num1.substring(i + 1, info_num1.length());
							info_num1 = info_num1.substring(0, i);
							break;
						}
					}
				}
						
				String category = "";
				String info_num3 = "";
				String info_num4 = "";
				// A part yields a value only if it starts with its key and has at least one
				// character after it; otherwise category or that info number stays empty.
				if(cat.length() > 4) {
					if(cat.substring(0, 4).equals("cat=")) {
						category = cat.substring(4, cat.length());
					}
				}
						
				if(info_num1.length() > 9) {
					if(info_num1.substring(0, 9).equals("info_num=")) {
						info_num3 = info_num1.substring(9, info_num1.length());
					}
				}
						
				if(info_num2.length() > 9) {
					if(info_num2.substring(0, 9).equals("info_num=")) {
						info_num4 = info_num2.substring(9, info_num2.length());
					}
				}
						
				String info_num = "";
				info_num = info_num3;
                // A non-empty second info_num replaces the first, so "...&info_num=7&info_num=9"
                // sends "9".
                if(!info_num4.equals("")) {
               	    info_num = info_num4;
               	}
				//DetailView로 REQUEST_CODE -> CONTENTS 가지고 이동함
				Intent intent = new Intent(QRCodeList.this, DetailView.class);
				// Content type "1" is sent for both the popuplist1 and popuplist2 forms; the
				// popuplist3 branch below sends "3" with empty category and info values.
				intent.putExtra("etContentTypeValue", "1");
				intent.putExtra("etContentNumberValue", popupNum);
				intent.putExtra("etCategoryNumberValue", category);
				intent.putExtra("etInfoNumberValue", info_num);
				
				startActivityForResult(intent, CONTENTS);
			}
			else if(popupPrefix.equals("http://www.shop.example/products/goods/popuplist3.asp?num=")) {
				// Only the num value before the first '&' is kept; anything after it is dropped.
				for(int i=0;i<popupNum.length();i++) {
					if(popupNum.charAt(i) == '&') {
						popupNum = popupNum.substring(0, i);
						break;
					}
				}
				//DetailView로 REQUEST_CODE -> CONTENTS 가지고 이동함
				Intent intent = new Intent(QRCodeList.this, DetailView.class);
				intent.putExtra("etContentTypeValue", "3");
				intent.putExtra("etContentNumberValue", popupNum);
				intent.putExtra("etCategoryNumberValue", "");
				intent.putExtra("etInfoNumberValue", "");
				
				startActivityForResult(intent, CONTENTS);
			}
		}
		else {
		    Intent intent = new Intent(QRCodeList.this, QRCodeItemView.class);
		
		    intent.putExtra("etIdValue", idList.get(position));
		    intent.putExtra("etQrCodeValue", qrcodeList.get(position));
		    intent.putExtra("etSeqNoValue", seqnoList.get(position));
		    intent.putExtra("etDirectURLValue", "");
		
		    startActivityForResult(intent, QRCODE_ITEM);
		}
	}
	
	/**
	 * Checks run in order, so the top-left area is tested first and a shared edge such as x = 120
	 * goes to the left band. The bottom bands cover y 715–839 in 120-pixel slices (24 * 5), for
	 * HOME, QRCODE, SEARCH and CONTACT_US. The top-left press finishes without setResult, so the
	 * caller gets the default canceled result.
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
			else if(x >= (24 * 0) && y >= 715 && x <= (24 * 5) && y <= 839) {
				Uri menuUri = Uri.parse("content://menu/home");
				Intent intent = new Intent(null, menuUri);
				intent.putExtra("rtMenuValue", "HOME");
				// The result is set before finish() so the caller's onActivityResult receives
				// RESULT_OK with the rtMenuValue extra.
				setResult(RESULT_OK, intent);
				
				this.finish();
			}
			else if(x >= (24 * 5) && y >= 715 && x <= (24 * 10) && y <= 839) {
				Uri menuUri = Uri.parse("content://menu/qrcode");
				Intent intent = new Intent(null, menuUri);
				intent.putExtra("rtMenuValue", "QRCODE");
				setResult(RESULT_OK, intent);
				
				this.finish();
			}
			else if(x >= (24 * 10) && y >= 715 && x <= (24 * 15) && y <= 839) {
				Uri menuUri = Uri.parse("content://menu/search");
				Intent intent = new Intent(null, menuUri);
				intent.putExtra("rtMenuValue", "SEARCH");
				setResult(RESULT_OK, intent);
				
				this.finish();
			}
			else if(x >= (24 * 15) && y >= 715 && x <= (24 * 20) && y <= 839) {
				Uri menuUri = Uri.parse("content://menu/contac_us");
				Intent intent = new Intent(null, menuUri);
				intent.putExtra("rtMenuValue", "CONTACT_US");
				setResult(RESULT_OK, intent);
				
				this.finish();
			}
			break;
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * The row count follows titleList. An image is set only when imageList already has an entry at
	 * this position, so rows appear before their images and fill in when a later invalidateViews
	 * makes the list call getView again.
	 */
	class IconicAdapter extends ArrayAdapter {
		Activity context;
		
		IconicAdapter(Activity context) {
			super(context, R.layout.qrcode_list_item, titleList);
			
			this.context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.qrcode_list_item, null);
			TextView label = (TextView) row.findViewById(R.id.list_txt_name);
			label.setText(titleList.get(position));
			
			if(imageList.size() > position) {
			    ImageView image = (ImageView) row.findViewById(R.id.list_image);
			    image.setImageBitmap(imageList.get(position));
			}
			
			return(row);
		}
	}
	
	private class loadQRCodeList extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(QRCodeList.this);
		private String errorString = "";
		
		@Override
        protected void onPreExecute() {
        	Dialog.setMessage("QR코드 목록 로딩 중...");
        	Dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... args) {
			String responseString = "";
			// The request carries no parameters; the whole list comes from one fixed address.
			String text = "http://www.shop.example/qrcode/app_get_open_qrcode.asp";
			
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
				// Each recognised tag appends its text to its own list, so row i lines up across
				// lists only when every entry carries each tag once. A parse exception ends the
				// loop and keeps what was read.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_DOCUMENT) {
						System.out.println("Start document");
					} else if(eventType == XmlPullParser.END_DOCUMENT) {
						System.out.println("End document");
					} else if(eventType == XmlPullParser.START_TAG) {
						if(xpp.getName().equals("id")) {
							idList.add(xpp.nextText());
						}
						else if(xpp.getName().equals("seqno")) {
							seqnoList.add(xpp.nextText());
						}
						else if(xpp.getName().equals("title")) {
							titleList.add(xpp.nextText());
						}
						else if(xpp.getName().equals("qrcode")) {
							qrcodeList.add(xpp.nextText());
						}
						else if(xpp.getName().equals("url")) {
							imageURLList.add(xpp.nextText());
						}
						else if(xpp.getName().equals("content")) {
							contentList.add(xpp.nextText());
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
				Toast.makeText(QRCodeList.this, errorString, Toast.LENGTH_LONG).show();
			}
			
			// Assigned to the field before the image thread starts, because the posted redraws
			// call list.invalidateViews().
			list = (ListView) findViewById(R.id.list);			
			IconicAdapter adapter = new IconicAdapter(QRCodeList.this);
			//목록에 어댑터를 대입한다.
			list.setAdapter(adapter);
			
			//Item이 클릭되었을 때 이벤트 처리해주는 부분을 작성함
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// The tapped row's content text decides where performQRCodeScan goes, so
				// contentList needs an entry at every position titleList has.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					//QR코드에 대한 스캔을 실행함
					performQRCodeScan(contentList.get(position), position);
				}
			});
			
			// Downloads run one after another off the UI thread. Each failure is caught per image,
			// so the loop moves on to the next URL, and each decoded bitmap triggers one redraw.
			Runnable run = new Runnable() {
				public void run() {
					for(int i=0;i<imageURLList.size();i++) {
						try {
							Bitmap bitmap = downloadFile(imageURLList.get(i));
							if(bitmap != null) {
                                 imageList.add(bitmap);
                         
                                 // Views may only be touched on the UI thread, so the redraw is
                                 // posted through mHandler instead of being called here.
                                 mHandler.post(new Runnable() {
                                     public void run() {
                                         list.invalidateViews();
                                     }
                                 });
							}
						}
						catch(Exception e) {
					 		
						}
					}
				}
	        }; 
	        
	        Thread thread = new Thread(run);
	        thread.start();
		}
	}
}
