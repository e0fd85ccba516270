/*
 * Runs the event join flow in Robolectric: the Event screen's join button starts
 * UploadImageActivity, which gets a photo from the camera path or from PictureList, then copies,
 * turns, shrinks and uploads it and hands a result back to Event. CameraStandIn takes the media
 * store's place, so the activity's query and delete reach a static list of files the test wrote
 * with photo(). That list is shared by every provider instance and every test, so a test that
 * needs an empty store clears it first. Uploaded bytes are fetched back over HTTP from the uploads
 * path and compared with the file on disk. NATIVE graphics mode gives Bitmap, Canvas and JPEG
 * compression real pixels.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static com.dravelor.nambukeco.ContentScreensTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Event, UploadImageActivity and PictureList. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventUploadTest extends AppTest {

    /** Stands in for the device's camera and media store: the photo it took is the newest row. */
    public static class CameraStandIn extends ContentProvider {
        /**
         * Index i holds the photo reported with row id i + 1, and photos added later come last.
         */
        static final List<File> photos = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Values go into each row by position, so the projection must name three columns in the
         * order path, id, time. MatrixCursor.addRow rejects an array whose length differs from the
         * column count. With two photos the rows are (path0, 1, 1000) and (path1, 2, 1001).
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < photos.size(); i++) {
                cursor.addRow(new Object[] {photos.get(i).getAbsolutePath(), i + 1, 1000L + i});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The id is parsed from the text after the first '=', so a selection ending in "=2"
            // removes photos.get(1). Any non-digit after '=' throws NumberFormatException.
            // Removing by index shifts the ids of later photos down by one.
            int id = Integer.parseInt(selection.substring(selection.indexOf('=') + 1));
            photos.remove(id - 1);
            return 1;
        }

        /**
         * The remaining provider operations return no type, no inserted uri and no updated rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** A 320x160 JPEG whose EXIF says it was taken turned by 90 degrees. */
    static File photo(String path) throws Exception {
        File file = new File(path);
        // Creates the missing /sdcard subfolders so that the FileOutputStream can open the file.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(0xff2e7d32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is set on the JPEG that was already written, and saveAttributes
        // rewrites the file in place.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    /**
     * The activity is built from the intent Event started, so it sees the user, event, content and
     * point extras that were checked just before.
     */
    static UploadImageActivity uploadFromEvent(Event event) {
        event.findViewById(R.id.join_button).performClick();
        Intent intent = started(event);
        assertEquals("UploadImageActivity", screenOf(intent));
        assertTrue(intent.hasExtra("etUserIdValue") && intent.hasExtra("etEventIdValue")
                && intent.hasExtra("etContentNumberValue") && intent.hasExtra("etNotPointValue"));
        return Robolectric.buildActivity(UploadImageActivity.class, intent).setup().get();
    }

    static Object field(Object object, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field inherited from a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static byte[] uploaded(String name) throws Exception {
        // Reads every byte stored under the uploads path for the given name, and
        // try-with-resources closes the stream.
        try (InputStream in = new URL("http://shop.example/uploads/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aCameraPhotoIsTurnedUploadedAndRegisteredForTheEvent() throws Exception {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new CameraStandIn());
        Event event = launch(Event.class);
        UploadImageActivity upload = uploadFromEvent(event);
        upload.findViewById(R.id.camera_button).performClick();
        Intent camera = started(upload);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The nanoTime stamp keeps this photo's name apart from files written by earlier runs.
        File taken = photo("/sdcard/DCIM/Camera/event-" + System.nanoTime() + ".jpg");
        CameraStandIn.photos.add(taken);
        // The result carries an empty Intent, so the activity has to find the photo through the
        // media store and not through the result data.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The copy and upload finish later, so the test polls until the activity is finishing.
        waitFor(upload::isFinishing);

        // After copying, the original file and its media-store row are both deleted.
        assertFalse(taken.exists());
        assertTrue(CameraStandIn.photos.isEmpty());
        String copy = text(upload, R.id.filename);
        assertTrue(copy.contains("/myFolder/"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.picture_image)).getDrawable()).getBitmap();
        // A 320x160 photo turned by 90 degrees is 160x320; shown at 10x20, it is scaled down 16
        // times.
        assertEquals(20, shown.getHeight());
        assertEquals(10, shown.getWidth());
        // Nothing was typed, so title and content hold the same default text.
        assertEquals("스토리 앨범", field(upload, "titleString"));
        assertEquals("스토리 앨범", field(upload, "contentString"));
        String kept = (String) field(upload, "picture1FileNameString");
        assertEquals(field(upload, "cameraUploadFileName"), kept);
        // The bytes on the server match the copy under myFolder; the original has already been
        // deleted.
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(copy).toPath()), uploaded(kept));

        assertEquals("REFRESH", resultOf(upload).getStringExtra("rtReturnValue"));
        // reply hands the upload screen's result to Event as the answer to the intent that started
        // it, and Event then shows its status text.
        reply(event, upload.getIntent(), upload);
        assertEquals("이벤트 참여가 등록되었습니다.", text(event, R.id.status));
    }

    @Test
    public void aCameraPhotoMissingFromTheMediaStoreIsReported() {
        // The static list may still hold photos from an earlier test; without clearing it, the
        // query would find one of them.
        CameraStandIn.photos.clear();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new CameraStandIn());
        UploadImageActivity upload = uploadFromEvent(launch(Event.class));
        upload.findViewById(R.id.camera_button).performClick();
        shadowOf(upload).receiveResult(started(upload), Activity.RESULT_OK, new Intent());
        // With an empty store the activity reports FileNotFoundException in a toast and stays
        // open.
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("FileNotFoundException"));
        assertFalse(upload.isFinishing());
    }

    @Test
    public void exifOrientationsTurnByTheirDegrees() {
        UploadImageActivity upload = launch(UploadImageActivity.class);
        // Each rotate tag maps to its degrees, while a flip, which is no rotation, maps to 0.
        assertEquals(90, upload.exifOrientationToDegrees(ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals(180, upload.exifOrientationToDegrees(ExifInterface.ORIENTATION_ROTATE_180));
        assertEquals(270, upload.exifOrientationToDegrees(ExifInterface.ORIENTATION_ROTATE_270));
        assertEquals(0, upload.exifOrientationToDegrees(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
    }

    @Test
    public void aPictureFromTheListIsTheOneUploaded() throws Exception {
        String stamp = String.valueOf(System.nanoTime());
        // Three files: the one picked, a thumbnail under .thumbnails that the list must leave out,
        // and three bytes that are no JPEG. The list still has to fill while that last file is
        // present.
        File picked = photo("/sdcard/Pictures/pick-" + stamp + ".jpg");
        File thumbnail = photo("/sdcard/DCIM/.thumbnails/thumb-" + stamp + ".jpg");
        java.nio.file.Files.write(new File("/sdcard/Pictures/unreadable-" + stamp + ".jpg").toPath(), new byte[] {1, 2, 3});
        UploadImageActivity upload = uploadFromEvent(launch(Event.class));
        upload.findViewById(R.id.picture_image).performClick();
        Intent listIntent = started(upload);
        PictureList pictures = Robolectric.buildActivity(PictureList.class, listIntent).setup().get();
        GridView grid = (GridView) pictures.findViewById(R.id.gridview);
        List<?> files = (List<?>) field(pictures, "fileNameList");
        // The grid fills after setup, so the test waits until the adapter holds one cell for each
        // listed file.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == files.size());
        assertTrue(files.contains(picked.getAbsolutePath()));
        assertFalse(files.contains(thumbnail.getAbsolutePath()));
        int position = files.indexOf(picked.getAbsolutePath());
        // A real cell view at the picked file's position is passed, as a user's tap would supply
        // it.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        assertEquals(picked.getAbsolutePath(), resultOf(pictures).getStringExtra("rtFileNameValue"));

        reply(upload, listIntent, pictures);
        assertEquals(picked.getAbsolutePath(), text(upload, R.id.filename));
        ((EditText) upload.findViewById(R.id.title)).setText("박달재");
        ((EditText) upload.findViewById(R.id.content)).setText("목각공원");
        upload.findViewById(R.id.upload_button).performClick();
        waitFor(upload::isFinishing);
        assertEquals("REFRESH", resultOf(upload).getStringExtra("rtReturnValue"));
        // The picture list path keeps the uploaded name in cameraUploadFileName, and the server's
        // bytes equal the picked file's.
        assertArrayEquals(java.nio.file.Files.readAllBytes(picked.toPath()),
                uploaded((String) field(upload, "cameraUploadFileName")));
    }
}
