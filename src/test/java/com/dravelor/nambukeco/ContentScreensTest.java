/*
 * Drives DetailView's child screens end to end against the stub server. detail launches a
 * DetailView and waits for its title, and open clicks a button, checks which screen was started
 * and builds that screen from the started intent. The tests then use AppTest's helpers to wait,
 * click rows and feed results back to the caller. Each test checks what a user would see: titles,
 * images, dialog messages, enabled buttons and playback state.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens DetailView opens for one content: photos, viewer, videos, map detail and travel talk. */
public class ContentScreensTest extends AppTest {

    /**
     * Passes the same extras forContent builds. A non-empty title is the only sign the load has
     * finished, so a content without a title would time out here.
     */
    static DetailView detail(String number) {
        DetailView view = launch(DetailView.class, "etContentTypeValue", "1", "etContentNumberValue", number,
                "etCategoryNumberValue", "", "etInfoNumberValue", "");
        waitFor(() -> ((TextView) view.findViewById(R.id.title)).getText().length() > 0);
        return view;
    }

    /**
     * Builds the real screen from the started intent, so the child sees exactly the extras its
     * caller sent.
     */
    static <T extends Activity> T open(Activity from, int buttonId, Class<T> screen) {
        from.findViewById(buttonId).performClick();
        Intent intent = started(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The viewer reports paging past either end through an alert dialog; this reads the newest
     * one.
     */
    static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aPhotoInTheGridOpensTheViewerAtItsPage() {
        PicturePicker picker = open(detail("1001"), R.id.picture_button, PicturePicker.class);
        waitFor(() -> ((GridView) picker.findViewById(R.id.gridview)).getAdapter() != null);
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        // The stub has three photos for 1001. Clicking index 1 must send picture index "1" and
        // finish the picker.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent viewerIntent = started(picker);
        assertEquals("1", viewerIntent.getStringExtra("etSelectPictureValue"));
        assertTrue(picker.isFinishing());

        // Built from the picker's intent, the viewer opens on index 1. One right click reaches
        // index 2, the last, and a second click only brings up the last-page dialog.
        TrafficLine viewer = Robolectric.buildActivity(TrafficLine.class, viewerIntent).setup().get();
        waitFor(() -> text(viewer, R.id.title).equals("용추폭포"));
        assertNotNull(((ImageView) viewer.findViewById(R.id.image)).getDrawable());
        viewer.findViewById(R.id.right_button).performClick();
        waitFor(() -> text(viewer, R.id.title).equals("의림지 겨울"));
        viewer.findViewById(R.id.right_button).performClick();
        assertEquals("가장 마지막 페이지입니다.", latestDialogMessage());

        ImageView image = (ImageView) viewer.findViewById(R.id.image);
        // A rightward drag of 250 pixels on the image goes back one photo, from index 2 to index
        // 1. Two left clicks then reach index 0 and the first-page dialog.
        viewer.onTouch(image, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
        viewer.onTouch(image, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 300, 300, 0));
        assertEquals("용추폭포", text(viewer, R.id.title));
        viewer.findViewById(R.id.left_button).performClick();
        viewer.findViewById(R.id.left_button).performClick();
        assertEquals("가장 첫 페이지입니다.", latestDialogMessage());
    }

    /** The first photo of 1003 sits on a host that can't be reached. */
    @Test
    public void aPhotoThatFailsToLoadLeavesTheOthersInTheirPlaces() {
        // 1003 has two photos. The grid keeps the failed one at position 0 with no bitmap rather
        // than dropping it.
        PicturePicker picker = open(detail("1003"), R.id.picture_button, PicturePicker.class);
        waitFor(() -> ((GridView) picker.findViewById(R.id.gridview)).getAdapter() != null);
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(null, bitmapOf((ImageView) grid.getAdapter().getView(0, null, grid)));
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

        TrafficLine viewer = Robolectric.buildActivity(TrafficLine.class, started(picker)).setup().get();
        waitFor(() -> text(viewer, R.id.title).equals("박달재 목각공원"));
        assertNotNull(bitmapOf((ImageView) viewer.findViewById(R.id.image)));
        // Paging left from index 1 shows the failed photo's title with an empty image view.
        viewer.findViewById(R.id.left_button).performClick();
        assertEquals("박달재 옛길", text(viewer, R.id.title));
        assertEquals(null, bitmapOf((ImageView) viewer.findViewById(R.id.image)));
    }

    static android.graphics.Bitmap bitmapOf(ImageView image) {
        // Null when the view has no drawable; any other drawable must be a BitmapDrawable for the
        // cast to succeed.
        return image.getDrawable() == null ? null : ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** A parameter takes the place of the category: its fields reach the server as they are. */
    @Test
    public void aParameterSelectsThePhotosOfItsCategory() {
        // Launched without DetailView, using parameter cat=2. The stub then returns one photo, and
        // a viewer given the same extras shows it at index 0.
        PicturePicker picker = launch(PicturePicker.class, "etContentTypeValue", "1", "etContentNumberValue", "1001",
                "etCategoryNumberValue", "2", "etInfoNumberValue", "", "etParameterValue", "cat=2");
        waitFor(() -> ((GridView) picker.findViewById(R.id.gridview)).getAdapter() != null);
        assertEquals(1, ((GridView) picker.findViewById(R.id.gridview)).getAdapter().getCount());
        TrafficLine viewer = launch(TrafficLine.class, "etContentTypeValue", "1", "etContentNumberValue", "1001",
                "etCategoryNumberValue", "2", "etInfoNumberValue", "", "etParameterValue", "cat=2", "etSelectPictureValue", "0");
        waitFor(() -> text(viewer, R.id.title).equals("의림지 겨울"));
    }

    @Test
    public void mediaListPlaysAVideoAndNamesTheNextScreen() {
        // The DetailView is kept so MediaList's reply can be fed back to it.
        DetailView view = detail("1001");
        MediaList media = open(view, R.id.media_button, MediaList.class);
        ListView list = listOnceFilled(media, R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second video. Its address must reach MediaPlay, whose VideoView is expected
        // to be started.
        clickRow(list, 1);
        Intent playIntent = started(media);
        assertEquals("http://m.media-host.example/video/1001-2.mp4", playIntent.getStringExtra("etMediaURLValue"));
        MediaPlay play = Robolectric.buildActivity(MediaPlay.class, playIntent).setup().get();
        assertEquals("http://m.media-host.example/video/1001-2.mp4",
                shadowOf((VideoView) play.findViewById(R.id.video1)).getVideoURIString());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf((VideoView) play.findViewById(R.id.video1)).getCurrentVideoState());

        // navi1 finishes MediaList with a menu name. reply returns it under MediaList's request
        // code, and DetailView then opens TrafficLine at picture 0 for the same content.
        media.findViewById(R.id.navi1).performClick();
        reply(view, media.getIntent(), media);
        Intent viewer = started(view);
        assertEquals("TrafficLine", screenOf(viewer));
        assertEquals("0", viewer.getStringExtra("etSelectPictureValue"));
        assertEquals("1001", viewer.getStringExtra("etContentNumberValue"));
    }

    @Test
    public void mapDetailShowsTheContentAndStreamsItsAudio() {
        // MapDetail takes its title, phone and photo from DetailView's parsed fields, so the
        // detail must have loaded first.
        DetailView view = detail("1002");
        MapDetail map = open(view, R.id.map_button, MapDetail.class);
        assertEquals("청풍문화재단지", text(map, R.id.title));
        assertEquals("043-647-7003", text(map, R.id.phone));
        waitFor(() -> bitmapOf((ImageView) map.findViewById(R.id.photo)) != null);

        Button mp3 = (Button) map.findViewById(R.id.mp3_button);
        // The button stays disabled while the file downloads and is enabled once playing starts; a
        // second click stops playback.
        mp3.performClick();
        assertFalse(mp3.isEnabled());
        waitFor(mp3::isEnabled);
        StreamingMediaPlayer player = streamerOf(map);
        assertTrue(player.getMediaPlayer().isPlaying());
        mp3.performClick();
        assertFalse(player.getMediaPlayer().isPlaying());
    }

    static StreamingMediaPlayer streamerOf(Activity activity) {
        try {
            // Reads MapDetail's private audioStreamer field by reflection; a missing field fails
            // the test.
            java.lang.reflect.Field field = activity.getClass().getDeclaredField("audioStreamer");
            field.setAccessible(true);
            return (StreamingMediaPlayer) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anInterruptedStreamIsNotPlayed() throws Exception {
        MapDetail map = launch(MapDetail.class, "etTitleValue", "", "etPhoneValue", "", "etContentValue", "",
                "etPhotoURLValue", "", "etMP3Value", "");
        Button button = (Button) map.findViewById(R.id.mp3_button);
        button.setEnabled(false);
        // The constructor ignores the status, stream and progress views, so null is passed for
        // them. The button is disabled first, as callers do.
        StreamingMediaPlayer player = new StreamingMediaPlayer(map, null, button, null, null);
        player.startStreaming("http://www.media-host.example/mp3/1001.mp3", 5208, 216);
        // Interrupting right after the start makes the fetch thread stop copying and skip
        // playback. The thread still enables the button, which is what the wait below relies on.
        player.interrupt();
        waitFor(button::isEnabled);
        assertFalse(player.getMediaPlayer().isPlaying());
    }

    @Test
    public void travelTalkReadsAPostAndReloadsAfterAWrite() {
        // Row 0 of 1001's talk list opens TravelTalkRead, whose date line joins the view count,
        // date and writer.
        TravelTalk talk = open(detail("1001"), R.id.talk_button, TravelTalk.class);
        ListView list = listOnceFilled(talk, R.id.list);
        clickRow(list, 0);
        TravelTalkRead read = Robolectric.buildActivity(TravelTalkRead.class, started(talk)).setup().get();
        waitFor(() -> text(read, R.id.title).equals("의림지 산책 좋아요"));
        assertEquals("조회:12 / 등록일:2026-10-01 / 글쓴이:여행자", text(read, R.id.date));

        // 1003 has no posts, so the list shows a single placeholder row that starts nothing when
        // clicked.
        TravelTalk empty = open(detail("1003"), R.id.talk_button, TravelTalk.class);
        ListView emptyList = listOnceFilled(empty, R.id.list);
        assertEquals("[소통의 공간, 즐거운 대화 여행토크]", HomeAndSearchTest.rowText(emptyList, 0, R.id.list_txt_name));
        clickRow(emptyList, 0);
        assertEquals(null, started(empty));

        TravelTalkWrite write = open(empty, R.id.write_button, TravelTalkWrite.class);
        ((EditText) write.findViewById(R.id.name)).setText("길손");
        ((EditText) write.findViewById(R.id.password)).setText("pw");
        ((EditText) write.findViewById(R.id.text)).setText("박달재 목각공원이 인상 깊었어요");
        // Sending finishes the write screen, and handing its result back reloads the list. The new
        // row shows the post's first ten characters, trailing space included, and the writer's
        // name.
        write.findViewById(R.id.send).performClick();
        waitFor(write::isFinishing);
        reply(empty, write.getIntent(), write);
        waitFor(() -> emptyList.getAdapter() != null
                && HomeAndSearchTest.rowText(emptyList, 0, R.id.list_txt_name).equals("박달재 목각공원이 "));
        assertEquals("길손", HomeAndSearchTest.rowText(emptyList, 0, R.id.list_txt_date));
    }
}
