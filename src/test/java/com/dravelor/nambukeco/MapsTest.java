/*
 * Tests three map screens: MainMap's four category levels with markers and polylines,
 * CurrentPosMapView around a GPS fix the test sets, and platformMap's image of hotspots that can
 * be tapped, dragged and pinched. The helpers get the GoogleMap through the support fragment's
 * getMapAsync, place taps where a marker is projected, and build MotionEvents with one or more
 * pointers. Map and image views are measured and laid out by hand at 480x800, so projected marker
 * points and the worked touch coordinates refer to that size. Results are read with resultOf, and
 * dial intents and forwarded screens with started.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.dravelor.nambukeco.ContentScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainMap, CurrentPosMapView and platformMap with MovingUnit. */
public class MapsTest extends AppTest {

    static GoogleMap mapOf(FragmentActivity activity) {
        // The one-slot array lets the lambda store the map, because a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment1)).getMapAsync(m -> map[0] = m);
        // This is read right after getMapAsync returns, so it holds the map only when the callback
        // has already run; otherwise it is null.
        return map[0];
    }

    static List<String> markerTitles(GoogleMap map) {
        // Titles keep getMarkers order, and the tests compare them with List.of, so order counts.
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    /** A tap on the map's view where the marker is drawn. */
    static void tapMarker(FragmentActivity activity, Marker marker) {
        View view = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment1)).getView();
        // The view is laid out at the same 480x800 that toScreen is given, so the projected point
        // falls on the marker.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        float[] at = mapOf(activity).toScreen(marker.getPosition(), 480, 800);
        // Down at time 0 and up at time 10 at the same point form a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    static void pick(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        clickRow(list, position);
    }

    static MainMap mainMap() {
        // Every level's extra is empty, so the screen starts from its own first choices, and the
        // test waits for the first markers.
        MainMap map = launch(MainMap.class, "etIdxValue", "", "etBigValue", "", "etMiddleValue", "", "etSamllValue", "");
        waitFor(() -> mapOf(map).getMarkers().size() > 0);
        return map;
    }

    @Test
    public void mainMapLoadsTheFourLevelsAndReloadsBelowAPick() {
        MainMap map = mainMap();
        assertEquals("제천 여행", text(map, R.id.cat_select_text1));
        assertEquals("자연", text(map, R.id.cat_select_text2));
        assertEquals("호수와 폭포", text(map, R.id.cat_select_text3));
        assertEquals("의림지 코스", text(map, R.id.cat_select_text4));
        assertEquals(List.of("의림지"), markerTitles(mapOf(map)));
        assertEquals(2, mapOf(map).getPolylines().size());
        // The first polyline is opaque red and joins three points.
        assertEquals(0xffff0000, mapOf(map).getPolylines().get(0).getColor());
        assertEquals(3, mapOf(map).getPolylines().get(0).getPoints().size());

        // Picking in level 4 changes only the markers; picking in level 2 also resets level 3;
        // picking in level 1 changes the levels below and the markers.
        pick(map, R.id.cat_select_list4, 1);
        waitFor(() -> markerTitles(mapOf(map)).equals(List.of("청풍문화재단지")));
        pick(map, R.id.cat_select_list2, 1);
        waitFor(() -> text(map, R.id.cat_select_text2).equals("역사"));
        assertEquals("문화재", text(map, R.id.cat_select_text3));
        waitFor(() -> markerTitles(mapOf(map)).equals(List.of("청풍문화재단지")));
        pick(map, R.id.cat_select_list1, 1);
        waitFor(() -> text(map, R.id.cat_select_text1).equals("제천 맛집"));
        waitFor(() -> markerTitles(mapOf(map)).equals(List.of("약채락 식당", "의림지 두부집")));
        assertEquals("약초 음식", text(map, R.id.cat_select_text3));
    }

    @Test
    public void aMainMapMarkerOpensThePopupWhoseViewReturnsTheContent() {
        MainMap map = mainMap();
        // Tapping the only marker opens the large popup with its title, and its image loads later.
        tapMarker(map, mapOf(map).getMarkers().get(0));
        assertEquals(View.VISIBLE, map.findViewById(R.id.large_popup).getVisibility());
        assertEquals("의림지", text(map, R.id.large_popup_title));
        waitFor(() -> ((ImageView) map.findViewById(R.id.large_popup_pic_image)).getDrawable() != null);
        map.findViewById(R.id.large_popup_tel_btn).performClick();
        Intent dial = started(map);
        // The tel button starts ACTION_DIAL with the content's tel: uri.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:043-651-7101", dial.getDataString());
        map.findViewById(R.id.large_popup_ok_btn).performClick();
        // The ok button hides the popup with GONE.
        assertEquals(View.GONE, map.findViewById(R.id.large_popup).getVisibility());

        map.findViewById(R.id.list_on_button).performClick();
        ListView rows = (ListView) map.findViewById(R.id.list_box_list);
        assertEquals("의림지", HomeAndSearchTest.rowText(rows, 0, R.id.list_txt_name));
        clickRow(rows, 0);
        // After a list row is picked, the view button sets a result with that row's content number
        // and the language code.
        map.findViewById(R.id.large_popup_view_btn).performClick();
        Intent result = resultOf(map);
        assertEquals("1001", result.getStringExtra("rtContentNumberValue"));
        assertEquals("ko", result.getStringExtra("rtLanguageValue"));

        Moongory menu = launch(Moongory.class);
        menu.findViewById(R.id.main_map).performClick();
        // Moongory takes MainMap's result and starts a screen with the returned content number.
        reply(menu, started(menu), map);
        assertEquals("1001", started(menu).getStringExtra("etContentNumberValue"));
    }

    @Test
    public void mainMapReloadsInTheChosenLanguageAndSwitchesMapTypes() {
        MainMap map = mainMap();
        map.findViewById(R.id.lang_button).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 8 of the language dialog reloads the category labels and marker titles in English.
        dialog.clickOnItem(8);
        waitFor(() -> text(map, R.id.cat_select_text1).equals("Jecheon Tour"));
        waitFor(() -> markerTitles(mapOf(map)).equals(List.of("Uirimji Reservoir")));
        // The second and third type buttons switch the map to hybrid and terrain.
        map.findViewById(R.id.map_type2).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(map).getMapType());
        map.findViewById(R.id.map_type3).performClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, mapOf(map).getMapType());
    }

    static CurrentPosMapView aroundTheStation() {
        atTheStation();
        return launch(CurrentPosMapView.class);
    }

    static LocationManager atTheStation() {
        // The fix is stored as the GPS provider's last known location, with the provider enabled.
        // The manager is returned so a test can inspect its listeners.
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.1311);
        here.setLongitude(128.2092);
        LocationManager manager = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return manager;
    }

    @Test
    public void leavingTheAroundMeMapEndsItsLocationWork() {
        LocationManager manager = atTheStation();
        org.robolectric.android.controller.ActivityController<CurrentPosMapView> map =
                Robolectric.buildActivity(CurrentPosMapView.class).setup();
        // Setup registers location listeners, and pause, stop and destroy must remove every one of
        // them.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        map.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // After two seconds of idling the main looper must hold no scheduled task;
        // getNextScheduledTaskTime reports ZERO for an empty queue.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(java.time.Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void currentPosMapShowsEachCategoryNearTheDeviceAndReturnsAContent() {
        CurrentPosMapView map = aroundTheStation();
        // The camera starts on the device's latitude.
        assertEquals(37.1311, mapOf(map).getTarget().latitude, 1e-9);
        // navi2 shows two markers whose titles start with an address, and tapping the first opens
        // the small popup.
        map.findViewById(R.id.navi2).performClick();
        waitFor(() -> mapOf(map).getMarkers().size() == 2);
        assertTrue(markerTitles(mapOf(map)).get(0).startsWith("충북 제천시 의병대로 100"));
        tapMarker(map, mapOf(map).getMarkers().get(0));
        assertEquals(View.VISIBLE, map.findViewById(R.id.small_popup).getVisibility());
        assertEquals("약채락 식당", text(map, R.id.small_popup_title));
        map.findViewById(R.id.small_popup_ok_btn).performClick();

        // Each navi button replaces the markers with its own category near the device, so navi7
        // leaves one marker whose title holds its address.
        map.findViewById(R.id.navi3).performClick();
        waitFor(() -> mapOf(map).getMarkers().size() == 2);
        map.findViewById(R.id.navi7).performClick();
        waitFor(() -> mapOf(map).getMarkers().size() == 1 && mapOf(map).getMarkers().get(0).getTitle().contains("내토로"));

        // navi4's single marker opens the large popup, and its view button returns that content's
        // number.
        map.findViewById(R.id.navi4).performClick();
        waitFor(() -> mapOf(map).getMarkers().size() == 1 && mapOf(map).getMarkers().get(0).getTitle().contains("모산동"));
        tapMarker(map, mapOf(map).getMarkers().get(0));
        assertEquals("의림지", text(map, R.id.large_popup_title));
        map.findViewById(R.id.large_popup_view_btn).performClick();
        assertEquals("1001", resultOf(map).getStringExtra("rtContentNumberValue"));
        map.findViewById(R.id.map_type2).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(map).getMapType());
    }

    static platformMapView drawn(platformMap screen) {
        platformMapView view = (platformMapView) screen.findViewById(R.id.map);
        // Measured and laid out at 480x800, then drawn once onto a bitmap of that size; the tests
        // only send gestures after this call.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        return view;
    }

    static void gesture(View view, int action, float... xy) {
        // Each (x, y) pair becomes one pointer with id i; because of integer division, an odd
        // trailing value is dropped. For example, (-100, 0, 100, 0) gives two pointers.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event goes straight to onTouchEvent, not through dispatch, and it carries the given
        // action and pointer count.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aTapOnAHotspotOfTheImageMapReturnsItsContent() {
        platformMap screen = launch(platformMap.class);
        platformMapView view = drawn(screen);
        // The 600x900 image fits the 480x800 view at scale 0.8, 40 pixels down: image (180, 160)
        // shows at (144, 168), inside 의림지's rect.
        gesture(view, MotionEvent.ACTION_DOWN, 144, 168);
        gesture(view, MotionEvent.ACTION_UP, 144, 168);
        // A tap inside a hotspot sets its content number as the result and finishes the screen.
        assertEquals("1001", resultOf(screen).getStringExtra("rtContentNumValue"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theHotspotFollowsTheImageWhenItIsDraggedAndZoomed() {
        platformMap screen = launch(platformMap.class);
        platformMapView view = drawn(screen);
        // Moving from (300, 400) to (200, 300) between down and up is a drag, so the release sets
        // no result.
        gesture(view, MotionEvent.ACTION_DOWN, 300, 400);
        gesture(view, MotionEvent.ACTION_MOVE, 200, 300);
        gesture(view, MotionEvent.ACTION_UP, 200, 300);
        assertEquals(null, resultOf(screen));
        // Dragged by (-100, -100): image (180, 160) is now at (44, 68); a tap at the old place
        // (144, 168) falls on image (305, 285), outside every rect.
        gesture(view, MotionEvent.ACTION_DOWN, 144, 168);
        gesture(view, MotionEvent.ACTION_UP, 144, 168);
        assertEquals(null, resultOf(screen));

        // Two fingers spread about (0, 0) from 100 to 200 pixels apart: the scale doubles to 1.6.
        gesture(view, MotionEvent.ACTION_DOWN, 0, 0);
        // Pointer index 1, placed in the ACTION_POINTER_INDEX bits, marks the second pointer as
        // the one going down.
        gesture(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -50, 0, 50, 0);
        gesture(view, MotionEvent.ACTION_MOVE, -100, 0, 100, 0);
        // A plain ACTION_UP with one pointer ends the pinch before the next tap starts.
        gesture(view, MotionEvent.ACTION_UP, -100, 0);
        // Image (410, 360), inside 청풍문화재단지's rect, is now at (88 + 410 * 1.6, 136 + 360 * 1.6)
        // less nothing else: left 44 - 180 * 0.8 = -100 doubled to -200, top 68 - 160 * 0.8 = -60 doubled to -120.
        gesture(view, MotionEvent.ACTION_DOWN, -200 + 410 * 1.6f, -120 + 360 * 1.6f);
        gesture(view, MotionEvent.ACTION_UP, -200 + 410 * 1.6f, -120 + 360 * 1.6f);
        // The zoomed tap falls in the second hotspot, whose number becomes the result.
        assertEquals("1002", resultOf(screen).getStringExtra("rtContentNumValue"));
    }
}
