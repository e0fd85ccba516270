/*
 * Lets a user attach a photo, either taken with the camera or picked from a list, and post it with
 * a title and text as an entry tied to the ids the launching screen passed in. A camera shot goes
 * through processImageFile, which copies the newest media store image into a private folder,
 * rotates and shrinks it, shows a thumbnail and then starts uploadImageFile by itself.
 * uploadImageFile sends the file as a multipart POST, then sends a GET with the entry fields and
 * the uploaded name. Picture fields, title and content are shared state between the click handlers
 * and both tasks. Every exit returns the same four ids to the caller with either CLOSE or REFRESH.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UploadImageActivity extends Activity
{
	/**
	 * Used only by the beep and vibrate helpers; the volume is applied to both left and right
	 * channels.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private static final long VIBRATE_DURATION = 50L;

	/**
	 * Request codes that onActivityResult uses to tell a camera result from a picture list result.
	 */
	private static final int CAMERA1_SELECT = 11;
	private static final int PICTURE_LIST = 12;

	/**
	 * File URI of the last processed copy; the next camera result deletes that file before making
	 * a new one.
	 */
	private Uri mImageCaptureUri1 = null;

	/**
	 * Local path of the image to upload; while it is empty the upload button only shows a toast.
	 */
	private String picture1FileNameString = "";

	private FileInputStream mFileInputStream = null; 
	private URL connectUrl = null; 
	
	/**
	 * Pieces of the multipart framing; the boundary must not occur inside the file bytes, since
	 * the server splits the body on it.
	 */
	String lineEnd = "\r\n"; 
  	String twoHyphens = "--"; 
  	String boundary =  "*****"; 
	
	/**
	 * Ids taken from the launching intent, sent with the entry request and handed back unchanged
	 * in every result.
	 */
	private String cameraUserIdString = "";
	private String cameraEventIdString = "";
	private String cameraContentNumString = "";
	private String cameraNotPointString = "";

	/**
	 * Name given to the file in the multipart header; it stays empty until HttpFileUpload reaches
	 * that step, and the entry request is only built when it is non-empty.
	 */
	private String cameraUploadFileName = "";

	private String titleString = "";
	private String contentString = "";

	private boolean playBeep = true;
	private boolean vibrate = true;
	private MediaPlayer mediaPlayer;
	/**
	 * One listener instance is shared so the player rewinds after each play.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new BeepListener();

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	 	
		// Installs a thread policy built only with permitNetwork, replacing the one this thread
		// had.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);

		setContentView(R.layout.upload_image_multi);

		ImageView mImageButtonQuit = (ImageView) findViewById(R.id.back_button);
		mImageButtonQuit.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(50);

					// The caller reads rtReturnValue to tell this plain close from the REFRESH
					// sent after a successful upload.
					Uri uri = Uri.parse("content://menu/restart");
					Intent intent = new Intent(null, uri); 
					intent.putExtra("rtReturnValue", "CLOSE");
					intent.putExtra("rtUserIdValue", cameraUserIdString);
					intent.putExtra("rtEventIdValue", cameraEventIdString);
					intent.putExtra("rtContentNumberValue", cameraContentNumString);
					intent.putExtra("rtNotPointValue", cameraNotPointString);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		);

		ImageView mImageButtonCamera = (ImageView) findViewById(R.id.camera_button);
		mImageButtonCamera.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(50);

					// No output location is passed, so processImageFile later treats the newest
					// image in the media store as the new photo.
					Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, CAMERA1_SELECT);
				}
			}
		);

		ImageView mImageButtonUpload = (ImageView) findViewById(R.id.upload_button);
		mImageButtonUpload.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					EditText mEditTextTitle = (EditText) findViewById(R.id.title);
					EditText mEditTextContent = (EditText) findViewById(R.id.content);

					titleString = mEditTextTitle.getText().toString();
					contentString = mEditTextContent.getText().toString();

					// The checks run in the order title, content, picture; the first empty one
					// shows its toast, and the upload starts only when all three are non-empty.
					if (titleString.length() > 0)
					{
						if (contentString.length() > 0)
						{
							if (picture1FileNameString.length() > 0)
							{
								uploadImageFile mUploadImageFileTask = new uploadImageFile();
								mUploadImageFileTask.execute("");
							}
							else
							{
								Toast.makeText(getBaseContext(), "사진을 찍으세요.", Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(getBaseContext(), "내용을 입력하세요.", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(getBaseContext(), "제목을 입력하세요.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		);

		// Tapping the popup anywhere hides it; nothing here shows it again.
		LinearLayout popupLayout = (LinearLayout) findViewById(R.id.popup);
		popupLayout.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					LinearLayout popupLayout = (LinearLayout) findViewById(R.id.popup);
					popupLayout.setVisibility(View.GONE);
				}
			}
		);

		// A picture picked from the files on the device is the one uploaded, as a camera photo is.
		findViewById(R.id.picture_image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(UploadImageActivity.this, PictureList.class), PICTURE_LIST);
			}
		});
		// A missing extra leaves its field null, which later turns into the text "null" when
		// passed to String.valueOf or joined into the file name.
		Intent intent = getIntent();
		cameraUserIdString = intent.getStringExtra("etUserIdValue");
		cameraEventIdString = intent.getStringExtra("etEventIdValue");
		cameraContentNumString = intent.getStringExtra("etContentNumberValue");
		cameraNotPointString = intent.getStringExtra("etNotPointValue");
	}
	
	@Override
	public void onBackPressed()
	{
		// Same result as the back button, so both ways out look alike to the caller.
		Uri uri = Uri.parse("content://menu/restart");
		Intent intent = new Intent(null, uri); 
		intent.putExtra("rtReturnValue", "CLOSE");
		intent.putExtra("rtUserIdValue", cameraUserIdString);
		intent.putExtra("rtEventIdValue", cameraEventIdString);
		intent.putExtra("rtContentNumberValue", cameraContentNumString);
		intent.putExtra("rtNotPointValue", cameraNotPointString);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// A cancelled capture does nothing; a successful one starts the copy-and-rotate task,
			// which then uploads by itself.
			case CAMERA1_SELECT:
				if (resultCode == RESULT_OK)
				{
					processImageFile mProcessImageFileTask = new processImageFile();
					mProcessImageFileTask.execute("");
				}
				break;
			case PICTURE_LIST:
				if (resultCode == RESULT_OK)
				{
					// Unlike a camera shot, a picked file is neither rotated nor uploaded here; it
					// waits for the upload button.
					picture1FileNameString = data.getStringExtra("rtFileNameValue");
					((TextView) findViewById(R.id.filename)).setText(picture1FileNameString);
				}
				break;
		}
	}

	/**
	 * Returns src unchanged for 0 degrees or a null bitmap; otherwise rotates about the centre
	 * with filtering, e.g. 90 degrees turns a 1000x750 bitmap into 750x1000.
	 */
	public Bitmap rotate(Bitmap src, int deg)
	{
		if(deg != 0 && src != null)
		{
	        Bitmap dest = null;
	        Matrix matrix = new Matrix();
	        matrix.setRotate(deg, src.getWidth() / 2.0f, src.getHeight() / 2.0f);

	        try
	        {
	        	dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	        	// The source is recycled only when createBitmap made a new bitmap, so the caller
	        	// must not use the bitmap it passed in afterwards.
	        	if (src != dest)
	            {
	        		src.recycle();
	            	src = dest;
	            }
	        }
			catch (OutOfMemoryError e)
			{
			}
		}

	    // If memory runs out, the unrotated source is returned as is.
	    return src;
	}

	private String DoFileUpload(String picture1FileNameString) throws IOException 
	{
	    String res = "";
    
	    Log.d("Test", "file path = " + picture1FileNameString);
    
	    // Sends the file to a fixed upload endpoint with no extra parameters and returns the
	    // trimmed server reply.
	    res = HttpFileUpload("http://shop.example/api/app_set_fileupload_only.asp", "", picture1FileNameString); 

	    return res; 
	}
 
	/**
	 * Posts the file as a single multipart part named image, reads the whole reply and trims it
	 * down to a value; any failure is logged and rethrown wrapped in an IOException.
	 */
	private String HttpFileUpload(String urlString, String params, String fileName) throws IOException
	{
	    String resultString = "";

	    try
	    {
	        mFileInputStream = new FileInputStream(fileName);

	        connectUrl = new URL(urlString);
	        
	        Log.d("Test", "mFileInputStream  is " + mFileInputStream);
	       
	        HttpURLConnection conn = (HttpURLConnection)connectUrl.openConnection(); 
	        
	        conn.setDoInput(true); 
	        conn.setDoOutput(true); 
	        conn.setUseCaches(false); 
	        conn.setRequestMethod("POST"); 
	        conn.setRequestProperty("Connection", "Keep-Alive"); 
	        conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary); 
	 
	        DataOutputStream dos = new DataOutputStream(conn.getOutputStream()); 

	        // Opening boundary line, "--" then the boundary then CRLF.
	        dos.writeBytes(twoHyphens + boundary + lineEnd); 

	        // The server-side name is the user id followed by the current time in milliseconds,
	        // e.g. id u7 gives u7 plus the digits plus .jpg.
	        cameraUploadFileName = cameraUserIdString + String.valueOf(System.currentTimeMillis()) + ".jpg";
	        
	        dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename="+ "\"" + cameraUploadFileName +"\"" + lineEnd); 
	        dos.writeBytes(lineEnd); 
 
	        // Reads at most 1024 bytes per pass, sized by available(); when available() reports 0
	        // the read asks for 0 bytes, gets 0 and the loop ends. A 2500-byte file goes 1024,
	        // 1024, 452, then 0.
	        int bytesAvailable = mFileInputStream.available(); 
	        int maxBufferSize = 1024; 
	        int bufferSize = Math.min(bytesAvailable, maxBufferSize); 
 
	        byte[] buffer = new byte[bufferSize]; 
	        int bytesRead = mFileInputStream.read(buffer, 0, bufferSize); 
	        
	        Log.d("Test", "image byte is " + bytesRead);
	        
	        while (bytesRead > 0) 
	        { 
	            dos.write(buffer, 0, bufferSize); 
	 
	            bytesAvailable = mFileInputStream.available(); 
	            bufferSize = Math.min(bytesAvailable, maxBufferSize); 
	            bytesRead = mFileInputStream.read(buffer, 0, bufferSize); 
	        } 
	 
	        // The closing boundary carries "--" on both sides, which ends the multipart body.
	        dos.writeBytes(lineEnd); 
	        dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd); 

	        Log.e("Test" , "File is written");
	        mFileInputStream.close(); 
	        dos.flush();

	        // Reading the input stream completes the request and collects the reply byte by byte
	        // as characters.
	        InputStream is = conn.getInputStream();

	        StringBuffer b = new StringBuffer();
	        for (int ch = 0; (ch = is.read()) != -1;)
	        {
	            b.append((char) ch);
	        }

	        resultString = b.toString(); 
	        Log.e("Test", "result = " + resultString);

	        try
	        {
	        	// Keep the text after the first '=' sign, skipping the following character
	        	int nIndex;
	        	// Keeps the text starting two places past the first '='; for a'b.jpg'/> the '=' is
	        	// at index 1, so the text from index 3, b.jpg'/>, remains.
	        	for (int i=0;i<resultString.length();i++)
	        	{
	        		if (resultString.charAt(i) == '=')
	        		{
	        			nIndex = i + 2;
	        			resultString = resultString.substring(nIndex, resultString.length());
	        			break;
	        		}
	        	}

	        	// Then drops the last three characters, turning b.jpg'/> into b.jpg; a reply
	        	// shorter than three characters throws here, which is logged and leaves the text
	        	// as cut so far.
	        	resultString = resultString.substring(0, resultString.length() - 3);

	        	dos.close();
	        }
	        catch(Exception e)
	        {
	        	Log.d("Test", "exception " + e.getMessage()); 
	        }
	    }
	    catch(Exception e) 
	    {
	        Log.d("Test", "exception " + e.getMessage()); 
	        // A failed upload is reported to the caller, which then posts no entry.
	        throw new IOException(e);
	    }

	    return resultString;
	}

	/**
	 * Builds the player once and loads the click sound from raw resources at low volume; later
	 * calls do nothing while a player exists.
	 */
	private void initBeepSound()
	{
	     if(playBeep && mediaPlayer == null)
	     {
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
	             // Clearing the player on failure makes playBeepSoundAndVibrate skip the sound.
	             mediaPlayer = null;
	         }
	     }
	}

	private void playBeepSoundAndVibrate()
	{
    	AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    	int ringerMode;

    	// Despite its name, ringerMode holds the music stream volume; if that or the ring volume
    	// is 0 the device vibrates instead of beeping.
    	ringerMode = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0 || ringerMode == 0)
    	{
            if (vibrate)
            {
                Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_DURATION);
            }
    	}
    	else
    	{
    		if (playBeep && mediaPlayer != null)
            {
                mediaPlayer.start();
            }
    	}
	}

	/**
	 * Rewinds to the start after each play so the next start plays the sound again.
	 */
	private static class BeepListener implements MediaPlayer.OnCompletionListener
	{
	    @Override
	    public void onCompletion(MediaPlayer mediaPlayer)
	    {
	        mediaPlayer.seekTo(0);
	    }
	}
	
	/**
	 * Converts EXIF orientation into degrees. Returns 0 unless the
	 * orientation is one of ExifInterface.ORIENTATION_ROTATE_90,
	 * ExifInterface.ORIENTATION_ROTATE_180, or
	 * ExifInterface.ORIENTATION_ROTATE_270.
	 *
	 * @return Orientation in degrees.
	 */
	public int exifOrientationToDegrees(int exifOrientation) {
	    if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
	        return 90;
	    } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
	        return 180;
	    } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
	        return 270;
	    }
	    return 0;
	}

	/**
	 * Runs the two-step post in the background: the file upload first, then the entry request with
	 * URL-encoded fields, then an XML scan of the reply. Each catch overwrites errorString, so the
	 * toast shows the latest failure.
	 */
	private class uploadImageFile extends AsyncTask < String, Void, Void >
	{
		private ProgressDialog Dialog = new ProgressDialog(UploadImageActivity.this);

		private String errorString = "";
		private String qrcodeURLString = "";
		private String resultString = "";
		private String request = "";

		@Override
		protected void onPreExecute()
		{
			Dialog.setMessage("사진 이미지 업로드 중...");
			Dialog.show();
		}

		@Override
		protected Void doInBackground(String... urls)
		{
			String encodedTitle;
			try
			{
				// URLEncoder uses '+' for spaces, so a title of a b is sent as a+b.
				encodedTitle = URLEncoder.encode(titleString, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				errorString = e.toString();
				encodedTitle = "";
			}

			String encodedContent;
			try
			{
				encodedContent = URLEncoder.encode(contentString, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				errorString = e.toString();
				encodedContent = "";
			}

			if (picture1FileNameString.length() > 0)
			{
				try
				{
					// After this call the field holds the URL-encoded server reply rather than the
					// local path.
					picture1FileNameString = DoFileUpload(picture1FileNameString);

					try
					{
						picture1FileNameString = URLEncoder.encode(picture1FileNameString, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						errorString = e.toString();
					}
				}
				catch (Exception e1)
				{
					errorString = e1.toString();
				}
			}

			try
			{
				// The image parameter uses this client-chosen name, not the reply from the upload.
				cameraUploadFileName = URLEncoder.encode(cameraUploadFileName, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				errorString = e.toString();
			}

			String encodedEventId = "";
			String encodedContentNum = "";
			String encodedUserId = "";
			try
			{
				// String.valueOf on a null id yields "null", which is then sent as the value.
				encodedEventId = URLEncoder.encode(String.valueOf(cameraEventIdString), "UTF-8");
				encodedContentNum = URLEncoder.encode(String.valueOf(cameraContentNumString), "UTF-8");
				encodedUserId = URLEncoder.encode(String.valueOf(cameraUserIdString), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				errorString = e.toString();
			}

			request = "";
			// Any earlier error, or an upload that never named a file, leaves the request empty.
			if (cameraUploadFileName.length() > 0 && errorString.length() == 0)
			{
			request = "http://shop.example/api/app_set_insert_event_detail.asp?title=" + encodedTitle + "&contents=" + encodedContent + "&eventid=" + encodedEventId + "&num=" + encodedContentNum + "&userid=" + encodedUserId + "&image="+ cameraUploadFileName;
			}
			resultString = "";

			BasicHttpParams basicHttpParams = new BasicHttpParams();  
			HttpClient httpClient = new DefaultHttpClient(basicHttpParams);
			HttpGet httpGet = new HttpGet(request);

			try
			{
				// A blocking GET; the whole reply body is kept as UTF-8 text for parsing and for
				// the success check.
				HttpResponse response = httpClient.execute(httpGet);

				HttpEntity entity = response.getEntity();
				resultString = EntityUtils.toString(entity, "UTF-8");
			}
			catch (Exception e)
			{
				errorString = e.toString();
			}

			try
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(resultString));
				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if (eventType == XmlPullParser.START_DOCUMENT)
					{
						System.out.println("Start document");
					}
					else if (eventType == XmlPullParser.END_DOCUMENT)
					{
						System.out.println("End document");
					}
					else if(eventType == XmlPullParser.START_TAG)
					{
						// Keeps the text of a QRCodeURL element if the reply has one; text that is
						// not XML ends in a parse error that is recorded.
						if (xpp.getName().equals("QRCodeURL"))
						{
							qrcodeURLString = xpp.nextText();
						}
					}
					else if(eventType == XmlPullParser.END_TAG)
					{
				          System.out.println("End tag "+xpp.getName());
					}
					eventType = xpp.next();
					}
			}
			catch (Exception e)
			{
				errorString = e.toString();
	        }

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			Dialog.dismiss();

			Log.i("request", request);

			// On error the screen stays open with a long toast; a non-empty reply with no error
			// returns REFRESH and closes; an empty reply with no error only dismisses the dialog.
			if (errorString.length() > 0)
			{
				Toast.makeText(getBaseContext(), errorString, Toast.LENGTH_LONG).show();
			}
			else if (resultString.length() > 0)
			{
				Log.i("resultString", resultString);

				Uri uri = Uri.parse("content://menu/restart");
				Intent intent = new Intent(null, uri); 
				intent.putExtra("rtReturnValue", "REFRESH");
				intent.putExtra("rtUserIdValue", cameraUserIdString);
				intent.putExtra("rtEventIdValue", cameraEventIdString);
				intent.putExtra("rtContentNumberValue", cameraContentNumString);
				intent.putExtra("rtNotPointValue", cameraNotPointString);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * Turns the newest media store image into a private copy, removes the original, then on the UI
	 * thread shows a thumbnail, rewrites the copy upright and smaller, and starts the upload.
	 */
	private class processImageFile extends AsyncTask < String, Void, Void >
	{
		private ProgressDialog Dialog = new ProgressDialog(UploadImageActivity.this);

		private String errorString = "";

		@Override
		protected void onPreExecute()
		{
			Dialog.setMessage("사진 이미지 프로세싱 중...");
			Dialog.show();
		}

		@Override
		protected Void doInBackground(String... urls)
		{
			// Removes the copy left by the previous capture so only the latest one is kept.
			if (mImageCaptureUri1 != null)
			{
				File fd = new File(mImageCaptureUri1.getPath());
				if (fd.exists())
				{
					fd.delete();
				}
			}

			File imageFile = null;
			File imageFileOld = null;
			int idImage = -1;

			// Take the most recently captured image from the media store
			Cursor cursor = null;
			String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATE_TAKEN};
			try
			{
				Uri url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				// Sorted by date taken ascending, so moving to the last row picks the most recent
				// image.
				cursor = getContentResolver().query(url, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC");
				if (cursor != null && cursor.moveToLast())
				{
					imageFileOld = new File(cursor.getString(0));
					idImage = cursor.getInt(1);
					cursor.close();
				}
			}
			catch (Exception e)
			{
				errorString = e.toString();
				e.printStackTrace();
			}

			// The copy goes into myFolder on external storage, named by the current time in
			// milliseconds.
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/myFolder");
			dir.mkdirs();

			String newFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myFolder/" + System.currentTimeMillis() + ".jpg";
			imageFile = new File(newFileName);

			if (imageFile.exists())
			{
				imageFile.delete();
			}

			try
			{
				if (imageFileOld == null)
				{
					throw new FileNotFoundException("no captured image in the media store");
				}
				FileInputStream inStream = new FileInputStream(imageFileOld);
				FileOutputStream outStream = new FileOutputStream(imageFile);

				FileChannel inChannel = inStream.getChannel();
				FileChannel outChannel = outStream.getChannel();

				// Copies the whole original into the new file through file channels.
				inChannel.transferTo(0, inChannel.size(),outChannel);
				outChannel.close();
				inChannel.close();
				outStream.close();
				inStream.close();
			}
			catch (FileNotFoundException e)
			{
				errorString = e.toString();
				e.printStackTrace();
			}
			catch (IOException e)
			{
				errorString = e.toString();
				e.printStackTrace();
			}

			// The original and its media store entry go only once the copy is made.
			if (errorString.length() == 0)
			{
				imageFileOld.delete();

				// Removes the media store row by its _ID, so the photo no longer appears there.
				getBaseContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,MediaStore.Images.Media._ID +"="+idImage, null);
			}

			// Set even when copying failed, so the next capture deletes whatever was left at this
			// path.
			mImageCaptureUri1 = Uri.fromFile(imageFile);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			Dialog.dismiss();

			if (errorString.length() > 0)
			{
				Toast.makeText(getBaseContext(), errorString, Toast.LENGTH_LONG).show();
			}
			else
			{
				try
				{
					String fileName = mImageCaptureUri1.getPath();

					// 썸네일 이미지 작업

					try
					{
						BitmapFactory.Options options ;
						Bitmap bitmap = null ;

						options = new BitmapFactory.Options();
						// Decodes at one sixteenth per side, e.g. 4000x3000 becomes about 250x188,
						// just for the preview.
						options.inSampleSize = 16;
						options.inPurgeable = true;
						options.inDither = true;
						bitmap = BitmapFactory.decodeFile(fileName, options);

						ExifInterface exif = new ExifInterface(fileName);
						int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						int rotate = exifOrientationToDegrees(exifOrientation);

						bitmap = rotate(bitmap, rotate);

						ImageView mImageView = (ImageView)findViewById(R.id.picture_image);

						// 이전 이미지 메모리 해제
						try
						{
							// Frees the bitmap shown before; if the view holds no BitmapDrawable
							// the call throws and is only logged.
							Drawable d = mImageView.getDrawable();
							((BitmapDrawable)d).getBitmap().recycle();
						}
						catch (Exception ex)
						{
							Log.e("recycle",ex.toString());
						}

						mImageView.setImageBitmap(bitmap);
					}
					catch (Exception e)
					{
						Log.e("Thumbnail Image Process", e.toString());
					}

					// 오리지널 이미지 작업

					try
					{
						BitmapFactory.Options options ;
						Bitmap bitmap = null ;

						options = new BitmapFactory.Options();
						// Decodes at a quarter per side, e.g. 4000x3000 becomes 1000x750, and
						// applies the EXIF rotation.
						options.inSampleSize = 4;
						options.inPurgeable = true;
						options.inDither = true;
						bitmap = BitmapFactory.decodeFile(fileName, options);

						ExifInterface exif = new ExifInterface(fileName);
						int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						int rotate = exifOrientationToDegrees(exifOrientation);

						bitmap = rotate(bitmap, rotate);

						File originalFile = new File(fileName);
						OutputStream mOutput = null;
						try
						{
							originalFile.createNewFile();
							mOutput = new FileOutputStream(originalFile);

							// Overwrites the copy with the rotated, reduced image as JPEG at
							// quality 85, so the uploaded file carries the rotation in its pixels.
							bitmap.compress(Bitmap.CompressFormat.JPEG,85, mOutput);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
					    	try
					    	{
					    		mOutput.close();
					    	}
					    	catch (IOException e)
					    	{
					    		e.printStackTrace();
					    	}
						}
					}
					catch (Exception e)
					{
						Log.e("Original Image Process", e.toString());
					}

					TextView mTextView = (TextView) findViewById(R.id.filename);
					mTextView.setText(fileName);
					// Setting the path here is what lets the upload below and the upload button
					// proceed.
					picture1FileNameString = fileName;

					EditText mEditTextTitle = (EditText) findViewById(R.id.title);
					EditText mEditTextContent = (EditText) findViewById(R.id.content);

					titleString = mEditTextTitle.getText().toString();
					contentString = mEditTextContent.getText().toString();

					// Empty fields get a fixed default text, so the automatic upload never stops
					// at the title and content checks the button makes.
					if (titleString.length() == 0)
					{
						titleString = "스토리 앨범";
					}
					if (contentString.length() == 0)
					{
						contentString = "스토리 앨범";
					}

					// Starts the upload at once, without waiting for the upload button.
					uploadImageFile mUploadImageFileTask = new uploadImageFile();
					mUploadImageFileTask.execute("");
				}
				catch (Exception e)
				{
					Log.e("",e.toString());
				}
			}
		}
	}
}
