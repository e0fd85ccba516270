/*
 * Plays the video at the URL in the etMediaURLValue extra in a VideoView with a MediaController
 * attached, and requests playback as soon as the activity is created.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

public class MediaPlay extends Activity {
	Activity activity;
	VideoView video;
	MediaController mediaController;
	Handler handler = new Handler();
	int progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_play);

		Intent data_intent = getIntent();
		String url = data_intent.getStringExtra("etMediaURLValue");
		video = (VideoView) findViewById(R.id.video1);
		//    미디어 컨트롤러 
		mediaController = new MediaController(this);
		Uri uri = Uri.parse(url);
		video.setMediaController(mediaController);
		video.setVideoURI(uri);
		// start is called before preparation; VideoView keeps the request and begins once the
		// stream is prepared.
		video.start();
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {} });
		
	}
	
	

	/**
	 * Every action falls through to the base class, so touches behave as by default.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return super.onTouchEvent(event);
	}
}
