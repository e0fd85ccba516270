/*
 * Exercises the travel-category screen, QR scanning through CaptureActivity, and the QR code list,
 * item, image, link, text and reply screens, checking the intents each one starts and the content
 * it loads. scan taps the scan area, checks that the scanner was started and hands TravelCategory
 * a scan result built from the zxing Scan extras. startedOnceLoaded covers screens that start
 * their next activity only after a server lookup. Most screen actions are taps at fixed
 * coordinates, so these tests follow the layout's positions.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.dravelor.nambukeco.ContentScreensTest.bitmapOf;
import static com.dravelor.nambukeco.ContentScreensTest.text;
import static com.dravelor.nambukeco.HomeAndSearchTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TravelCategory, its QR scan with CaptureActivity, and the QR code screens. */
public class QRCodeTest extends AppTest {

    /**
     * A QR item address for entry qr01 with code 1001, the same pair that the item, image, link,
     * text and reply tests launch with.
     */
    static final String ITEM_URL = "http://www.qrco.example/qrcode/view.asp?id=qr01&qrcode=1001";

    /** Stands in for the camera: the scanner screen returns the library's result intent. */
    static void scan(TravelCategory travel, String contents) {
        // A touch at (240, 750) must open the scanner as the next started activity.
        touch(travel, 240, 750);
        Intent scanner = started(travel);
        assertEquals("CaptureActivity", screenOf(scanner));
        // The result arrives as RESULT_OK with the scanned contents and a QR_CODE format, in the
        // extras that the zxing integration reads back.
        shadowOf(travel).receiveResult(scanner, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, contents).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
    }

    /**
     * The wait only peeks at the next started intent; started then takes it, so the intent is not
     * consumed before it is returned.
     */
    static Intent startedOnceLoaded(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return started(activity);
    }

    @Test
    public void travelCategoryTitlesItsButtonsAndOpensSearchList() {
        // Each category button opens SearchList with area 18, its own category number and its
        // title. button03 and button15 are checked, and the event button is hidden.
        TravelCategory travel = launch(TravelCategory.class);
        assertEquals("제천 여행 안내", text(travel, R.id.title));
        travel.findViewById(R.id.button03).performClick();
        Intent search = started(travel);
        assertEquals("SearchList", screenOf(search));
        assertEquals("18", search.getStringExtra("etAreaValue"));
        assertEquals("23", search.getStringExtra("etCategoryValue"));
        assertEquals("전통 공예", search.getStringExtra("etTitleValue"));
        travel.findViewById(R.id.button15).performClick();
        assertEquals("30", started(travel).getStringExtra("etCategoryValue"));
        assertEquals(android.view.View.GONE, travel.findViewById(R.id.event_button).getVisibility());
    }

    @Test
    public void travelCategorySearchOpensDetailViewForATypeCResult() {
        TravelCategory travel = launch(TravelCategory.class);
        // The touch at (400, 750) comes before the keyword is typed, and the search itself runs
        // when the search button is clicked.
        touch(travel, 400, 750);
        ((EditText) travel.findViewById(R.id.keyword)).setText("청풍");
        travel.findViewById(R.id.search).performClick();
        ListView list = listOnceFilled(travel, R.id.list);
        assertEquals("청풍문화재단지", rowText(list, 0, R.id.list_txt_name));
        // 청풍문화재단지 has no image; the last row still gets its own.
        int last = list.getAdapter().getCount() - 1;
        // Row images load after the rows themselves, so the test waits for the last row's image
        // before it checks that the first row has none.
        waitFor(() -> rowImage(list, last) != null);
        assertNull(rowImage(list, 0));
        clickRow(list, 0);
        // Clicking the first result starts DetailView with content 1002.
        assertEquals("1002", started(travel).getStringExtra("etContentNumberValue"));
    }

    @Test
    public void aScannedItemCodeOpensQRCodeItemView() {
        TravelCategory travel = launch(TravelCategory.class);
        // The scanned text is a label line followed by the item address. The item screen opens
        // with id qr01 and sequence 1 once the lookup finishes.
        scan(travel, "의림지 안내\n" + ITEM_URL);
        Intent item = startedOnceLoaded(travel);
        assertEquals("QRCodeItemView", screenOf(item));
        assertEquals("qr01", item.getStringExtra("etIdValue"));
        assertEquals("1", item.getStringExtra("etSeqNoValue"));

        // Pressing back on the item view and passing its result to TravelCategory makes
        // TravelCategory start the scanner again.
        QRCodeItemView view = Robolectric.buildActivity(QRCodeItemView.class, item).setup().get();
        view.onBackPressed();
        reply(travel, item, view);
        assertEquals("CaptureActivity", screenOf(started(travel)));
    }

    @Test
    public void checkTellsTheScannedUrlFormsApart() {
        TravelCategory travel = launch(TravelCategory.class);
        travel.check("http://shop.mall.example/M_main_vd.asp?vcd=12345");
        Intent shop = started(travel);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://shop.mall.example/M_main_vd.asp?vcd=12345", shop.getDataString());

        travel.check("www.qrco.example/a");
        assertEquals("http://www.qrco.example/a", started(travel).getStringExtra("etURLValue"));
        travel.check("제천 여행 쿠폰");
        assertEquals("제천 여행 쿠폰", started(travel).getStringExtra("etURLValue"));

        // An item address is looked up on the server before anything opens, and code 1002 leads to
        // DetailView with content 1002.
        travel.check("http://www.qrco.example/qrcode/view.asp?id=qr04&qrcode=1002");
        Intent detail = startedOnceLoaded(travel);
        assertEquals("DetailView", screenOf(detail));
        assertEquals("1002", detail.getStringExtra("etContentNumberValue"));
        // A code the server doesn't know opens nothing, whatever the last scan found.
        travel.check("http://www.qrco.example/qrcode/view.asp?id=qr99&qrcode=9999");
        // The loading dialog closing marks the failed lookup as finished, and after that no
        // activity may have been started.
        waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertNull(started(travel));

        // Code 1003 leads to a homepage shown in WebBrowser, and code 1004 leads to a station page
        // passed under etURLValue.
        travel.check("http://www.qrco.example/qrcode/view.asp?id=qr05&qrcode=1003");
        Intent homepage = startedOnceLoaded(travel);
        assertEquals("WebBrowser", screenOf(homepage));
        assertEquals("http://shop.mall.example/AniEvent/event1.asp", homepage.getStringExtra("etURLValue"));

        travel.check("http://www.qrco.example/qrcode/view.asp?id=qr06&qrcode=1004");
        assertEquals("http://m.portal.example/station.html", startedOnceLoaded(travel).getStringExtra("etURLValue"));
    }

    @Test
    public void captureActivityIsTheScannerWithABackButton() {
        new IntentIntegrator(Robolectric.buildActivity(Activity.class).get()).setCaptureActivity(CaptureActivity.class);
        // Only create is run, which is enough for the window to carry FLAG_KEEP_SCREEN_ON and for
        // back_button to finish the scanner.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).create().get();
        assertTrue((capture.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        capture.findViewById(R.id.back_button).performClick();
        assertTrue(capture.isFinishing());
    }

    @Test
    public void qrCodeListOpensItemsAndProductPopups() {
        QRCodeList codes = launch(QRCodeList.class);
        ListView list = listOnceFilled(codes, R.id.list);
        // The three rows are of different kinds: an item, a product popup and goods, and each row
        // starts a different screen.
        assertEquals(3, list.getAdapter().getCount());
        waitFor(() -> ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_image)).getDrawable() != null);
        clickRow(list, 0);
        Intent item = started(codes);
        assertEquals("QRCodeItemView", screenOf(item));
        // The first row starts QRCodeItemView, and the asserted etDirectURLValue is blank.
        assertEquals("", item.getStringExtra("etDirectURLValue"));
        // Building the item view from that intent checks that it sets up with the extras the list
        // passes.
        Robolectric.buildActivity(QRCodeItemView.class, item).setup();

        clickRow(list, 1);
        Intent popup = started(codes);
        assertEquals("DetailView", screenOf(popup));
        // The popup row opens DetailView with content 2001, category 3 and info 7. The goods row
        // opens with content type 3 and content 3001.
        assertEquals("2001", popup.getStringExtra("etContentNumberValue"));
        assertEquals("3", popup.getStringExtra("etCategoryNumberValue"));
        assertEquals("7", popup.getStringExtra("etInfoNumberValue"));
        clickRow(list, 2);
        Intent goods = started(codes);
        assertEquals("3", goods.getStringExtra("etContentTypeValue"));
        assertEquals("3001", goods.getStringExtra("etContentNumberValue"));

        // A touch at (300, 750) ends the list, returning SEARCH as the menu to go to.
        touch(codes, 300, 750);
        assertEquals("SEARCH", resultOf(codes).getStringExtra("rtMenuValue"));
    }

    /**
     * Launches the qr01 item view and waits until its title has loaded, so the tests that use it
     * start on a filled screen.
     */
    static QRCodeItemView itemView() {
        QRCodeItemView view = launch(QRCodeItemView.class, "etIdValue", "qr01", "etQrCodeValue", "1001",
                "etSeqNoValue", "1", "etDirectURLValue", "");
        waitFor(() -> text(view, R.id.title).length() > 0);
        return view;
    }

    @Test
    public void qrCodeItemViewShowsItsEntryAndOpensItsParts() {
        QRCodeItemView view = itemView();
        assertEquals("의림지 QR 안내", text(view, R.id.title));
        assertTrue(text(view, R.id.text).startsWith("의림지는"));
        ImageView image = (ImageView) view.findViewById(R.id.image);
        assertNotNull(bitmapOf(image));
        // The second photo can't be had: it shows none, and the third still shows.
        view.findViewById(R.id.right_button).performClick();
        // right_button steps to the next photo. When a photo fails, the image is cleared rather
        // than left on the previous one.
        waitFor(() -> bitmapOf(image) == null);
        view.findViewById(R.id.right_button).performClick();
        waitFor(() -> bitmapOf(image) != null);
        ListView links = (ListView) view.findViewById(R.id.list);
        assertEquals(2, links.getAdapter().getCount());
        // The second link row opens its page under etURLValue.
        clickRow(links, 1);
        assertEquals("http://m.portal.example/uirimji.html", started(view).getStringExtra("etURLValue"));

        // The bottom-bar touches at x 60, 180 and 420 open the photos, the video address and the
        // reply list for sequence 1.
        touch(view, 60, 750);
        assertEquals("QRCodeImage", screenOf(started(view)));
        touch(view, 180, 750);
        assertEquals("http://m.media-host.example/video/1001-1.mp4", started(view).getStringExtra("etURLValue"));
        touch(view, 420, 750);
        Intent replies = started(view);
        assertEquals("QRCodeReplyList", screenOf(replies));
        assertEquals("1", replies.getStringExtra("etSeqNoValue"));

        // Clicking the text opens QRCodeText for qr01.
        view.findViewById(R.id.text).performClick();
        Intent text = started(view);
        assertEquals("QRCodeText", screenOf(text));
        assertEquals("qr01", text.getStringExtra("etIdValue"));
        // The long click is sent to the list's listener directly, with a freshly built row view,
        // and it opens QRCodeLink.
        links.getOnItemLongClickListener().onItemLongClick(links, links.getAdapter().getView(0, null, links), 0, 0);
        assertEquals("QRCodeLink", screenOf(started(view)));
    }

    /** The second photo of qr01 sits on a host that can't be reached. */
    @Test
    public void qrCodeImageShowsThePhotosOneAtATime() {
        // Tracing the touches on qr01's three photos: the first photo loads, a touch on the right
        // half (x 360) moves to the second, which fails and clears the image, and a second right
        // touch shows the third. A left touch (x 120) then steps back to the second photo, which
        // again shows nothing.
        QRCodeImage images = launch(QRCodeImage.class, "etIdValue", "qr01", "etQrCodeValue", "1001");
        ImageView image = (ImageView) images.findViewById(R.id.image);
        waitFor(() -> bitmapOf(image) != null);
        touch(images, 360, 400);
        waitFor(() -> bitmapOf(image) == null);
        touch(images, 360, 400);
        waitFor(() -> bitmapOf(image) != null);
        touch(images, 120, 400);
        assertNull(bitmapOf(image));
    }

    /** qr07's code has a space, and its location is a place name, not a map URL. */
    @Test
    public void aCodeWithASpaceShowsItsEntryAndPhoto() {
        QRCodeItemView view = launch(QRCodeItemView.class, "etIdValue", "qr07", "etQrCodeValue", "제천 01",
                "etSeqNoValue", "7", "etDirectURLValue", "");
        // An entry whose code contains a space still loads, with its title as the sign.
        waitFor(() -> text(view, R.id.title).equals("제천역 광장"));
        // A touch at (300, 750) tries to open the location on a map. Because the location is a
        // place name, a toast is shown instead.
        touch(view, 300, 750);
        assertEquals("야후 맵의 URL이 아니거나 잘목된 정보입니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The image screen loads qr07's photo with the same code.
        QRCodeImage images = launch(QRCodeImage.class, "etIdValue", "qr07", "etQrCodeValue", "제천 01");
        waitFor(() -> bitmapOf((ImageView) images.findViewById(R.id.image)) != null);
    }

    @Test
    public void qrCodeLinkAndTextShowTheEntry() {
        // The link screen lists qr01's links, and its first row opens the city tourism page.
        QRCodeLink link = launch(QRCodeLink.class, "etIdValue", "qr01", "etQrCodeValue", "1001");
        ListView list = listOnceFilled(link, R.id.list);
        assertEquals("제천시 관광", rowText(list, 0, R.id.list_txt_name));
        clickRow(list, 0);
        assertEquals("http://m.portal.example/jecheon.html", started(link).getStringExtra("etURLValue"));

        // The text screen shows the 소개 title and the same body text as the item view.
        QRCodeText text = launch(QRCodeText.class, "etIdValue", "qr01", "etQrCodeValue", "1001");
        waitFor(() -> text(text, R.id.title).equals("소개"));
        assertTrue(text(text, R.id.text).startsWith("의림지는"));
    }

    @Test
    public void aWrittenReplyShowsAfterTheListReloads() {
        // The row count before writing is kept so that the reloaded list can be checked for
        // exactly one more row.
        QRCodeReplyList replies = launch(QRCodeReplyList.class, "etIdValue", "qr01", "etQrCodeValue", "1001", "etSeqNoValue", "1");
        ListView list = listOnceFilled(replies, R.id.list);
        int before = list.getAdapter().getCount();
        replies.findViewById(R.id.write).performClick();
        // The write screen is built from the intent that the reply list started, and its name
        // field holds the entry id qr01.
        QRCodeReplyWrite write = Robolectric.buildActivity(QRCodeReplyWrite.class, started(replies)).setup().get();
        assertEquals("qr01", ((EditText) write.findViewById(R.id.name)).getText().toString());
        ((EditText) write.findViewById(R.id.text)).setText("폭포 소리가 시원해요");
        write.findViewById(R.id.send).performClick();
        // Sending finishes the write screen only after the post is done, so the test waits on
        // isFinishing before passing its result back.
        waitFor(write::isFinishing);
        reply(replies, write.getIntent(), write);
        waitFor(() -> ((ListView) replies.findViewById(R.id.list)).getAdapter() != null
                && ((ListView) replies.findViewById(R.id.list)).getAdapter().getCount() == before + 1);
        ListView reloaded = (ListView) replies.findViewById(R.id.list);
        // The new reply is the row at index before, the end of the reloaded list.
        assertEquals("폭포 소리가 시원해요", rowText(reloaded, before, R.id.list_txt_content));
    }
}
