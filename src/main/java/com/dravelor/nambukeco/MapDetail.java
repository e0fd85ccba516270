/*
 * Shows one map point's title, phone and text passed in the launching Intent, with an optional
 * audio button and photo. The audio path and the photo URL each have only their last segment
 * URL-encoded. Audio is streamed through StreamingMediaPlayer, and the photo is fetched on a
 * worker thread, then set on the UI thread. The isPlaying flag is shared by the button, the back
 * key and the touch handler, which pause the player only when it is set, so audioStreamer must
 * exist whenever isPlaying is true.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class MapDetail extends Activity {
	
	private String titleString = "";
	private String phoneString = "";
	private String contentString = "";
	private String photoURLString = "";
	private String mp3String = "";
	private StreamingMediaPlayer audioStreamer;
	private Button mp3Button;
	/**
	 * True from the click that starts streaming until a click pauses it; the back key and the
	 * touch handler read it but never clear it.
	 */
	private boolean isPlaying = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_detail);
        
        Intent data_intent = getIntent();
        titleString = data_intent.getStringExtra("etTitleValue");
        phoneString = data_intent.getStringExtra("etPhoneValue");
        contentString = data_intent.getStringExtra("etContentValue");
        photoURLString = data_intent.getStringExtra("etPhotoURLValue");
        mp3String = data_intent.getStringExtra("etMP3Value");
        
        ((TextView) findViewById(R.id.title)).setText(titleString);
        ((TextView) findViewById(R.id.phone)).setText(phoneString);
        ((TextView) findViewById(R.id.content)).setText(contentString);
        
        mp3Button = (Button) findViewById(R.id.mp3_button);
        // An empty audio extra hides the button, so no listener is attached and audioStreamer
        // stays untouched.
        if(mp3String.length() > 0) {
        	mp3Button.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			// A click while not playing builds a new stream rather than resuming the
        			// paused one; startStreamingAudio interrupts the old streamer first.
        			if(!isPlaying) {
        				isPlaying = true;
        				
        				String encodedMP3FileName = "";
        				String mp3FileName = mp3String;
        				String directoryPath = mp3String;
        				int mp3Length = mp3String.length();

        				// Scans from the end for the last '/', splitting "/dir/a b.mp3" into
        				// directory "/dir/" and file name "a b.mp3"; only the name is encoded, so
        				// the directory's slashes stay literal.
        				for(int k = mp3Length - 1; k > -1; k--) {
        					if(mp3String.charAt(k) == '/') {
        						directoryPath = mp3String.substring(0, k+1);
        						mp3FileName = mp3String.substring(k+1, mp3Length);
        						break;
        					}
        				}
        				
        				try {
        					// Encodes as EUC-KR, so Korean file names become %XX bytes in that
        					// charset; a space becomes %20, e.g. "a b.mp3" becomes "a%20b.mp3", as a
        					// URL path needs.
        					encodedMP3FileName = URLEncoder.encode(mp3FileName, "EUC-KR").replace("+", "%20");
        				} catch (UnsupportedEncodingException e1) {
        					// If the charset is unavailable the name is dropped and the URL ends
        					// at the directory.
        					encodedMP3FileName = "";
        				}
        				
        				// The extra is used as a path appended to a fixed host that has no
        				// trailing slash, so the path needs its own leading '/'.
        				String downloadFullURL = "http://www.media-host.example" + directoryPath + encodedMP3FileName;
        				startStreamingAudio(downloadFullURL);
        			}
        			else {
        				// Pauses only; the streamer object is kept until the next starting click
        				// replaces it.
        				audioStreamer.getMediaPlayer().pause();
        				isPlaying = false;
        			}
        		}
        	});
        }
        else {
        	mp3Button.setVisibility(View.GONE);
        }
        
        // The photo is downloaded off the UI thread, and shown on it once it arrives.
        if(photoURLString.length() > 0) {
        	String encodedPhotoFileName = "";
        	String photoFileName = photoURLString;
        	String directoryPath = photoURLString;
        	int picLength = photoURLString.length();

        	for(int k = picLength - 1; k > -1; k--) {
        		if(photoURLString.charAt(k) == '/') {
        			directoryPath = photoURLString.substring(0, k + 1);
        			photoFileName = photoURLString.substring(k + 1, picLength);
        			break;
        		}
        	}
        	
        	try {
        		encodedPhotoFileName = URLEncoder.encode(photoFileName, "EUC-KR").replace("+", "%20");
        	} catch (UnsupportedEncodingException e1) {
        		encodedPhotoFileName = "";
        	}
         
        	// Unlike the audio, no host is prepended, so the photo extra must already be a full
        	// URL; the final local is what the worker thread captures.
        	final String downloadFullURL = directoryPath + encodedPhotoFileName;
        	
        	new Thread(new Runnable() {
        		public void run() {
        			downloadingFile(downloadFullURL);
        		}
        	}).start();
        }
    }
    
    /**
     * Starts streaming the given audio URL, interrupting any stream already running.
     */
    private void startStreamingAudio(String audioURL) {
        try {
            if (audioStreamer != null) {
                // The previous streamer is interrupted before the field is overwritten and its
                // reference is lost.
                audioStreamer.interrupt();
            }
            audioStreamer = new StreamingMediaPlayer(this,null, mp3Button, null, null);
            audioStreamer.startStreaming(audioURL, 5208, 216);
            // The button is disabled only after startStreaming returns without an IOException.
            mp3Button.setEnabled(false);
        } catch (IOException e) {
            Log.e(getClass().getName(), "Error starting to stream audio.", e);
        }
    }
    
    /**
     * Runs on the worker thread. It GETs the photo, decodes it at full size (inSampleSize 1) and
     * posts it to the photo ImageView through runOnUiThread, since views may only be touched on
     * the UI thread. Failures go to ErrorToast.show, and the client is closed in every case.
     */
    void downloadingFile(String sourcePath) {
        AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        HttpGet request = null;
        try {
        	request = new HttpGet(sourcePath);
        } catch(Exception e) {
         	ErrorToast.show(MapDetail.this, e);
        }

        try {
        	HttpResponse response = client.execute(request);
        	final int statusCode = response.getStatusLine().getStatusCode();
        	HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                InputStream inputStream = null;
                try
                {
                    // get the contents
                    inputStream = entity.getContent();
                 // decodes a Bitmap from an input stream
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // FlushedInputStream wraps the body so that skips made while decoding advance
                    // the full count. If decoding fails, decodeStream returns null and the
                    // ImageView is cleared.
                    final Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream), null, options);
                    runOnUiThread(new Runnable() {
                    	public void run() {
                    		ImageView iv = (ImageView) findViewById(R.id.photo);
                    		iv.setImageBitmap(bitmap);
                    	}
                    });
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // Consuming the entity after the stream is closed releases the connection
                    // before the client itself is closed.
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
        	ErrorToast.show(MapDetail.this, e);
        	// request is null here only if the HttpGet constructor threw.
        	if (request != null) {
         		request.abort();
        	}
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }
    
    /**
     * A press inside the rectangle x 0 to 110, y 40 to 108, bounds included, vibrates for 50 ms,
     * pauses any playing audio and closes the screen; every event still goes to the base class.
     */
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        
        switch (event.getAction()) {
        	case MotionEvent.ACTION_DOWN:
		        if (eventX >= 0 && eventY >= 40 && eventX <= 110 && eventY <= 108) {
		              ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
		              if(isPlaying)
		            	  audioStreamer.getMediaPlayer().pause();
		              finish();
		        }
        	
        }
        return super.onTouchEvent(event);
    }
    
    @Override
    public void onBackPressed() {
    	if(isPlaying)
    		audioStreamer.getMediaPlayer().pause();
    	
    	finish();
    }

	/**
	 * Wraps an input stream so that skip keeps going until n bytes are skipped or the end is
	 * reached, even when the wrapped stream's own skip returns 0 before the end.
	 */
	class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }
	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while(totalBytesSkipped < n) 
	        {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            // When the wrapped stream skips nothing, one byte is read to tell a stall from
	            // EOF. For example, with n = 10, in.skip returning 4 and then 0, plus one byte
	            // read, gives a total of 5, and the loop continues.
	            if(bytesSkipped == 0L) {
	                  int b = read();
	                  if(b < 0) {
	                      break;  // we reached EOF
	                  } else {
	                      bytesSkipped = 1; // we read one byte
	                  }
	           }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
}
