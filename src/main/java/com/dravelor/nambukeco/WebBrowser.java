/*
 * Shows a web page in a WebView, with the address taken from the launching intent's "etURLValue"
 * extra, and routes links away from the page when it needs to. JavaScript alerts and geolocation
 * requests appear as native dialogs. CallWebViewClient sends tel: links to the dialer, lets http
 * and https links load in place, and hands any other scheme to an external app. When a page whose
 * address names one of three detail scripts starts loading, the client beeps or vibrates, takes
 * the content number from the address, steps the WebView back, and opens DetailView with that
 * number.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;

public class WebBrowser extends Activity {
	private WebView webView;
	/**
	 * Holds the number taken from the last detail address in onPageStarted; it is the address with
	 * a fixed prefix removed, so an address that does not start with that prefix is kept whole.
	 */
	private String contentNumberString = "";
	private MediaPlayer mediaPlayer;
	/**
	 * Both flags start true; initBeepSound and playBeepSoundAndVibrate check them to decide
	 * whether to play a sound or vibrate.
	 */
	private boolean playBeep = true;
	/**
	 * Applied to both the left and right channels of the beep player.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private static final long VIBRATE_DURATION = 50L;
	private boolean vibrate = true;
	/**
	 * One shared listener rewinds the single player after each play.
	 */
	private final OnCompletionListener beepListener = new BeepListener();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_multi);
		
		TextView backButton = (TextView)findViewById(R.id.back_button);    	
    	// The back control gives a 50 ms vibration and then closes this screen.
    	backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				
				finish();
			}
		});
		
		String urlString = getIntent().getStringExtra("etURLValue");
		
		webView = (WebView) findViewById(R.id.web);
		// The client is set before loadUrl so the link routing below applies from the first page
		// on.
		webView.setWebViewClient(new CallWebViewClient());
		
		// 웹 설정
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollbarOverlay(true);

		// 위치 서비스
		webView.getSettings().setGeolocationEnabled(true);

		// 윈도우 팝업 설정
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// 위치 서비스 저장 공간
		webView.getSettings().setGeolocationDatabasePath("/data/data/databases/");
		
		// 웹 크롬 이벤트
		webView.setWebChromeClient(new WebChromeClient() {
			// Returning true tells the WebView the app is showing the alert itself. The page stays
			// blocked until result.confirm() runs, and the dialog cannot be cancelled, so OK is
			// the only way out and always confirms.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
			{
				new AlertDialog.Builder(WebBrowser.this)
				.setTitle("AlertDialog")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				})
				.setCancelable(false)
				.create()
				.show();

				return true;
			};

			// Both buttons call invoke with retain set to true, so the WebView remembers the
			// answer for this origin. The dialog can be cancelled, though, and dismissing it that
			// way calls neither button.
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				Log.i("TAG", "onGeolocationPermissionsShowPrompt()");

				AlertDialog.Builder builder = new AlertDialog.Builder(WebBrowser.this);
				builder.setTitle("위치 정보 알림");
				builder.setMessage("어플리케이션에서 사용자의 현재 위치 정보를 사용하고자 합니다. 수락하시겠습니까?").setCancelable(true).setPositiveButton("수락합니다.", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						callback.invoke(origin, true, true);
					}
				}).setNegativeButton("수락하지 않습니다.", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						callback.invoke(origin, false, true);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		webView.loadUrl(urlString);
	}
	
	/**
	 * Builds the player at most once, and only while playBeep is set. The descriptor is closed
	 * after setDataSource. Any IOException resets mediaPlayer to null, so playBeepSoundAndVibrate
	 * then plays no sound.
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
	        file.close();
	        mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
	        mediaPlayer.prepare();
	      } catch (IOException e) {
	        mediaPlayer = null;
	      }
	    }
	}

	/**
	 * Static, so it holds no reference to the activity. Seeking to 0 makes the next start() play
	 * the clip from the beginning.
	 */
	private static class BeepListener implements OnCompletionListener {
	    public void onCompletion(MediaPlayer mediaPlayer) {
	      mediaPlayer.seekTo(0);
	    }
	}
	
	/**
	 * Plays the sound only when both the ring and music volumes are nonzero, and otherwise
	 * vibrates for VIBRATE_DURATION. For example, with the ring volume at 0 and music at 5, it
	 * vibrates for 50 ms. With both nonzero but no prepared player, it does nothing.
	 */
	private void playBeepSoundAndVibrate() {
		 AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		 int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0 && musicVolume != 0) {
	    	if (playBeep && mediaPlayer != null) {
	    		mediaPlayer.start();
	    	}
	    }
	    else {
	      if (vibrate) {
	        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	        vibrator.vibrate(VIBRATE_DURATION);
	      }
	    }
	}
	
	private class CallWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url ) {
			// Returning true means the app handled the address and the WebView will not load it.
			// Returning false lets the WebView load it, which is also the result whenever no app
			// can take an intent.
			boolean retValue = false;
			if(url.startsWith("tel:")) {
				Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(callIntent);
					retValue = true;
				} catch ( ActivityNotFoundException e) {
					// A device without a dialer
					retValue = false;
				}
			}
			else if(url.startsWith("http://") || url.startsWith("https://")) {
				// An ordinary link loads here, where onPageStarted opens detail pages in the app.
				retValue = false;
			}
			else {
				// 인텐트 생성. Action 은 ACTION_VIEW
			    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    // The browsable category limits the match to activities that accept links. The
			    // application-id extra tells a receiving browser which package sent the link.
			    intent.addCategory(Intent.CATEGORY_BROWSABLE);
		        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
		        
			    try {
			    	startActivity(intent);
					retValue = true;
			    } catch ( ActivityNotFoundException e) {
			    	// 만약 없다면 예외처리
			        retValue = false;
			    }
			}	
			
			return retValue;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The three patterns are tested in turn and each matches anywhere in the address. The
			// unescaped dot matches any character, so the "_sc" and "_qrmarket" addresses do not
			// match the first pattern.
			if (url.matches(".*detail_view_mobileweb.asp.*")) {
				playBeepSoundAndVibrate();
				
				// For example, the prefix followed by "1234" gives "1234". Any parameters after
				// num stay in the string.
				contentNumberString = url.replace("http://m.portal.example/detail_view_mobileweb.asp?num=", "");
				
		    	WebView webView = (WebView) findViewById(R.id.web);
				// Stepping back returns the WebView to the page that linked here, so the detail
				// page never stays in it. DetailView then opens on top.
				webView.goBack();
		    	
		    	Intent intent = new Intent(WebBrowser.this, DetailView.class);
				// Detail addresses always use content type "1" with empty category and info
				// numbers. The two branches below send the same extras.
				intent.putExtra("etContentTypeValue", "1");
				intent.putExtra("etContentNumberValue", contentNumberString);
				intent.putExtra("etCategoryNumberValue", "");
				intent.putExtra("etInfoNumberValue", "");
				startActivity(intent);
			} else if (url.matches(".*detail_view_mobileweb_sc.asp.*")) {
				playBeepSoundAndVibrate();
				
				contentNumberString = url.replace("http://m.portal.example/detail_view_mobileweb_sc.asp?topCate=platform&num=", "");
				
		    	WebView webView = (WebView) findViewById(R.id.web);
				webView.goBack();
		    	
		    	Intent intent = new Intent(WebBrowser.this, DetailView.class);
				intent.putExtra("etContentTypeValue", "1");
				intent.putExtra("etContentNumberValue", contentNumberString);
				intent.putExtra("etCategoryNumberValue", "");
				intent.putExtra("etInfoNumberValue", "");
				startActivity(intent);
			} else if (url.matches(".*detail_view_mobileweb_qrmarket.asp.*")) {
				playBeepSoundAndVibrate();
				
				contentNumberString = url.replace("http://m.portal.example/detail_view_mobileweb_qrmarket.asp?num=", "");
				
		    	WebView webView = (WebView) findViewById(R.id.web);
				webView.goBack();
		    	
		    	Intent intent = new Intent(WebBrowser.this, DetailView.class);
				intent.putExtra("etContentTypeValue", "1");
				intent.putExtra("etContentNumberValue", contentNumberString);
				intent.putExtra("etCategoryNumberValue", "");
				intent.putExtra("etInfoNumberValue", "");
				startActivity(intent);
			}
			
			// The superclass call runs for every address, intercepted or not.
			super.onPageStarted(view, url, favicon);
		}
	}
}
