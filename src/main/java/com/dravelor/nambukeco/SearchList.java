/*
 * Shows a list of search results fetched as XML over HTTP, with thumbnails loaded afterwards, and
 * can hand a chosen bottom-menu item back to the calling activity. onCreate reads the query codes
 * from the launching intent and starts loadSearchList, whose background step fills five parallel
 * string lists from the parsed tags. onPostExecute then binds IconicAdapter over subjectList and
 * starts a thread that downloads each image URL in turn into imageList. Rows are matched by index
 * across all these lists, so one position must mean the same item in each. Tapping a row opens
 * DetailView, and a SHOPPING result from it reloads the list with fixed codes.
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
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchList extends Activity {
    /**
     * Request code for DetailView; onActivityResult only acts on results that carry it.
     */
    private static final int DETAIL_VIEW = 1;
    private String parentString = "";
    private String areaString = "";
    private String subAreaString = "";
    private String categoryString = "";
    /**
     * Parallel lists filled in tag order by doInBackground; entry i of each belongs to row i, and
     * subjectList alone sets the row count through the adapter.
     */
    private ArrayList<String> subjectList;
    private ArrayList<String> imageURLList;
    private ArrayList<String> numberList;
    private ArrayList<String> placeList;
    private ArrayList<String> pointItemList;
    /**
     * Filled on the UI thread as downloads finish, so it can be shorter than subjectList while
     * loading; a null entry stands for a failed download.
     */
    private ArrayList<Bitmap> imageList;
    /**
     * Assigned only in onPostExecute, so it is null until the first load has finished.
     */
    private ListView list;

    private Handler mHandler = new Handler();

    //해상도 비율
    private double resolutionRatio = 1;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Only 720 to 800 wide by exactly 1280 high, or exactly 800 by 1232, count as the larger
        // screen; e.g. 720x1280 gives 1.5, while 1080x1920 keeps 1. The ratio scales the touch
        // zones in onTouchEvent and picks the _720 layouts here and in IconicAdapter.
        if(width >= 720 && width <= 800 && height == 1280) resolutionRatio = 1.5;
        else if(width == 800 && height == 1232) resolutionRatio = 1.5;

        if(resolutionRatio == 1.5) {
            setContentView(R.layout.search_list_720);
        }else{
            setContentView(R.layout.search_list);
        }

        Intent intent = getIntent();

        parentString = intent.getStringExtra("etParentValue");
        areaString = intent.getStringExtra("etAreaValue");
        subAreaString = intent.getStringExtra("etSubAreaValue");
        categoryString = intent.getStringExtra("etCategoryValue");

        String titleString = intent.getStringExtra("etTitleValue");
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(titleString);

        // The lists must exist before the task starts, because doInBackground appends to them
        // directly.
        subjectList = new ArrayList<String>();
        imageURLList = new ArrayList<String>();
        numberList = new ArrayList<String>();
        placeList = new ArrayList<String>();
        pointItemList = new ArrayList<String>();
        imageList = new ArrayList<Bitmap>();

        // The argument is ignored; the URL is built from the four codes read above.
        loadSearchList task = new loadSearchList();
        task.execute("");
    }

    /**
     * Fetches fileUrl and decodes the body into a Bitmap, returning null when the connection fails
     * or the data cannot be decoded; it blocks, so it is called only from the image thread.
     */
    Bitmap downloadFile(String fileUrl) {

        URL myFileUrl = null;
        Bitmap bmImg = null;

        try {
            myFileUrl = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            conn.getContentLength();
            InputStream is = conn.getInputStream();

            bmImg = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bmImg;

    }

    /**
     * Hit-tests raw touch coordinates against fixed zones scaled by resolutionRatio: the top-left
     * zone (x 0 to 110, y 40 to 108 at ratio 1) vibrates for 50 ms and closes with no result, and
     * three zones along the bottom return HOME, QRCODE or SEARCH in rtMenuValue. At 1.5, for
     * example, the bottom zones span y 1072.5 to 1258.5 and split x at 240 and 480.
     */
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(x >= 0 && y >= (40 * resolutionRatio) && x <= (110 * resolutionRatio) && y <= (108 * resolutionRatio)) {
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);

                this.finish();
            }else if(x >= 0 && y >= (715 * resolutionRatio) && x <= (160 * resolutionRatio) && y <= (839 * resolutionRatio)) {
                Uri menuUri = Uri.parse("content://menu/home");
                Intent returnIntent = new Intent(null, menuUri);
                returnIntent.putExtra( "rtMenuValue", "HOME");
                setResult(RESULT_OK, returnIntent);
                finish();
            }else if(x >= (160 * resolutionRatio) && y >= (715 * resolutionRatio) && x <= (320 * resolutionRatio) && y <= (839 * resolutionRatio)) {
                Uri menuUri = Uri.parse("content://menu/qrcode");
                Intent returnIntent = new Intent(null, menuUri);
                returnIntent.putExtra( "rtMenuValue", "QRCODE");
                setResult(RESULT_OK, returnIntent);
                finish();
            }else if(x >= (320 * resolutionRatio) && y >= (715 * resolutionRatio) && x <= (480 * resolutionRatio) && y <= (839 * resolutionRatio)) {
                Uri menuUri = Uri.parse("content://menu/search");
                Intent returnIntent = new Intent(null, menuUri);
                returnIntent.putExtra( "rtMenuValue", "SEARCH");
                setResult(RESULT_OK, returnIntent);
                finish();
            }

        }

        // The event is passed on whether or not a zone matched.
        return super.onTouchEvent(event);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from DetailView whose rtReturnValue is SHOPPING changes anything; any
        // other result leaves the list as it is.
        if(requestCode == DETAIL_VIEW && resultCode == RESULT_OK) {
            String rt = data.getStringExtra("rtReturnValue");
            if(rt.equals("SHOPPING")){
                // Fixed codes replace the ones from the launching intent; parent "1" makes
                // doInBackground send categoryString as the small value.
                parentString = "1";
                areaString = "18";
                subAreaString = "2";
                categoryString = "30";
                String titleString = "약속 가맹점";
                TextView title = (TextView)findViewById(R.id.title);
                title.setText(titleString);

                // Every list must be emptied together, once the list has let go of its adapter,
                // which the reload then replaces. Otherwise new items would append after the old
                // ones and the positions would no longer line up. The new load gets its own image
                // list, which the last load's image thread can no longer reach.
                list.setAdapter(null);
                subjectList.clear();
                imageURLList.clear();
                numberList.clear();
                placeList.clear();
                pointItemList.clear();
                imageList = new ArrayList<Bitmap>();

                loadSearchList task = new loadSearchList();
                task.execute("");
            }
        }
    }

    /**
     * The row count comes from subjectList, passed to the superclass; placeList and pointItemList
     * are read at the same position, so each needs at least as many entries as there are subjects.
     */
    class IconicAdapter extends ArrayAdapter {
        Activity context;

        IconicAdapter(Activity context) {
            super(context, R.layout.search_list_item, subjectList);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused, so each
            // invalidateViews redraw rebuilds the visible rows from the current list contents.
            LayoutInflater inflater = context.getLayoutInflater();

            View item;
            if(resolutionRatio == 1.5) {
                item = inflater.inflate(R.layout.search_list_item_720, null);
            }else{
                item = inflater.inflate(R.layout.search_list_item, null);
            }

            TextView txtName = (TextView)item.findViewById(R.id.list_txt_name);
            // Names of 10 or more characters are cut to their first 10; e.g. a 12-character
            // subject shows characters 0 to 9.
            if(subjectList.get(position).length() < 10) {
                txtName.setText(subjectList.get(position));
            }else{
                txtName.setText(subjectList.get(position).substring(0, 10));
            }
            ((TextView)item.findViewById(R.id.list_txt_address)).setText(placeList.get(position));
            ((TextView)item.findViewById(R.id.list_txt_point_item)).setText(pointItemList.get(position));

            // The size test covers rows whose image has not arrived yet; those rows, and failed
            // downloads stored as null, keep the layout's default image.
            if(imageList.size() > position && imageList.get(position) != null) {
                ((ImageView)item.findViewById(R.id.list_image)).setImageBitmap(imageList.get(position));
            }

            return(item);

        }

    }

    /**
     * Runs the query off the UI thread: onPreExecute shows a progress dialog, doInBackground
     * fetches and parses, and onPostExecute, back on the UI thread, binds the list and starts the
     * image downloads.
     */
    private class loadSearchList extends AsyncTask<String, Void, Void> {
        private ProgressDialog Dialog = new ProgressDialog(SearchList.this);

        protected void onPreExecute() {
            Dialog.setMessage("컨텐츠 목록 로딩 중...");
            Dialog.show();
        }

        protected Void doInBackground(String... urls) {

            String resultText = "";
            String url = "";

            // Parent 1 sends all four codes; parents 2 and 3 send an empty small value; any other
            // parent leaves url empty.
            if(parentString.equals("1")) {
                url = "http://m.service.example/app_get_search_list2.asp?" +
                        "parent=" + parentString + "&" +
                        "big=" + areaString + "&" +
                        "middle=" + subAreaString + "&" +
                        "small=" + categoryString;
            }else if(parentString.equals("2") || parentString.equals("3")) {
                url = "http://m.service.example/app_get_search_list2.asp?" +
                        "parent=" + parentString + "&" +
                        "big=" + areaString + "&" +
                        "middle=" + subAreaString + "&" +
                        "small=";
            }

            BasicHttpParams params = new BasicHttpParams();
            HttpClient client = new DefaultHttpClient(params);
            HttpGet getRequest = new HttpGet(url);


            // A failed request is swallowed, leaving resultText empty.
            try {
                HttpResponse response = client.execute(getRequest);
                HttpEntity resEntity = response.getEntity();
                resultText = EntityUtils.toString(resEntity, "UTF-8");
            } catch (Exception e) {

            }

            // Each known tag's text is read with nextText and appended to its own list, so the
            // lists stay aligned only if every item carries each tag once; other tags are skipped.
            // A parse error ends the loop and keeps whatever was already added.
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(resultText));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {

                        System.out.println("Start document");

                    } else if (eventType == XmlPullParser.END_DOCUMENT) {

                        System.out.println("End document");

                    } else if (eventType == XmlPullParser.START_TAG) {

                        if (xpp.getName().equals("subject")) {
                            subjectList.add(xpp.nextText());
                        }else if (xpp.getName().equals("place")){
                            placeList.add(xpp.nextText());
                        }else if (xpp.getName().equals("number")){
                            numberList.add(xpp.nextText());
                        }else if (xpp.getName().equals("image")){
                            imageURLList.add(xpp.nextText());
                        }else if (xpp.getName().equals("point_item")){
                            pointItemList.add(xpp.nextText());
                        }

                    } else if (eventType == XmlPullParser.END_TAG) {
                        System.out.println("End tag " + xpp.getName());
                    }
                    eventType = xpp.next();
                }

            } catch (Exception e) {}

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground returns, so the lists are complete before the
         * adapter first reads them.
         */
        protected void onPostExecute(Void unused) {

            Dialog.dismiss();

            // The view is looked up on every load and kept in the field that onActivityResult and
            // the image callbacks use.
            list = (ListView)findViewById(R.id.list);
            IconicAdapter adapter = new IconicAdapter(SearchList.this);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent intent = new Intent(SearchList.this, DetailView.class);
                    intent.putExtra("etContentTypeValue", "1");
                    // The row position is used straight as the index into numberList. This relies
                    // on one number tag per subject.
                    intent.putExtra("etContentNumberValue", numberList.get(position));
                    intent.putExtra("etCategoryNumberValue", "");
                    intent.putExtra("etInfoNumberValue", "");
                    startActivityForResult(intent, DETAIL_VIEW);
                }
            });

            // Downloads run sequentially on a plain thread, from a copy of this load's URLs, and
            // each image (null where it fails) is added to this load's imageList in URL order on
            // the UI thread through mHandler, so index i matches row i.
            final ArrayList<String> urls = new ArrayList<String>(imageURLList);
            final ArrayList<Bitmap> images = imageList;
            Runnable image_task = new Runnable() {
                public void run() {
                    for (int i = 0; i < urls.size() ; i++) {
                        Bitmap fileBitmap = null;
                        try {
                            fileBitmap = downloadFile(urls.get(i));
                        }catch(Exception e)  {}
                        final Bitmap image = fileBitmap;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                images.add(image);
                                list.invalidateViews();
                            }
                        });
                    }
                }
            };

            // A fresh thread is started for each load, outside the activity's lifecycle.
            Thread thread = new Thread(image_task);
            thread.start();

        }
    }
}
