/*
 * Shows a map around the device's position and, when a category button is pressed, downloads an
 * XML list of nearby places for the current coordinates. A SAX handler parses that list into
 * parallel string lists, and the matching entries are drawn as captioned markers. An AsyncTask
 * clears the shared lists on the UI thread, a handler fills them on the worker thread, and
 * updateOverlay reads them by index in onPostExecute. Location listeners keep the coordinate
 * fields current, and a one-second poll recenters the camera. Tapping a marker opens an in-layout
 * popup and locks the map until OK is pressed; the large popup can return the entry's content
 * number to the caller through setResult.
 */
package com.dravelor.nambukeco;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serves as its own marker-click listener and map-ready callback. mapView stays null until
 * onMapReady runs, so any code that reaches the map before then either checks for null or throws.
 */
public class CurrentPosMapView extends FragmentActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
	/**
	 * Each list stops growing at 50 entries on its own count, so the handlers check the cap
	 * separately for every list they append to.
	 */
	public static final int MAX_CONTENT = 50;
	private ArrayList<String> infoNumList;
	private ArrayList<String> shoppingContentNumList;
	private ArrayList<String> busiTypeList;
	private ArrayList<String> themeList;
	private ArrayList<String> upsoList;
	private ArrayList<String> pointItemList;
	private ArrayList<Bitmap> imageList;
	private ArrayList<String> detailUrlList;
	private ArrayList<String> typeList;
	/**
	 * These mode values are also reused as dialog ids in onCreateDialog and onPrepareDialog.
	 */
	static final int NONE = 0;
	static final int SHOW_INFO = 1;
	static final int SHOW_DETAIL_INFO = 2;
	/**
	 * NONE means no popup is showing. Marker taps open a popup only in NONE, and onBackPressed
	 * finishes the activity only in NONE.
	 */
	private int currentMode = NONE;
	/**
	 * Fields of the selected marker. onMarkerClick sets them, and the popup button listeners and
	 * dialog callbacks read them when clicked, so they always reflect the most recent selection.
	 */
	private String infoString = "";
	private String phoneString = "";
	private String contentString = "";
	private String photoString = "";
	private String mp3String = "";
	private String contentNumString = "";
	private MediaPlayer mediaPlayer;
	private StreamingMediaPlayer audioStreamer;
	/**
	 * True while the streamed audio is treated as playing. Every pause call is guarded by it,
	 * because audioStreamer is created only once startStreamingAudio has run.
	 */
	private boolean isPlaying = false;
	private ArrayList<String> titleList;
	private ArrayList<String> contentList;
	private ArrayList<String> photoList;
	private ArrayList<String> phoneList;
	private ArrayList<String> mp3List;
	private ArrayList<String> addressList;
	private ArrayList<String> contentNumList;
	private ArrayList<String> longitudeList;
	private ArrayList<String> latitudeList;
	private String contentNumberString = "";
	private String categoryNumberString = "";
	/**
	 * Empty at first, then one of "C", "F", "L" or "S", set by the navigation buttons. It picks
	 * the request to send, the type filter, the marker icon, the caption trimming and which popup
	 * a tap opens.
	 */
	private String categoryString = "";
	private ImageView photoImageView;
	private Button mp3Button;
	private Button detailViewButton;

	private String name;

	/**
	 * Set in onCreate. It gates both checkLocation's camera moves and myLocationListener's
	 * updates.
	 */
	private boolean gpsFlag = false;
	private LocationManager locM;
	private LocationListener locL;
	private Location currentLocation;
	private String bestProvider;

	/**
	 * Makes checkLocation's initial updateOverlay call happen at most once.
	 */
	boolean dataLoadFlag = false;

	/**
	 * Stays null until some location fix arrives. checkLocation's moveCamera throws on null, and
	 * that exception is caught there.
	 */
	private LatLng currentLatLng = null;
	private LatLng currentContentLatLng = null;
	private String currentContentString = "";
	/**
	 * Read by each load task on its worker thread when it builds its request URL, and written by
	 * the location listeners on the main thread.
	 */
	private String latitudeString;
	private String longitudeString;

	/**
	 * Indexed in step with latitudeList. Slots for entries that are filtered out or have empty
	 * coordinates stay null. onMarkerClick finds a tapped marker's index here and uses that index
	 * for the other lists.
	 */
	private Marker[] markerArray = null;
	
	private GpsListener gpsListener = null;
	private LocationListener myLocationListener = null;
	/**
	 * Created in a field initializer on the main thread, so the runnables checkLocation posts run
	 * on the main thread.
	 */
	private Handler checkHandler = new Handler();
	private NetworkListener networkListener = null;

	private GoogleMap mapView;

	/**
	 * Twenty numbered icons chosen by entry index when no category is set; entries from index 20
	 * on share point_00.
	 */
	private int[] markerResource = {
			R.drawable.point_01, R.drawable.point_02, R.drawable.point_03, 
			R.drawable.point_04, R.drawable.point_05, R.drawable.point_06, 
			R.drawable.point_07, R.drawable.point_08, R.drawable.point_09, 
			R.drawable.point_10, R.drawable.point_11, R.drawable.point_12, 
			R.drawable.point_13, R.drawable.point_14, R.drawable.point_15,
			R.drawable.point_16, R.drawable.point_17, R.drawable.point_18,
			R.drawable.point_19, R.drawable.point_20
	};

	private boolean playBeep = true;
	private boolean vibrate = true;
	/**
	 * Vibration length in milliseconds, used when the beep is muted.
	 */
	private static final long VIBRATE_DURATION = 50L;
	/**
	 * Playback volume for both channels of the click sound, on MediaPlayer's 0 to 1 scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private final OnCompletionListener beepListener = new BeepListener();

	/**
	 * Finds the tapped marker's index i by scanning markerArray, then reads entry i from the
	 * parallel lists. It returns true, so the map does not run its default marker-click behaviour.
	 * The F and L categories get the small popup; every other category gets the large one.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		for (int i = 0; i < markerArray.length; i++) {
			if (marker.equals(markerArray[i])) {
				if (categoryString.equals("F") || categoryString.equals("L")) {
					// updateOverlay stored the snippet (address, phone and so on) as the marker
					// title, so the popup body shows that text. It is assigned even when a popup
					// is already open.
					infoString = marker.getTitle();
					
					// A popup opens only when none is showing. The index check keeps
					// titleList.get(i) within bounds.
					if (currentMode == NONE && titleList.size() > i) {
						// Turns off map gestures and disables the fragment view so the map stays
						// still under the popup. The OK listener turns both back on.
						mapView.getUiSettings().setAllGesturesEnabled(false);
						SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
						View mapFragmentView = mapFragment.getView();
						mapFragmentView.setEnabled(false);
						
						currentMode = SHOW_INFO;
						LinearLayout popupLayout = (LinearLayout)findViewById(R.id.small_popup);
						popupLayout.setVisibility(View.VISIBLE);
						
						TextView popupCaptionText = (TextView)findViewById(R.id.small_popup_caption);
						TextView popupTitleText = (TextView)findViewById(R.id.small_popup_title);
						TextView popupContentText = (TextView)findViewById(R.id.small_popup_text);
						ImageView popupTelButton = (ImageView)findViewById(R.id.small_popup_tel_btn);
						ImageView popupOKButton = (ImageView)findViewById(R.id.small_popup_ok_btn);

						// Opens the dialer with "tel:" plus phoneString and does not place the
						// call. phoneString is assigned further down, after this listener is
						// registered; the listener reads it at click time, so it gets that value.
						popupTelButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (phoneString.length() > 0) {
									phoneString.replaceAll("-", "");
									String dialString = "tel:"+ phoneString;
									startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(dialString)));
								}
							}
						});

						popupOKButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								playBeepSoundAndVibrate();
								
								// Restores the NONE mode and re-enables the map, undoing exactly
								// what opening the popup did.
								currentMode = NONE;
								mapView.getUiSettings().setAllGesturesEnabled(true);
								SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
								View mapFragmentView = mapFragment.getView();
								mapFragmentView.setEnabled(true);
								
								LinearLayout popupLayout = (LinearLayout)findViewById(R.id.small_popup);
								popupLayout.setVisibility(View.GONE);
							}
						});

						if (titleList.size() > i) {
							String temp;
							// Trims a category prefix from the caption. If characters 2 and 3 of a
							// title longer than 4 are one of the listed food words, the first 6
							// characters are dropped. For example, a 10-character title becomes
							// its last 4 characters, while a 6-character title is kept whole
							// because it is not longer than 6.
							if (categoryString.equals("F") && typeList.get(i).equals("F")) {
								if (titleList.get(i).length() > 4) {
									String compStr = titleList.get(i).substring(2, 4);
									if (compStr.equals("한식") || compStr.equals("횟집") || compStr.equals("중식") || compStr.equals("기타")) {
										if (titleList.get(i).length() > 6 ) {
											temp = titleList.get(i).substring(6, titleList.get(i).length());
										}
										else {
											temp = titleList.get(i);
										}
									}
									else {
										temp = titleList.get(i);
									}
								}
								else {
									temp = titleList.get(i);
								}
							}
							else if (categoryString.equals("L")) {
								if (titleList.get(i).length() > 4) {
									String compStr = titleList.get(i).substring(2, 4);
									if (compStr.equals("펜션") || compStr.equals("민박") || compStr.equals("기타")) {
										if (titleList.get(i).length() > 6 ) {
											temp = titleList.get(i).substring(6, titleList.get(i).length());
										}
										else {
											temp = titleList.get(i);
										}
									}
									else if (compStr.equals("모텔")) {
										if (titleList.get(i).length() > 9 ) {
											temp = titleList.get(i).substring(9, titleList.get(i).length());
										}
										else {
											if (titleList.get(i).length() > 6 ) {
												temp = titleList.get(i).substring(6, titleList.get(i).length());
											}
											else {
												temp = titleList.get(i);
											}
										}
									}
									else {
										temp = titleList.get(i);
									}
								}
								else {
									temp = titleList.get(i);
								}
							}
							else {
								temp = titleList.get(i);
							}
							// The caption gets the trimmed title and the title line gets the full
							// one. The trimming mirrors updateOverlay's marker captions, so the
							// two should be changed together.
							popupCaptionText.setText(temp);
							popupTitleText.setText(titleList.get(i));
						}
						else {
							popupCaptionText.setText("");
							popupTitleText.setText("");
						}
						popupContentText.setText(infoString);
						if (phoneList.size() > i) {
							phoneString = phoneList.get(i);
						}
						else {
							phoneString = "";
						}
					}
				}
				else {
					// The large popup path copies entry i from every list. A list that is shorter
					// than i+1 yields "", because each element kind is counted against the cap on
					// its own.
					if (titleList.size() > i) {
						if (titleList.size() > i) {
							infoString = titleList.get(i);
						}
						else {
							infoString = "";
						}
						if (phoneList.size() > i) {
							phoneString = phoneList.get(i);
						}
						else {
							phoneString = "";
						}
						if (contentList.size() > i) {
							contentString = contentList.get(i);
						}
						else {
							contentString = "";
						}
						if (photoList.size() > i) {
							photoString = photoList.get(i);
						}
						else {
							photoString = "";
						}
						if (mp3List.size() > i) {
							mp3String = mp3List.get(i);
						}
						else {
							mp3String = "";
						}
						if (contentNumList.size() > i) {
							contentNumString = contentNumList.get(i);
						}
						else {
							contentNumString = "";
						}
						categoryNumberString = String.valueOf(i);

						// Like the small popup, this opens only when no popup is showing, although
						// the fields above are refreshed on every tap.
						if (currentMode == NONE) {
							mapView.getUiSettings().setAllGesturesEnabled(false);
							SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
							View mapFragmentView = mapFragment.getView();
							mapFragmentView.setEnabled(false);
							
							currentMode = SHOW_DETAIL_INFO;
							LinearLayout popupLayout = (LinearLayout)findViewById(R.id.large_popup);
							popupLayout.setVisibility(View.VISIBLE);

							ImageView popupTelButton = (ImageView)findViewById(R.id.large_popup_tel_btn);
							ImageView popupViewButton = (ImageView)findViewById(R.id.large_popup_view_btn);
							ImageView popupOKButton = (ImageView)findViewById(R.id.large_popup_ok_btn);
							TextView photoCaption = (TextView)findViewById(R.id.large_popup_caption);
							TextView photoTitle = (TextView)findViewById(R.id.large_popup_title);
							TextView photoText = (TextView)findViewById(R.id.large_popup_text);

							popupTelButton.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									if (phoneString.length() > 0) {
										phoneString.replaceAll("-", "");
										String dialString = "tel:"+ phoneString;
										startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(dialString)));
									}
								}
							});

							// Returns the entry's content number to the calling activity under
							// "rtContentNumberValue" with RESULT_OK, then finishes. It pauses any
							// audio first and does nothing when the number is empty.
							popupViewButton.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									playBeepSoundAndVibrate();
									
									if (contentNumString.length() > 0) {
										if (isPlaying == true) {
											audioStreamer.getMediaPlayer().pause();
										}			
										Intent intent = new Intent();
										intent.putExtra("rtContentNumberValue", contentNumString);
										setResult(RESULT_OK, intent);					
										finish();
									}
								}
							});

							// Pauses audio, restores NONE and the map gestures, and hides the
							// large popup.
							popupOKButton.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									if (isPlaying == true) {
										audioStreamer.getMediaPlayer().pause();
									}											
									currentMode = NONE;	
									playBeepSoundAndVibrate();
									
									mapView.getUiSettings().setAllGesturesEnabled(true);
									SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
									View mapFragmentView = mapFragment.getView();
									mapFragmentView.setEnabled(true);
									LinearLayout popupLayout = (LinearLayout)findViewById(R.id.large_popup);
									popupLayout.setVisibility(View.GONE);
								}
							});

							// Both the caption and the title show the entry's title; the body
							// shows its content text.
							photoCaption.setText(infoString);
							photoTitle.setText(infoString);
							photoText.setText(contentString);

							// Splits the photo path at the last '/'. The directory keeps the slash
							// and only the file name is URL-encoded as EUC-KR, with '+' turned
							// into "%20" because URLEncoder writes spaces as '+'. For example,
							// "/img/a b.jpg" gives "/img/" plus "a%20b.jpg". If encoding fails,
							// only the directory part is requested.
							if (photoString.length() > 0) {
								String directoryPath = photoString;
								String fileName = photoString;
								int strLength = photoString.length();

								for (int j = strLength-1; j > -1; j--) {
									if (photoString.charAt(j) == '/') {
										directoryPath = photoString.substring(0, j + 1);
										fileName = photoString.substring(j + 1, photoString.length());
										break;
									}
								}
								String encodedFileName = "";
								try {
									encodedFileName = URLEncoder.encode(fileName, "EUC-KR").replace("+", "%20");
								} catch (UnsupportedEncodingException e) {
								}	
								// downloadingFile fetches the image off the UI thread.
								downloadingFile(directoryPath + encodedFileName);
							}
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Wraps the download stream so that skip always skips the full count unless the end of the
	 * stream is reached, which BitmapFactory.decodeStream relies on.
	 */
	public class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		/**
		 * Whenever the wrapped skip returns 0, one byte is read to tell a stalled stream from the
		 * end of the stream. For example, with n = 10, if skip returns 4, then 0 (after which one
		 * byte is read), then 5, the total is 10. If read returns -1 first, the total so far is
		 * returned.
		 */
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int bytes = read();
					if (bytes < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}

	}

	/**
	 * Serves the C, F and L categories with a single request. The feed carries a type per entry,
	 * and updateOverlay keeps only those that match categoryString.
	 */
	private class loadMapInfo extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(CurrentPosMapView.this);
		String errorString = "";

		/**
		 * Every list is cleared here, on the UI thread, before the request is sent, and the map
		 * lets go of the markers that index them; the worker thread only fills them.
		 */
		@Override
		protected void onPreExecute() {
			// The progress dialog stays up until onPostExecute dismisses it.
			Dialog.setMessage("지도 정보 로딩 중...");
			Dialog.show();
			// Removes the old markers before their backing lists are emptied; markerArray still
			// holds them until updateOverlay replaces it.
			if (mapView != null) mapView.clear();
			latitudeList.clear();
			longitudeList.clear();
			contentNumList.clear();
			titleList.clear();
			addressList.clear();
			mp3List.clear();
			phoneList.clear();
			photoList.clear();
			contentList.clear();
			busiTypeList.clear();
			themeList.clear();
			upsoList.clear();
			pointItemList.clear();
			imageList.clear();
			detailUrlList.clear();
			typeList.clear();
			infoNumList.clear();
		}

		/**
		 * Runs on a worker thread and reads the coordinate strings as they stand when the request
		 * is built.
		 */
		protected Void doInBackground(String... params) {
			String requestURL = "http://m.tourmap.example/app_get_search_all_list.asp?";

			requestURL = requestURL + "latitude="+ latitudeString + "&logitude=" +longitudeString;

			if (requestURL.length() > 0) {
				try {
					// The SAX parser reads straight from the URL stream, and the handler appends
					// to the shared lists as each element closes.
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// do not resolve external entities from the downloaded document
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
					}
					URL sourceUrl = new URL(requestURL);

					MapDataHandler mapDataHandler = new MapDataHandler();
					xr.setContentHandler(mapDataHandler);
					// Any exception or OutOfMemoryError is logged and kept in errorString, which
					// onPostExecute shows.
					xr. parse( new InputSource(sourceUrl.openStream()));
				} catch (OutOfMemoryError e) {
					Log.e("loadMapInfo", e.toString());
					errorString = e.toString();
				} catch (Exception e) {
					Log.e("loadMapInfo", e.toString());
					errorString = e.toString();
				}
			}
			else{
				errorString = "non-URL";
			}

			return null;
		}

		/**
		 * Back on the UI thread. A non-empty errorString means nothing was drawn, and the message
		 * is shown as a long toast.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			Dialog.dismiss();

			if (errorString.length() > 0) {
				Toast.makeText(CurrentPosMapView.this, errorString, Toast.LENGTH_LONG).show();
			} 
			else {
				// With coordinates present, it zooms to level 15, registers the marker listener
				// and draws the markers; otherwise it only zooms and registers the listener.
				if (latitudeList.size() > 0 && longitudeList.size() > 0) {
					mapView.clear();
					mapView.animateCamera(CameraUpdateFactory.zoomTo(15));
					mapView.setOnMarkerClickListener(CurrentPosMapView.this);
					updateOverlay();
				}
				else {
					mapView.clear();
					mapView.animateCamera(CameraUpdateFactory.zoomTo(15));
					mapView.setOnMarkerClickListener(CurrentPosMapView.this);
				}
			}
		}
	}

	/**
	 * Serves the shopping category. Its handler tags every entry "SP", which is the type
	 * updateOverlay accepts for category "S".
	 */
	private class loadShoppingMapInfo extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(CurrentPosMapView.this);
		String errorString = "";

		/**
		 * Unlike loadMapInfo, this leaves infoNumList, pointItemList, imageList and detailUrlList
		 * as they were. Entries from an earlier category stay in those lists. The others are
		 * cleared here, on the UI thread, as in loadMapInfo.
		 */
		@Override
		protected void onPreExecute() {
			Dialog.setMessage("지도 정보 로딩 중...");
			Dialog.show();
			if (mapView != null) mapView.clear();
			latitudeList.clear();
			longitudeList.clear();
			contentNumList.clear();
			titleList.clear();
			addressList.clear();
			mp3List.clear();
			phoneList.clear();
			photoList.clear();
			contentList.clear();
			typeList.clear();
			busiTypeList.clear();
			themeList.clear();
			upsoList.clear();
			shoppingContentNumList.clear();
		}

		protected Void doInBackground(String... params) {
			// Shopping requests name the coordinate parameters "lat" and "lng".
			String requestURL = "http://m.tourmap.example/app_get_all_shopping_list.asp?";
			requestURL = requestURL + "lat="+ latitudeString + "&lng=" +longitudeString;

			if (requestURL.length() > 0) {
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// do not resolve external entities from the downloaded document
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
					}
					URL sourceUrl = new URL(requestURL);

					ShoppingDataHandler dataHandler = new ShoppingDataHandler();
					xr.setContentHandler(dataHandler);
					xr. parse( new InputSource(sourceUrl.openStream()));
				} catch (OutOfMemoryError e) {
					Log.e("loadShoppingMapInfo", e.toString());
					errorString = e.toString();
				} catch (Exception e) {
					Log.e("loadShoppingMapInfo", e.toString());
					errorString = e.toString();
				}
			}
			else{
				errorString = "non-URL";
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			Dialog.dismiss();

			if (errorString.length() > 0) {
				Toast.makeText(CurrentPosMapView.this, errorString, Toast.LENGTH_LONG).show();
			} 
			else {
				if (latitudeList.size() > 0 && longitudeList.size() > 0) {
					mapView.clear();
					mapView.animateCamera(CameraUpdateFactory.zoomTo(15));
					mapView.setOnMarkerClickListener(CurrentPosMapView.this);
					updateOverlay();
				}
				else {
					mapView.clear();
					mapView.animateCamera(CameraUpdateFactory.zoomTo(15));
					mapView.setOnMarkerClickListener(CurrentPosMapView.this);
				}
			}
		}
	}
	/**
	 * Sends the same shopping request again without clearing the map or the other shared lists, so
	 * its handler appends to whatever those lists already hold.
	 */
	private class loadShoppingMapInfo2 extends AsyncTask<String, Void, Void> {
		private ProgressDialog Dialog = new ProgressDialog(CurrentPosMapView.this);
		String errorString = "";

		@Override
		protected void onPreExecute() {
			Dialog.setMessage("지도 정보 로딩 중...");
			Dialog.show();
		}

		protected Void doInBackground(String... params) {
			// Empties only the shopping content numbers, and does it here on the worker thread.
			shoppingContentNumList.clear();

			String requestURL = "http://m.tourmap.example/app_get_all_shopping_list.asp?";
			requestURL = requestURL + "lat="+ latitudeString + "&lng=" +longitudeString;

			if (requestURL.length() > 0) {
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// do not resolve external entities from the downloaded document
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
					}
					URL sourceUrl = new URL(requestURL);

					ShoppingDataHandler dataHandler = new ShoppingDataHandler();
					xr.setContentHandler(dataHandler);
					xr. parse( new InputSource(sourceUrl.openStream()));
				} catch (OutOfMemoryError e) {
					// Errors are only logged and errorString stays empty, so onPostExecute shows
					// nothing when a request fails.
					Log.e("loadShoppingMapInfo2", e.toString());
				} catch (Exception e) {
					Log.e("loadShoppingMapInfo2", e.toString());
				}
			}
			else{
				errorString = "non-URL";
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			Dialog.dismiss();

			if (errorString.length() > 0) {
				Toast.makeText(CurrentPosMapView.this, errorString, Toast.LENGTH_LONG).show();
			} 
		}
	}

	/**
	 * Fills the shared lists from the shopping feed. startElement arms elementOn, characters keeps
	 * only the first text chunk after each start tag, and endElement appends that value to the
	 * list named by the tag, matched ignoring case.
	 */
	public class ShoppingDataHandler extends DefaultHandler {
		private String elementValue = null;
		private Boolean elementOn = false;

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			elementOn = true;

			if (localName.equals("marker")) {

			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {	
			elementOn = false;
			// Each subject also appends "SP" to typeList, so typeList grows in step with titleList
			// and updateOverlay's shopping filter passes these entries.
			if(localName.equalsIgnoreCase("subject")){
				if (titleList.size() < MAX_CONTENT) {
					titleList.add(elementValue);
				}
				if (typeList.size() < MAX_CONTENT) {
					typeList.add("SP");
				}				
			}
			else if(localName.equalsIgnoreCase("number")){
				// The number is stored twice: in contentNumList for the popup's result and in
				// shoppingContentNumList.
				if (contentNumList.size() < MAX_CONTENT) {
					contentNumList.add(elementValue);
				}
				if (shoppingContentNumList.size() < MAX_CONTENT) {
					shoppingContentNumList.add(elementValue);
				}				
			}
			else if(localName.equalsIgnoreCase("latitude")){
				if (latitudeList.size() < MAX_CONTENT) {
					latitudeList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("longitude")){
				if (longitudeList.size() < MAX_CONTENT) {
					longitudeList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("place")){
				if (addressList.size() < MAX_CONTENT) {
					addressList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("mp3")){
				if (mp3List.size() < MAX_CONTENT) {
					mp3List.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("tel")){
				if (phoneList.size() < MAX_CONTENT) {
					phoneList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("image")){
				if (photoList.size() < MAX_CONTENT) {
					photoList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("content")){
				if (contentList.size() < MAX_CONTENT) {
					contentList.add(elementValue);
				}
			}
		}

		/**
		 * Clearing elementOn after the first chunk stops later chunks, including whitespace after
		 * child elements, from overwriting the captured value.
		 */
		public void characters(char ch[], int start, int length) {	
			if (elementOn) {
				elementValue = new String(ch, start, length);
				elementOn = false;
			}
		}
	}

	/**
	 * Same capture scheme as ShoppingDataHandler, for the general feed. Both "subject" and "title"
	 * append to titleList, and the entry type comes from the feed's own "type" element instead of
	 * being fixed.
	 */
	public class MapDataHandler extends DefaultHandler {
		private String elementValue = null;
		private Boolean elementOn = false;

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			elementOn = true;
			if (localName.equals("marker")) {

			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {	
			elementOn = false;

			if(localName.equalsIgnoreCase("subject")){
				if (titleList.size() < MAX_CONTENT) {
					titleList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("title")){
				if (titleList.size() < MAX_CONTENT) {
					titleList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("place")){
				if (addressList.size() < MAX_CONTENT) {
					addressList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("tel")){
				if (phoneList.size() < MAX_CONTENT) {
					phoneList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("image")){
				if (photoList.size() < MAX_CONTENT) {
					photoList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("number")){
				if (contentNumList.size() < MAX_CONTENT) {
					contentNumList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("busiType")){
				if (busiTypeList.size() < MAX_CONTENT) {
					busiTypeList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("thema")){
				if (themeList.size() < MAX_CONTENT) {
					themeList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("upso")){
				if (upsoList.size() < MAX_CONTENT) {
					upsoList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("info_num")){
				if (infoNumList.size() < MAX_CONTENT) {
					infoNumList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("mp3")){
				if (mp3List.size() < MAX_CONTENT) {
					mp3List.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("detailUrl")){
				if (detailUrlList.size() < MAX_CONTENT) {
					detailUrlList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("latitude")){
				if (latitudeList.size() < MAX_CONTENT) {
					latitudeList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("longitude")){
				if (longitudeList.size() < MAX_CONTENT) {
					longitudeList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("content")){
				if (contentList.size() < MAX_CONTENT) {
					contentList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("type")){
				if (typeList.size() < MAX_CONTENT) {
					typeList.add(elementValue);
				}
			}
			else if(localName.equalsIgnoreCase("point_item")){
				if (pointItemList.size() < MAX_CONTENT) {
					pointItemList.add(elementValue);
				}
			}
		}

		public void characters(char ch[], int start, int length) {	
			if (elementOn) {
				elementValue = new String(ch, start, length);
				elementOn = false;
			}
		}
	}

	/**
	 * Stores the map; every call on mapView depends on this having run.
	 */
	public void onMapReady(GoogleMap googleMap) {
		mapView = googleMap;
	}

	/**
	 * Builds the screen, requests the map, wires the buttons, creates the lists, starts location
	 * updates and begins polling. The lists are created after the listeners that use them, which
	 * works because clicks can only arrive once onCreate has returned.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Network access on the main thread is allowed; downloadingFile fetches on its own thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);

		// Every view this activity looks up by id comes from this layout, including both popups
		// and the map fragment.
		setContentView(R.layout.map_view2_multi);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
		// The map arrives asynchronously, so mapView can still be null later in onCreate. The
		// location block then skips its moveCamera call, and the first checkLocation calls throw
		// until onMapReady has run.
		mapFragment.getMapAsync(this);

		// Vibrates for 50 ms, returns RESULT_CANCELED and finishes, pausing any audio that is
		// playing.
		TextView backButton = (TextView)findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibe.vibrate(50);

				setResult(RESULT_CANCELED);
				finish();
				if (isPlaying == true) {
					audioStreamer.getMediaPlayer().pause();
				}
			}
		});

		ImageView tourButton = (ImageView)findViewById(R.id.navi4);
		tourButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Pressing the current category again does nothing. categoryString is set before
				// the task starts, so onPostExecute and updateOverlay filter with the new
				// category.
				if (categoryString.equals("C") != true) {	
					playBeepSoundAndVibrate();
					
					categoryString = "C";
					new loadMapInfo().execute("");
					mapView.animateCamera(CameraUpdateFactory.zoomTo(15));
				}
			}
		});

		ImageView foodButton = (ImageView)findViewById(R.id.navi2);
		foodButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (categoryString.equals("F") != true) {
					playBeepSoundAndVibrate();
					
					categoryString = "F";
					new loadMapInfo().execute("");
					mapView.animateCamera(CameraUpdateFactory.zoomTo(15));
				}
			}
		});

		ImageView lodgingButton = (ImageView)findViewById(R.id.navi3);
		lodgingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (categoryString.equals("L") != true) {
					playBeepSoundAndVibrate();
					
					categoryString = "L";
					new loadMapInfo().execute("");
					mapView.animateCamera(CameraUpdateFactory.zoomTo(15));
				}
			}
		});
		
		ImageView shoppingButton = (ImageView)findViewById(R.id.navi7);
		shoppingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (categoryString.equals("S") != true) {
					playBeepSoundAndVibrate();
					
					categoryString = "S";
					new loadShoppingMapInfo().execute("");
					mapView.animateCamera(CameraUpdateFactory.zoomTo(15));
				}
			}
		});

		// Each map-type button sets the map type and shows its own image as "on" and the other two
		// as "off".
		final ImageView type1Button = (ImageView)findViewById(R.id.map_type1);
		final ImageView type2Button = (ImageView)findViewById(R.id.map_type2);
		final ImageView type3Button = (ImageView)findViewById(R.id.map_type3);

		type1Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				type1Button.setImageResource(R.drawable.goggle_map_01_on);
				type2Button.setImageResource(R.drawable.goggle_map_02_off);
				type3Button.setImageResource(R.drawable.goggle_map_03_off);
			}
		});

		type2Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				type1Button.setImageResource(R.drawable.goggle_map_01_off);
				type2Button.setImageResource(R.drawable.goggle_map_02_on);
				type3Button.setImageResource(R.drawable.goggle_map_03_off);
			}
		});

		type3Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mapView.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				type1Button.setImageResource(R.drawable.goggle_map_01_off);
				type2Button.setImageResource(R.drawable.goggle_map_02_off);
				type3Button.setImageResource(R.drawable.goggle_map_03_on);
			}
		});


		TextView viewName = (TextView) findViewById(R.id.title_bar_text);
		LinearLayout viewTitleBar = (LinearLayout) findViewById(R.id.title_bar);

		// One list per feed field. Entry i of each list describes the same place, as long as the
		// feed supplied every field.
		latitudeList = new ArrayList<String>(); //위도
		longitudeList = new ArrayList<String>(); //경도
		contentNumList = new ArrayList<String>(); //컨텐츠 번호
		titleList = new ArrayList<String>(); //제목
		addressList = new ArrayList<String>(); //주소
		mp3List = new ArrayList<String>(); //mp3
		phoneList = new ArrayList<String>(); //전화번호
		photoList = new ArrayList<String>(); //사진
		contentList = new ArrayList<String>(); //내용
		busiTypeList = new ArrayList<String>(); //업종
		themeList = new ArrayList<String>(); //메뉴
		upsoList = new ArrayList<String>(); //업소
		pointItemList = new ArrayList<String>(); //point_item
		imageList = new ArrayList<Bitmap>();; //이미지
		detailUrlList = new ArrayList<String>();; //상세 Url
		typeList = new ArrayList<String>();;//타입 
		infoNumList = new ArrayList<String>(); //인포넘버
		shoppingContentNumList = new ArrayList<String>(); //쇼핑시설 컨텐츠 번호
		
        // Both popups start hidden; marker taps reveal them.
        LinearLayout popupLayout = (LinearLayout)findViewById(R.id.small_popup);
        popupLayout.setVisibility(View.GONE);

		popupLayout = (LinearLayout)findViewById(R.id.large_popup);
        popupLayout.setVisibility(View.GONE);
		
		initBeepSound();

		// Enables the location listener and checkLocation's camera tracking.
		gpsFlag = true;

		// start of current location 
		try {
			// Picks the best enabled provider for fine accuracy and low power, and takes its last
			// known fix when one exists. Any exception in this block ends it silently, leaving no
			// listener registered by it.
			LocationManager locM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			criteria.setAltitudeRequired(true);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			criteria.setCostAllowed(true);
			String provider = locM.getBestProvider(criteria, true);
			Location myLocation = locM.getLastKnownLocation(provider);
			if (myLocation != null) {
				currentLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
				latitudeString = String.valueOf(myLocation.getLatitude());
				longitudeString = String.valueOf(myLocation.getLongitude());

				LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
				if (mapView != null) mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 15));
			}
			myLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					if (gpsFlag) {
						currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
						latitudeString = String.valueOf(location.getLatitude());
						longitudeString = String.valueOf(location.getLongitude());
					}
				}

				public void onProviderDisabled(String provider) {

				}

				public void onProviderEnabled(String provider) {

				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {

				}
			};

			// Location updates every 1000 ms or 1 m, until onDestroy removes the listener.
			locM.requestLocationUpdates(provider, 1000, 1, myLocationListener);
		} catch (Exception e) {
		}

		// If GPS is on, a GpsListener is also registered and GPS's own last fix, when present,
		// replaces the coordinates set above.
		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		boolean isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (isGPSEnabled){

			Log.e("isGPSEnabled", "isGPSEnabled!!");
			
			// Removes any earlier GpsListener before registering a new one, so at most one is
			// registered at a time.
			if (gpsListener != null) {
				manager.removeUpdates(gpsListener);
				gpsListener = null;
			}

			if (gpsListener == null) {
				gpsListener = new GpsListener();
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, gpsListener);
			}     

			if (manager != null) {
				Location lastLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				if (lastLocation != null) {
					currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
					latitudeString = String.valueOf(lastLocation.getLatitude());
					longitudeString = String.valueOf(lastLocation.getLongitude());
				}
			}
		}

		// Starts the one-second polling loop, which keeps running until onDestroy.
		checkLocation();
	}

	/**
	 * Polls every second on the main thread and reschedules itself until onDestroy. Exceptions,
	 * such as a null map or a missing fix, are swallowed, so the loop simply retries.
	 */
	public void checkLocation() {
		// Moves the camera back to currentLatLng on every tick, so the view follows the device and
		// any pan by the user is undone within about a second.
		if (gpsFlag) {
			try {
				mapView.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));

				// Happens only once, when the lists are still empty: it zooms to level 15 and
				// calls updateOverlay, which with empty lists only allocates an empty markerArray.
				if (latitudeList.size() == 0 && dataLoadFlag == false) {
					dataLoadFlag = true;
					mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15));
					updateOverlay();
				}
			}
			catch (Exception e) {
			}
		}
		// Reschedules whether or not the try block succeeded.
		checkHandler.postDelayed(new Runnable() {
			public void run() {
				checkLocation();
			}
		}, 1000);
	}

	/** The location listeners and the polling loop end with the activity. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		checkHandler.removeCallbacksAndMessages(null);
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (myLocationListener != null) {
			manager.removeUpdates(myLocationListener);
		}
		if (gpsListener != null) {
			manager.removeUpdates(gpsListener);
		}
	}

	/**
	 * Returns a new drawable: the icon with a caption below it, on a canvas 400 px wider and 30 px
	 * taller. For example, a 40×50 icon gives a 440×80 bitmap, with the icon drawn from x 200 to
	 * 240 and the text centred at x 220 on baseline y 65. It returns null if the bitmap, canvas or
	 * drawable cannot be made.
	 */
	public Drawable drawDownText(Drawable drawable, String caption) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth()+400 , 
					drawable.getIntrinsicHeight()+30, Bitmap.Config.ARGB_8888);
		} catch(Exception e) {
			Log.e(getClass().getName(), "!!!!!!!!!!!!!!bitmap!!!!!!!!!!", e);
		}

		if(bitmap!=null) {
			Canvas canvas = null;
			try {
				canvas = new Canvas(bitmap);
			} catch(Exception e) {
				Log.e(getClass().getName(), "!!!!!!!!!!!!!!canvas!!!!!!!!!!", e);
			}

			if(canvas!=null) {
				drawable.setBounds(200, 0, drawable.getIntrinsicWidth()+200, drawable.getIntrinsicHeight());
				drawable.draw(canvas);

				Paint paint = new Paint();
				paint.setTextSize(30);
				paint.setAntiAlias(true);
				paint.setTextAlign(Align.CENTER);  
				float stroke=3;
				// A white shadow of radius 3 around the black 30 px text keeps the caption
				// readable over any map tiles.
				paint.setShadowLayer(stroke, 0, 0, 0xFFFFFFFF); 
				paint.setColor(0xFF000000);

				canvas.drawText(caption,
						((drawable.getIntrinsicWidth()+400) / 2),
						(drawable.getIntrinsicHeight()+15),	paint);

				BitmapDrawable textDrawable = null;
				try {
					textDrawable = new BitmapDrawable(bitmap);
				} catch(Exception e) {
					Log.e(getClass().getName(), "!!!!!!!!!!!!!!return_drawable!!!!!!!!!!", e);
				}

				if(textDrawable!=null) {
					return textDrawable;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the spherical law of cosines to find the angle between the two points in degrees.
	 * Multiplying by 60 gives nautical miles, by 1.1515 statute miles, and by 1.609344 kilometres.
	 * For example, points 1 degree of latitude apart give 60 × 1.1515 × 1.609344 ≈ 111.19 km.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2){

		return radians2deg(Math.acos(Math.sin(deg2rad(lat1))*Math.sin(deg2rad(lat2))+
				Math.cos(deg2rad(lat1))*Math.cos(deg2rad(lat2))*Math.cos(deg2rad(lon1-lon2))))*60*1.1515*1.609344;
	}//end distance

	private double deg2rad(double deg){

		return (deg * Math.PI / 180.0);
	}//end deg2rad

	private double radians2deg(double rad){

		return (rad / Math.PI * 180.0);
	}//end radians2deg

	/**
	 * Replaces markerArray with one slot per latitude entry and adds a marker for each entry whose
	 * type matches the category. The mapping is C to "C", F to "F", L to "S" and S to "SP". It
	 * must run on the UI thread after the lists are filled, and each marker keeps its list index
	 * as its markerArray slot.
	 */
	protected void updateOverlay() {
		if (markerArray != null) {
			markerArray = null;
		}
		markerArray = new Marker[latitudeList.size()];

		for (int i = 0; i < latitudeList.size(); i++) 
		{
			boolean isPass = false;
			
			if (categoryString.equals("C")) {
				if (typeList.get(i).equals("C")) {
					isPass = true;
				}
			}
			else if (categoryString.equals("F")) {
				if (typeList.get(i).equals("F")) {
					isPass = true;
				}
			}
			else if (categoryString.equals("L")) {
				if (typeList.get(i).equals("S")) {
					isPass = true;
				}
			}
			else if (categoryString.equals("S")) {
				if (typeList.get(i).equals("SP")) {
					isPass = true;
				}
			}
			
			if (isPass) {
				// Entries with empty coordinates get no marker and their slot stays null.
				if (latitudeList.get(i).length() > 0 && longitudeList.get(i).length() > 0) {
					Drawable drawMarker;
					// Food and shopping use their own icons, lodging uses a third, and any other
					// category, such as C, gets map_icon4.
					if (categoryString.length() == 0) {
						if (i < 20) {
							drawMarker = getResources().getDrawable(markerResource[i]);
						}
						else {
							drawMarker = getResources().getDrawable(R.drawable.point_00);
						}					
					}
					else {
						if (categoryString.equals("F"))  {
							drawMarker = getResources().getDrawable(R.drawable.map_icon1);
							BitmapDrawable bitmapMarker = (BitmapDrawable)getResources().getDrawable(R.drawable.map_icon1_bitmap);
						}
						else if (categoryString.equals("L")) {
							drawMarker = getResources().getDrawable(R.drawable.map_icon2);
						}
						else if (categoryString.equals("S")) {
							drawMarker = getResources().getDrawable(R.drawable.map_icon3);
							BitmapDrawable bitmapMarker = (BitmapDrawable)getResources().getDrawable(R.drawable.map_icon3_bitmap);
						}
						else {
							BitmapDrawable bitmapMarker = (BitmapDrawable)getResources().getDrawable(R.drawable.map_icon4);
							drawMarker = bitmapMarker;
						}
					}

					// Bounds of intrinsic size let drawDownText read the icon's real dimensions.
					drawMarker.setBounds(0, 0, drawMarker.getIntrinsicWidth(), drawMarker.getIntrinsicHeight());

					String strTitle;
					// The caption trimming here matches the popup captions in onMarkerClick, so
					// changes need to be made in both places.
					if (categoryString.equals("F")) {
						if (titleList.size() > i) {
							if (titleList.get(i).length() > 4) {
								String compStr = titleList.get(i).substring(2, 4);
								if (compStr.equals("한식") || compStr.equals("횟집") || compStr.equals("중식") || compStr.equals("기타")) {
									if (titleList.get(i).length() > 6 ) {
										strTitle = titleList.get(i).substring(6, titleList.get(i).length());
									}
									else {
										strTitle = titleList.get(i);
									}
								}
								else {
									strTitle = titleList.get(i);
								}
							}
							else {
								strTitle = titleList.get(i);
							}
						}
						else {
							strTitle = "";
						}
					}
					else if (categoryString.equals("L")) {
						if (titleList.size() > i) {
							if (titleList.get(i).length() > 4) {
								String compStr = titleList.get(i).substring(2, 4);
								if (compStr.equals("펜션") || compStr.equals("민박") || compStr.equals("기타")) {
									if (titleList.get(i).length() > 6 ) {
										strTitle = titleList.get(i).substring(6, titleList.get(i).length());
									}
									else {
										strTitle = titleList.get(i);
									}
								}
								else if (compStr.equals("모텔")) {
									if (titleList.get(i).length() > 9 ) {
										strTitle = titleList.get(i).substring(9, titleList.get(i).length());
									}
									else {
										if (titleList.get(i).length() > 6 ) {
											strTitle = titleList.get(i).substring(6, titleList.get(i).length());
										}
										else {
											strTitle = titleList.get(i);
										}
									}
								}
								else {
									strTitle = titleList.get(i);
								}
							}
							else {
								strTitle = titleList.get(i);
							}
						}
						else {
							strTitle = "";
						}
					}
					else {
						if (titleList.size() > i) {
							strTitle = titleList.get(i);
						}
						else {
							strTitle = "";
						}
					}

					// Composes the icon and caption into one bitmap for the marker.
					BitmapDrawable drawable = (BitmapDrawable) drawDownText(drawMarker, strTitle);

					String latString = latitudeList.get(i);
					String lonString =  longitudeList.get(i);

					// The Location is only a holder for the parsed coordinates. Double.parseDouble
					// throws on text that is not a number, and that exception propagates out of
					// updateOverlay.
					Location location = new Location("reverseGeocoded");
					location.setLatitude(Double.parseDouble(latString));
					location.setLongitude(Double.parseDouble(lonString));

					String snippetString;

					if (categoryString.length() == 0) {
						snippetString = titleList.get(i);
					}
					else {
						// The snippet is always the address followed by a contact line. When upso
						// is non-empty a business line is added, plus a menu line when the theme
						// is non-empty. For example, both present gives four lines, upso only
						// gives three, and neither gives two.
						if (themeList.size() <= i) {
							snippetString = addressList.get(i) + "\n문의 : " + phoneList.get(i);
						}
						else {
							if (themeList.get(i).length() > 0) {
								if (upsoList.size() > i) {
									if (upsoList.get(i).length() > 0) {
										snippetString = addressList.get(i) + "\n문의 : " + phoneList.get(i) + "\n" + upsoList.get(i) + "\n" + "메뉴 : " + themeList.get(i);
									}
									else {
										snippetString = addressList.get(i) + "\n문의 : " + phoneList.get(i);
									}
								}
								else {
									snippetString = addressList.get(i) + "\n문의 : " + phoneList.get(i);
								}
							}
							else {
								if (upsoList.size() > i) {
									if (upsoList.get(i).length() > 0) {
										snippetString = addressList.get(i) + "\n문의 : " + phoneList.get(i) + "\n" + upsoList.get(i);
									}
									else {
										snippetString = addressList.get(i) + "\n문의 : " + phoneList.get(i);
									}
								}
								else {
									snippetString = addressList.get(i) + "\n문의 : " + phoneList.get(i);
								}
							}
						}
					}

					if (categoryString.length() == 0) {
						if (i < 20) {
							int markerId = markerResource[i];
						}	
					}
					else {
						if (categoryString.equals("F") || categoryString.equals("L")) {
						}
						else if (categoryString.equals("S")) {
						}
					}

					// The snippet goes into the marker title, which onMarkerClick later reads back
					// as infoString.
					MarkerOptions markerOptions = new MarkerOptions()
					.position(new LatLng(location.getLatitude(), location.getLongitude()))
					.title(snippetString)
					.icon(BitmapDescriptorFactory.fromBitmap(drawable.getBitmap()));
					markerArray[i] = mapView.addMarker(markerOptions);
					// The map shows only one info window at a time, so the window of the last
					// marker added stays open.
					markerArray[i].showInfoWindow();
				}
			}
		}
	}

	/**
	 * Builds "locality thoroughfare", a blank line, then the coordinate line. If geocoding fails
	 * or finds nothing, only the coordinate line is returned. show also displays the text as a
	 * short toast.
	 */
	private String showNowHere(double latitude, double longitude, boolean show) {
		StringBuilder sb = new StringBuilder();

		try {
			Geocoder gc = new Geocoder(getApplicationContext(),Locale.getDefault());
			List<Address> addresses = gc.getFromLocation(latitude, longitude, 1);
			Address addr = addresses.get(0);

			if( addr.getLocality() != null ) sb.append(addr.getLocality()).append(" ");
			if( addr.getThoroughfare() != null ) sb.append(addr.getThoroughfare());

			if( !"".equals(sb.toString())) sb.append("\n\n");

		} catch(Exception e) {
		}
		sb.append("위도 : ").append(latitude).append(" ,경도 : ").append(longitude);

		if( show ) Toast.makeText(getApplicationContext(), sb.toString(), Toast.LENGTH_SHORT).show();

		return sb.toString();
	}

	/**
	 * Updates the shared position fields on each GPS fix. Unlike myLocationListener, it does not
	 * check gpsFlag first.
	 */
	private class GpsListener implements LocationListener {

		public void onLocationChanged(Location location) {
			currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			latitudeString = String.valueOf(location.getLatitude());
			longitudeString = String.valueOf(location.getLongitude());
		} 

		public void onProviderDisabled(String provider) {
		}    

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) { 
		} 
	}

	/**
	 * Updates the shared position fields in the same way as GpsListener.
	 */
	private class NetworkListener implements LocationListener {

		public void onLocationChanged(Location location) {
			currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			latitudeString = String.valueOf(location.getLatitude());
			longitudeString = String.valueOf(location.getLongitude());
		} 

		public void onProviderDisabled(String provider) {
		}    

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) { 
		} 		
	}

	/**
	 * Managed dialogs are built once per id, and onPrepareDialog refreshes them before each
	 * showing. SHOW_DETAIL_INFO inflates map_detail2 and cannot be cancelled, so it closes only
	 * through its two buttons.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		Dialog dialog = null;

		switch(id) {
		case SHOW_INFO:
			dialog = new AlertDialog.Builder(this)
			.setTitle("알림")
			.setMessage(infoString)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();					  
				}
			})
			.create();
			break;

		case SHOW_DETAIL_INFO:
			dialog = new AlertDialog.Builder(this)
			.setView(createCustomView())
			.setPositiveButton("상세 보기", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					if (contentNumString.length() > 0) {
						if (isPlaying == true) {
							audioStreamer.getMediaPlayer().pause();
						}			
						dialog.dismiss();

						// The result carries the content number under the same key the large
						// popup's view button uses.
						Uri uri = Uri.parse("content://picturelist/filename");
						Intent intent = new Intent(null, uri);
						intent.putExtra("rtContentNumberValue", contentNumString);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			})
			.setNegativeButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					if (isPlaying == true) {
						audioStreamer.getMediaPlayer().pause();
					}				
					dialog.dismiss();
				}
			})
			.setCancelable(false)
			.create();
			break;
		default:
			dialog = null;            
		}
		return dialog;
	}

	/**
	 * Fills the already-built dialog with the current selection's fields before it is shown,
	 * pausing audio first for the detail dialog.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case SHOW_INFO:
			AlertDialog infoDialog = (AlertDialog)dialog;
			infoDialog.setMessage(infoString);
			break;

		case SHOW_DETAIL_INFO:
			if (isPlaying == true) {
				audioStreamer.getMediaPlayer().pause();
			}	
			AlertDialog alertDialog = (AlertDialog)dialog;
			((TextView) alertDialog.findViewById(R.id.title)).setText(infoString);
			((TextView) alertDialog.findViewById(R.id.phone)).setText(phoneString);
			((TextView) alertDialog.findViewById(R.id.content)).setText(contentString);

			photoImageView = (ImageView) alertDialog.findViewById(R.id.photo);

			// The photo path is split and encoded the same way as in onMarkerClick.
			if (photoString.length() > 0) {
				String directoryPath = photoString;
				String fileName = photoString;
				int strLength = photoString.length();

				for (int i = strLength-1; i > -1; i--) {
					if (photoString.charAt(i) == '/') {
						directoryPath = photoString.substring(0, i + 1);
						fileName = photoString.substring(i + 1, photoString.length());
						break;
					}
				}
				String encodedFileName = "";
				try {
					encodedFileName = URLEncoder.encode(fileName, "EUC-KR").replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
				}

				downloadingFile(directoryPath + encodedFileName);
			}

			mp3Button = (Button) alertDialog.findViewById(R.id.mp3_button);
			// The button toggles playback: the first press starts streaming and sets isPlaying,
			// and the next press pauses. The button is hidden when the entry has no audio.
			if (mp3String.length() > 0) {
				mp3Button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (isPlaying == false) {
							isPlaying = true;
							String directoryPath = mp3String;
							String fileName = mp3String;
							int strLength = mp3String.length();

							for (int i = strLength-1; i > -1; i--) {
								if (mp3String.charAt(i) == '/') {
									directoryPath = mp3String.substring(0, i + 1);
									fileName = mp3String.substring(i + 1, mp3String.length());
									break;
								}
							}
							String encodedFileName = "";
							try {
								encodedFileName = URLEncoder.encode(fileName, "EUC-KR").replace("+", "%20");
							} catch (UnsupportedEncodingException e) {
							}

							// The server-relative path is prefixed with a fixed host, using the
							// same split-and-encode steps as the photo path.
							startStreamingAudio("http://www.tourmap.example" + directoryPath + encodedFileName);							 
						}
						else {
							audioStreamer.getMediaPlayer().pause();
							isPlaying = false;
						}						
					}
				});
			}
			else {
				mp3Button.setVisibility(View.GONE);
			}
		}
	}

	private View createCustomView() {
		View view = getLayoutInflater().inflate(R.layout.map_detail2, null);
		return view;
	}

	/**
	 * While a popup is open, back is ignored, so the popup's own OK button must close it first.
	 */
	public void onBackPressed() {
		if (currentMode == NONE) {
			if (isPlaying == true) {
				audioStreamer.getMediaPlayer().pause();
			}	
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Interrupts any earlier streamer before creating a new one, then disables the button once
	 * streaming has started. An IOException is only logged, leaving the button enabled.
	 */
	private void startStreamingAudio(String audioURL) {
		try {
			if (audioStreamer != null) {
				audioStreamer.interrupt();
			}

			audioStreamer = new StreamingMediaPlayer(this, null, mp3Button, null, null);
			audioStreamer.startStreaming(audioURL, 5208, 216);
			mp3Button.setEnabled(false);
		} catch (IOException e) {
			Log.e(getClass().getName(), "Error starting to stream audio.", e);
		}
	}

	/**
	 * Fetches the popup's photo off the UI thread; the view and the toasts are touched on it.
	 */
	void downloadingFile(final String url) {
		new Thread(new Runnable() {
			public void run() {
				// One client per download, closed in the outer finally on every path.
				AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
				HttpGet imageRequest;
				HttpResponse response;

				try {
					imageRequest = new HttpGet(url);
				} catch (Exception ex) {
					ErrorToast.show(CurrentPosMapView.this, ex);
					imageRequest = null;
				}

				try {
					// If building the request failed, imageRequest is null and execute throws.
					response = httpClient.execute(imageRequest);
					int status = response.getStatusLine().getStatusCode();
					final HttpEntity entity = response.getEntity();

					if (entity != null) {
						InputStream inputStream = null;
						try {
							// getting contents from the stream 
							inputStream = entity.getContent();

							// decoding stream data back into image Bitmap that android understands
							BitmapFactory.Options options = new BitmapFactory.Options();
							// A sample size of 1 decodes at full resolution.
							options.inSampleSize = 1;
							// decodeStream returns null for data that is not an image, and a null
							// bitmap then clears the ImageView.
							final Bitmap bm = BitmapFactory.decodeStream(new FlushedInputStream(inputStream), null, options);

							// Views may only be touched on the UI thread, so the result is posted
							// there.
							runOnUiThread(new Runnable() {
								public void run() {
									ImageView popupPhotoImage = (ImageView)findViewById(R.id.large_popup_pic_image);
									popupPhotoImage.setImageBitmap(bm);
								}
							});
						} finally {
							if (inputStream != null) {
								inputStream.close();   
							}
							// Consuming the entity after closing the stream releases the
							// connection, even if decoding threw.
							entity.consumeContent();
						}
					} 
				} catch (Exception ex) {
					ErrorToast.show(CurrentPosMapView.this, ex);
					if (imageRequest != null) {
						imageRequest.abort();
					}
				} finally {
					if (httpClient != null) {
						httpClient.close();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Prepares the click sound once, at 10% volume on the music stream. If preparing fails,
	 * mediaPlayer is left null and playBeepSoundAndVibrate skips the sound. setVolumeControlStream
	 * makes the volume keys adjust the music stream while this screen is in front.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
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
	 * Vibrates for 50 ms instead of beeping when either the ring or the music volume is 0. For
	 * example, music 0 with ring 5 vibrates, while music 3 with ring 5 plays the beep.
	 */
	private void playBeepSoundAndVibrate() {
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		int mode = audioService.getStreamVolume(AudioManager.STREAM_MUSIC);
		int vibrateMode = audioService.getStreamVolume(AudioManager.STREAM_RING);

		if (vibrateMode == 0 ||	mode == 0) {
			if (vibrate) {
				Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
      			vibrator.vibrate(VIBRATE_DURATION);
			}
		}
		else {
			if (playBeep && mediaPlayer != null) {
				mediaPlayer.start();
			}			
		}
	}
	
	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private static class BeepListener implements OnCompletionListener {	
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	}
}
