/*
 * Shows a map screen. It reads a comma-separated asset into a list of Location objects and hands
 * that list to the platformMapView in the layout. The screen closes on the close image or the back
 * key. onCreate parses the asset before it looks up the view and calls setLoc, so the view
 * receives the filled list. A click-sound player is prepared at start-up and released in
 * onDestroy. moveContent ends the screen with an OK result instead.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class platformMap extends Activity {
	/**
	 * Parsed locations in file order. The map view stores this same list object through setLoc.
	 */
	ArrayList<Location> loc = new ArrayList<Location>();

	/**
	 * Reads the asset with one read call into a buffer sized by available(), then decodes it with
	 * the platform default charset. It returns null when available() reports zero bytes. It also
	 * returns null when opening or reading throws, and in that case it prints the stack trace.
	 */
	String readAsset(Context context, String filename) {
		String ret = null;

		try {
			AssetManager mng = context.getResources().getAssets();
			InputStream inputStream = null;
			try {
				inputStream = mng.open(filename);
				int size = inputStream.available();
				if (size > 0) {
					byte[] buffer = new byte[size];
					inputStream.read(buffer);
					ret = new String(buffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		} catch (Exception e) {
			// a failing close is ignored
		}

		return ret;
	}

	/**
	 * Expects CRLF-separated lines. A line is kept only when split(",") gives more than ten
	 * fields. Java's split drops trailing empty strings, so a line ending in four empty index
	 * fields gives seven fields and is skipped. Example: "0,A1,Gate ,10,20,110,70,5,5,25,25" adds
	 * a Location named "Gate" with "A1" as its second argument. Its map rectangle is left 10, top
	 * 20, right 110, bottom 70, and its index rectangle is (5,5,25,25). Field 0 is not read.
	 */
	void registerLocData(String data) {
		String[] lines = data.split("\r\n");

		for(int i=0; i< lines.length; i++) {
			if(lines[i].length() == 0) continue;
			
			String fields[] = lines[i].split(",");
			if(fields.length > 10) {
				// The four map-rectangle fields are required, and a line missing any of them is
				// skipped without logging.
				if(fields[3].length() <= 0 ||
						fields[4].length() <= 0 ||
						fields[5].length() <= 0 ||
						fields[6].length() <= 0) continue;

				try {
					Rect mapRect = new Rect(Integer.parseInt(fields[3]),
							Integer.parseInt(fields[4]),
							Integer.parseInt(fields[5]),
							Integer.parseInt(fields[6]));
					Rect indexRect = new Rect();

					// The index rectangle is optional. Unless all four of its fields are
					// non-empty, it stays an empty Rect of zeros.
					if(fields[7].length() > 0 &&
							fields[8].length() > 0 &&
							fields[9].length() > 0 && 
							fields[10].length() > 0) {
						indexRect = new Rect(Integer.parseInt(fields[7]),
								Integer.parseInt(fields[8]),
								Integer.parseInt(fields[9]),
								Integer.parseInt(fields[10])
								);
					} 

					String name = fields[2].trim();
					loc.add(new Location(name, fields[1], mapRect, indexRect));
				} catch(Exception e) {
					// A non-numeric rectangle field makes parseInt throw. That line is logged and
					// skipped, and parsing continues with the next line.
					Log.e("registerLocData", e.toString());
				}
			}
		}

		// The raw line count includes blank lines, so comparing it with the list size shows how
		// many lines were dropped.
		Log.i("i_stations.length", "" + lines.length);
		Log.i("ArrayList.loc.size", "" + loc.size());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before findViewById can find the map view and the close image.
		setContentView(R.layout.jecheon_map);

		String data = readAsset(this, "yeongjumap.txt");
		registerLocData(data);


		platformMapView MV = (platformMapView)findViewById(R.id.map);
		MV.setLoc(loc);
		
		
		initBeepSound();
		
		ImageView closeButton = (ImageView)findViewById(R.id.close_button);
		// The close image gives a 50 ms vibration, then finishes without setting a result.
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(VIBRATE_DURATION);
				finish();
			}
		});
	}

	/**
	 * Ends the screen with RESULT_OK and puts the content number under "rtContentNumValue", where
	 * the launching activity can read it.
	 */
	public void moveContent(String contentNum) {
		Intent intent = new Intent();
		intent.putExtra("rtContentNumValue", contentNum );
		setResult( RESULT_OK, intent );
		finish();
	}

	@Override   
	public void onBackPressed() {   
		// Back only finishes, with no vibration and no result.
		finish();
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Beep sound Code
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final long VIBRATE_DURATION = 50L;
	
	/**
	 * Passed to MediaPlayer.setVolume for both channels, on its 0 to 1 scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * Both flags start true and are not changed in this class. They gate the click sound and the
	 * vibration used when the volume is silent.
	 */
	private boolean playBeep = true;
	private boolean vibrate = true;
	
	private MediaPlayer mediaPlayer;
	private final MediaPlayer.OnCompletionListener beepListener = new BeepListener();
	
	/**
	 * Builds the click player at most once, and does nothing if sound is off or a player already
	 * exists. prepare() is synchronous, so the player can start right after. On an IOException,
	 * the half-built player is released and set back to null, and later beep calls then play
	 * nothing.
	 */
	private void initBeepSound()
	{
		if (playBeep && mediaPlayer == null) 
		{
		    // Play on the music stream.
		    setVolumeControlStream(AudioManager.STREAM_MUSIC);
		    
		    mediaPlayer = new MediaPlayer();
		    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    mediaPlayer.setOnCompletionListener(beepListener);
		    
		    AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.click);
		    
		    try
		    {
		    	mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		    	file.close();
		    	mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
		    	mediaPlayer.prepare();
		    }
		    catch (IOException e) 
		    {
		    	mediaPlayer.release();
		    	mediaPlayer = null;
		    }
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is null when sound is off or setup failed, so the release is guarded.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}
	
	/**
	 * If either the ring or the music volume is zero, it vibrates instead. Otherwise it starts the
	 * prepared click.
	 */
	private void playBeepSoundAndVibrate()
	{
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        int musicVolume = audioService.getStreamVolume(AudioManager.STREAM_MUSIC); 
        if (audioService.getStreamVolume(AudioManager.STREAM_RING) == 0 || musicVolume == 0) 
        {
            if (vibrate) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_DURATION);
            }
        } 
        else if (playBeep && mediaPlayer != null) 
        {
            mediaPlayer.start();
        }
	}
	
	/**
	 * Rewinds the player after each click, so the next start() plays from the beginning. Being
	 * static, it holds no reference to the activity.
	 */
	private static class BeepListener implements MediaPlayer.OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer player) 
		{
			player.seekTo(0);
		}
	}
}
