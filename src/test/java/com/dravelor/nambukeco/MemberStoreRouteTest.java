/*
 * Drives the member-store screen opened from a station's detail view and the route lookup screen.
 * The tests assert on the intents these screens send, the rows they list, the tab backgrounds and
 * the map's zoom, paths, distance and time. storesOfTheStation and route are shared openers that
 * launch a screen with fixed extras and check or wait on its first content, so each test begins
 * from a loaded screen. mapOf reads the map as the first child of the R.id.tmap container. Each
 * test builds its own screens, so no activity state carries over between tests.
 */
package com.dravelor.nambukeco;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.skt.Tmap.TMapView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.dravelor.nambukeco.ContentScreensTest.text;
import static com.dravelor.nambukeco.HomeAndSearchTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** StationMemberStoreActivity and TravelRouteLookupActivity with the T map stand-in. */
public class MemberStoreRouteTest extends AppTest {

    /**
     * Reaches the store screen the way a user does, through the detail view's member-store button
     * for content 1004. It checks the station name, content number and line-number extras that the
     * detail view passes on.
     */
    static StationMemberStoreActivity storesOfTheStation(DetailView detail) {
        StationMemberStoreActivity stores = ContentScreensTest.open(detail, R.id.member_store_button, StationMemberStoreActivity.class);
        Intent intent = stores.getIntent();
        assertEquals("제천역", intent.getStringExtra("etStationNameValue"));
        assertEquals("1004", intent.getStringExtra("etContentNumValue"));
        assertEquals("", intent.getStringExtra("etLineNumValue"));
        return stores;
    }

    /**
     * Returns the drawable resource that the view's background was created from, so a tab's
     * selected or unselected look can be compared with an R.drawable id.
     */
    static int backgroundOf(StationMemberStoreActivity stores, int id) {
        return shadowOf(stores.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void memberStoresListFoodWithItsBlogsAndReturnAShop() {
        DetailView detail = ContentScreensTest.detail("1004");
        StationMemberStoreActivity stores = storesOfTheStation(detail);
        // Before any tab is clicked, the list holds two rows, and the first row's explanation
        // includes its distance in km.
        ListView list = listOnceFilled(stores, R.id.list);
        assertEquals("제천역", text(stores, R.id.station_name));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("약채락 식당", rowText(list, 0, R.id.title));
        assertTrue(rowText(list, 0, R.id.explain).contains("(약 0.1km)"));

        // Clicking a store refills the same R.id.list with that store's blog entries. The list is
        // therefore looked up again, and the test waits until the first title names the store.
        clickRow(list, 0);
        waitFor(() -> rowText((ListView) stores.findViewById(R.id.list), 0, R.id.title).contains("약채락 식당 한정식"));
        ListView blogs = (ListView) stores.findViewById(R.id.list);
        assertEquals(2, blogs.getAdapter().getCount());
        // The second blog row is opened outside the app through an ACTION_VIEW intent that carries
        // the entry's address as its data.
        clickRow(blogs, 1);
        Intent blog = started(stores);
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals("http://blog.example/station/7", blog.getDataString());

        // The tab backgrounds change as soon as the shopping tab is clicked, but the list reloads
        // later. The wait therefore also checks that the list has an adapter before it reads a
        // row.
        stores.findViewById(R.id.button_shopping).performClick();
        assertEquals(R.drawable.subway_member_store_shopping_select_button, backgroundOf(stores, R.id.button_shopping));
        assertEquals(R.drawable.subway_member_store_food_noselect_button, backgroundOf(stores, R.id.button_food));
        waitFor(() -> ((ListView) stores.findViewById(R.id.list)).getAdapter() != null
                && rowText((ListView) stores.findViewById(R.id.list), 0, R.id.title).equals("제천 한방 장터"));
        // Picking a shop ends the store screen with the shop's content number as its result. reply
        // then hands that result to the detail view, which starts its next screen with the same
        // number under etContentNumberValue.
        clickRow((ListView) stores.findViewById(R.id.list), 0);
        assertEquals("3001", resultOf(stores).getStringExtra("rtContentNumberValue"));
        reply(detail, stores.getIntent(), stores);
        assertEquals("3001", started(detail).getStringExtra("etContentNumberValue"));
    }

    @Test
    public void theRouteButtonWalksUnderFiveKilometresAndDrivesBeyond() {
        StationMemberStoreActivity stores = storesOfTheStation(ContentScreensTest.detail("1004"));
        listOnceFilled(stores, R.id.list);
        // Clicking the accommodation tab selects its background; the wait then holds until the
        // list shows two lodgings, with the second one's title as expected.
        stores.findViewById(R.id.button_accommodation).performClick();
        assertEquals(R.drawable.subway_member_store_accommodation_select_button, backgroundOf(stores, R.id.button_accommodation));
        waitFor(() -> ((ListView) stores.findViewById(R.id.list)).getAdapter() != null
                && ((ListView) stores.findViewById(R.id.list)).getAdapter().getCount() == 2
                && rowText((ListView) stores.findViewById(R.id.list), 1, R.id.title).equals("제천 숲속 펜션"));
        ListView list = (ListView) stores.findViewById(R.id.list);
        // Each row's find_path button is reached by building the row view straight from the
        // adapter, so its click handler runs without the row being laid out in the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.find_path).performClick();
        Intent walk = started(stores);
        assertEquals("TravelRouteLookupActivity", screenOf(walk));
        // Row 0 starts a WALK route toward its latitude, while row 1 starts a CAR route, which is
        // the split the test name puts at five kilometres.
        assertEquals("WALK", walk.getStringExtra("etTypeValue"));
        assertEquals("37.1311", walk.getStringExtra("etAddressLatitudeString"));
        list.getAdapter().getView(1, null, list).findViewById(R.id.find_path).performClick();
        assertEquals("CAR", started(stores).getStringExtra("etTypeValue"));
    }

    /**
     * Every route starts from the same point (37.1311, 128.2092), and only the destination and
     * mode vary. The time text filling in is what marks the lookup as finished.
     */
    static TravelRouteLookupActivity route(String toLatitude, String toLongitude, String type) {
        TravelRouteLookupActivity route = launch(TravelRouteLookupActivity.class, "etAddressString", "현재위치",
                "etAddressLatitudeString", "37.1311", "etAddressLongitudeString", "128.2092", "etTravelAreaNameValue", "목적지",
                "etTravelAreaLatitudeValue", toLatitude, "etTravelAreaLongitudeValue", toLongitude, "etTypeValue", type);
        waitFor(() -> text(route, R.id.time).length() > 0);
        return route;
    }

    /**
     * The map is taken by position, as child 0 of the R.id.tmap container.
     */
    static TMapView mapOf(TravelRouteLookupActivity route) {
        return (TMapView) ((android.view.ViewGroup) route.findViewById(R.id.tmap)).getChildAt(0);
    }

    @Test
    public void theRouteShowsItsDistanceTimeAndZoomAndRunsAgainOnRefresh() {
        // A car route to (37.19, 128.25) lies about 6.5 km north and 3.6 km east of the start. It
        // reports 7.48 km and 11 minutes, keeps zoom 12 and draws one path.
        TravelRouteLookupActivity route = route("37.1900", "128.2500", "CAR");
        assertEquals("현재위치", text(route, R.id.start));
        assertEquals("이동거리 : 7.48km", text(route, R.id.distance));
        assertEquals("소요시간 : 11분", text(route, R.id.time));
        assertEquals(12, mapOf(route).getZoom());
        assertEquals(1, mapOf(route).getPaths().size());
        // Refresh runs the lookup again, and the map ends up holding two paths, so the earlier
        // path is not removed.
        route.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> mapOf(route).getPaths().size() == 2);
        // The close button finishes the route screen.
        route.findViewById(R.id.close_button).performClick();
        assertTrue(route.isFinishing());
    }

    @Test
    public void zoomAndTimeFollowTheRouteLength() {
        // A walk of about a tenth of a kilometre reports its time in seconds and keeps zoom 12.
        TravelRouteLookupActivity near = route("37.1320", "128.2100", "WALK");
        assertEquals("소요시간 : 11초", text(near, R.id.time));
        assertEquals(12, mapOf(near).getZoom());
        // Each destination lies further due north, at roughly 30, 80, 141 and 208 km in a straight
        // line. Over these steps the zoom falls from 11 to 10, 8 and 7, and the 80 km drive takes
        // 1 hour 59 minutes.
        TravelRouteLookupActivity middle = route("37.4000", "128.2092", "CAR");
        assertEquals(11, mapOf(middle).getZoom());
        TravelRouteLookupActivity far = route("37.8500", "128.2092", "CAR");
        assertEquals(10, mapOf(far).getZoom());
        assertEquals("소요시간 : 1시간 59분", text(far, R.id.time));
        assertEquals(8, mapOf(route("38.4000", "128.2092", "CAR")).getZoom());
        assertEquals(7, mapOf(route("39.0000", "128.2092", "CAR")).getZoom());
    }
}
