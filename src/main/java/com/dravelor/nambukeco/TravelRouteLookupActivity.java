/*
 * Shows a route on a map between a start address and a travel area, whose names and coordinates
 * arrive as intent extras. onCreate reads the extras into the activity's string fields, builds the
 * map centred on the start point and starts loadTimeCarPath. The refresh button starts
 * loadTimeCarPath again. loadTimeCarPath finds and draws the path in the background, sets the
 * distance text and zoom, and only on success starts loadRouteTime. loadRouteTime posts the same
 * coordinates to the routes service and shows the travel time it returns. Both tasks read the
 * coordinate fields directly, so onCreate must set them before either task runs.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.skt.Tmap.TMapData;
import com.skt.Tmap.TMapPoint;
import com.skt.Tmap.TMapPolyLine;
import com.skt.Tmap.TMapView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TravelRouteLookupActivity extends Activity {
	
    private TMapView tmapview = null;
    private RelativeLayout relativeLayout = null;
    /**
     * Coordinates are kept as the strings received and are parsed with Double.parseDouble at each
     * use. The same strings are also sent unparsed as form values to the routes service.
     */
    private String travelAreaNameString = "";
    private String travelAreaLatitudeString = "";
    private String travelAreaLongitudeString = "";
    /**
     * Compared against "WALK" when the path type is chosen; any other value, including null,
     * selects the car path.
     */
    private String typeString = "";
    private String startPosAddressString = "";
    private String startPosLatitudeString = "";
    private String startPosLongitudeString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		// Any exception during setup lands in the catch below and only prints a stack trace. For
		// example, a missing coordinate extra hands null to Double.parseDouble, which throws, so
		// the map, buttons and route lookup after that point are never set up.
		try
		{		
			//전 액티비티로부터 전달된 값을 받아온다.
			Intent startIntent = getIntent();
			
			startPosAddressString = startIntent.getStringExtra("etAddressString");
			startPosLatitudeString = startIntent.getStringExtra("etAddressLatitudeString");
			startPosLongitudeString = startIntent.getStringExtra("etAddressLongitudeString");
			travelAreaNameString = startIntent.getStringExtra("etTravelAreaNameValue");
			travelAreaLatitudeString = startIntent.getStringExtra("etTravelAreaLatitudeValue");
			travelAreaLongitudeString = startIntent.getStringExtra("etTravelAreaLongitudeValue");
			typeString = startIntent.getStringExtra("etTypeValue");
		
			 // Relaxes the thread policy of the calling main thread so that it may use the
			 // network; the path and time requests themselves run on AsyncTask background threads.
			 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build(); StrictMode.setThreadPolicy(policy); 
			
	        setContentView(R.layout.tmap_view_multi);
	             
	        relativeLayout = (RelativeLayout)findViewById(R.id.tmap);
	        
	        tmapview = new TMapView(this); 
	        tmapview.setSKTMapApiKey("YOUR_TMAP_API_KEY");
			// The map starts at zoom 10 only until the path arrives; loadTimeCarPath resets it
			// from the route length.
			tmapview.setZoomLevel(10);
	        tmapview.setTrackingMode(true);
	        Bitmap start = BitmapFactory.decodeResource(this.getResources(), R.drawable.tmap_point_start);
	        Bitmap end = BitmapFactory.decodeResource(this.getResources(), R.drawable.tmap_point_goal);
	        tmapview.setTMapPathIcon(start, end);
	        // TMapView takes longitude first here, while the TMapPoint constructors below take
	        // latitude first; swapping either order puts the point in the wrong place.
	        tmapview.setCenterPoint(Double.parseDouble(startPosLongitudeString), Double.parseDouble(startPosLatitudeString));
            tmapview.setLocationPoint(Double.parseDouble(startPosLongitudeString), Double.parseDouble(startPosLatitudeString));
            TMapPolyLine tpolyLine = new TMapPolyLine();
			TMapPoint tpoint = new TMapPoint(Double.parseDouble(startPosLatitudeString), Double.parseDouble(startPosLongitudeString));
			TMapPoint tpoint2 = new TMapPoint(Double.parseDouble(travelAreaLatitudeString), Double.parseDouble(travelAreaLongitudeString));
			tpolyLine.addLinePoint(tpoint);
			tpolyLine.addLinePoint(tpoint2);
			double tdist = tpolyLine.getDistance(); //거리값(m)

	        // The map is attached to the layout's container only after it is configured;
	        // onBackPressed removes it again.
	        relativeLayout.addView(tmapview);
	 
			ImageView closeBtn = (ImageView)findViewById(R.id.close_button);
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
							
					finish();				
				}
			}); 
			
			//새로고침 버튼
			ImageView refreshBtn = (ImageView)findViewById(R.id.refresh_button);
			// Each tap starts a new path lookup, which on success adds the path again, resets zoom
			// and centre, and chains another time lookup.
			refreshBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					//경로표시
					loadTimeCarPath loadTCPath = new loadTimeCarPath();
					loadTCPath.execute("");					
				}
			});
					
			TextView startPosView = (TextView)findViewById(R.id.start);
			TextView endPosView = (TextView)findViewById(R.id.end);
			
			startPosView.setText(startPosAddressString);
			endPosView.setText(travelAreaNameString);
			

			
			//경로표시
			loadTimeCarPath loadTCPath = new loadTimeCarPath();
			// Started last, so the text views and the map already exist when its onPostExecute
			// runs on the main thread.
			loadTCPath.execute("");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
	    try
	    {
	    	// relativeLayout is still null if onCreate failed before assigning it; the resulting
	    	// exception is only logged, and finish still runs.
	    	relativeLayout.removeAllViews();
	    }
	    catch(Exception ex)
	    {
	    	Log.e("", ex.toString());
	    }
	    
		finish();
	}
	
	/**
	 * Asks the route service for travel time and shows it in the time view. It is started only
	 * after a path was found.
	 */
	private class loadRouteTime extends AsyncTask<String, Void, Void> {
		
		/**
		 * The dialog is built with the activity as its context when the task object is created,
		 * which happens on the main thread in loadTimeCarPath.onPostExecute.
		 */
		private ProgressDialog Dialog = new ProgressDialog(TravelRouteLookupActivity.this);
		private String errorString = "";
		/**
		 * Receives the text of the totalTime element. onPostExecute formats only this value;
		 * timeString is filled from the time element but is not read when the result is displayed.
		 */
		private String qrcodeURLString = "";
		private String timeString = "";
		private String resultString = "";
		private String request = "";
		
		@Override
		protected void onPreExecute() 
		{
			Dialog.setMessage("소요 시간 계산 중...");
			Dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... sText) { 

			this.resultString = "";
			HttpClient client = new DefaultHttpClient();
			
			String url ="https://apis.skplanetx.com/tmap/routes?version=1";
			 
			//Post 방식으로 보낸다.
			HttpPost post = new HttpPost(url);
						   
			try {
				
				List<BasicNameValuePair> postValue = new ArrayList<BasicNameValuePair>();
				// Start and end are sent as X = longitude and Y = latitude, both in WGS84GEO,
				// which matches the longitude-first order used for the map.
				postValue.add(new BasicNameValuePair("endX", travelAreaLongitudeString)); 
				postValue.add(new BasicNameValuePair("endY", travelAreaLatitudeString)); 
				postValue.add(new BasicNameValuePair("startX", startPosLongitudeString)); 
				postValue.add(new BasicNameValuePair("startY", startPosLatitudeString)); 
				postValue.add(new BasicNameValuePair("reqCoordType", "WGS84GEO")); 
				postValue.add(new BasicNameValuePair("resCoordType", "WGS84GEO")); 
				
				// Url Encoding 방식으로 인코딩하여 보낸다.
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(postValue);

				post.setEntity(ent);
				// The appkey header goes with every request, and accept asks for an XML body,
				// which the pull parser below expects.
				post.setHeader("appkey", "YOUR_TMAP_APP_KEY");
				post.setHeader("accept", "application/xml");
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();     


	            if (resEntity != null) {    
	                this.resultString = EntityUtils.toString(resEntity);
	            }
				
				
			} catch (ClientProtocolException e) {
				// On a failed request, resultString stays empty and errorString is set. Parsing
				// still runs afterwards but finds no elements.
				this.errorString = e.toString();
			} catch (IOException e) {
				this.errorString = e.toString();
			}
			
			try
			{
				//파싱작업
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput( new StringReader ( this.resultString) );
				
				int eventType = xpp.getEventType();
				
				String qrcodeURL = "";
				
				while(eventType != XmlPullParser.END_DOCUMENT)
				{
					switch(eventType)
				    {
				        case XmlPullParser.START_DOCUMENT:
				            break;
				 
				        case XmlPullParser.END_DOCUMENT:
				        	break;
				 
				        case XmlPullParser.START_TAG:
				        	
				        	// Each totalTime or time element overwrites the previous value, so if
				        	// several appear the last one wins.
				        	if(xpp.getName().equals("totalTime"))
			            	{
				        		qrcodeURL = "";
			            		qrcodeURL = xpp.nextText();
			            		qrcodeURLString = qrcodeURL;	
			            	}
			            	else if(xpp.getName().equals("time"))
			            	{
			            		qrcodeURL = "";
			            		qrcodeURL = xpp.nextText();
			            		timeString = qrcodeURL;
			            	}
				            break;
				 
				        case XmlPullParser.END_TAG:
				        	break;
				 
					}
				 		
					eventType = xpp.next();
				}
			

			}
			catch(Exception ex)
			{
				this.errorString = ex.toString();
			}
			
			return null; 
		 }
		  

		 @Override
		 protected void onPostExecute(Void unused) { 
			
			 Dialog.dismiss();
			 
			 // A reply without totalTime can't be shown either.
			 if(this.errorString.length() > 0 || qrcodeURLString.length() == 0)
			 {
				 Toast toast = Toast.makeText(getBaseContext(), "소요시간을 계산할수 없습니다.", Toast.LENGTH_LONG);
				 toast.show();
			 }
			 else
			 {
				//소요시간 위젯에 세팅하자.
				TextView timeView = (TextView)findViewById(R.id.time);
				
				// totalTime is taken as whole seconds. For example, 45 shows as 45 seconds; 750
				// shows as 12 minutes; 4000 shows as 1 hour 6 minutes, since 4000 / 60 = 66 and 66
				// % 60 = 6.
				if(Integer.parseInt(qrcodeURLString) < 60) //분보다작으면 초로 표시
				{
					timeView.setText("소요시간 : " + String.valueOf(Integer.parseInt(qrcodeURLString)) + "초");
				}
				else if(((Integer.parseInt(qrcodeURLString)) / 60) < 60) //시간보다 작으면 분으로 표시
				{
					timeView.setText("소요시간 : " + String.valueOf(Integer.parseInt(qrcodeURLString) / 60) + "분");
				}
				else	//시간이상은 시간과 분으로 표시한다.
				{		
					timeView.setText("소요시간 : " + String.valueOf((Integer.parseInt(qrcodeURLString) / 60)/60) + "시간 " + String.valueOf((Integer.parseInt(qrcodeURLString) / 60)%60) + "분");
				}   
			 }
		 
		 }
	}
	
	/**
	 * Requests a car or walking route between the start and travel area, draws it, picks a zoom from its
	 * length, then chains the time lookup.
	 */
	private class loadTimeCarPath extends AsyncTask<String, Void, Void> {
		
		private ProgressDialog Dialog = new ProgressDialog(TravelRouteLookupActivity.this);
		String errorString = "";
		Document doc = null;
		/**
		 * Set only by a lookup in doInBackground that does not throw, and read afterwards in
		 * onPostExecute on the main thread.
		 */
		TMapPolyLine tMapPolyLine = null;
		
		@Override
		protected void onPreExecute() 
		{
			Dialog.setMessage("경로 계산 중...");
			Dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... sText) { 

			TMapData tmapdata = new TMapData();
			
			ArrayList<TMapPoint> alTMapPoint = new ArrayList();
		    TMapPoint point1 = new TMapPoint(Double.parseDouble(startPosLatitudeString), Double.parseDouble(startPosLongitudeString)); 
		    TMapPoint point2 = new TMapPoint(Double.parseDouble(travelAreaLatitudeString), Double.parseDouble(travelAreaLongitudeString));
		    alTMapPoint.add(point1);
		    alTMapPoint.add(point2);
		    
		    HashMap buddydata = new HashMap();
		    buddydata.put("rStName", startPosAddressString);
		    buddydata.put("rStlat", startPosLatitudeString);
		    buddydata.put("rStlon", startPosLongitudeString);
		    buddydata.put("rGoName", travelAreaNameString);
		    buddydata.put("rGolat", travelAreaLatitudeString);
		    buddydata.put("rGolon", travelAreaLongitudeString);
		    buddydata.put("type","depart");
		    
		    Date condTime = new Date();
				
			try{
				// The route lookup takes TMapPoint arguments in latitude, longitude order.
				// WALK asks for the walking path; CAR, or no type, for the car path.
				tMapPolyLine = tmapdata.findPathDataWithType("WALK".equals(typeString) ? TMapData.TMapPathType.PEDESTRIAN_PATH
						: TMapData.TMapPathType.CAR_PATH, point1, point2);
			} catch (FactoryConfigurationError e) {
				e.printStackTrace();
				// Either failure sets errorString, which makes onPostExecute show a toast instead
				// of drawing the path.
				errorString = e.toString();
			} catch (Exception e) {
				e.printStackTrace();
				errorString = e.toString();
			}
		 
			return null; 
		 }
		  

		 @Override
		 protected void onPostExecute(Void unused) { 
			
			 Dialog.dismiss();
			 
			 if(this.errorString.length() > 0)
			 {
				 Toast toast = Toast.makeText(getBaseContext(), "경로를 찾을 수 없습니다.", Toast.LENGTH_LONG);
				 toast.show();
			 }
			 else
			 {
				 tmapview.addTMapPath(tMapPolyLine);	
				 
				double distance = tMapPolyLine.getDistance();  //거리값(m)
				TextView distanceView = (TextView)findViewById(R.id.distance);
				// The path length comes in metres and is shown in km with two decimals; for
				// example, 73450 m shows as 73.45km.
				distanceView.setText("이동거리 : " + String.format("%.2f", (distance/1000)) + "km");
				     
				// The bands are tested in order and the first match wins. The 73.45 km example
				// fails the 10 km and 50 km tests, passes the 100 km test and gets zoom 10.
				if((distance/1000) < 10) //10km이내면 zoom lv12
				{ 
					tmapview.setZoomLevel(12);
				}
				else if((distance/1000) < 50) //50km이내면 zoom lv11
				{ 
					tmapview.setZoomLevel(11);
				}
				else if((distance/1000) >= 50 &&(distance/1000) < 100) //100km이내면 zoom lv10
				{ 
					tmapview.setZoomLevel(10);
				}
				else if((distance/1000) >= 100 &&(distance/1000) < 200) //200km이내면 zoom lv8
				{ 
					tmapview.setZoomLevel(8);
				}
				else	//200km이상이면 zoom lv7
				{ 
					tmapview.setZoomLevel(7);
				} 

		        // Recentred on the start after the zoom change, again longitude first.
		        tmapview.setCenterPoint(Double.parseDouble(startPosLongitudeString), Double.parseDouble(startPosLatitudeString));
	            tmapview.setLocationPoint(Double.parseDouble(startPosLongitudeString), Double.parseDouble(startPosLatitudeString));

	            //소요시간계산			
				loadRouteTime loadTime = new loadRouteTime();
				loadTime.execute("");
			 } 
		 }
	}
}
