/*
 * Exercises the home, category, search, browser and detail screens. Each test launches a screen,
 * acts on it through touches, button clicks or row clicks, then checks the intent the screen
 * started or the result it set. Extras whose keys start with "et" pass values into a screen, and
 * keys starting with "rt" carry results back. Lists and images filled by loading are awaited with
 * listOnceFilled or waitFor before their rows are read. rowText reads a row straight from the
 * adapter, so rows are checked without being laid out.
 */
package com.dravelor.nambukeco;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** platform, ThemeCategory, GoodsCategory, SearchList, Search, WebBrowser and DetailView. */
public class HomeAndSearchTest extends AppTest {

    static String rowText(ListView list, int position, int id) {
        // Passing a null convertView makes the adapter build a fresh row on each call, and the
        // TextView with the given id is read from it.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void platformOpensCategoriesAndSearchesByKeyword() {
        platform home = launch(platform.class);
        // The touches at y 300 and y 500 start the theme and goods category screens.
        touch(home, 240, 300);
        assertEquals("ThemeCategory", screenOf(started(home)));
        touch(home, 240, 500);
        assertEquals("GoodsCategory", screenOf(started(home)));

        // After the touch at y 750 the keyword field is filled and the search button pressed.
        touch(home, 240, 750);
        ((EditText) home.findViewById(R.id.keyword)).setText("의림지");
        home.findViewById(R.id.search).performClick();
        ListView list = listOnceFilled(home, R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("의림지", rowText(list, 0, R.id.list_txt_name));
        // Row images load after the text, so the test waits for row 0's drawable before clicking
        // that row.
        waitFor(() -> ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_image)).getDrawable() != null);
        clickRow(list, 0);
        Intent detail = started(home);
        assertEquals("DetailView", screenOf(detail));
        assertEquals("1001", detail.getStringExtra("etContentNumberValue"));
        // The clicked row sends its content number and type on to DetailView.
        assertEquals("1", detail.getStringExtra("etContentTypeValue"));
    }

    @Test
    public void platformFollowsTheMenuResultOfACategory() {
        platform home = launch(platform.class);
        touch(home, 240, 300);
        Intent theme = started(home);
        // The same Intent is sent twice; putExtra replaces rtMenuValue, so CONTACT_US removes the
        // keyword field and SEARCH brings it back.
        Intent result = new Intent(null, Uri.parse("content://menu/contac_us")).putExtra("rtMenuValue", "CONTACT_US");
        shadowOf(home).receiveResult(theme, android.app.Activity.RESULT_OK, result);
        assertNull(home.findViewById(R.id.keyword));
        result.putExtra("rtMenuValue", "SEARCH");
        shadowOf(home).receiveResult(theme, android.app.Activity.RESULT_OK, result);
        assertNotNull(home.findViewById(R.id.keyword));
    }

    @Test
    public void themeCategoryListsTwoVisibleLevelsThenOpensSearchList() {
        // Row values are positions plus one: row 0 at the first level gives area "1", row 1 at the
        // second gives sub-area "2", and theme lists use parent "2".
        ThemeCategory theme = launch(ThemeCategory.class);
        ListView list = (ListView) theme.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("역사 여행", rowText(list, 1, R.id.list_txt_name));
        clickRow(list, 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("문화 유산", rowText(list, 1, R.id.list_txt_name));
        clickRow(list, 1);
        Intent search = started(theme);
        assertEquals("SearchList", screenOf(search));
        assertEquals("2", search.getStringExtra("etParentValue"));
        assertEquals("1", search.getStringExtra("etAreaValue"));
        assertEquals("2", search.getStringExtra("etSubAreaValue"));

        // A touch at (50, 70) goes back up one level, and the first level's rows appear again.
        touch(theme, 50, 70);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("자연 생태", rowText(list, 0, R.id.list_txt_name));
    }

    @Test
    public void goodsCategoryOpensSearchListAndPassesItsMenuUp() {
        GoodsCategory goods = launch(GoodsCategory.class);
        ListView list = (ListView) goods.findViewById(R.id.list);
        // Row 1 opens a level with a single row, and picking row 0 gives area "2" and sub-area "1"
        // under parent "3".
        clickRow(list, 1);
        assertEquals(1, list.getAdapter().getCount());
        clickRow(list, 0);
        Intent search = started(goods);
        assertEquals("3", search.getStringExtra("etParentValue"));
        assertEquals("2", search.getStringExtra("etAreaValue"));
        assertEquals("1", search.getStringExtra("etSubAreaValue"));

        // A menu result from SearchList is passed unchanged as this screen's own result, and the
        // screen finishes.
        shadowOf(goods).receiveResult(search, android.app.Activity.RESULT_OK, new Intent().putExtra("rtMenuValue", "QRCODE"));
        assertEquals("QRCODE", resultOf(goods).getStringExtra("rtMenuValue"));
        assertTrue(goods.isFinishing());
    }

    @Test
    public void searchListLoadsItsCategoryAndReloadsTheShoppingList() {
        // All five extras are given as strings, and category "1" with area "18" yields the single
        // row checked below.
        SearchList results = launch(SearchList.class, "etParentValue", "1", "etAreaValue", "18", "etSubAreaValue", "1",
                "etCategoryValue", "1", "etTitleValue", "관광지");
        ListView list = listOnceFilled(results, R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("의림지", rowText(list, 0, R.id.list_txt_name));
        assertEquals("포인트 5%", rowText(list, 0, R.id.list_txt_point_item));
        clickRow(list, 0);
        Intent detail = started(results);
        assertEquals("1001", detail.getStringExtra("etContentNumberValue"));

        DetailView view = Robolectric.buildActivity(DetailView.class, detail).setup().get();
        // The shopping button's result, handed back by reply, switches SearchList to another title
        // and reloads the list with two rows.
        view.findViewById(R.id.shopping_button).performClick();
        reply(results, detail, view);
        assertEquals("약속 가맹점", ((TextView) results.findViewById(R.id.title)).getText().toString());
        waitFor(() -> ((ListView) results.findViewById(R.id.list)).getAdapter() != null
                && ((ListView) results.findViewById(R.id.list)).getAdapter().getCount() == 2);
        ListView shops = (ListView) results.findViewById(R.id.list);
        assertEquals("제천 한방 장터", rowText(shops, 0, R.id.list_txt_name));
    }

    @Test
    public void searchListOfAThemeIgnoresTheSmallCategory() {
        // Category "-1" under theme parent "2" still yields both rows of the theme's area.
        SearchList results = launch(SearchList.class, "etParentValue", "2", "etAreaValue", "2", "etSubAreaValue", "1",
                "etCategoryValue", "-1", "etTitleValue", "옛 고개");
        ListView list = listOnceFilled(results, R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("청풍문화재단지", rowText(list, 0, R.id.list_txt_name).trim());
        // 청풍문화재단지 has no image; the next row keeps its own.
        waitFor(() -> rowImage(list, 1) != null);
        assertNull(rowImage(list, 0));
    }

    @Test
    public void searchReturnsATypeCResultOnly() {
        Search search = launch(Search.class);
        ((EditText) search.findViewById(R.id.keyword)).setText("제천");
        search.findViewById(R.id.search).performClick();
        ListView list = listOnceFilled(search, R.id.list);
        int shop = -1, sight = -1;
        // Positions are found by name, so the checks hold whatever order the rows come in.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = rowText(list, i, R.id.list_txt_name);
            if (name.equals("제천 한방 장터")) shop = i;
            if (name.equals("의림지")) sight = i;
        }
        // 청풍문화재단지 (row 1) has no image: it shows none, and the last row still gets its own.
        int last = list.getAdapter().getCount() - 1;
        waitFor(() -> rowImage(list, last) != null);
        assertEquals("청풍문화재단지", rowText(list, 1, R.id.list_txt_name));
        assertNull(rowImage(list, 1));
        // A type C row such as the shop sets no result; the sight sets DETAIL_VIEW and its number,
        // then the screen finishes.
        clickRow(list, shop);
        assertNull(resultOf(search));
        clickRow(list, sight);
        assertEquals("DETAIL_VIEW", resultOf(search).getStringExtra("rtMenuValue"));
        assertEquals("1001", resultOf(search).getStringExtra("rtContentNumValue"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void moongoryOpensDetailViewForAReturnedContentNumber() {
        Moongory menu = launch(Moongory.class);
        menu.findViewById(R.id.search).performClick();
        Intent search = started(menu);
        assertEquals("Search", screenOf(search));
        // A DETAIL_VIEW result makes Moongory start DetailView with the returned number and an
        // empty info number.
        shadowOf(menu).receiveResult(search, android.app.Activity.RESULT_OK,
                new Intent().putExtra("rtMenuValue", "DETAIL_VIEW").putExtra("rtContentNumValue", "1002"));
        Intent detail = started(menu);
        assertEquals("DetailView", screenOf(detail));
        assertEquals("1002", detail.getStringExtra("etContentNumberValue"));
        assertEquals("", detail.getStringExtra("etInfoNumberValue"));
    }

    @Test
    public void webBrowserLoadsItsUrlDialsAndOpensDetailPages() {
        WebBrowser browser = launch(WebBrowser.class, "etURLValue", "http://m.portal.example/index.html");
        WebView web = (WebView) browser.findViewById(R.id.web);
        assertEquals("http://m.portal.example/index.html", shadowOf(web).getLastLoadedUrl());

        // A tel: link becomes an ACTION_VIEW intent with the same uri as its data.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:043-651-7101");
        Intent dial = started(browser);
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:043-651-7101", dial.getDataString());
        // An ordinary link loads in the page; on a device without a dialer a phone link does nothing.
        assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.portal.example/uirimji.html"));
        assertNull(started(browser));
        // checkActivities(true) makes the shadow application throw ActivityNotFoundException for
        // an intent that no activity resolves. The unguarded call below fails the test if that
        // exception reaches it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:043-651-7101");

        // When a detail page starts loading, its num query parameter becomes the content number of
        // the DetailView that is started.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://m.portal.example/detail_view_mobileweb_sc.asp?topCate=platform&num=1003", null);
        Intent detail = started(browser);
        assertEquals("DetailView", screenOf(detail));
        assertEquals("1003", detail.getStringExtra("etContentNumberValue"));
    }

    @Test
    public void detailViewShowsTheContentAndReturnsRestartOnBack() {
        DetailView view = launch(DetailView.class, "etContentTypeValue", "1", "etContentNumberValue", "1002",
                "etCategoryNumberValue", "", "etInfoNumberValue", "");
        // The image loads after the screen opens, so the test waits for it before reading title
        // and text.
        waitFor(() -> ((ImageView) view.findViewById(R.id.image)).getDrawable() != null);
        assertEquals("청풍문화재단지", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.text)).getText().toString().startsWith("충주댐"));
        // Back sets RESTART as the screen's result.
        view.onBackPressed();
        assertEquals("RESTART", resultOf(view).getStringExtra("rtReturnValue"));
    }
}
