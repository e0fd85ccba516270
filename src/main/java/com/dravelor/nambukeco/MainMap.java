/*
 * Shows a map of content points fetched from an HTTP category server, narrowed by four chained
 * category selectors. onCreate reads preset selections from the launching intent, wires the
 * buttons and starts loadCategoryInfo. When that task finishes without error it fills the
 * selectors and starts loadMapInfo, which fills a set of parallel lists indexed alike;
 * updateOverlay turns those lists into markers, and IconicAdapter turns them into list rows. A
 * marker tap (onMarkerClick) or a row tap (performPopup) copies one index's fields into shared
 * strings and opens a popup, and currentMode stops a second popup or the list from opening over
 * it. The large popup's view button hands the content number back with setResult and finishes.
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
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several calls in this class are deprecated on newer platforms, among them ProgressDialog,
 * AndroidHttpClient, Resources.getDrawable(int), the BitmapDrawable(Bitmap) constructor and
 * onPrepareDialog. The annotation silences those warnings for the whole class.
 */
@SuppressWarnings("deprecation")
public class MainMap extends FragmentActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    private LocationManager locM;
    private LocationListener locL;

    /**
     * One entry of the top category level, parsed from the bare JSON array of the top request. idx
     * is the server value sent as gseq in the sub, combo and last requests and compared against
     * idxString when labelling the first selector. szName is the text Select1Adapter shows for the
     * entry.
     */
    class TopCategory {
        public int idx;
        public String szName;

        TopCategory(int idx, String szName) {
            this.idx = idx;
            this.szName = szName;
        }
    }

    /**
     * Row type shared by the second, third and fourth category levels (subCategoryList,
     * comboCategoryList and lastCategoryList). Each level keys on a different field: the second
     * selector matches on big, the third on middle and the fourth on small. When a level has no
     * selection, the gseq, big and middle of its first entry seed the URL for the next level down.
     */
    class SubCategory {
        public int gseq;
        public int big;
        public int middle;
        public int small;
        public String cname;

        SubCategory(int gseq, int big, int middle, int small, String cname) {
            this.gseq = gseq;
            this.big = big;
            this.middle = middle;
            this.small = small;
            this.cname = cname;
        }
    }

    /**
     * Field names match the keys loadMapInfo reads from each item of the contents array. That task
     * stores each value in its own parallel list instead of building objects of this type.
     */
    class Contents {
        public int num;
        public String title;
        public String content;
        public String content_type;
        public int subcnt;
        public String pointItem;
        public double lat;
        public double lng;
        public String addr;
        public String phone;
        public String image;
        public String image_folder;
        public String image3;
        public int recount;
        public int qrcount;
        public int big;
        public int middle;
        public int small;
    }

    /**
     * One vertex of a route. The combo and last responses each carry a kml array of these, and
     * updateOverlay joins them in list order into a geodesic polyline: red for the combo level,
     * blue for the last level.
     */
    class KmlLocation {
        public double latitude;
        public double longitude;
        KmlLocation(double lat, double lng) {
            latitude = lat;
            longitude = lng;
        }
    }

    /**
     * Values for currentMode. NONE lets a marker or row tap open a popup; SHOW_INFO and
     * SHOW_DETAIL_INFO mark the small and the large popup as open; SHOW_LIST marks the list box as
     * open. Each opener sets its mode and disables map gestures, and each closer sets NONE and
     * re-enables them. The values 1 and 2 also serve as dialog ids in onPrepareDialog.
     */
    static final int NONE = 0;
    static final int SHOW_INFO = 1;
    static final int SHOW_DETAIL_INFO = 2;
    static final int SHOW_LIST = 3;
    private int currentMode = NONE;

    private Button detailViewButton;

    private ImageView photoImageView;

    /**
     * Null until onMapReady runs. The map type buttons, the list handlers and both popups call it
     * without a null check. Only loadMapInfo's onPreExecute tests it before clearing.
     */
    private GoogleMap mapView = null;

    /**
     * Created by startStreamingAudio on the first mp3 press, so it stays null until then.
     */
    private StreamingMediaPlayer audioStreamer;

    private Button mp3Button;

    /**
     * Fields of the selected point, copied out of the parallel lists at one index by onMarkerClick
     * and performPopup. The popup buttons and onPrepareDialog read them later, when pressed or
     * prepared, so they see the last point opened rather than the one current when the listener
     * was attached.
     */
    private String infoString = "";
    private String phoneString = "";
    private String contentString = "";
    private String photoString = "";
    private String mp3String = "";
    private String contentNumString = "";
    /**
     * Set by the mp3 button. Every pause call checks it first because audioStreamer exists only
     * after a play has started.
     */
    private boolean isPlaying = false;

    /**
     * Parallel lists: index i in each describes the same content item, and updateOverlay, the
     * popups and the list adapter all read them by that shared index. Coordinates are kept as
     * strings and parsed with Double.parseDouble when drawn or centred. An empty latitude or
     * longitude means the item gets no marker; a non-numeric one throws during drawing.
     */
    private ArrayList<String> latitudeList;
    private ArrayList<String> longitudeList;
    private ArrayList<String> contentNumList;
    private ArrayList<String> titleList;
    private ArrayList<String> addressList;
    private ArrayList<String> mp3List;
    private ArrayList<String> phoneList;
    private ArrayList<String> photoList;
    private ArrayList<String> contentList;
    private ArrayList<String> busiTypeList;
    private ArrayList<String> themeList;
    private ArrayList<String> upsoList;
    private ArrayList<String> typeList;
    private ArrayList<String> infoNumList;
    private ArrayList<String> shoppingContentNumList;
    private String bestProvider;

    /**
     * Selections for the four category levels. idx, big and middle arrive from the intent as
     * positions in the fetched lists and are read that way only while the matching real field is
     * empty. Selector taps and the fallback branches store server ids here instead. smallString is
     * sent to the server as it stands. A non-empty value hides that level's selector button in
     * onCreate.
     */
    private String idxString = "";
    private String bigString = "";
    private String middleString = "";
    private String smallString = "";
    /**
     * Server ids for the first three levels, cached so later loads send the id instead of
     * re-reading a position. Empty means not yet resolved. loadCategoryInfo fills each one either
     * from the position in its partner field or from the first entry of the freshly fetched list.
     */
    private String realIdxString = "";
    private String realBigString = "";
    private String realMiddleString = "";
    private String contentNumberString = "";
    /**
     * Index of the opened point as a decimal string. The view button parses it back with
     * Integer.parseInt to read infoNumList at that index.
     */
    private String categoryNumberString = "";
    /**
     * Chooses the marker icon and the popup style. "F" and "L" open the small popup; any other
     * value opens the large one. The empty string also selects the numbered icons in
     * updateOverlay.
     */
    private String categoryString = "";
    /**
     * Language code sent as the language parameter of every request and returned to the caller as
     * rtLanguageValue. The language dialog replaces it with an entry of lang_items.
     */
    private String selectLanguageString = "ko";
    // The category server's address; a setting, so that it can point at another machine.
    private String categoryServer;
    private String latitude, longitude, name;

    /**
     * checkLocation reads the last known fix only while this is true; otherwise each poll just
     * reschedules itself.
     */
    private boolean gpsFlag = false;
    /**
     * Set by checkLocation from the last known fix. While not null, updateOverlay adds a
     * current-location marker after the content markers.
     */
    private LatLng currentLatLng = null;
    private LatLng currentContentLatLng = null;
    private String currentContentString = "";

    /**
     * Indexed like the parallel lists, so onMarkerClick can turn a tapped Marker back into a list
     * index by searching for it. Slots for items without coordinates, or for items skipped in
     * category "C", stay null.
     */
    private Marker[] markerArray = null;

    private Location currentLocation;

    /**
     * True while the list box is open. The list toggle only opens the box when this is false, and
     * every path that closes the box resets it.
     */
    private boolean listFlag = false;

    /**
     * Category levels filled by loadCategoryInfo. Each list is cleared in onPreExecute and
     * refilled on the background thread. Each also backs one selector adapter, which is why the
     * selectors are detached before the clear.
     */
    private ArrayList<TopCategory> topCategoryList = new ArrayList<TopCategory>();
    private ArrayList<SubCategory> subCategoryList = new ArrayList<SubCategory>();
    private ArrayList<SubCategory> comboCategoryList = new ArrayList<SubCategory>();
    private ArrayList<SubCategory> lastCategoryList = new ArrayList<SubCategory>();
    /**
     * Route vertices from the combo and last responses. They are cleared with the categories, so a
     * language or category change also replaces the routes.
     */
    private ArrayList<KmlLocation> comboKmlList = new ArrayList<KmlLocation>();
    private ArrayList<KmlLocation> lastKmlList = new ArrayList<KmlLocation>();
    /**
     * Numbered icons for the first twenty items when categoryString is empty. updateOverlay uses
     * point_00 from index 20 on, so its literal bound of 20 must stay equal to this array's
     * length.
     */
    private int[] markerResource = {
            R.drawable.point_01,
            R.drawable.point_02,
            R.drawable.point_03,
            R.drawable.point_04,
            R.drawable.point_05,
            R.drawable.point_06,
            R.drawable.point_07,
            R.drawable.point_08,
            R.drawable.point_09,
            R.drawable.point_10,
            R.drawable.point_11,
            R.drawable.point_12,
            R.drawable.point_13,
            R.drawable.point_14,
            R.drawable.point_15,
            R.drawable.point_16,
            R.drawable.point_17,
            R.drawable.point_18,
            R.drawable.point_19,
            R.drawable.point_20
    };

    /**
     * Volume for both channels of the click player, on MediaPlayer's 0 to 1 scale.
     * VIBRATE_DURATION is in milliseconds and is used when the click can't be heard.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 50L;
    /**
     * Switches read by initBeepSound and playBeepSoundAndVibrate. With playBeep false, no player
     * is created and the click is never played.
     */
    private boolean playBeep = true;
    private boolean vibrate = true;
    private MediaPlayer mediaPlayer;
    /**
     * Rewinds the click player after each play so the next start plays from the beginning.
     */
    private final OnCompletionListener beepListener = new BeepListener();

    /**
     * Setup runs in this order: thread policy, layout, map request, intent extras, button
     * handlers, the parallel lists, the click sound, and finally the category load. The lists must
     * exist before loadCategoryInfo starts, because its onPostExecute starts loadMapInfo, and that
     * task clears them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The policy permits network access on the main thread; downloadingFile fetches on its
        // own thread.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        // The policy applies to the calling thread, here the main thread, so the relaxation
        // reaches the code on this thread and not the AsyncTask workers.
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.main_map_multi);
        categoryServer = PreferenceManager.getDefaultSharedPreferences(this).getString("categoryServer", "203.0.113.7:3000");

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getMapAsync(this);

        ((TextView) findViewById(R.id.back_button)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 50 ms buzz as tap feedback. The caller then receives RESULT_CANCELED with no
                // data.
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(50);

                setResult(RESULT_CANCELED);
                finish();
                // finish only schedules the close, so the audio pause below it still runs before
                // the activity goes away.
                if(isPlaying)
                    audioStreamer.getMediaPlayer().pause();
            }
        });

        // The caller must supply all four extras, using empty strings for no selection, because
        // the visibility checks below call length() on each. The keys must match the caller's
        // spelling exactly, including etSamllValue.
        Intent intent = getIntent();
        idxString = intent.getStringExtra("etIdxValue");
        bigString = intent.getStringExtra("etBigValue");
        middleString = intent.getStringExtra("etMiddleValue");
        smallString = intent.getStringExtra("etSamllValue");

        final ImageView type1Button = (ImageView) findViewById(R.id.map_type1);
        final ImageView type2Button = (ImageView) findViewById(R.id.map_type2);
        final ImageView type3Button = (ImageView) findViewById(R.id.map_type3);

        // Each of the three buttons sets one map type and swaps the three images so that only its
        // own shows the "on" state. They assume onMapReady has already delivered the map.
        type1Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                type1Button.setImageResource(R.drawable.goggle_map_01_on);
                type2Button.setImageResource(R.drawable.goggle_map_02_off);
                type3Button.setImageResource(R.drawable.goggle_map_03_off);
            }
        });

        type2Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                type2Button.setImageResource(R.drawable.goggle_map_02_on);
                type1Button.setImageResource(R.drawable.goggle_map_01_off);
                type3Button.setImageResource(R.drawable.goggle_map_03_off);
            }
        });

        type3Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                type3Button.setImageResource(R.drawable.goggle_map_03_on);
                type1Button.setImageResource(R.drawable.goggle_map_01_off);
                type2Button.setImageResource(R.drawable.goggle_map_02_off);
            }
        });

        //카테고리 설정
        final LinearLayout catSelect1 = (LinearLayout) MainMap.this.findViewById(R.id.cat_select1);
        // A level that arrived preset hides its selector button, so the user can only change the
        // levels the caller left open. INVISIBLE rather than GONE keeps the button's space in the
        // layout.
        final LinearLayout catSelect2 = (LinearLayout) MainMap.this.findViewById(R.id.cat_select2);
        final LinearLayout catSelect3 = (LinearLayout) MainMap.this.findViewById(R.id.cat_select3);
        final LinearLayout catSelect4 = (LinearLayout) MainMap.this.findViewById(R.id.cat_select4);

        if(idxString.length() > 0)	catSelect1.setVisibility(View.INVISIBLE);
        if(bigString.length() > 0)	catSelect2.setVisibility(View.INVISIBLE);
        if(middleString.length() > 0)	catSelect3.setVisibility(View.INVISIBLE);
        if(smallString.length() > 0)	catSelect4.setVisibility(View.INVISIBLE);

        // All four dropdown lists start hidden. They only have content after loadCategoryInfo's
        // onPostExecute sets their adapters.
        final ListView catSelectList1 = (ListView) MainMap.this.findViewById(R.id.cat_select_list1);
        final ListView catSelectList2 = (ListView) MainMap.this.findViewById(R.id.cat_select_list2);
        final ListView catSelectList3 = (ListView) MainMap.this.findViewById(R.id.cat_select_list3);
        final ListView catSelectList4 = (ListView) MainMap.this.findViewById(R.id.cat_select_list4);
        catSelectList1.setVisibility(View.INVISIBLE);
        catSelectList2.setVisibility(View.INVISIBLE);
        catSelectList3.setVisibility(View.INVISIBLE);
        catSelectList4.setVisibility(View.INVISIBLE);

        // Each selector button hides the other three lists and toggles its own, so at most one
        // dropdown is visible at a time. The lists are looked up again on each click rather than
        // captured from onCreate.
        catSelect1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ListView catSelectList1 = (ListView) MainMap.this.findViewById(R.id.cat_select_list1);
                final ListView catSelectList2 = (ListView) MainMap.this.findViewById(R.id.cat_select_list2);
                final ListView catSelectList3 = (ListView) MainMap.this.findViewById(R.id.cat_select_list3);
                final ListView catSelectList4 = (ListView) MainMap.this.findViewById(R.id.cat_select_list4);
                catSelectList2.setVisibility(View.INVISIBLE);
                catSelectList3.setVisibility(View.INVISIBLE);
                catSelectList4.setVisibility(View.INVISIBLE);

                if(catSelectList1.getVisibility() == View.INVISIBLE)
                    catSelectList1.setVisibility(View.VISIBLE);
                else
                    catSelectList1.setVisibility(View.INVISIBLE);
            }
        });

        catSelect2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ListView catSelectList1 = (ListView) MainMap.this.findViewById(R.id.cat_select_list1);
                final ListView catSelectList2 = (ListView) MainMap.this.findViewById(R.id.cat_select_list2);
                final ListView catSelectList3 = (ListView) MainMap.this.findViewById(R.id.cat_select_list3);
                final ListView catSelectList4 = (ListView) MainMap.this.findViewById(R.id.cat_select_list4);
                catSelectList1.setVisibility(View.INVISIBLE);
                catSelectList3.setVisibility(View.INVISIBLE);
                catSelectList4.setVisibility(View.INVISIBLE);

                if(catSelectList2.getVisibility() == View.INVISIBLE)
                    catSelectList2.setVisibility(View.VISIBLE);
                else
                    catSelectList2.setVisibility(View.INVISIBLE);
            }
        });

        catSelect3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ListView catSelectList1 = (ListView) MainMap.this.findViewById(R.id.cat_select_list1);
                final ListView catSelectList2 = (ListView) MainMap.this.findViewById(R.id.cat_select_list2);
                final ListView catSelectList3 = (ListView) MainMap.this.findViewById(R.id.cat_select_list3);
                final ListView catSelectList4 = (ListView) MainMap.this.findViewById(R.id.cat_select_list4);
                catSelectList1.setVisibility(View.INVISIBLE);
                catSelectList2.setVisibility(View.INVISIBLE);
                catSelectList4.setVisibility(View.INVISIBLE);

                if(catSelectList3.getVisibility() == View.INVISIBLE)
                    catSelectList3.setVisibility(View.VISIBLE);
                else
                    catSelectList3.setVisibility(View.INVISIBLE);
            }
        });

        catSelect4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ListView catSelectList1 = (ListView) MainMap.this.findViewById(R.id.cat_select_list1);
                final ListView catSelectList2 = (ListView) MainMap.this.findViewById(R.id.cat_select_list2);
                final ListView catSelectList3 = (ListView) MainMap.this.findViewById(R.id.cat_select_list3);
                final ListView catSelectList4 = (ListView) MainMap.this.findViewById(R.id.cat_select_list4);
                catSelectList1.setVisibility(View.INVISIBLE);
                catSelectList2.setVisibility(View.INVISIBLE);
                catSelectList3.setVisibility(View.INVISIBLE);

                if(catSelectList4.getVisibility() == View.INVISIBLE)
                    catSelectList4.setVisibility(View.VISIBLE);
                else
                    catSelectList4.setVisibility(View.INVISIBLE);
            }
        });

        // The list toggle and the list box start GONE. loadMapInfo's onPostExecute shows the
        // toggle only when the load returned items.
        final ImageView listOnButton = (ImageView) MainMap.this.findViewById(R.id.list_on_button);
        final LinearLayout listLayout = (LinearLayout) MainMap.this.findViewById(R.id.list);

        listOnButton.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);

        listOnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening the list freezes the map (gestures off, fragment view disabled) and sets
                // SHOW_LIST, so a marker tap can't open a popup over the list. The toggle hides
                // itself while the box is shown.
                if(listFlag==false) {
                    listFlag = true;

                    mapView.getUiSettings().setAllGesturesEnabled(false);
                    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(false);
                    currentMode = SHOW_LIST;

                    final ImageView listOnButton = (ImageView) MainMap.this.findViewById(R.id.list_on_button);
                    final LinearLayout listLayout = (LinearLayout) MainMap.this.findViewById(R.id.list);

                    listOnButton.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        final LinearLayout listBoxLayout = (LinearLayout) MainMap.this.findViewById(R.id.list_box);
        listBoxLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the list frame closes the box only in SHOW_LIST mode, undoing each step
                // of the open handler and showing the toggle again.
                if (currentMode==SHOW_LIST) {
                    currentMode = NONE;
                    listFlag = false;

                    mapView.getUiSettings().setAllGesturesEnabled(true);
                    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(true);

                    final ImageView listOnButton = (ImageView) MainMap.this.findViewById(R.id.list_on_button);
                    final LinearLayout listLayout = (LinearLayout) MainMap.this.findViewById(R.id.list);

                    listOnButton.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.GONE);
                }
            }
        });

        // Each list is created once here. The load tasks clear and refill these same instances, so
        // IconicAdapter, built over titleList, keeps pointing at the current data.
        latitudeList = new ArrayList<String>();
        longitudeList = new ArrayList<String>();
        contentNumList = new ArrayList<String>();
        titleList = new ArrayList<String>();
        addressList = new ArrayList<String>();
        mp3List = new ArrayList<String>();
        phoneList = new ArrayList<String>();
        photoList = new ArrayList<String>();
        contentList = new ArrayList<String>();
        busiTypeList = new ArrayList<String>();
        themeList = new ArrayList<String>();
        upsoList = new ArrayList<String>();
        typeList = new ArrayList<String>();
        infoNumList = new ArrayList<String>();
        shoppingContentNumList = new ArrayList<String>();

        // The click player is prepared up front so the first button press can start it without
        // delay.
        initBeepSound();

        ((LinearLayout) findViewById(R.id.small_popup)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.large_popup)).setVisibility(View.GONE);

        final TextView langButton = (TextView) findViewById(R.id.lang_button);
        // items and lang_items are parallel arrays: the dialog shows items[i] and the handler
        // stores lang_items[i], so both must keep the same order and length. Example: English is
        // at index 8, so picking it stores "en".
        final String[] items = {"Arabic", "Bulgarian", "Catalan", "Chinese Simplified", "Chinese Traditional", "Czech", "Danish", "Dutch", "English", "Estonian", "Finnish", "French", "German", "Greek", "Haitian Creole", "Hebrew", "Hindi", "Hmong Daw", "Hungarian", "Indonesian", "Italian", "Japanese", "Korean", "Latvian", "Lithuanian", "Malay", "Norwegian", "Persian", "Polish", "Portuguese", "Romanian", "Russian", "Slovak", "Slovenian", "Spanish", "Swedish", "Thai", "Turkish", "Ukrainian", "Urdu", "Vietnamese"};
        final String[] lang_items = {"ar", "bg", "ca", "zh-CHS", "zh-CHT", "cs", "da", "nl", "en", "et", "fi", "fr", "de", "el", "ht", "he", "hi", "mww", "hu", "id", "it", "ja", "ko", "lv", "lt", "ms", "no", "fa", "pl", "pt", "ro", "ru", "sk", "sl", "es", "sv", "th", "tr", "uk", "ur", "vi"};
        langButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = new AlertDialog.Builder(MainMap.this);
                ab.setTitle("Select Language");
                // The checked entry is fixed at index 0 rather than the current language. Picking
                // any entry stores its code, reloads the categories and closes the dialog; OK only
                // closes it.
                ab.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    // 버튼 클릭시 동작
                    public void onClick(DialogInterface dialog, int whichButton){
                        // The reload starts from loadCategoryInfo because both category names and
                        // contents are requested per language. The cached real ids are kept, so
                        // the same selection is fetched again in the new language.
                        selectLanguageString = lang_items[whichButton];
                        new loadCategoryInfo().execute("");
                        dialog.cancel();
                    }
                })
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                AlertDialog box = ab.create();
                box.show();
            }
        });

        // Initial load. The category task starts loadMapInfo from its onPostExecute only when it
        // finished without error.
        new loadCategoryInfo().execute("");
    }

    /**
     * Finds the tapped marker's index by a linear search of markerArray and uses it to read the
     * parallel lists. For categories "F" and "L" it fills the small popup; for any other category
     * it copies the item's fields into the shared strings and opens the large popup. Returning
     * true stops the map's default reaction to the tap. It relies on updateOverlay having built
     * markerArray. The current-location marker is not stored in the array, so tapping it matches
     * nothing.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        for(int markerIndex=0; markerIndex<markerArray.length; markerIndex++) {
            if(marker.equals(markerArray[markerIndex])) {
                // infoString takes the marker title, which updateOverlay built from the address
                // and phone text; it becomes the small popup's body.
                if (categoryString.equals("F") || categoryString.equals("L")) {
                    infoString = marker.getTitle();
                    // A popup opens only from NONE. A tap while a popup or the list is showing
                    // changes only infoString.
                    if (currentMode==NONE) {
                        if (titleList.size()>markerIndex) {
                            // Map gestures and the fragment view are disabled while the popup is
                            // up, so taps reach the popup instead of the map. The OK handler
                            // re-enables both.
                            mapView.getUiSettings().setAllGesturesEnabled(false);
                            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(false);
                            currentMode = SHOW_INFO;
                            ((LinearLayout) findViewById(R.id.small_popup)).setVisibility(View.VISIBLE);
                            final TextView caption = (TextView) findViewById(R.id.small_popup_caption);
                            final TextView title = (TextView) findViewById(R.id.small_popup_title);
                            final TextView text = (TextView) findViewById(R.id.small_popup_text);
                            final ImageView telButton = (ImageView) findViewById(R.id.small_popup_tel_btn);
                            final ImageView okButton = (ImageView) findViewById(R.id.small_popup_ok_btn);
                            // Opens the dialer with a tel: URI built from phoneString. The field
                            // is read when the button is pressed, so the number belongs to the
                            // most recently opened item; an empty number does nothing. Both
                            // listeners are rebound on each open, replacing the previous ones.
                            telButton.setOnClickListener(new OnClickListener() {
                                public void onClick(View arg0) {
                                    if (phoneString.length()>0) {
                                        phoneString.replaceAll("-", "");

                                        String phone = "tel:" + phoneString;
                                        startActivity(new Intent("android.intent.action.DIAL", Uri.parse(phone)));
                                    }
                                }
                            });
                            // Plays the click, returns to NONE and restores the map before hiding
                            // the popup.
                            okButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    playBeepSoundAndVibrate();
                                    currentMode = NONE;

                                    mapView.getUiSettings().setAllGesturesEnabled(true);
                                    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(
                                            true);
                                    ((LinearLayout) findViewById(R.id.small_popup)).setVisibility(View.GONE);
                                }
                            });
                            // The caption is a shortened form of the title, while the title view
                            // shows it in full. When the title is longer than four characters and
                            // its characters 2 and 3 equal one of the listed strings, the caption
                            // drops the first six characters (nine in the last "L" case) if the
                            // title is long enough, and otherwise shows the whole title. Example:
                            // a ten-character title that qualifies yields a four-character
                            // caption.
                            if(titleList.size() > markerIndex) {
                                if (categoryString.equals("F") && typeList.get(markerIndex).equals("F")) {
                                    if(titleList.get(markerIndex).length() > 4) {
                                        if (titleList.get(markerIndex).substring(2, 4).equals("???") || titleList.get(markerIndex).substring(2, 4).equals("???") || titleList.get(markerIndex).substring(2, 4).equals("???") || titleList.get(markerIndex).substring(2, 4).equals("???")) {
                                            if(titleList.get(markerIndex).length() > 6)
                                                caption.setText(titleList.get(markerIndex).substring(6,titleList.get(markerIndex).length()));
                                            else
                                                caption.setText(titleList.get(markerIndex));
                                        }
                                        else
                                            caption.setText(titleList.get(markerIndex));
                                    }
                                    else
                                        caption.setText(titleList.get(markerIndex));
                                }
                                else if (categoryString.equals("L")) {
                                    if(titleList.get(markerIndex).length() > 4) {
                                        if (titleList.get(markerIndex).substring(2, 4).equals("???") || titleList.get(markerIndex).substring(2, 4).equals("?ι?") || titleList.get(markerIndex).substring(2, 4).equals("???")) {
                                            if(titleList.get(markerIndex).length() > 6)
                                                caption.setText(titleList.get(markerIndex).substring(6,titleList.get(markerIndex).length()));
                                            else
                                                caption.setText(titleList.get(markerIndex));
                                        }
                                        else if (titleList.get(markerIndex).substring(2, 4).equals("????")) {
                                            if(titleList.get(markerIndex).length() > 9)
                                                caption.setText(titleList.get(markerIndex).substring(9,titleList.get(markerIndex).length()));
                                            else if(titleList.get(markerIndex).length() > 6)
                                                caption.setText(titleList.get(markerIndex).substring(6,titleList.get(markerIndex).length()));
                                            else
                                                caption.setText(titleList.get(markerIndex));
                                        }
                                        else
                                            caption.setText(titleList.get(markerIndex));
                                    }
                                    else
                                        caption.setText(titleList.get(markerIndex));
                                }
                                else
                                    caption.setText(titleList.get(markerIndex));
                                title.setText(titleList.get(markerIndex));
                            }
                            else {
                                caption.setText("");
                                title.setText("");

                            }
                            // The body shows infoString, the address and phone text taken from the
                            // marker title above.
                            text.setText(infoString);

                            // phoneString is set after the listeners are attached. This still
                            // works because the tel handler reads the field when it is clicked.
                            if (phoneList.size()>markerIndex)
                                phoneString = phoneList.get(markerIndex);
                            else {
                                phoneString = "";

                            }
                        }
                    }
                }
                else {
                    // Each list is bounds-checked on its own, so a list shorter than titleList
                    // yields an empty string instead of an exception. The copies happen before the
                    // mode check, so the shared strings change even when a popup is already open.
                    if(titleList.size() > markerIndex) {
                        if(titleList.size() > markerIndex)
                            infoString = titleList.get(markerIndex);
                        else
                            infoString = "";

                        if(phoneList.size() > markerIndex)
                            phoneString = phoneList.get(markerIndex);
                        else
                            phoneString = "";

                        if(contentList.size() > markerIndex)
                            contentString = contentList.get(markerIndex);
                        else
                            contentString = "";

                        if(photoList.size() > markerIndex)
                            photoString = photoList.get(markerIndex);
                        else
                            photoString = "";

                        if(mp3List.size() > markerIndex)
                            mp3String = mp3List.get(markerIndex);
                        else
                            mp3String = "";

                        if(contentNumList.size() > markerIndex) {
                            contentNumString = contentNumList.get(markerIndex);
                        }
                        else
                            contentNumString = "";

                        // The marker index is stored as text for the view button, which parses it
                        // back to read infoNumList.
                        categoryNumberString = String.valueOf(markerIndex);

                        // The large popup opens only from NONE, with the map frozen just as for
                        // the small popup.
                        if (currentMode==NONE) {
                            mapView.getUiSettings().setAllGesturesEnabled(false);
                            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(false);
                            currentMode = SHOW_DETAIL_INFO;
                            ((LinearLayout) findViewById(R.id.large_popup)).setVisibility(View.VISIBLE);
                            final ImageView telButton = (ImageView) findViewById(R.id.large_popup_tel_btn);
                            final ImageView viewButton = (ImageView) findViewById(R.id.large_popup_view_btn);
                            final ImageView okButton = (ImageView) findViewById(R.id.large_popup_ok_btn);
                            final TextView caption = (TextView) findViewById(R.id.large_popup_caption);
                            final TextView title = (TextView) findViewById(R.id.large_popup_title);
                            final TextView text = (TextView) findViewById(R.id.large_popup_text);
                            telButton.setOnClickListener(new OnClickListener() {
                                public void onClick(View arg0) {
                                    if (phoneString.length()>0) {
                                        phoneString.replaceAll("-", "");

                                        String phone = "tel:" + phoneString;
                                        startActivity(new Intent("android.intent.action.DIAL", Uri.parse(phone)));
                                    }
                                }
                            });
                            // Returns to the caller only when the item has a content number: it
                            // pauses any audio, puts the number under both content keys along with
                            // the language, and finishes with RESULT_OK. The title extra reads
                            // infoNumList at the stored index only when contentNumberString equals
                            // that number; otherwise the extra is empty.
                            viewButton.setOnClickListener(new OnClickListener() {
                                public void onClick(View arg0) {
                                    playBeepSoundAndVibrate();
                                    Log.i("contentNumberString",contentNumberString);
                                    Log.i("contentNumString",contentNumString);
                                    if (contentNumString.length()>0) {
                                        if (isPlaying) audioStreamer.getMediaPlayer().pause();

                                        // The data URI is the same for every item; the item itself
                                        // is identified by the extras.
                                        Uri uri = Uri.parse("content://picturelist/filename");
                                        Intent intent = new Intent(null, uri);
                                        intent.putExtra("rtContentNumberValue", contentNumString);
                                        intent.putExtra("rtContentNumValue", contentNumString);
                                        intent.putExtra("rtLanguageValue", selectLanguageString);

                                        if(contentNumberString.equals(contentNumString))
                                            intent.putExtra("rtContentTitleValue", (String) infoNumList.get(Integer.parseInt(categoryNumberString)));
                                        else
                                            intent.putExtra("rtContentTitleValue", "");

                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                }
                            });
                            // Pauses any playing audio before returning to NONE, so the sound
                            // doesn't continue once the popup is hidden.
                            okButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    if (isPlaying) audioStreamer.getMediaPlayer().pause();

                                    currentMode = NONE;
                                    playBeepSoundAndVibrate();
                                    mapView.getUiSettings().setAllGesturesEnabled(true);
                                    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(true);
                                    ((LinearLayout) findViewById(R.id.large_popup)).setVisibility(View.GONE);
                                }
                            });
                            // In this popup the caption and the title both show the item title,
                            // and the body shows the item's content text.
                            caption.setText(infoString);
                            title.setText(infoString);
                            text.setText(contentString);
                            if (photoString.length()>0) {
                                // split at the last '/' so only the file name gets URL-encoded
                                int beginIndex = 0, endIndex1 = 0;
                                String urlInfo = photoString, pictureName = photoString;
                                int findIndex = -1;
                                // The loop walks back from the end of the string to the last '/'.
                                // Only the file name after it is percent-encoded as EUC-KR, so the
                                // path separators stay unencoded. Example: ".../img/a b.jpg"
                                // becomes ".../img/" plus "a%20b.jpg".
                                for(int j=photoString.length()-1; j>findIndex;j--) {
                                    if(photoString.charAt(j)=='/') {
                                        endIndex1 = j;
                                        urlInfo = photoString.substring(beginIndex, endIndex1+1);
                                        pictureName = photoString.substring(endIndex1+1, photoString.length());
                                        findIndex = j;
                                        break;
                                    }
                                }
                                // If EUC-KR were unavailable, encodedPictureName would stay empty
                                // and the request would go to the directory part alone.
                                String encodedPictureName = "";
                                try{
                                    encodedPictureName = URLEncoder.encode(pictureName,"EUC-KR").replace("+", "%20");
                                }catch (UnsupportedEncodingException e) {

                                }
                                Log.i("downloadingFile!!!",urlInfo + encodedPictureName);

                                // downloadingFile fetches the photo off the UI thread.
                                downloadingFile(urlInfo + encodedPictureName);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The only place mapView is assigned. The map arrives asynchronously after onCreate requests
     * it, so any handler that runs earlier finds it null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapView = googleMap;
    }

    /**
     * Polls about once a second. Each run reads the last known fix while gpsFlag is set, recentres
     * on it at zoom 15, clears the map and redraws everything, then posts itself again on a new
     * Handler for the calling thread's looper. Once started it keeps rescheduling whatever gpsFlag
     * holds. Exceptions from the read are swallowed so the loop continues.
     */
    public void checkLocation() {
        if (gpsFlag) {
            try {
                LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

                Criteria criteria = new Criteria();
                // With enabledOnly set to true, getBestProvider can return null when no provider
                // is enabled; the resulting failure lands in the empty catch below.
                String bestProvider = locationManager.getBestProvider(criteria, true);
                Location location = locationManager.getLastKnownLocation(bestProvider);
                if(location != null) {
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    LatLng userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    Log.i("#2",userLocation.toString());
                    mapView.moveCamera(CameraUpdateFactory.newLatLng(userLocation));
                    mapView.animateCamera(CameraUpdateFactory.zoomTo(15));
                    // clear also removes the polylines; updateOverlay redraws them from the kml
                    // lists along with the markers.
                    mapView.clear();
                    mapView.setOnMarkerClickListener(this);
                    updateOverlay();
                }
            }
            catch(Exception e) {}
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                checkLocation();
            }
        }, 1000);
    }

    /**
     * Returns a new drawable: a canvas 400 pixels wider and 30 pixels taller than the icon, with
     * the icon drawn at x 200 and the text centred beneath it in 30-pixel black type with a white
     * glow. Example: a 40 by 50 icon gives a 440 by 80 bitmap, the icon spanning x 200 to 240, and
     * the text centred at x 220 with its baseline at y 65.
     */
    public Drawable drawDownText(Drawable drawable, String text) {
        int size = 30;
        Bitmap canvasBitmap = Bitmap.createBitmap(	drawable.getIntrinsicWidth() + 400,
                drawable.getIntrinsicHeight() + 30, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(canvasBitmap);
        drawable.setBounds(200, 0, drawable.getIntrinsicWidth() + 200, drawable
                .getIntrinsicHeight());
        drawable.draw(canvas);
        Paint paint = new Paint();
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        paint.setTextAlign(Align.CENTER);
        paint.setShadowLayer(3, 0, 0, Color.WHITE);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, (drawable.getIntrinsicWidth() + 400) / 2,
                drawable.getIntrinsicHeight() + size * 0.5f, paint);
        Drawable textDrawable = new BitmapDrawable(canvasBitmap);
        return textDrawable;
    }

    /**
     * Adds one marker per item that has coordinates, then the current-location marker, then up to
     * two route polylines. It does not clear the map itself, so its callers clear first or markers
     * would pile up. markerArray is replaced by one sized to the lists, and each marker is stored
     * at its item's index for onMarkerClick.
     */
    protected void updateOverlay() {
        if(markerArray != null)
            markerArray = null;

        markerArray = new Marker[latitudeList.size()];

        for(int j=0; j<latitudeList.size(); j++) {
            // in category "C", entries listed in shoppingContentNumList are skipped
            boolean isVisible = true;
            if(categoryString.equals("S") == false) {
                if(categoryString.equals("C")) {
                    for(int i=0; i<shoppingContentNumList.size(); i++) {
                        if(shoppingContentNumList.get(i).equals(contentNumList.get(j))) {
                            isVisible = false;
                            break;
                        }
                    }
                }
            }

            if(!isVisible) continue;

            // Items with an empty latitude or longitude get no marker and leave a null slot in
            // markerArray.
            if (latitudeList.get(j).length()>0 && longitudeList.get(j).length()>0) {
                Drawable d = null;
                // Icon choice: numbered icons when categoryString is empty, one icon each for "F",
                // "L" and "S", and map_icon4 for any other value. drawResource below repeats the
                // same choice as a resource id.
                if (categoryString.length() == 0) {
                    if(j < 20)
                        d = getResources().getDrawable(markerResource[j]);
                    else
                        d = getResources().getDrawable(R.drawable.point_00);
                }
                else if (categoryString.equals("F"))
                    d = getResources().getDrawable(R.drawable.map_icon1);
                else if (categoryString.equals("L"))
                    d = getResources().getDrawable(R.drawable.map_icon2);
                else if (categoryString.equals("S"))
                    d = getResources().getDrawable(R.drawable.map_icon3);
                else
                    d = getResources().getDrawable(R.drawable.map_icon4);

                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                // The same shortening as the popup captions: for "F" only when the item's type is
                // also "F", and for "L" with its extra nine-character case. With any other
                // category the full title is used.
                String markerText = "";
                if(categoryString.equals("F") && typeList.get(j).equals("F")) {
                    if(titleList.get(j).length() > 4) {
                        if (titleList.get(j).substring(2, 4).equals("???") || titleList.get(j).substring(2, 4).equals("???") || titleList.get(j).substring(2, 4).equals("???") || titleList.get(j).substring(2, 4).equals("???")) {
                            if(titleList.get(j).length() > 6)
                                markerText = titleList.get(j).substring(6,titleList.get(j).length());
                            else
                                markerText = titleList.get(j);
                        }
                        else
                            markerText = titleList.get(j);
                    }
                    else
                        markerText = titleList.get(j);
                }
                else if (categoryString.equals("L")) {
                    if(titleList.get(j).length() > 4) {
                        if (titleList.get(j).substring(2, 4).equals("???") || titleList.get(j).substring(2, 4).equals("?ι?") || titleList.get(j).substring(2, 4).equals("???")) {
                            if(titleList.get(j).length() > 6)
                                markerText = titleList.get(j).substring(6,titleList.get(j).length());
                            else
                                markerText = titleList.get(j);
                        }
                        else if (titleList.get(j).substring(2, 4).equals("????")) {
                            if(titleList.get(j).length() > 9)
                                markerText = titleList.get(j).substring(9,titleList.get(j).length());
                            else if(titleList.get(j).length() > 6)
                                markerText = titleList.get(j).substring(6,titleList.get(j).length());
                            else
                                markerText = titleList.get(j);
                        }
                        else
                            markerText = titleList.get(j);
                    }
                    else
                        markerText = titleList.get(j);
                }
                else
                    markerText = titleList.get(j);

                drawDownText(d, markerText);

                String _lat = latitudeList.get(j);
                String _lng = longitudeList.get(j);
                // The Location only carries the parsed coordinates; the provider string is just a
                // label. A non-numeric coordinate throws here, and loadMapInfo's caller catches
                // it, ending the drawing at this item.
                Location location = new Location("reverseGeocoded");
                location.setLatitude(Double.parseDouble(_lat));
                location.setLongitude(Double.parseDouble(_lng));

                // Becomes the marker title, which the info window shows and onMarkerClick reads
                // back as infoString. With an empty category it is the item title. Otherwise it is
                // the address and a labelled phone line, plus the upsoList line and the labelled
                // themeList line when those lists have non-empty entries at this index.
                String markerInfo = "";
                if(categoryString.length() == 0) {
                    markerInfo = titleList.get(j);
                }
                else {
                    if(themeList.size()>j) {
                        if (themeList.get(j).length() > 0) {
                            if(upsoList.size()>j) {
                                if (upsoList.get(j).length() > 0)
                                    markerInfo = addressList.get(j) + "\n???? : " + phoneList.get(j) + "\n" + upsoList.get(j) + "\n??? : " + themeList.get(j);
                                else
                                    markerInfo = addressList.get(j) + "\n???? : " + phoneList.get(j);
                            }
                            else
                                markerInfo = addressList.get(j) + "\n???? : " + phoneList.get(j);
                        }
                        else {
                            if(upsoList.size()>j) {
                                if (upsoList.get(j).length() > 0)
                                    markerInfo = addressList.get(j) + "\n???? : " + phoneList.get(j) + "\n" + upsoList.get(j);
                                else
                                    markerInfo = addressList.get(j) + "\n???? : " + phoneList.get(j);
                            }
                            else
                                markerInfo = addressList.get(j) + "\n???? : " + phoneList.get(j);
                        }
                    }
                    else
                        markerInfo = addressList.get(j) + "\n???? : " + phoneList.get(j);
                }

                // Only item 0 moves the camera, centring on it at zoom 10. If item 0 has no
                // coordinates, this loop leaves the camera where it is.
                if(j==0) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    LatLng myLocation = new LatLng(Double.parseDouble(_lat), Double.parseDouble(_lng));
                    Log.i("#3",myLocation.toString() + " " + latLng.toString());
                    mapView.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
                    mapView.animateCamera(CameraUpdateFactory.zoomTo(10));
                }

                // The marker icon comes from this resource id, chosen by the same rules as d
                // above.
                int drawResource;
                if(categoryString.length() == 0) {
                    if(j < 20)
                        drawResource = markerResource[j];
                    else
                        drawResource = R.drawable.point_00;
                }
                else if (categoryString.equals("F"))
                    drawResource = R.drawable.map_icon1;
                else if (categoryString.equals("L"))
                    drawResource = R.drawable.map_icon2;
                else if (categoryString.equals("S"))
                    drawResource = R.drawable.map_icon3;
                else
                    drawResource = R.drawable.map_icon4;

                // Each marker is stored at its item's index and asked to show its info window. The
                // map keeps one info window open at a time, so the last marker shown keeps its
                // window.
                markerArray[j] = mapView.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).title(markerInfo).icon(BitmapDescriptorFactory.fromResource(drawResource)));

                markerArray[j].showInfoWindow();
            }
        }

        // The current-location marker is added after the content markers and is not stored in
        // markerArray.
        if(currentLatLng != null) {
            String markerText = "???? ???";
            Drawable currentDrawable = getResources().getDrawable(R.drawable.map_current_location);
            drawDownText(currentDrawable, markerText);
            mapView.addMarker(new MarkerOptions().position(currentLatLng).title(markerText).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_current_location))).showInfoWindow();
        }

        // The combo route is opaque red (ARGB 0xffff0000) and the last-level route opaque blue
        // (0xff0000ff). Vertices are joined in list order, and geodesic makes each segment follow
        // a great circle.
        if (comboKmlList.size() > 0) {
            PolylineOptions rectOptions = new PolylineOptions();
            rectOptions.geodesic(true);
            for(int k=0; k<comboKmlList.size(); k++) {
                rectOptions.add(new LatLng(comboKmlList.get(k).latitude,comboKmlList.get(k).longitude));
            }

            rectOptions.color(0xffff0000);
            mapView.addPolyline(rectOptions);
        }

        if (lastKmlList.size() > 0) {
            PolylineOptions rectOptions = new PolylineOptions();
            rectOptions.geodesic(true);
            for(int k=0; k<lastKmlList.size(); k++) {
                rectOptions.add(new LatLng(lastKmlList.get(k).latitude,lastKmlList.get(k).longitude));
            }

            rectOptions.color(0xff0000ff);
            mapView.addPolyline(rectOptions);
        }
    }

    /**
     * Builds a description of a coordinate: the locality and thoroughfare of the first geocoder
     * match, a blank line, then the two labelled coordinate values. Geocoder failures, such as no
     * network or no backend, are swallowed and leave only the coordinate part. The toast is
     * optional; the string is returned either way.
     */
    private String showNowHere(double lat, double lng, boolean showToast) {
        StringBuilder sb = new StringBuilder();
        try{
            Geocoder gc = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> addrs = gc.getFromLocation(lat, lng, 1);
            if (addrs.size() > 0) {
                Address address = (Address) addrs.get(0);

                if (address.getLocality() != null) {
                    sb.append(address.getLocality());
                    sb.append(" ");
                }

                if (address.getThoroughfare() != null) {
                    sb.append(address.getThoroughfare());
                }

                // The blank line is added only when at least one address part was found, so a
                // coordinate-only result has no leading gap.
                if ("".equals(sb.toString()) == false) {
                    sb.append("\n\n");
                }
            }
        }catch (Exception e) {

        }

        sb.append("???? : ");
        sb.append(lat);
        sb.append(" ,?? : ");
        sb.append(lng);

        if (showToast) {
            Toast.makeText(getApplicationContext(), sb.toString(), Toast.LENGTH_SHORT).show();
        }

        return sb.toString();
    }

    /**
     * Calls interrupt on any previous streamer, then creates a new one bound to mp3Button and
     * starts streaming the URL. The button is disabled once streaming has started. An IOException
     * is logged and leaves the button enabled.
     */
    private void startStreamingAudio(String feedUrl) {
        try {
            if(audioStreamer != null) {
                audioStreamer.interrupt();
            }

            audioStreamer = new StreamingMediaPlayer(this,null,mp3Button, null, null);
            audioStreamer.startStreaming(feedUrl, 5208, 216);
            mp3Button.setEnabled(false);

        } catch (IOException e) {
            Log.e(getClass().getName(), "Error starting to stream audio.", e);
        }
    }

    /**
     * Backslashes become '/' before the request is built. A failure to build the request leaves it
     * null, and the execute that follows then fails into the catch below. The photo is fetched off
     * the UI thread; the view and the toasts are touched on it.
     */
    void downloadingFile(String urlInfo) {
        final String photoURL = urlInfo.replace("\\","/");

        new Thread(new Runnable() {
            public void run() {
                // Each download creates and closes its own client; the string passed in is the
                // user agent.
                AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
                HttpGet request = null;
                try {
                    request = new HttpGet(photoURL);
                } catch(Exception ex) {
                    ErrorToast.show(MainMap.this, ex);
                }
                try {
                    HttpResponse response = client.execute(request);
                    response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();

                    if(entity != null) {

                        InputStream inputStream = null;

                        try {
                            inputStream = entity.getContent();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A sample size of 1 decodes the image at full resolution.
                            options.inSampleSize = 1;

                            // FlushedInputStream keeps a skip going when the network stream
                            // reports 0 bytes skipped, so the decoder still advances past the data
                            // it meant to skip.
                            final Bitmap bitmap = BitmapFactory.decodeStream(
                                    new FlushedInputStream(inputStream), null, options);
                            // The decoded bitmap is handed to the UI thread because views may only
                            // be changed there; it goes into the large popup's image view.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ImageView imgView = (ImageView)MainMap.this.findViewById(R.id.large_popup_pic_image);
                                    imgView.setImageBitmap(bitmap);
                                }
                            });

                        } finally {
                            if(inputStream != null) {
                                inputStream.close();
                            }
                            // consumeContent releases the rest of the response after the stream is
                            // closed, and it runs even when decoding threw.
                            entity.consumeContent();
                        }
                    }
                } catch (Exception ex) {

                    ErrorToast.show(MainMap.this, ex);
                    if(request != null) request.abort();
                } finally {
                    // The client is closed in finally, so each thread releases its client whether
                    // the download succeeded or failed.
                    if(client!=null) client.close();
                }
            }
        }).start();
    }

    class FlushedInputStream extends FilterInputStream {

        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        /**
         * Loops until n bytes are skipped. When the wrapped stream skips 0 bytes, it reads one
         * byte instead and counts it; it stops early only at end of stream. Example: skip(10) with
         * in.skip returning 4, then 0, then 5 counts 4, then 1 read byte, then 5, and returns 10.
         */
        @Override
        public long skip(long n) throws IOException {

            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();

                    if (b < 0) {
                        break; // if b == -1, end of stream reached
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
     * Loads the content items for the current selection. onPreExecute detaches the list and clears
     * the map and the lists. doInBackground requests the contents URL and appends one entry per
     * item to each list. onPostExecute either toasts the error or builds the list adapter, the row
     * handler and the markers. errorString keeps the last error from either step, and nothing is
     * drawn when it is set.
     */
    private class loadMapInfo extends AsyncTask <String, Void, Void>{
        private ProgressDialog Dialog = new ProgressDialog(MainMap.this);
        String errorString = "";

        @Override
        protected void onPreExecute() {
            Dialog.setMessage("???? ???? ?\u03b5? ??...");
            Dialog.show();
            // All fifteen lists are cleared here, on the UI thread, and then filled one entry per
            // JSON item, so a single index refers to the same place in every list. updateOverlay
            // and the popups depend on that. The result list and the markers of the last load let
            // go of the lists first.
            ((ListView) findViewById(R.id.list_box_list)).setAdapter(null);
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
            typeList.clear();
            infoNumList.clear();
        }

        @Override
        protected Void doInBackground(String... params) {
            // The request filters by big, middle and small only; the top level's gseq is not sent.
            // The values are appended without URL encoding.
            String contentsDetailURL = "http://" + categoryServer + "/category/list/contents?language="+selectLanguageString+
                    "&big="+realBigString+"&middle="+realMiddleString+"&small="+smallString;

            if(contentsDetailURL.length() > 0) {
                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(contentsDetailURL);
                String text = "";
                try {
                    HttpResponse response = httpclient.execute(httpGet);
                    // If the request fails, text stays empty, the JSON parse below fails too, and
                    // errorString is replaced by the parse error.
                    text = EntityUtils.toString(response.getEntity(),"UTF-8");
                } catch (Exception e) {
                    errorString = e.toString();
                }

                try {
                    JSONObject root = new JSONObject(text);
                    JSONArray contentsArray = root.getJSONArray("contents");
                    Log.i("contentsArray.size()", contentsArray.length() + "");
                    for(int i=0; i<contentsArray.length(); i++) {
                        JSONObject aJson = (JSONObject) contentsArray.get(i);
                        // get throws on a missing key, which ends the loop with errorString set
                        // and suppresses drawing in onPostExecute.
                        titleList.add(aJson.get("title").toString());
                        contentNumList.add(aJson.get("num").toString());
                        typeList.add(aJson.get("pointItem").toString());
                        latitudeList.add(aJson.get("lat").toString());
                        longitudeList.add(aJson.get("lng").toString());
                        addressList.add(aJson.get("addr").toString());
                        mp3List.add(aJson.get("title").toString());
                        phoneList.add(aJson.get("phone").toString());
                        // The photo URL is the fixed archive host, then image_folder, a slash and
                        // image. The popups later split it at the last slash so that only the file
                        // name is encoded.
                        photoList.add("http://www.media-archive.example" + aJson.get("image_folder").toString() + "/" +
                                aJson.get("image").toString());
                        contentList.add(aJson.get("content").toString());
                        // These four lists get empty strings so they stay as long as the others.
                        // updateOverlay then leaves out the upsoList and themeList lines, and the
                        // title extra is empty.
                        busiTypeList.add("");
                        themeList.add("");
                        upsoList.add("");
                        infoNumList.add("");
                    }
                } catch (Exception e) {
                    errorString = e.toString();
                }
            }
            else
                errorString = "non-URL";

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Dialog.dismiss();

            // On error only the toast is shown; the map and the list stay as onPreExecute left
            // them, cleared.
            if(errorString.length() > 0) {
                Toast.makeText(MainMap.this, errorString, Toast.LENGTH_LONG).show();
            }
            else {
                Log.i("titleList", titleList.size() + "");
                Log.i("contentNumList", contentNumList.size() + "");
                Log.i("typeList", typeList.size() + "");
                Log.i("latitudeList", latitudeList.size() + "");
                Log.i("longitudeList", longitudeList.size() + "");
                Log.i("addressList", addressList.size() + "");
                Log.i("mp3List", mp3List.size() + "");
                Log.i("phoneList", phoneList.size() + "");
                Log.i("photoList", photoList.size() + "");
                Log.i("contentList", contentList.size() + "");
                Log.i("busiTypeList", busiTypeList.size() + "");
                Log.i("themeList", themeList.size() + "");
                Log.i("upsoList", upsoList.size() + "");
                Log.i("infoNumList", infoNumList.size() + "");

                // With items: reset to NONE, re-enable the map, attach a new IconicAdapter over
                // titleList and show the list toggle with the box closed. Without items, the else
                // branch only clears and zooms the map.
                if(latitudeList.size() > 0 && longitudeList.size() > 0) {
                    currentMode = NONE;
                    listFlag = false;

                    mapView.getUiSettings().setAllGesturesEnabled(true);
                    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(true);

                    ListView listboxList = (ListView) MainMap.this.findViewById(R.id.list_box_list);
                    listboxList.setAdapter(new IconicAdapter(MainMap.this));

                    final ImageView listOnButton = (ImageView) MainMap.this.findViewById(R.id.list_on_button);
                    final LinearLayout listLayout = (LinearLayout) MainMap.this.findViewById(R.id.list);

                    listOnButton.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.GONE);

                    // A row tap closes the list, centres on that item at zoom 10 and opens its
                    // popup through performPopup. The row position is used as the list index,
                    // which works because the adapter is backed by titleList. currentMode is set
                    // to NONE first, so the popup is allowed to open.
                    listboxList.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            currentMode = NONE;
                            listFlag = false;

                            mapView.getUiSettings().setAllGesturesEnabled(true);
                            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(true);

                            final ImageView listOnButton = (ImageView) MainMap.this.findViewById(R.id.list_on_button);
                            final LinearLayout listLayout = (LinearLayout) MainMap.this.findViewById(R.id.list);

                            listOnButton.setVisibility(View.VISIBLE);
                            listLayout.setVisibility(View.GONE);

                            String _lat = latitudeList.get(position);
                            String _lng = longitudeList.get(position);
                            LatLng userLocation = new LatLng(Double.parseDouble(_lat), Double.parseDouble(_lng));
                            Log.i("#4",userLocation.toString());
                            mapView.moveCamera(CameraUpdateFactory.newLatLng(userLocation));
                            mapView.animateCamera(CameraUpdateFactory.zoomTo(10));
                            performPopup(position, titleList.get(position));
                        }
                    });

                    // clear drops the previous load's markers before updateOverlay redraws them,
                    // and the marker listener is set again each time. An exception, such as an
                    // unparseable coordinate, is logged and ends the drawing at that item.
                    try {
                        mapView.clear();
                        mapView.animateCamera(CameraUpdateFactory.zoomTo(10));
                        mapView.setOnMarkerClickListener(MainMap.this);

                        updateOverlay();
                    } catch (Exception e) {
                        Log.e("", e.toString());
                    }
                }
                else {
                    // With no items the previous markers are still cleared, so the map ends up
                    // empty at zoom 10.
                    try {
                        mapView.clear();
                        mapView.animateCamera(CameraUpdateFactory.zoomTo(10));
                        mapView.setOnMarkerClickListener(MainMap.this);
                    } catch (Exception e) {
                        Log.e("", e.toString());
                    }
                }
            }
        }

    }

    /**
     * Opens the popup for list index listIndex, as onMarkerClick does for a marker, with two
     * differences. The small popup's body is the title passed in rather than the marker's address
     * text. The "F" caption check here doesn't test typeList. It opens nothing unless currentMode
     * is NONE, which the row handler sets just before calling.
     */
    private void performPopup(int listIndex, String title) {
        if(categoryString.equals("F") || categoryString.equals("L")) {
            infoString = title;
            if (currentMode==NONE) {
                if (titleList.size()>listIndex) {
                    mapView.getUiSettings().setAllGesturesEnabled(false);
                    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(false);
                    currentMode = SHOW_INFO;
                    ((LinearLayout) findViewById(R.id.small_popup)).setVisibility(View.VISIBLE);
                    final TextView caption = (TextView) findViewById(R.id.small_popup_caption);
                    final TextView contentTitle = (TextView) findViewById(R.id.small_popup_title);
                    final TextView textView = (TextView) findViewById(R.id.small_popup_text);
                    final ImageView telButton = (ImageView) findViewById(R.id.small_popup_tel_btn);
                    final ImageView okButton = (ImageView) findViewById(R.id.small_popup_ok_btn);
                    telButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View arg0) {
                            if (phoneString.length()>0) {
                                phoneString.replaceAll("-", "");

                                String phone = "tel:" + phoneString;
                                startActivity(new Intent("android.intent.action.DIAL", Uri.parse(phone)));
                            }
                        }
                    });
                    okButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            playBeepSoundAndVibrate();
                            currentMode = NONE;

                            mapView.getUiSettings().setAllGesturesEnabled(true);
                            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(
                                    true);
                            ((LinearLayout) findViewById(R.id.small_popup)).setVisibility(View.GONE);
                        }
                    });
                    if(titleList.size() > listIndex) {
                        if(categoryString.equals("F")) {
                            if(titleList.get(listIndex).length() > 4) {
                                if (titleList.get(listIndex).substring(2, 4).equals("???") || titleList.get(listIndex).substring(2, 4).equals("???") || titleList.get(listIndex).substring(2, 4).equals("???") || titleList.get(listIndex).substring(2, 4).equals("???")) {
                                    if(titleList.get(listIndex).length() > 6)
                                        caption.setText(titleList.get(listIndex).substring(6,titleList.get(listIndex).length()));
                                    else
                                        caption.setText(titleList.get(listIndex));
                                }
                                else
                                    caption.setText(titleList.get(listIndex));
                            }
                            else
                                caption.setText(titleList.get(listIndex));
                        }
                        else if (categoryString.equals("L")) {
                            if(titleList.get(listIndex).length() > 4) {
                                if (titleList.get(listIndex).substring(2, 4).equals("???") || titleList.get(listIndex).substring(2, 4).equals("?ι?") || titleList.get(listIndex).substring(2, 4).equals("???")) {
                                    if(titleList.get(listIndex).length() > 6)
                                        caption.setText(titleList.get(listIndex).substring(6,titleList.get(listIndex).length()));
                                    else
                                        caption.setText(titleList.get(listIndex));
                                }
                                else if (titleList.get(listIndex).substring(2, 4).equals("????")) {
                                    if(titleList.get(listIndex).length() > 9)
                                        caption.setText(titleList.get(listIndex).substring(9,titleList.get(listIndex).length()));
                                    else if(titleList.get(listIndex).length() > 6)
                                        caption.setText(titleList.get(listIndex).substring(6,titleList.get(listIndex).length()));
                                    else
                                        caption.setText(titleList.get(listIndex));
                                }
                                else
                                    caption.setText(titleList.get(listIndex));
                            }
                            else
                                caption.setText(titleList.get(listIndex));
                        }
                        else
                            caption.setText(titleList.get(listIndex));
                        contentTitle.setText(titleList.get(listIndex));
                    }
                    else {
                        caption.setText("");
                        contentTitle.setText("");
                    }
                    textView.setText(infoString);
                }

                // phoneString is updated whenever the mode is NONE, even when listIndex is past
                // the end of titleList and no popup opened.
                if (phoneList.size()>listIndex)
                    phoneString = phoneList.get(listIndex);
                else {
                    phoneString = "";
                }
            }
        }
        else {
            // Like the marker path, every shared string is copied before the mode check, each with
            // its own bounds test.
            Log.i("listIndex,title", listIndex + "," + title);
            if (titleList.size()>listIndex) {
                if(titleList.size() > listIndex)
                    infoString = titleList.get(listIndex);
                else
                    infoString = "";

                if(phoneList.size() > listIndex)
                    phoneString = phoneList.get(listIndex);
                else
                    phoneString = "";

                if(contentList.size() > listIndex)
                    contentString = contentList.get(listIndex);
                else
                    contentString = "";

                if(photoList.size() > listIndex)
                    photoString = photoList.get(listIndex);
                else
                    photoString = "";

                if(mp3List.size() > listIndex)
                    mp3String = mp3List.get(listIndex);
                else
                    mp3String = "";

                if(contentNumList.size() > listIndex) {
                    contentNumString = contentNumList.get(listIndex);
                    Log.e("contentNumberString",contentNumberString);
                }
                else
                    contentNumString = "";

                categoryNumberString = String.valueOf(listIndex);

                // From here the large popup is built as in onMarkerClick. The three buttons are
                // rebound on each open, replacing the previous listeners.
                if (currentMode==NONE) {
                    mapView.getUiSettings().setAllGesturesEnabled(false);
                    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(false);
                    currentMode = SHOW_DETAIL_INFO;
                    ((LinearLayout) findViewById(R.id.large_popup)).setVisibility(View.VISIBLE);
                    final ImageView telButton = (ImageView) findViewById(R.id.large_popup_tel_btn);
                    final ImageView viewButton = (ImageView) findViewById(R.id.large_popup_view_btn);
                    final ImageView okButton = (ImageView) findViewById(R.id.large_popup_ok_btn);
                    final TextView caption = (TextView) findViewById(R.id.large_popup_caption);
                    final TextView contentTitle = (TextView) findViewById(R.id.large_popup_title);
                    final TextView textView = (TextView) findViewById(R.id.large_popup_text);
                    telButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View arg0) {
                            if (phoneString.length()>0) {
                                phoneString.replaceAll("-", "");

                                String phone = "tel:" + phoneString;
                                startActivity(new Intent("android.intent.action.DIAL", Uri.parse(phone)));
                            }
                        }
                    });
                    // Same hand-back as the marker popup: the content number under both keys plus
                    // the language, and RESULT_OK before finishing.
                    viewButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View arg0) {
                            playBeepSoundAndVibrate();
                            Log.i("contentNumberString",contentNumberString);
                            Log.i("contentNumString",contentNumString);
                            if (contentNumString.length()>0) {
                                if(isPlaying) audioStreamer.getMediaPlayer().pause();
                                Uri uri = Uri.parse("content://picturelist/filename");
                                Intent intent = new Intent(null, uri);
                                intent.putExtra("rtContentNumberValue", contentNumString);
                                intent.putExtra("rtContentNumValue", contentNumString);
                                intent.putExtra("rtLanguageValue", selectLanguageString);

                                if(contentNumberString.equals(contentNumString))
                                    intent.putExtra("rtContentTitleValue", (String) infoNumList.get(Integer.parseInt(categoryNumberString)));
                                else
                                    intent.putExtra("rtContentTitleValue", "");

                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    });
                    okButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if (isPlaying) audioStreamer.getMediaPlayer().pause();

                            currentMode = NONE;
                            playBeepSoundAndVibrate();
                            mapView.getUiSettings().setAllGesturesEnabled(true);
                            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView().setEnabled(true);
                            ((LinearLayout) findViewById(R.id.large_popup)).setVisibility(View.GONE);
                        }
                    });
                    caption.setText(infoString);
                    contentTitle.setText(infoString);
                    textView.setText(contentString);
                    if (photoString.length()>0) {
                        int beginIndex = 0, endIndex1 = 0;
                        String urlInfo = photoString, pictureName = photoString;
                        int findIndex = -1;
                        for(int j=photoString.length()-1; j>findIndex;j--) {
                            if(photoString.charAt(j)=='/') {
                                endIndex1 = j;
                                urlInfo = photoString.substring(beginIndex, endIndex1+1);
                                pictureName = photoString.substring(endIndex1+1, photoString.length());
                                findIndex = j;
                                break;
                            }
                        }
                        String encodedPictureName = "";
                        try{
                            encodedPictureName = URLEncoder.encode(pictureName,"EUC-KR").replace("+", "%20");
                        }catch (UnsupportedEncodingException e) {

                        }
                        Log.i("downloadingFile!!!",urlInfo + encodedPictureName);

                        downloadingFile(urlInfo + encodedPictureName);
                    }
                }
            }
        }
    }

    /**
     * Fetches the four category levels one after another on the background thread, each URL built
     * from the level above: top, then sub by gseq, combo by gseq and big, and last by gseq, big
     * and middle. Combo and last also return route vertices. At each level a preset position is
     * resolved once into a server id and cached in a real field, and an empty level falls back to
     * the first entry of the fetched list. onPostExecute fills and labels the selectors and starts
     * loadMapInfo, unless an error occurred.
     */
    private class loadCategoryInfo extends AsyncTask <String, Void, Void>{
        private ProgressDialog Dialog = new ProgressDialog(MainMap.this);
        String errorString = "";

        @Override
        protected void onPreExecute() {
            Dialog.setMessage("???? ???? ?\u03b5? ??...");
            Dialog.show();
            // The selectors let go of their lists before they are cleared here, on the UI thread.
            ((ListView) findViewById(R.id.cat_select_list1)).setAdapter(null);
            ((ListView) findViewById(R.id.cat_select_list2)).setAdapter(null);
            ((ListView) findViewById(R.id.cat_select_list3)).setAdapter(null);
            ((ListView) findViewById(R.id.cat_select_list4)).setAdapter(null);
            topCategoryList.clear();
            subCategoryList.clear();
            comboCategoryList.clear();
            lastCategoryList.clear();
            comboKmlList.clear();
            lastKmlList.clear();
        }

        @Override
        protected Void doInBackground(String... params) {

            // The top request carries only the language; its result decides the gseq used by every
            // later request.
            String topURL = "http://" + categoryServer + "/category/list/top?language="+selectLanguageString;

            if(topURL.length() > 0) {
                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(topURL);
                String text = "";
                try {
                    HttpResponse response = httpclient.execute(httpGet);
                    text = EntityUtils.toString(response.getEntity(),"UTF-8");
                } catch (Exception e) {
                    errorString = e.toString();
                }

                try {
                    JSONArray categoryArray = null;
                    // The top response is a bare JSON array, while the combo and last responses
                    // are objects holding contents and kml arrays.
                    categoryArray = new JSONArray(text);
                    Log.i("categoryArray.size()", categoryArray.length() + "");
                    for(int i=0; i<categoryArray.length(); i++) {
                        JSONObject aJson = (JSONObject) categoryArray.get(i);
                        topCategoryList.add(new TopCategory(Integer.parseInt(aJson.get("idx").toString()),aJson.get("szName").toString()));
                    }
                } catch (Exception e) {
                    errorString = e.toString();
                }
            }
            else
                errorString = "non-URL";

            String subURL = "";
            // The first time, idxString is read as a position in topCategoryList. Example:
            // idxString "2" with an empty realIdxString sends topCategoryList.get(2).idx and
            // caches that id in realIdxString. Later runs send the cached id, so the position must
            // be valid in the list fetched on the first run.
            if(idxString.length() > 0) {
                if (realIdxString.length() > 0) {
                    subURL = "http://" + categoryServer + "/category/list/sub?language=" + selectLanguageString + "&gseq=" + realIdxString;
                } else {
                    subURL = "http://" + categoryServer + "/category/list/sub?language=" + selectLanguageString + "&gseq=" + topCategoryList.get(Integer.parseInt(idxString)).idx;
                    realIdxString = String.valueOf((topCategoryList.get(Integer.parseInt(idxString)).idx));
                }
            } else {
                // With no selection, the first top category is chosen and its id is stored in both
                // fields. If the top list is empty, subURL stays empty and errorString becomes
                // "non-URL".
                if(topCategoryList.size() > 0) {
                    idxString = String.valueOf((topCategoryList.get(0).idx));
                    realIdxString = idxString;
                    subURL = "http://" + categoryServer + "/category/list/sub?language="+selectLanguageString+"&gseq="+topCategoryList.get(0).idx;
                }
            }

            if(subURL.length() > 0) {
                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(subURL);
                String text = "";
                try {
                    HttpResponse response = httpclient.execute(httpGet);
                    text = EntityUtils.toString(response.getEntity(),"UTF-8");
                } catch (Exception e) {
                    errorString = e.toString();
                }

                try {
                    JSONArray categoryArray = null;
                    categoryArray = new JSONArray(text);
                    Log.i("categoryArray.size()", categoryArray.length() + "");
                    for(int i=0; i<categoryArray.length(); i++) {
                        JSONObject aJson = (JSONObject) categoryArray.get(i);
                        subCategoryList.add(new SubCategory(Integer.parseInt(aJson.get("gseq").toString()), Integer.parseInt(aJson.get("big").toString()), Integer.parseInt(aJson.get("middle").toString()), Integer.parseInt(aJson.get("small").toString()), aJson.get("cname").toString()));
                    }
                } catch (Exception e) {
                    errorString = e.toString();
                }
            }
            else
                errorString = "non-URL";

            String comboURL = "";
            // bigString is resolved the same way as idxString: a position the first time, cached
            // as a server id in realBigString. The fallback branch stores an id in both.
            if(idxString.length() > 0 && bigString.length() > 0) {
                if (realBigString.length() > 0) {
                    comboURL = "http://" + categoryServer + "/category/list/combo?language="+selectLanguageString+"&gseq="+realIdxString+"&big="+realBigString;
                } else {
                    comboURL = "http://" + categoryServer + "/category/list/combo?language="+selectLanguageString+"&gseq="+realIdxString+"&big="+subCategoryList.get(Integer.parseInt(bigString)).big;
                    realBigString = String.valueOf((subCategoryList.get(Integer.parseInt(bigString)).big));
                }
            } else {
                // The fallback takes gseq and big from the first sub entry itself rather than from
                // realIdxString. If the sub list is empty, comboURL stays empty and the last step
                // below reuses that empty URL.
                if(subCategoryList.size() > 0) {
                    bigString = String.valueOf((subCategoryList.get(0).big));
                    realBigString = bigString;
                    comboURL = "http://" + categoryServer + "/category/list/combo?language="+selectLanguageString+"&gseq="+subCategoryList.get(0).gseq+"&big="+subCategoryList.get(0).big;
                }
            }

            if(comboURL.length() > 0) {
                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(comboURL);
                String text = "";
                try {
                    HttpResponse response = httpclient.execute(httpGet);
                    text = EntityUtils.toString(response.getEntity(),"UTF-8");
                } catch (Exception e) {
                    errorString = e.toString();
                }

                try {
                    // The object must hold both a contents and a kml array. A missing kml throws
                    // before any combo entry is added, leaving comboCategoryList empty.
                    JSONObject root = new JSONObject(text);
                    JSONArray categoryArray = root.getJSONArray("contents");
                    Log.i("categoryArray.size()", categoryArray.length() + "");
                    JSONArray kmlArray = root.getJSONArray("kml");
                    Log.i("kmlArray.size()", kmlArray.length() + "");
                    for(int i=0; i<categoryArray.length(); i++) {
                        JSONObject aJson = (JSONObject) categoryArray.get(i);
                        comboCategoryList.add(new SubCategory(Integer.parseInt(aJson.get("gseq").toString()), Integer.parseInt(aJson.get("big").toString()), Integer.parseInt(aJson.get("middle").toString()), Integer.parseInt(aJson.get("small").toString()), aJson.get("cname").toString()));
                    }

                    for(int i=0; i<kmlArray.length(); i++) {
                        JSONObject aJson = (JSONObject) kmlArray.get(i);
                        comboKmlList.add(new KmlLocation(Double.parseDouble(aJson.get("latitude").toString()),Double.parseDouble(aJson.get("longitude").toString())));
                    }
                } catch (Exception e) {
                    errorString = e.toString();
                }
            }
            else
                errorString = "non-URL";

            // falls back to the combo URL when no last-level URL can be built
            String lastURL = comboURL;
            // All three upper levels must be set. The first time, the middle position is resolved
            // through comboCategoryList, as the levels above are resolved through their lists.
            if(idxString.length() > 0 && bigString.length() > 0 && middleString.length() > 0) {
                if (realMiddleString.length() > 0) {
                    lastURL = "http://" + categoryServer + "/category/list/last?language="+selectLanguageString+"&gseq="+realIdxString+"&big="+realBigString+"&middle="+realMiddleString;
                } else {
                    lastURL = "http://" + categoryServer + "/category/list/last?language="+selectLanguageString+"&gseq="+realIdxString+"&big="+realBigString+"&middle="+comboCategoryList.get(Integer.parseInt(middleString)).middle;
                    realMiddleString = String.valueOf((comboCategoryList.get(Integer.parseInt(middleString)).middle));
                }
            } else {
                if(comboCategoryList.size() > 0) {
                    middleString = String.valueOf((comboCategoryList.get(0).middle));
                    realMiddleString = middleString;
                    lastURL = "http://" + categoryServer + "/category/list/last?language="+selectLanguageString+"&gseq="+comboCategoryList.get(0).gseq+"&big="+comboCategoryList.get(0).big+"&middle="+comboCategoryList.get(0).middle;
                }
            }

            if(lastURL.length() > 0) {
                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(lastURL);
                String text = "";
                try {
                    HttpResponse response = httpclient.execute(httpGet);
                    text = EntityUtils.toString(response.getEntity(),"UTF-8");
                } catch (Exception e) {
                    errorString = e.toString();
                }

                try {
                    JSONObject root = new JSONObject(text);
                    JSONArray categoryArray = root.getJSONArray("contents");
                    Log.i("categoryArray.size()", categoryArray.length() + "");
                    JSONArray kmlArray = root.getJSONArray("kml");
                    Log.i("kmlArray.size()", kmlArray.length() + "");
                    for(int i=0; i<categoryArray.length(); i++) {
                        JSONObject aJson = (JSONObject) categoryArray.get(i);
                        lastCategoryList.add(new SubCategory(Integer.parseInt(aJson.get("gseq").toString()), Integer.parseInt(aJson.get("big").toString()), Integer.parseInt(aJson.get("middle").toString()), Integer.parseInt(aJson.get("small").toString()), aJson.get("cname").toString()));
                    }

                    for(int i=0; i<kmlArray.length(); i++) {
                        JSONObject aJson = (JSONObject) kmlArray.get(i);
                        lastKmlList.add(new KmlLocation(Double.parseDouble(aJson.get("latitude").toString()),Double.parseDouble(aJson.get("longitude").toString())));
                    }
                } catch (Exception e) {
                    errorString = e.toString();
                }
            }
            else
                errorString = "non-URL";

            // smallString falls back to the first last-level entry's small only when no small was
            // given. It is the value loadMapInfo sends and the one the fourth selector's label
            // matches.
            if(smallString.length()==0 && lastCategoryList.size() > 0)
                smallString = String.valueOf((lastCategoryList.get(0).small));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Dialog.dismiss();

            // On any error the toast replaces the whole refresh: the selectors stay detached and
            // loadMapInfo is not started.
            if(errorString.length() > 0)
                Toast.makeText(MainMap.this, errorString, Toast.LENGTH_LONG).show();
            else {
                final ListView catSelectList1 = (ListView) MainMap.this.findViewById(R.id.cat_select_list1);
                final ListView catSelectList2 = (ListView) MainMap.this.findViewById(R.id.cat_select_list2);
                final ListView catSelectList3 = (ListView) MainMap.this.findViewById(R.id.cat_select_list3);
                final ListView catSelectList4 = (ListView) MainMap.this.findViewById(R.id.cat_select_list4);
                catSelectList1.setVisibility(View.INVISIBLE);
                catSelectList2.setVisibility(View.INVISIBLE);
                catSelectList3.setVisibility(View.INVISIBLE);
                catSelectList4.setVisibility(View.INVISIBLE);

                catSelectList1.setOnItemClickListener(
                        new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // This stores a server id, and realIdxString takes it too, so the
                                // next load requests the chosen gseq.
                                idxString = String.valueOf(topCategoryList.get(position).idx);
                                realIdxString = idxString;
                                // Emptying the lower levels makes the next load fall back to the
                                // first entry of each freshly fetched level, and those fallbacks
                                // also overwrite realBigString and realMiddleString.
                                bigString = "";
                                middleString = "";
                                smallString = "";
                                new loadCategoryInfo().execute("");
                            }
                        }
                );

                catSelectList2.setOnItemClickListener(
                        new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // bigString gets a server id, and realBigString takes it too,
                                // since that value is what goes into later URLs.
                                bigString = String.valueOf(subCategoryList.get(position).big);
                                realBigString = bigString;
                                middleString = "";
                                smallString = "";
                                new loadCategoryInfo().execute("");
                            }
                        }
                );

                catSelectList3.setOnItemClickListener(
                        new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Only the fourth level is emptied, so the next load picks its
                                // first entry from the new last-level list.
                                middleString = String.valueOf(comboCategoryList.get(position).middle);
                                realMiddleString = middleString;
                                smallString = "";
                                new loadCategoryInfo().execute("");
                            }
                        }
                );

                catSelectList4.setOnItemClickListener(
                        new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Only smallString changes, so the upper levels are fetched again
                                // with their cached ids and loadMapInfo filters by the new small
                                // id.
                                try {
                                    smallString = String.valueOf(lastCategoryList.get(position).small);
                                    new loadCategoryInfo().execute("");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );

                // Adapters are created after the lists are filled; each one wraps its list
                // directly, so a later clear empties the selector too.
                catSelectList1.setAdapter(new Select1Adapter(MainMap.this));
                catSelectList2.setAdapter(new Select2Adapter(MainMap.this));
                catSelectList3.setAdapter(new Select3Adapter(MainMap.this));
                catSelectList4.setAdapter(new Select4Adapter(MainMap.this));

                final TextView catSelectText1 = (TextView) MainMap.this.findViewById(R.id.cat_select_text1);
                final TextView catSelectText2 = (TextView) MainMap.this.findViewById(R.id.cat_select_text2);
                final TextView catSelectText3 = (TextView) MainMap.this.findViewById(R.id.cat_select_text3);
                final TextView catSelectText4 = (TextView) MainMap.this.findViewById(R.id.cat_select_text4);

                // Each selector's label is the name of the entry whose id equals the stored
                // selection. With no match, the label keeps its previous text.
                for(int i=0; i<topCategoryList.size(); i++) {
                    if(String.valueOf(topCategoryList.get(i).idx).equals(idxString)) {
                        catSelectText1.setText(topCategoryList.get(i).szName);
                        break;
                    }
                }

                for(int i=0; i<subCategoryList.size(); i++) {
                    if(String.valueOf(subCategoryList.get(i).big).equals(bigString)) {
                        catSelectText2.setText(subCategoryList.get(i).cname);
                        break;
                    }
                }

                for(int i=0; i<comboCategoryList.size(); i++) {
                    if(String.valueOf(comboCategoryList.get(i).middle).equals(middleString)) {
                        catSelectText3.setText(comboCategoryList.get(i).cname);
                        break;
                    }
                }

                for(int i=0; i<lastCategoryList.size(); i++) {
                    if(String.valueOf(lastCategoryList.get(i).small).equals(smallString)) {
                        catSelectText4.setText(lastCategoryList.get(i).cname);
                        break;
                    }
                }

                // The content load runs only after a successful category load, because it reads
                // the resolved realBig, realMiddle and small values.
                new loadMapInfo().execute("");
            }
        }
    }

    /**
     * Each selector adapter is backed by its category list, which loadCategoryInfo clears once the
     * selector has let go of it.
     */
    class Select4Adapter extends ArrayAdapter {
        Activity context;

        Select4Adapter(Activity context) {
            super(context, R.layout.main_map_item_multi, lastCategoryList);

            this.context=context;
        }

        /**
         * Inflates a new row on every call without reusing convertView. The row shows the cname at
         * position; ArrayAdapter's count comes from the same list, so the rows match its entries.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View aRow=null;

            LayoutInflater inflater=context.getLayoutInflater();
            aRow=inflater.inflate(R.layout.main_map_item_multi, null);
            TextView name=(TextView)aRow.findViewById(R.id.list_txt_name);
            name.setText(lastCategoryList.get(position).cname);

            return(aRow);
        }
    }

    class Select3Adapter extends ArrayAdapter {
        Activity context;

        Select3Adapter(Activity context) {
            super(context, R.layout.main_map_item_multi, comboCategoryList);

            this.context=context;
        }

        /**
         * Same row building over comboCategoryList, showing each middle-level name.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View aRow=null;

            LayoutInflater inflater=context.getLayoutInflater();
            aRow=inflater.inflate(R.layout.main_map_item_multi, null);
            TextView name=(TextView)aRow.findViewById(R.id.list_txt_name);
            name.setText(comboCategoryList.get(position).cname);

            return(aRow);
        }
    }

    class Select2Adapter extends ArrayAdapter {
        Activity context;

        Select2Adapter(Activity context) {
            super(context, R.layout.main_map_item_multi, subCategoryList);

            this.context=context;
        }

        /**
         * Same row building over subCategoryList, showing each big-level name.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View aRow=null;

            LayoutInflater inflater=context.getLayoutInflater();
            aRow=inflater.inflate(R.layout.main_map_item_multi, null);
            TextView name=(TextView)aRow.findViewById(R.id.list_txt_name);
            name.setText(subCategoryList.get(position).cname);

            return(aRow);
        }
    }

    class Select1Adapter extends ArrayAdapter {
        Activity context;

        Select1Adapter(Activity context) {
            super(context, R.layout.main_map_item_multi, topCategoryList);

            this.context=context;
        }

        /**
         * Same row building over topCategoryList, showing szName.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View aRow=null;

            LayoutInflater inflater=context.getLayoutInflater();
            aRow=inflater.inflate(R.layout.main_map_item_multi, null);
            TextView name=(TextView)aRow.findViewById(R.id.list_txt_name);
            name.setText(topCategoryList.get(position).szName);

            return(aRow);
        }
    }

    class IconicAdapter extends ArrayAdapter {
        Activity context;
        IconicAdapter(Activity context) {
            super(context, R.layout.main_map_item_multi, titleList);

            this.context=context;
        }

        /**
         * Shortens the title with the same prefix checks as the captions, but tests the "F" and
         * "L" string groups together whatever categoryString holds. Titles of four characters or
         * fewer are shown whole.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View aRow=null;

            LayoutInflater inflater=context.getLayoutInflater();
            aRow=inflater.inflate(R.layout.main_map_item_multi, null);
            TextView name=(TextView)aRow.findViewById(R.id.list_txt_name);
            String nameText ="";
            if(titleList.get(position).length() > 4) {
                if (titleList.get(position).substring(2, 4).equals("???") || titleList.get(position).substring(2, 4).equals("???") || titleList.get(position).substring(2, 4).equals("???") || titleList.get(position).substring(2, 4).equals("???")) {
                    if(titleList.get(position).length() > 6)
                        nameText = titleList.get(position).substring(6,titleList.get(position).length());
                    else
                        nameText = titleList.get(position);
                }
                else if (titleList.get(position).substring(2, 4).equals("???") || titleList.get(position).substring(2, 4).equals("?ι?") || titleList.get(position).substring(2, 4).equals("???")) {
                    if(titleList.get(position).length() > 6)
                        nameText = titleList.get(position).substring(6,titleList.get(position).length());
                    else
                        nameText = titleList.get(position);
                }
                else if (titleList.get(position).substring(2, 4).equals("????")) {
                    if(titleList.get(position).length() > 9)
                        nameText = titleList.get(position).substring(9,titleList.get(position).length());
                    else if(titleList.get(position).length() > 6)
                        nameText = titleList.get(position).substring(6,titleList.get(position).length());
                    else
                        nameText = titleList.get(position);
                }
                else
                    nameText = titleList.get(position);
            }
            else
                nameText = titleList.get(position);

            name.setText(nameText);

            return(aRow);
        }
    }

    private static class BeepListener implements OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Rewinding after each play lets playBeepSoundAndVibrate call start again without
            // re-preparing the player.
            mp.seekTo(0);
        }
    }

    /**
     * Fills a dialog before it is shown. For SHOW_INFO the message becomes infoString. For
     * SHOW_DETAIL_INFO it pauses audio, fills the title, phone and content views from the shared
     * strings, starts the photo download and wires the mp3 button. Views are looked up inside the
     * dialog by id, so the dialog's layout must contain them.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_INFO:
                ((AlertDialog) dialog).setMessage(infoString);
                break;
            case SHOW_DETAIL_INFO:
                if(isPlaying) audioStreamer.getMediaPlayer().pause();

                final AlertDialog detailDialog = (AlertDialog) dialog;

                final TextView titleTextView = (TextView) detailDialog.findViewById(R.id.title);
                final TextView phoneTextView = (TextView) detailDialog.findViewById(R.id.phone);
                final TextView contentTextView = (TextView) detailDialog.findViewById(R.id.content);

                titleTextView.setText(infoString);
                phoneTextView.setText(phoneString);
                contentTextView.setText(contentString);

                photoImageView = (ImageView) detailDialog.findViewById(R.id.photo);

                if(photoString.length() > 0) {
                    int beginIndex = 0, endIndex2 = 0;
                    String urlInfo = photoString, pictureName = photoString;
                    int findIndex = -1;
                    for(int j=photoString.length()-1; j>findIndex;j--) {
                        if(photoString.charAt(j)=='/') {
                            endIndex2 = j;
                            urlInfo = photoString.substring(beginIndex, endIndex2+1);
                            pictureName = photoString.substring(endIndex2+1, photoString.length());
                            findIndex = j;
                            break;
                        }
                    }
                    String encodedPictureName = "";
                    try{
                        encodedPictureName = URLEncoder.encode(pictureName,"EUC-KR").replace("+", "%20");
                    }catch (UnsupportedEncodingException e) {

                    }
                    Log.i("downloadingFile!!!",urlInfo + encodedPictureName);

                    downloadingFile(urlInfo + encodedPictureName);
                }

                mp3Button = (Button) detailDialog.findViewById(R.id.mp3_button);
                if(mp3String.length() > 0) {
                    // Toggles playback using isPlaying. A first press splits mp3String at its last
                    // '/', encodes the file name as EUC-KR with %20 for spaces, and streams from
                    // the archive host plus that path; the next press pauses. A press after a
                    // pause starts a new streamer rather than resuming the old one.
                    mp3Button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isPlaying==false) {
                                isPlaying = true;
                                int beginIndex = 0, endIndex2 = 0;
                                String urlInfo = mp3String, pictureName = mp3String;
                                int findIndex = -1;
                                for(int j=mp3String.length()-1; j>findIndex;j--) {
                                    if(mp3String.charAt(j)=='/') {
                                        endIndex2 = j;
                                        urlInfo = mp3String.substring(beginIndex, endIndex2+1);
                                        pictureName = mp3String.substring(endIndex2+1, mp3String.length());
                                        findIndex = j;
                                        break;
                                    }
                                }
                                String encodedPictureName = "";
                                try{
                                    encodedPictureName = URLEncoder.encode(pictureName,"EUC-KR").replace("+", "%20");
                                }catch (UnsupportedEncodingException e) {

                                }
                                startStreamingAudio("http://www.media-archive.example" + urlInfo + encodedPictureName);
                            } else {
                                audioStreamer.getMediaPlayer().pause();
                                isPlaying = false;
                            }
                        }
                    });
                }
                else {
                    // Without an mp3 entry the button is removed from the layout, so no listener
                    // is needed.
                    mp3Button.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Inflates map_detail2 with no parent view, so its root layout parameters take effect only
     * once the view is attached somewhere.
     */
    private View createCustomView(){
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.map_detail2, null);

        return view;
    }

    /**
     * Back leaves the screen only in NONE mode, pausing any audio and returning RESULT_CANCELED.
     * While a popup or the list is open the press is consumed and does nothing, because super is
     * not called.
     */
    @Override
    public void onBackPressed() {
        if(currentMode == NONE) {
            if(isPlaying) {
                audioStreamer.getMediaPlayer().pause();
            }

            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Prepares the click player once: music stream, a completion listener that rewinds it, and
     * data from the raw click resource at BEEP_VOLUME. If loading fails the player is set to null,
     * and playBeepSoundAndVibrate then stays silent.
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
                // The player keeps what it needs once setDataSource returns, so the descriptor can
                // be closed before prepare.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * Vibrates instead of clicking when either the ringer or the music stream is at volume 0;
     * otherwise it plays the click if the player was prepared. Example: ringer at 0 and music at 5
     * vibrates for 50 ms even though music could be heard.
     */
    private void playBeepSoundAndVibrate() {
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        int musicVol = audioService.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (audioService.getStreamVolume(AudioManager.STREAM_RING) == 0 || musicVol == 0) {
            if (vibrate) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_DURATION);
            }
        } else {
            if (playBeep && mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
    }
}
