package com.dravelor.nambukeco;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches an audio file on a thread of its own into the cache folder and plays it through its
 * MediaPlayer. The play button, which the caller disables while the audio loads, is enabled again
 * once playing starts or the fetch fails. interrupt() stops the fetch.
 */
public class StreamingMediaPlayer {

	private final Context context;
	private final Button playButton;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Set on the caller's thread and read by the fetch thread.
	 */
	private volatile boolean interrupted = false;

	/** The status text, stream button and progress bar are not shown: the callers pass null for them. */
	public StreamingMediaPlayer(Context context, TextView statusText, Button playButton, Button streamButton, ProgressBar progressBar) {
		this.context = context;
		this.playButton = playButton;
	}

	/** The length in kilobytes and in seconds are the caller's hints; the whole file is fetched. */
	public void startStreaming(final String mediaUrl, long mediaLengthInKb, long mediaLengthInSeconds) throws IOException {
		// The file is made on the caller's thread, so a failure here is thrown to the caller. Each
		// call makes a new file.
		final File audioFile = File.createTempFile("streaming", ".mp3", context.getCacheDir());
		new Thread(new Runnable() {
			public void run() {
				boolean fetched = false;
				try {
					InputStream in = new URL(mediaUrl).openStream();
					OutputStream out = new FileOutputStream(audioFile);
					byte[] buffer = new byte[8192];
					int length;
					// interrupt() takes effect between reads of up to 8 KB; a read that is waiting
					// for data is not cut short.
					while (!interrupted && (length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					out.close();
					in.close();
					// An interrupt during the fetch means no playback, even if every byte arrived.
					fetched = !interrupted;
				} catch (IOException e) {
				}
				final boolean play = fetched;
				// The MediaPlayer and the button are used only on the main thread.
				handler.post(new Runnable() {
					public void run() {
						if (play) {
							try {
								mediaPlayer.setDataSource(audioFile.getAbsolutePath());
								mediaPlayer.prepare();
								mediaPlayer.start();
							} catch (IOException e) {
							}
						}
						// Reached whether playback started or the fetch or prepare failed.
						playButton.setEnabled(true);
					}
				});
			}
		}).start();
	}

	public void interrupt() {
		interrupted = true;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}
}
