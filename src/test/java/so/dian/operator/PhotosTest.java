/*
 * Exercises photo picking, viewing and uploading against a gallery built by the test itself. setUp
 * registers Gallery as the MediaStore provider and writes three real PNG files to external
 * storage, entering each as a row with its album and modification time. The web tests call the
 * bridge through Shell.call and feed the picker's result back to the WebActivity by hand. The
 * viewer tests open ImageBrowserActivity from the intent CommonModule started. Uploaded URLs and
 * served pictures are fetched back from the server and compared byte for byte with the files on
 * disk.
 */
package so.dian.operator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import server.StandInServer;
import so.dian.framework.activity.ImageBrowserActivity;
import so.dian.framework.activity.PickPhotoActivity;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.constant.BaseConstant;
import so.dian.framework.module.CommonModule;
import so.dian.framework.utils.ImgUtil;
import so.dian.framework.view.RoundProgressBar;
import uk.co.senab.photoview.PhotoView;

/** Photos: the page's uploadImage, the photo viewer and the page's file input, over a gallery the run fills. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    private StandInServer server;
    private File camera1;
    private File camera2;
    private File shot;

    @Before
    public void setUp() throws Exception {
        server = Shell.startServer();
        // The phone's storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the media authority, so the app's gallery queries reach this provider.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Newest first: Camera (camera1, camera2), then Screenshots (shot).
        camera1 = picture("Camera", "c1.png", 300, 40);
        // The modification times 300, 200 and 100 give the order; the pixel sizes 40, 20 and 30
        // only make the files' bytes differ.
        camera2 = picture("Camera", "c2.png", 200, 20);
        shot = picture("Screenshots", "s1.png", 100, 30);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadImagePicksAcrossAlbumsUploadsAndAnswersTheUrlsInTheOrderPicked() throws Exception {
        WebActivity web = Shell.openWeb(server.url() + "/web");
        AtomicReference<String> answer = Shell.call(web, "uploadImage", "{\"maxCount\":2}");
        ShadowActivity.IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
        PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, pick.intent).setup().get();

        AdapterView<?> albums = picker.findViewById(R.id.album_list);
        AdapterView<?> photos = picker.findViewById(R.id.photo_grid);
        ShadowLooper.idleMainLooper();
        View row = albums.getChildAt(0);
        assertEquals("Camera", ((TextView) row.findViewById(R.id.album_title)).getText().toString());
        // Camera holds two pictures and Screenshots one.
        assertEquals("2张", ((TextView) row.findViewById(R.id.album_count)).getText().toString());
        assertEquals("1张", ((TextView) albums.getChildAt(1).findViewById(R.id.album_count)).getText().toString());
        // The cover loads off the main thread, so the test waits until the view has a drawable.
        Shell.await(((ImageView) row.findViewById(R.id.album_cover))::getDrawable);

        // Screenshots, then its only photo, the shot.
        tap(albums, 1);
        tap(photos, 0);
        picker.onBackPressed();
        tap(albums, 0);
        // In Camera, newest first, position 1 is camera2; tapping camera1 at position 0 exceeds
        // the limit of 2 and is refused.
        tap(photos, 1);
        tap(photos, 0);
        assertEquals("最多只能选择2张", ShadowToast.getTextOfLatestToast());
        picker.findViewById(R.id.pick_photo_confirm).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // The result keeps the order the photos were picked in, not gallery order.
        assertEquals(Arrays.asList(shot.getPath(), camera2.getPath()), result.getStringArrayListExtra("images"));

        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, result);
        // The returned picks open a confirm dialog on the page.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming starts the upload, which reports its start and its end with toasts.
        confirm.performClick();
        assertEquals("正在上传，请稍后～", ShadowToast.getTextOfLatestToast());
        Shell.await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // The first image's progress ring is tagged with its index 0.
        RoundProgressBar ring = dialog.findViewById(R.id.grid_view_images).findViewWithTag(0);
        // The ring's maximum is the file's byte length, so progress counts bytes.
        assertEquals(shot.length(), ring.getMax());
        // After the upload, pressing the button again sends the answer to the page.
        confirm.performClick();

        JSONObject json = JSON.parseObject(answer.get());
        assertTrue(json.getBooleanValue("success"));
        assertEquals(2, json.getJSONArray("data").size());
        assertArrayEquals(bytes(shot), fetch(json.getJSONArray("data").getString(0)));
        // The URLs come in pick order, and each serves the bytes of the file picked.
        assertArrayEquals(bytes(camera2), fetch(json.getJSONArray("data").getString(1)));
    }

    @Test
    public void uploadImagePassesOverAnEmptyPathAndUploadsTheRest() throws Exception {
        WebActivity web = Shell.openWeb(server.url() + "/web");
        AtomicReference<String> answer = Shell.call(web, "uploadImage", "{\"maxCount\":2}");
        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        // An empty path comes first, and the shot follows it.
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", new ArrayList<>(Arrays.asList("", shot.getPath()))));
        Shell.await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The grid reuses the shot's cell for the empty path: its ring no longer answers to the shot's index.
        GridView grid = dialog.findViewById(R.id.grid_view_images);
        // Asking the adapter for position 0 with the cell at index 1 as convertView makes that
        // reuse happen.
        grid.getAdapter().getView(0, grid.getChildAt(1), grid);
        assertNull(grid.findViewWithTag(1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the shot was uploaded, so its URL comes first in the answer.
        assertArrayEquals(bytes(shot), fetch(JSON.parseObject(answer.get()).getJSONArray("data").getString(0)));
    }

    @Test
    public void browserImagesPagesFromIndexSavesTheOpusPhotoAndClosesOnTapOrSwipeUp() throws Exception {
        ArrayList<String> urls = new ArrayList<>();
        for (File f : new File[] {camera1, shot}) {
            // Each picture is served under its own file name.
            server.on("/p/" + f.getName(), call -> bytes(f));
            urls.add(server.url() + "/p/" + f.getName());
        }
        // Opens the viewer on the second URL, in "opus" mode.
        CommonModule.getInstance().browserImages(urls, 1, "opus");
        ImageBrowserActivity viewer = openViewer();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
        // With two images, the page indicator is shown.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.photoIndicator).getVisibility());

        viewer.findViewById(R.id.downloadView).performClick();
        // Saving ends with a media-scan broadcast, which the test waits for.
        Shell.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().orElse(null));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "xiaodian/images").listFiles();
        // The page shown at index 1 is the shot, and the saved file holds its bytes.
        assertArrayEquals(bytes(shot), bytes(saved[0]));

        PhotoView shown = (PhotoView) ((ViewPager) viewer.findViewById(R.id.viewPager)).getChildAt(0);
        Shell.await(shown::getDrawable);
        shown.setScale(2); // zoomed in, as a pinch leaves it, and dragged with one finger: no close
        // The finger moves 300 px up.
        swipe(viewer, 400, 100);
        assertFalse(viewer.isFinishing());
        shown.setScale(1); // zoomed out again: a swipe up closes
        swipe(viewer, 400, 100);
        assertTrue(viewer.isFinishing());

        // Index 0 and an empty mode this time.
        CommonModule.getInstance().browserImages(urls, 0, "");
        viewer = openViewer();
        ImageView photo = (ImageView) ((ViewPager) viewer.findViewById(R.id.viewPager)).getChildAt(0);
        Shell.await(photo::getDrawable);
        // Down and up at the same point make a tap.
        swipe(viewer, 235, 235);
        // The tap's close is not immediate, so the main looper is advanced a second before the
        // check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void savesAPhotoWhoseUrlHasNoExtension() throws Exception {
        server.on("/p/s1", call -> bytes(shot));
        // The URL has no file extension, and the save must still go through.
        CommonModule.getInstance().browserImages(new ArrayList<>(Arrays.asList(server.url() + "/p/s1")), 0, "opus");
        openViewer().findViewById(R.id.downloadView).performClick();
        Shell.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().orElse(null));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "xiaodian/images").listFiles();
        assertArrayEquals(bytes(shot), bytes(saved[0]));
    }

    @Test
    public void previewModeReturnsTheOriginalImageChoiceAndThePhotos() throws Exception {
        // A plain activity stands as the caller that receives the viewer's result.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(camera1.getPath(), shot.getPath()));
        CommonModule.getInstance().browserImages(paths, 0, "", true, false, 9, caller);
        // This form of browserImages starts the viewer for a result from the caller.
        Intent open = shadowOf(caller).getNextStartedActivityForResult().intent;
        ImageBrowserActivity viewer = Robolectric.buildActivity(ImageBrowserActivity.class, open).setup().get();

        viewer.findViewById(R.id.origin_layout).performClick();
        // The hint shows the combined size of both photos as ImgUtil formats it.
        String size = ImgUtil.formatFileSize(camera1.length() + shot.length());
        assertEquals("原图（共" + size + "）", ((TextView) viewer.findViewById(R.id.originImageHint)).getText().toString());
        // Confirming returns the original-image choice and the photo paths unchanged.
        viewer.findViewById(R.id.btnConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra("useOriginImage", false));
        assertEquals(paths, shadowOf(viewer).getResultIntent().getStringArrayListExtra("selectedPhotoList"));
    }

    @Test
    @Config(shadows = DeviceFileChooser.class)
    public void pagesFileInputGetsThePictureTappedInThePicker() throws Exception {
        WebActivity web = Shell.openWeb(server.url() + "/web");
        WebView webView = Shell.webView(web);
        AtomicReference<Uri[]> files = new AtomicReference<>();
        // The file list reaches the test through files::set; the chooser parameters are null.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, files::set, null);
        ShadowActivity.IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
        // The page's file input opens the same picker, under the photo request code.
        assertEquals(BaseConstant.REQUEST_CODE_PICK_PHOTO, pick.requestCode);
        PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, pick.intent).setup().get();

        ShadowLooper.idleMainLooper();
        tap(picker.findViewById(R.id.album_list), 0);
        // In this mode a single tap on camera2 picks it and finishes the picker.
        tap(picker.findViewById(R.id.photo_grid), 1);
        assertTrue(picker.isFinishing());
        shadowOf(web).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // parseResult turns the picker's result data into the single picked URI.
        assertArrayEquals(new Uri[] {Uri.fromFile(camera2)}, files.get());
    }

    private ImageBrowserActivity openViewer() {
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ImageBrowserActivity.class, open).setup().get();
    }

    private static void tap(AdapterView<?> list, int position) {
        // Idling first lets the adapter lay out its children before one is clicked.
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** A finger down at (160, fromY) and up at (160, toY): a tap when both are the same. */
    private static void swipe(Activity activity, float fromY, float toY) {
        // Down and up 50 ms apart, both at x 160.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, fromY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, toY, 0));
    }

    /** Writes a real picture into the phone's storage and enters it in the gallery (MediaStore). */
    private static File picture(String album, String name, long modified, int size) throws Exception {
        // The picture goes under DCIM in a folder named after its album.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album + "/" + name);
        file.getParentFile().mkdirs();
        // A black size-by-size PNG is encoded into the file.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        // The bucket id comes from the album name's hash, so pictures of one album share it.
        row.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(album.hashCode()));
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        // The gallery orders pictures by this value, newest first.
        row.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response body.
            return in.readAllBytes();
        }
    }

    /** The phone's media store as far as the gallery goes: one table of pictures, queried with SQL. */
    public static class Gallery extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lasts as long as the provider.
            db = SQLiteDatabase.create(null);
            // The columns carry MediaStore's names with no types, so any value is stored as given.
            db.execSQL("create table images (_data, bucket_id, bucket_display_name, date_modified)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order pass straight to SQLite, with no grouping.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the URI it was inserted under.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's WebView: a file chooser's result is the picked file in the result's data. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class DeviceFileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with data carrying a URI gives a one-element array; anything else
            // gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }
}
