/*
 * Shows one content's detail screen. onCreate reads the four identifying extras into fields, wires
 * the buttons and starts loadDetail. loadDetail fetches the content's XML off the UI thread and
 * parses the title, text, phone, audio and first image address into fields. It then downloads that
 * image and fills the title, text and image views. The map and member-store buttons pass those
 * parsed fields on, so before the load ends they carry empty strings. open uses each screen
 * constant as its request code, which lets onActivityResult chain a reply into another open or a
 * new DetailView.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The detail screen of one content. It loads the content with the detail request that
 * PicturePicker makes and shows its title, text and first photo. The back key returns
 * rtReturnValue "RESTART"; the shopping button returns "SHOPPING". Its other buttons open the
 * screens of the content, with the request codes TrafficLine declares, and its member stores.
 */
public class DetailView extends Activity {

	/**
	 * These constants serve both as request codes and as open's selector. TRAFFIC_LINE_VIEW has no
	 * button here, so TrafficLine is reached only through MediaList's reply.
	 */
	private static final int PICTURE_PICKER = 1;
	private static final int TRAFFIC_LINE_VIEW = 2;
	private static final int MEDIA_LIST = 3;
	private static final int MAP = 4;
	private static final int TRAVEL_TALK = 5;
	private static final int MEMBER_STORE = 6;

	private String contentTypeString;
	private String contentNumberString;
	private String categoryNumberString;
	private String infoNumberString;

	/**
	 * Only the background load fills these. They start empty so a screen opened before the load
	 * ends gets empty extras rather than null.
	 */
	private String titleString = "";
	private String textString = "";
	private String telString = "";
	private String mp3String = "";
	private String photoURLString = "";
	/**
	 * Stays null when there is no image address or the download or decode fails. onPostExecute
	 * then leaves the image view untouched.
	 */
	private Bitmap photo;

	/** DetailView for one content number, with the extras its callers give it. */
	static Intent forContent(Context context, String contentNumber) {
		Intent intent = new Intent(context, DetailView.class);
		// open passes the empty category and info numbers on unchanged to PicturePicker and
		// TrafficLine.
		intent.putExtra("etContentTypeValue", "1");
		intent.putExtra("etContentNumberValue", contentNumber);
		intent.putExtra("etCategoryNumberValue", "");
		intent.putExtra("etInfoNumberValue", "");
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_view);

		Intent intent = getIntent();
		// A missing extra leaves its field null. open copies these fields into the child intents
		// as they are.
		contentTypeString = intent.getStringExtra("etContentTypeValue");
		contentNumberString = intent.getStringExtra("etContentNumberValue");
		categoryNumberString = intent.getStringExtra("etCategoryNumberValue");
		infoNumberString = intent.getStringExtra("etInfoNumberValue");

		// The shopping button ends this screen instead of opening another; the caller reads
		// SHOPPING from rtReturnValue.
		findViewById(R.id.shopping_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				returnValue("SHOPPING");
			}
		});
		setButton(R.id.picture_button, PICTURE_PICKER);
		setButton(R.id.media_button, MEDIA_LIST);
		setButton(R.id.map_button, MAP);
		setButton(R.id.talk_button, TRAVEL_TALK);
		// This button is wired directly because the member store screen takes station-style
		// extras: the content's title as station name and empty station, line and code values.
		findViewById(R.id.member_store_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DetailView.this, StationMemberStoreActivity.class);
				intent.putExtra("etStationNameValue", titleString);
				intent.putExtra("etContentNumValue", contentNumberString);
				intent.putExtra("etStationCodeValue", "");
				intent.putExtra("etLineNumValue", "");
				intent.putExtra("etFrCodeValue", "");
				startActivityForResult(intent, MEMBER_STORE);
			}
		});

		// Started last, once every listener is set. doInBackground never reads its argument.
		new loadDetail().execute("");
	}

	@Override
	public void onBackPressed() {
		// Back ends the screen with RESULT_OK and RESTART, so the caller gets the same kind of
		// reply as for shopping.
		returnValue("RESTART");
	}

	/**
	 * screen is final so the anonymous listener can capture it; each click calls open with that
	 * constant.
	 */
	private void setButton(int buttonId, final int screen) {
		findViewById(buttonId).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				open(screen);
			}
		});
	}

	private void open(int screen) {
		Intent intent;
		switch (screen) {
		// PicturePicker and TrafficLine get the same extras: the category and info numbers from
		// this screen's intent, an empty parameter, and picture index "0" so the first photo comes
		// first.
		case PICTURE_PICKER:
		case TRAFFIC_LINE_VIEW:
			intent = new Intent(this, screen == PICTURE_PICKER ? PicturePicker.class : TrafficLine.class);
			intent.putExtra("etContentTypeValue", contentTypeString);
			intent.putExtra("etCategoryNumberValue", categoryNumberString);
			intent.putExtra("etInfoNumberValue", infoNumberString);
			intent.putExtra("etParameterValue", "");
			intent.putExtra("etSelectPictureValue", "0");
			break;
		case MEDIA_LIST:
			intent = new Intent(this, MediaList.class);
			break;
		case MAP:
			intent = new Intent(this, MapDetail.class);
			intent.putExtra("etTitleValue", titleString);
			intent.putExtra("etPhoneValue", telString);
			intent.putExtra("etContentValue", textString);
			intent.putExtra("etPhotoURLValue", photoURLString);
			intent.putExtra("etMP3Value", mp3String);
			break;
		// default covers TRAVEL_TALK; any other value would also open TravelTalk.
		default:
			intent = new Intent(this, TravelTalk.class);
		}
		// Every branch needs the content number, so it is added once after the switch.
		intent.putExtra("etContentNumberValue", contentNumberString);
		// The screen constant becomes the request code that onActivityResult compares against.
		startActivityForResult(intent, screen);
	}

	/** MediaList's buttons name the screen to open next; a member store's number opens its own detail. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A member store's reply opens a new DetailView with plain startActivity, so no result
		// from it comes back here.
		if (requestCode == MEMBER_STORE && resultCode == RESULT_OK) {
			startActivity(forContent(this, data.getStringExtra("rtContentNumberValue")));
		}
		if (requestCode == MEDIA_LIST && resultCode == RESULT_OK) {
			// MediaList names the next screen, and an unknown name opens nothing. For example,
			// TRAFFIC_LINE calls open(TRAFFIC_LINE_VIEW), which starts TrafficLine at picture 0
			// for this content.
			String menu = data.getStringExtra("rtMenuValue");
			if (menu.equals("TRAFFIC_LINE")) {
				open(TRAFFIC_LINE_VIEW);
			} else if (menu.equals("MEDIA_LIST")) {
				open(MEDIA_LIST);
			} else if (menu.equals("MAP")) {
				open(MAP);
			} else if (menu.equals("TRAVEL_TALK")) {
				open(TRAVEL_TALK);
			}
		}
	}

	private void returnValue(String value) {
		Intent returnIt = new Intent(null, Uri.parse("content://menu/restart"));
		returnIt.putExtra("rtReturnValue", value);
		// setResult must come before finish for the result to reach the caller.
		setResult(RESULT_OK, returnIt);
		finish();
	}

	private class loadDetail extends AsyncTask<String, Void, Void> {
		/**
		 * Created together with the task, inside onCreate on the UI thread, because the dialog
		 * belongs to this activity.
		 */
		private ProgressDialog Dialog = new ProgressDialog(DetailView.this);

		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before the download, so the dialog covers the
			// whole load.
			Dialog.setMessage("컨텐츠 로딩 중...");
			Dialog.show();
		}

		/**
		 * Runs off the UI thread and only writes the fields; onPostExecute reads them afterwards
		 * on the UI thread.
		 */
		protected Void doInBackground(String... params) {
			String resultText = "";
			try {
				HttpClient client = new DefaultHttpClient(new BasicHttpParams());
				// The content number goes into the query string as given.
				HttpResponse response = client.execute(new HttpGet(
						"http://m.photoserver.example/app_get_detail_view1_list.asp?num=" + contentNumberString));
				resultText = EntityUtils.toString(response.getEntity(), "UTF-8");

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(resultText));
				int eventType = xpp.getEventType();
				// nextText consumes a tag's text, so the following next() moves past its end tag.
				// A repeated title, text, tel or mp3 tag overwrites the earlier value.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						// The content's own tags come first; image is read from its first photo only.
						if (xpp.getName().equals("title")) {
							titleString = xpp.nextText();
						} else if (xpp.getName().equals("text")) {
							textString = xpp.nextText();
						} else if (xpp.getName().equals("tel")) {
							telString = xpp.nextText();
						} else if (xpp.getName().equals("mp3")) {
							mp3String = xpp.nextText();
						} else if (xpp.getName().equals("image") && photoURLString.length() == 0) {
							photoURLString = xpp.nextText();
						}
					}
					eventType = xpp.next();
				}

				// Only a non-empty address is downloaded. decodeStream returns null for data it
				// cannot decode, which leaves photo null.
				if (photoURLString.length() > 0) {
					HttpURLConnection conn = (HttpURLConnection) new URL(photoURLString).openConnection();
					InputStream is = conn.getInputStream();
					photo = BitmapFactory.decodeStream(is);
					is.close();
				}
			} catch (Exception e) {
			}
			// An exception at any step keeps whatever fields were set before it, so the screen may
			// show partial or empty text.
			return null;
		}

		protected void onPostExecute(Void unused) {
			// Runs on the UI thread after doInBackground. The title and text views are always set,
			// even to empty strings; the image view is set only when a bitmap exists.
			Dialog.dismiss();
			((TextView) findViewById(R.id.title)).setText(titleString);
			((TextView) findViewById(R.id.text)).setText(textString);
			if (photo != null) {
				((ImageView) findViewById(R.id.image)).setImageBitmap(photo);
			}
		}
	}
}
