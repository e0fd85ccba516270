/*
 * Shows one QR code item: a background task fetches an XML description from a web service, sorts
 * its tagged values into per-kind lists, downloads the first picture and binds everything into the
 * detail layout. If the launching intent carries a direct URL longer than seven characters,
 * nothing is loaded: the URL is either handed back to the caller or opened in a viewer, and the
 * screen finishes. Pictures are paged with left/right buttons or horizontal swipes; the touch
 * handler, the buttons and both background tasks share currentIndex and imageDataList, and
 * loadImage fetches a missing bitmap on demand. Touches in fixed screen regions open the image,
 * movie or reply screens, or return to the caller, with a beep or vibration.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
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
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements OnTouchListener so touches on the scroll view reach onTouch for swipe paging, while
 * onTouchEvent handles touches the activity itself receives.
 */
public class QRCodeItemView extends Activity implements OnTouchListener {

	/**
	 * Passed to setVolume for both channels, where 1.0 is full volume.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * Vibration length in milliseconds for playBeepSoundAndVibrate.
	 */
	private static final long VIBRATE_DURATION = 50L;
	private String titleString = "";
	/**
	 * Index of the picture on screen, into imageList and imageDataList; the navigation checks keep
	 * it within 0 to imageList.size() - 1.
	 */
	private int currentIndex = 0;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on QRCODE_IMAGE.
	 */
	private static final int QRCODE_IMAGE = 1;
	private static final int QRCODE_MOVIE = 2;
	private static final int QRCODE_LOCATION = 3;
	private static final int QRCODE_LINK = 4;
	private static final int QRCODE_TEXT = 5;
	private static final int QRCODE_REPLY = 6;
	private static final int WEBBROWSER = 7;
	
	/**
	 * Filled in document order by the XML parse; linkList and linkContentList are read as pairs by
	 * the same index.
	 */
	private ArrayList<String> textList;
	private ArrayList<String> movieList;
	private ArrayList<String> imageList;
	private ArrayList<String> imageURLList;
	private ArrayList<String> locationTitleList;
	private ArrayList<String> locationList;
	private ArrayList<String> linkList;
	private ArrayList<String> linkContentList;
	private ArrayList<String> replyList;
	/**
	 * Decoded pictures, appended one per download and lined up with imageList by index when paging
	 * moves one step at a time; a failed download appends null to keep that alignment.
	 */
	private ArrayList<Bitmap> imageDataList;
	private String idString = "";
	private String qrcodeString = "";
	private String seqNoString = "";
	/**
	 * When longer than seven characters, onCreate skips loading and only redirects.
	 */
	private String directURL = "";

	/**
	 * Dialog ids for showDialog and onCreateDialog, separate from the request codes above.
	 */
	static final int	FIRST_PAGE			= 1;
	static final int	LAST_PAGE			= 2;
	
	private MediaPlayer mediaPlayer;
	private boolean playBeep = true;
	private boolean vibrate = true;
	/**
	 * Rewinds the player after each play so the next start() plays the click again.
	 */
	private final OnCompletionListener beepListener = new BeepListener();
	
	/**
	 * Only the x values are set, in onTouch; their difference decides whether a touch is a swipe.
	 */
	float xAtDown;
	float xAtUp;
	float yAtDown;
	float yAtUp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.detail_view2);
		
		ScrollView scroll=(ScrollView)findViewById(R.id.scroll_content);
		// Routes the scroll view's touches to onTouch, which still lets the view scroll.
		scroll.setOnTouchListener(this);
		
		Intent intent = getIntent();
		 
		idString = intent.getStringExtra("etIdValue");
		qrcodeString = intent.getStringExtra("etQrCodeValue");
		seqNoString = intent.getStringExtra("etSeqNoValue");
		directURL = intent.getStringExtra("etDirectURLValue");

		// Prepared before any touch can call playBeepSoundAndVibrate.
		initBeepSound();
		
		// Created before the task runs, because doInBackground clears and refills them and the
		// link adapter binds to linkList.
		textList = new ArrayList<String>();
		movieList = new ArrayList<String>();
		imageList = new ArrayList<String>();
		imageURLList = new ArrayList<String>();
		locationTitleList = new ArrayList<String>();
		locationList = new ArrayList<String>();
		linkList = new ArrayList<String>();
		linkContentList = new ArrayList<String>();
		replyList = new ArrayList<String>();
		imageDataList = new ArrayList<Bitmap>();
		
		if(directURL.length() > 7) {
			Log.i("QRCodeItemView ==directURL==",directURL);
			// URLs under this path go back to the caller as HOMEPAGE_URL with the URL attached,
			// and are not opened here.
			if( directURL.matches("http://shop.partner.example/AniEvent/.*") ) {
				Uri uri = Uri.parse("content://menu/restart");
	   	  	    Intent returnIt = new Intent(null, uri);
	   	  	    returnIt.putExtra("rtReturnValue", "HOMEPAGE_URL");
	   	  	    returnIt.putExtra("rtURLValue", directURL);
	   	  	    setResult(RESULT_OK, returnIt);
	   	  	    finish();
			} else {
				// Any other URL goes to whichever app handles ACTION_VIEW; the caller then gets
				// RESTART.
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(directURL)));
	   	  	    
			  	Uri uri = Uri.parse("content://menu/restart");
	            Intent returnIt = new Intent(null, uri);
	            returnIt.putExtra("rtReturnValue", "RESTART");
	            setResult(RESULT_OK, returnIt);
	            finish();
			}
		} else { 
			// No direct URL, so the item is fetched and shown.
			new loadQRCodeItem().execute( "" );
		}
	}
	
	 /**
	  * Runs on a background thread, called from doInBackground in both tasks. It fetches the URL,
	  * decodes the body and appends the result, so each call adds one entry. The size taken in
	  * count lets the finally block tell whether anything was appended. If not, it appends null.
	  */
	 void downloadingFile(String url) {
		 AndroidHttpClient client = AndroidHttpClient.newInstance( "Android" );
		 HttpGet request = null;
		 int count = imageDataList.size();
		 try { 
			 request = new HttpGet( url );
		 } catch (Exception e) {
			 ErrorToast.show(QRCodeItemView.this, e);
		 }
		 
		 try {
			 HttpResponse response = client.execute( request );

			 response.getStatusLine().getStatusCode();
			 HttpEntity entity = response.getEntity();
			 InputStream inputStream = null;
			 try {
				 if( entity != null ) {
					 inputStream = entity.getContent();
					 BitmapFactory.Options opts = new BitmapFactory.Options();
					 // Decodes at half width and half height, so a 1000x800 picture becomes
					 // 500x400, a quarter of the pixels.
					 opts.inSampleSize = 2;
					 // A body that cannot be decoded yields null, which is appended as is;
					 // FlushedInputStream wraps the stream so skips run until done or the stream
					 // ends.
					 imageDataList.add(BitmapFactory.decodeStream(new FlushedInputStream(inputStream),null,opts));
				 }
			 } finally {
				 // Closing the stream and consuming the entity releases the connection even if
				 // decoding throws.
				 if( inputStream != null )inputStream.close();
				 if( entity != null )entity.consumeContent();
			 }
		 } catch(Exception e) {
			 ErrorToast.show(QRCodeItemView.this, e);
			 // Aborting the request drops its connection before the client is closed.
			 if( request != null )request.abort();
		 }
		 finally {
			 if( client != null )client.close();
			 // A failed download appends null, so later pictures keep their places.
			 if( imageDataList.size() == count )imageDataList.add(null);
		 }
	 }
	 
	/**
	 * Passes the event to the view first so scrolling still works, then pages on a horizontal move
	 * of more than 100 pixels. Down at x=300 and up at x=150 gives 150+100 < 300, the next
	 * picture; up at x=250 gives 350 < 300, false, and nothing changes. It returns true, so the
	 * event counts as handled.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		v.onTouchEvent(event);
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			xAtDown = event.getX();
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {					
			xAtUp = event.getX();
			if(xAtUp + 100 < xAtDown) {
				// At the last picture a dialog is shown instead of moving.
				if(currentIndex < imageList.size() - 1) {
					currentIndex++;
					ScrollView scroll = (ScrollView)findViewById(R.id.scroll_content);
					scroll.scrollTo(0, 0);
					
					// Uses the cached bitmap if this index was already fetched, otherwise loads it
					// in the background.
					if(imageDataList.size() > currentIndex)
						((ImageView)findViewById(R.id.image)).setImageBitmap(imageDataList.get(currentIndex));
					else {
						new loadImage().execute( "" );
					}
				} else {
					showDialog(LAST_PAGE);
				}
			} else if(xAtUp - 100 > xAtDown) {
				if(currentIndex > 0) {
					currentIndex--;
					ScrollView scroll = (ScrollView)findViewById(R.id.scroll_content);
					scroll.scrollTo(0, 0);
					
					// Earlier indexes were fetched on the way forward, so going back only shows
					// what is cached.
					if(imageDataList.size() > currentIndex)
						((ImageView)findViewById(R.id.image)).setImageBitmap(imageDataList.get(currentIndex));
				} else {
					showDialog(FIRST_PAGE);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Back finishes with RESTART for the caller instead of a bare cancel.
	 */
	@Override
	public void onBackPressed() {
		Uri uri = Uri.parse("content://menu/restart");
        Intent returnIt = new Intent(null, uri);
        returnIt.putExtra("rtReturnValue", "RESTART");
        setResult(RESULT_OK, returnIt);
		finish();
	}
	
	/**
	 * Hit-tests fixed pixel regions on ACTION_DOWN. A box at x 0–110, y 40–108 returns to the
	 * caller. The strip y 715–800 splits into columns x 0–120, 120–240, 240–360 and 360–480 for
	 * photos, movie, location and replies. A touch at (130, 750) lands in the movie column. Since
	 * the tests run in order, x=120 goes to photos. The event is always passed on to super.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		float x = evt.getX();
		float y = evt.getY();
		if(evt.getAction() == MotionEvent.ACTION_DOWN){
			if (x >= 0 && y >= 40 && x <= 110 && y <= 108) {
				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			  	// Fixed 50 ms, without the beep check used by the bottom-strip regions.
			  	vibrator.vibrate(50);
			  	Uri uri = Uri.parse("content://menu/restart");
	   	  	    Intent returnIt = new Intent(null, uri);
	   	  	    returnIt.putExtra("rtReturnValue", "RESTART");
	   	  	    setResult(RESULT_OK, returnIt);
	   	  	    finish();
			} else if (x >= 0 && y >= 715 && x <= 120 && y <= 800) {	// 사진
				playBeepSoundAndVibrate();			
				// The image screen gets only the id and code; it is opened only if the parse found
				// at least one picture.
				if(imageList.size() > 0) {
					Intent intent = new Intent(QRCodeItemView.this, QRCodeImage.class);
					intent.putExtra("etIdValue", idString);
					intent.putExtra("etQrCodeValue", qrcodeString);
					
					startActivityForResult(intent, QRCODE_IMAGE);
				} else {
					Toast.makeText(this, "해당 QR코드에 등록된 사진이 없습니다.", Toast.LENGTH_SHORT).show();
				}
			} else if (x >= 120 && y >= 715 && x <= 240 && y <= 800) {	// 동영상
				playBeepSoundAndVibrate();
				
				if(movieList.size() > 0) {
					// Only the first movie URL is used.
					Intent intent = new Intent(QRCodeItemView.this, WebBrowser.class);
					intent.putExtra("etURLValue", movieList.get(0));
					startActivityForResult(intent, QRCODE_MOVIE);
				} else {
					Toast.makeText(this, "해당 QR코드에 등록된 영상이 없습니다.", Toast.LENGTH_SHORT).show();					
				}
			} else if (x >= 240 && y >= 715 && x <= 360 && y <= 800) {	// 위치
				playBeepSoundAndVibrate();
				
				if(locationList.size() > 0) {					
					// Only the first location is read, and only if it starts with the expected
					// map-page prefix; anything else shows a toast.
					String locationString = locationList.get(0);
					if(locationString.startsWith("http://kr.gugi.yahoo.com/ymap/map.php")) {
						String lat="", lng="";
						int n=0;
						// lat is the text after the second '=', cut at the next '&'; lng the same
						// after the third '='. For "...?a=1&b=37.5&c=127.0", lat becomes "37.5"
						// and lng "127.0".
						for( int i=0; i < locationString.length(); i++ ) {		
							if( locationString.charAt( i ) == '=' ) {
								if( ++n == 2 ) {
									lat = locationString.substring( i+1, locationString.length() );
									break;
								}				
							}
						}
						for( int j=0; j< lat.length(); j++ ) {
							if( lat.charAt( j ) == '&' ) {
								lat = lat.substring( 0, j );
								break;
							}
						}
						n=0;
						for( int i=0; i < locationString.length(); i++ ) {		
							if( locationString.charAt( i ) == '=' ) {
								if( ++n == 3 ) {
									lng = locationString.substring( i+1, locationString.length() );
									break;
								}				
							}
						}	
						for( int j=0; j< lng.length(); j++ ) {
							if( lng.charAt( j ) == '&' ) {
								lng = lng.substring( 0, j );
								break;
							}
						}
					} else {
						Toast.makeText(this, "야후 맵의 URL이 아니거나 잘목된 정보입니다.", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "해당 QR코드에 등록된 위치 정보가 없습니다.", Toast.LENGTH_SHORT).show();				
				}
			} else if (x >= 360 && y >= 715 && x <= 480 && y <= 800) {	// 댓글
				playBeepSoundAndVibrate();
				// Opens the reply list with no emptiness check, and is the only region to pass the
				// sequence number.
				Intent intent = new Intent(QRCodeItemView.this, QRCodeReplyList.class);
				intent.putExtra("etIdValue", idString);
				intent.putExtra("etQrCodeValue", qrcodeString);
				intent.putExtra("etSeqNoValue", seqNoString);
				
				startActivityForResult(intent, QRCODE_REPLY);
			}
		}
		
		return super.onTouchEvent(evt);
	}
	
	/**
	 * Starts a sub-screen with the id and code extras under the given request code.
	 */
	private void openWithIds(Class<?> screen, int requestCode) {
		Intent intent = new Intent(QRCodeItemView.this, screen);
		intent.putExtra("etIdValue", idString);
		intent.putExtra("etQrCodeValue", qrcodeString);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * A successful return from the image screen shows its rtError text as a toast.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {	
		super.onActivityResult(reqCode, resultCode, data);
		switch (reqCode) {
		case QRCODE_IMAGE:
			if(resultCode == RESULT_OK) {	
				String errString = data.getStringExtra("rtError");
				Toast.makeText(getBaseContext(), errString, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds an alert for FIRST_PAGE or LAST_PAGE; other ids return null. showDialog creates each
	 * dialog once and reuses it on later calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);		
		Dialog d = null;		
		AlertDialog.Builder b = new AlertDialog.Builder( this );
		
		switch (id) {
		case FIRST_PAGE:		
			b.setTitle("알림")
			.setMessage("가장 첫 페이지입니다.")
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					dialog.dismiss();							        	
				}				
			}) ;				
			d = b.create();			
			break;
		case LAST_PAGE:		
			b.setTitle("알림")
			.setMessage("가장 마지막 페이지입니다.")
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					dialog.dismiss();							        	
				}				
			}) ;				
			d = b.create();			
			break;
		} 		
		return d;
}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Prepares the click sound once. setVolumeControlStream lets the volume keys adjust the music
	 * stream it plays on. If the resource cannot be loaded, mediaPlayer is set back to null, so
	 * playBeepSoundAndVibrate skips the sound.
	 */
	private void initBeepSound() {
	    if (playBeep && mediaPlayer == null) {
	      // Play on the music stream.
	      setVolumeControlStream(AudioManager.STREAM_MUSIC);
	      mediaPlayer = new MediaPlayer();
	      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	      mediaPlayer.setOnCompletionListener(beepListener);	      
	      
	      AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.click);
	      try {
	        mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
	        // The player holds the data source, so the descriptor can be closed after
	        // setDataSource.
	        file.close();
	        mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
	        mediaPlayer.prepare();
	      } catch (IOException e) {
	        mediaPlayer = null;
	      }
	    }
	 }

	  /**
	   * Vibrates instead of beeping when the music or ring volume is zero. Ring 0 with music 5
	   * vibrates. Both non-zero play the click, if the player was prepared.
	   */
	  private void playBeepSoundAndVibrate() {
	    AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
	    int silentFlag = 0;
	    int vibrateFlag = 0;
	    silentFlag = audioService.getStreamVolume(AudioManager.STREAM_MUSIC);
	    vibrateFlag = audioService.getStreamVolume(AudioManager.STREAM_RING);
	    if (vibrateFlag == 0 || silentFlag == 0) {
	      if (vibrate) {
	    	  Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	    	  vibrator.vibrate(VIBRATE_DURATION);
	      }
	    } else {
	      if (playBeep && mediaPlayer != null) {
	        mediaPlayer.start();	      
	      }	    
	    }
	  }
	  
	  
	/**
	 * Static, so it holds no reference to the activity.
	 */
	private static class BeepListener implements OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.seekTo(0);
		}		
	  }
	
	/**
	 * Shows a progress dialog on the UI thread, fetches and parses in the background, then binds
	 * views and navigation listeners in onPostExecute.
	 */
	private class loadQRCodeItem extends AsyncTask<String, Void, Void> {
		private ProgressDialog pdlg = new ProgressDialog(QRCodeItemView.this);
		
		@Override
		protected void onPreExecute() {
			pdlg.setMessage("QR코드 정보 로딩 중...");
			pdlg.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String urlString = "http://www.qrservice.example/qrcode/app_get_view.asp?id=" + QRCodeLink.encodeParam(idString) + "&qrcode=" + QRCodeLink.encodeParam(qrcodeString);
			
			// Cleared so a run starts from empty lists.
			textList.clear();
			movieList.clear();
			imageList.clear();
			imageURLList.clear();
			locationTitleList.clear();
			locationList.clear();
			linkList.clear();
			linkContentList.clear();
			replyList.clear();
			imageDataList.clear();
			
			HttpParams httpParameters = new BasicHttpParams();
    		String httpBody = "";
    	
    		HttpClient httpClient = new DefaultHttpClient(httpParameters);
    		HttpGet httpGet = new HttpGet(urlString);
    		
    		// Any network error is swallowed and httpBody stays empty, so the parse finds no tags
    		// and the lists stay empty.
    		try  { 
    			HttpResponse response = httpClient.execute(httpGet); 
            	HttpEntity entity = response.getEntity(); 
            	httpBody = EntityUtils.toString(entity,"UTF-8"); // 핵심적으로 받아오는 부분 
    		} catch (Exception e) { 
    		} 	
			
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(httpBody));
				
				int eventType = xpp.getEventType();
				
				// For each start tag with a known name, nextText() reads its text and moves to the
				// end tag; unknown tags are skipped, and a later title replaces an earlier one.
				while(eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_DOCUMENT) {
						System.out.println("Start document");
					} else if(eventType == XmlPullParser.END_DOCUMENT) {
						System.out.println("End document");
					} else if(eventType == XmlPullParser.START_TAG) {
						if(xpp.getName().equals("title"))
							titleString = xpp.nextText();
						else if(xpp.getName().equals("movie_item_content"))
							movieList.add(xpp.nextText());
						else if(xpp.getName().equals("image_item_content"))
							imageList.add(xpp.nextText());
						else if(xpp.getName().equals("link_item_text"))
							linkList.add(xpp.nextText());
						else if(xpp.getName().equals("link_item_content"))
							linkContentList.add(xpp.nextText());
						else if(xpp.getName().equals("location_item_text"))
							locationTitleList.add(xpp.nextText());
						else if(xpp.getName().equals("location_item_content"))
							locationList.add(xpp.nextText());
						else if(xpp.getName().equals("text_item_content"))
							textList.add(xpp.nextText());
						else if(xpp.getName().equals("reply_item_comment"))
							replyList.add(xpp.nextText());
					} else if(eventType == XmlPullParser.END_TAG) {
						System.out.println("End tag " + xpp.getName());					
					} 
					eventType = xpp.next();
				}
			} catch(Exception e) {
			} finally {
				// Runs even if parsing stopped partway, so the first picture is fetched whenever
				// at least one image entry was read.
				if(imageList.size() > 0) {
					String fileName = "";
					String directoryURL = "";
					directoryURL = imageList.get(0);
					fileName = imageList.get(0);
					for( int i=directoryURL.length()-1; i > -1; i-- ) {
						if( directoryURL.charAt( i ) == '/' ) {
							directoryURL = fileName.substring( 0, i+1 );
							fileName = fileName.substring( i+1, fileName.length() );
							break;
						}
					}							
					String encodedFileName = "";
					try {
						// EUC-KR form-encoding gives "a+b.jpg". Replacing '+' with "%20" gives
						// "a%20b.jpg" for the path.
						encodedFileName = URLEncoder.encode(fileName, "EUC-KR").replace("+", "%20");
					} catch (UnsupportedEncodingException e) {
					} 						
					
					downloadingFile(directoryURL + encodedFileName);
				}
			}
			return null;
		}
		
		/**
		 * Back on the UI thread; the first entry may be null if its download failed.
		 */
		@Override
		protected void onPostExecute(Void result) {
			pdlg.dismiss();
				
			if(imageDataList.size() > 0)
				((ImageView)findViewById(R.id.image)).setImageBitmap(imageDataList.get(0));
			
			((TextView)findViewById(R.id.title)).setText(titleString);
			TextView textView = (TextView)findViewById(R.id.text);			
			if(textList.size() > 0)
				textView.setText(textList.get(0));
			// Tapping the text opens the text screen with the id and code.
			textView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openWithIds(QRCodeText.class, QRCODE_TEXT);
				}
			});
			
			((ImageView)findViewById(R.id.category)).setVisibility(View.GONE);
			
			ListView lv = (ListView)findViewById(R.id.list);
								
			// One row per linkList entry.
			IconicAdapter adapter = new IconicAdapter(QRCodeItemView.this);
			lv.setAdapter(adapter);
			
			lv.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent intent = new Intent(QRCodeItemView.this, WebBrowser.class);
					// Opens the link URL at the tapped position; linkContentList must have an
					// entry for that position.
					intent.putExtra("etURLValue", linkContentList.get(position));
					startActivityForResult(intent, WEBBROWSER);
				} 
			});
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					// A long press opens the link screen instead of the URL.
					openWithIds(QRCodeLink.class, QRCODE_LINK);
					return true;
				}
			});
			
			ScrollView scroll = (ScrollView)findViewById(R.id.scroll_content);
			scroll.scrollTo(0, 0);
			
			((ImageButton)findViewById(R.id.left_button)).setOnClickListener(new OnClickListener() {

				// Moves back one picture using only cached bitmaps, like a right swipe.
				@Override
				public void onClick(View v) {
					if(currentIndex > 0) {
						currentIndex--;
						ScrollView scroll = (ScrollView)findViewById(R.id.scroll_content);
						scroll.scrollTo(0, 0);
						
						if(imageDataList.size() > currentIndex)
							((ImageView)findViewById(R.id.image)).setImageBitmap(imageDataList.get(currentIndex));
					} else {
						showDialog(FIRST_PAGE);
					}
				}
				
			});
			
			((ImageButton)findViewById(R.id.right_button)).setOnClickListener(new OnClickListener() {

				// Moves forward like a left swipe, loading the bitmap if it is not cached yet.
				@Override
				public void onClick(View v) {
					if(currentIndex < imageList.size() - 1) {
						currentIndex++;
						ScrollView scroll = (ScrollView)findViewById(R.id.scroll_content);
						scroll.scrollTo(0, 0);
						
						if(imageDataList.size() > currentIndex)
							((ImageView)findViewById(R.id.image)).setImageBitmap(imageDataList.get(currentIndex));
						else {
							new loadImage().execute( "" );
						}
					} else {
						showDialog(LAST_PAGE);
					}
				}
				
			});
		}		
	}
	
	/**
	 * Fetches the picture at currentIndex, using the same URL split and encoding as the first
	 * load.
	 */
	private class loadImage extends AsyncTask<String, Void, Void> {
		private ProgressDialog pdlg = new ProgressDialog(QRCodeItemView.this);
		
		@Override
		protected void onPreExecute() {
			pdlg.setMessage("QR코드 정보 로딩 중...");
			pdlg.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
				String directoryURL = "";
				String fileName = directoryURL = imageList.get(currentIndex);
				for( int i=directoryURL.length()-1; i > -1; i-- ) {
					if( directoryURL.charAt( i ) == '/' ) {
						directoryURL = fileName.substring( 0, i+1 );
						fileName = fileName.substring( i+1, fileName.length() );
						break;
					}
				}							
				String encodedFileName = "";
				try {
					encodedFileName = URLEncoder.encode(fileName, "EUC-KR").replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
				} 							
				
				downloadingFile(directoryURL + encodedFileName);
			return null;
		}
			
		
		@Override
		protected void onPostExecute(Void result) {
			pdlg.dismiss();	
			
			// Shows the bitmap only if the download left an entry at currentIndex.
			if(imageDataList.size() > currentIndex)
				((ImageView)findViewById(R.id.image)).setImageBitmap(imageDataList.get(currentIndex));
		}
	}
	
	/**
	 * Binds linkList to rows, filling the second line from linkContentList when that index exists;
	 * each call inflates a fresh row.
	 */
	@SuppressWarnings("rawtypes")
	class IconicAdapter extends ArrayAdapter {
		Activity context;
		
		@SuppressWarnings("unchecked")
		IconicAdapter( Activity context ) {
			super(context, R.layout.qrcode_link_item, linkList);
			this.context=context;
		}
		
		public View getView( int position, View convertView ,ViewGroup parent ) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row=inflater.inflate(R.layout.qrcode_link_item, null);

			TextView name=(TextView)row.findViewById(R.id.list_txt_name);
			name.setText( linkList.get(position) );
			
			if(linkContentList.size() > position) {
				TextView link=(TextView)row.findViewById(R.id.list_txt_link);
				link.setText( linkContentList.get(position) );
			}
			
			return row;
		}
	}
	
	// Keeps skipping until n bytes are skipped or the stream ends, even when the wrapped skip() returns 0.
	class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }

	    /**
	     * When the wrapped skip() returns 0, one byte is read: -1 ends the loop, anything else
	     * counts as one byte skipped. For n=10 with skips of 4 then 0, the read makes it 5 and the
	     * loop goes on. Fewer than n bytes are returned only at end of stream.
	     */
	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            if (bytesSkipped == 0L) {
	                  int b = read();
	                  if (b < 0) {
	                      break;  
	                  } else {
	                      bytesSkipped = 1; 
	                  }
	            }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
}
