/*
 * Robolectric tests that drive the discover tab's topic list, the topic screen, the reply and post
 * screens and the photo pickers against the API server, waiting with waitFor for each asynchronous
 * load before asserting. Data is seeded through call() and marked with a nanoTime tag, so each
 * test finds its own topics among those other tests leave on the same server. Album is a
 * ContentProvider that stores the picture rows photos() inserts and returns them to the pickers.
 * It has to be registered with setupContentProvider before photos() inserts anything. The small
 * static helpers (started, loaded, visibility, shows, drag) read or drive views for the tests.
 */
package com.selnolia.video.topic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolia.library.PhotoAlbum.imageloader.PhotoAlbumActivity;
import com.selnolia.video.AppTest;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.user.UserLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.selnolia.video.channel.ChannelTest.row;
import static com.selnolia.video.channel.ChannelTest.scroll;
import static com.selnolia.video.search.SearchTest.discoverTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Topics on the 发现 tab: the list, a topic's replies, replying and posting. */
@Config(qualifiers = "h1600dp")
public class TopicTest extends AppTest {

    /**
     * Date then hour and minute: four-digit year, two-digit month and day, a space, two-digit hour
     * and minute. String.matches needs the whole text to fit, so a time with seconds fails.
     */
    static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d";

    /**
     * Takes the next started intent off the shadow's queue, so a second call sees the one after
     * it; if nothing was started, getComponent() is reached on null and throws.
     */
    static String started(android.app.Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** The image a view shows, once it is a picture of the server's (64 x 36) and not a placeholder. */
    static boolean loaded(ImageView view) {
        // A placeholder either is not a BitmapDrawable or has another width, so only the server's
        // 64-pixel-wide picture counts as loaded.
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
    }

    /**
     * Throws if root has no view with this id; returns VISIBLE, INVISIBLE or GONE.
     */
    static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void discoverTabShowsKeywordsAndPagedTopics() throws Exception {
        logIn("test", "123456");
        // The nanoTime suffix keeps this run's topics apart from the same texts posted by earlier
        // runs or other tests.
        String tag = "t" + System.nanoTime();
        // Nine plain topics plus the picture topic make ten, the count the first page is awaited
        // at below.
        for (int i = 1; i <= 9; i++) {
            call("Topic/sendTopic", "context", tag + " " + i);
        }
        // Only img0 and img1 are sent, so the row's first image strip shows and the second stays
        // gone.
        call("Topic/sendTopic", "context", tag + " pictures", "img0", baseUrl() + "img/v1.png",
                "img1", baseUrl() + "img/v2.png");

        FrameMainActivity main = discoverTab();
        final View tab = main.findViewById(android.R.id.content);
        final ListView list = (ListView) main.findViewById(R.id.lTopic);
        // The keyword row loads apart from the list; a filled third keyword shows that it has
        // answered.
        waitFor(() -> rows(list) == 10 && text(tab, R.id.tSearch2).length() > 0);
        assertEquals("#音乐", text(tab, R.id.tSearch0));
        assertEquals("#游戏", text(tab, R.id.tSearch1));
        assertEquals("#吉他", text(tab, R.id.tSearch2));

        // Newest first: the picture topic, posted last, is row 0.
        final View first = row(list, 0);
        assertEquals(tag + " pictures", text(first, R.id.tContent));
        assertEquals("test", text(first, R.id.tNickName));
        assertTrue(text(first, R.id.tTime).matches(TIME));
        assertEquals("0", text(first, R.id.tTalkNum));
        assertEquals("0", text(first, R.id.tLikeNum));
        assertEquals(View.VISIBLE, visibility(first, R.id.rLImg1));
        assertEquals(View.GONE, visibility(first, R.id.rLImg2));
        // Both thumbnails must hold the 64-wide server picture, and the avatar must hold some
        // drawable.
        waitFor(() -> loaded((ImageView) first.findViewById(R.id.iImg0)) && loaded((ImageView) first.findViewById(R.id.iImg1))
                && ((ImageView) first.findViewById(R.id.iHeadFace)).getDrawable() != null);
        // Row 1 is tag 9, which has no images, so its whole image area is gone.
        assertEquals(View.GONE, visibility(row(list, 1), R.id.lLimg));

        // a thumbnail shows the big image; a tap on it closes it
        first.findViewById(R.id.rLImg1).performClick();
        final ImageView big = (ImageView) main.findViewById(R.id.iImgBig);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rLImgBig).getVisibility());
        waitFor(() -> loaded(big));
        big.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.rLImgBig).getVisibility());

        // the next page holds the older topics, none twice
        assertEquals(tag + " 1", text(row(list, 9), R.id.tContent));
        // Row 9 held tag 1, the oldest of the ten, so the first page ended exactly at this test's
        // first post before the next page is fetched.
        loadMore(list);
        assertTrue(rows(list) > 10);
        // Set.add returns false on a repeat, so a topic shown on both pages fails the assertion.
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < rows(list); i++) {
            assertTrue(shown.add(text(cell(list, i), R.id.tContent)));
        }
    }

    @Test
    public void topicShowsNumberedRepliesAndBothListsReloadAfterAReply() throws Exception {
        logIn("小明", "123456");
        String tag = "r" + System.nanoTime();
        call("Topic/sendTopic", "context", tag);
        // Page 0 with one row is the newest topic on the server, the one just sent; its id is
        // needed for the replies and to match the opened intent.
        String id = call("Topic/lists", "page", "0", "row", "1").getJSONArray("list").getJSONObject(0).getString("id");
        call("Topic/sendTalk", "topic_id", id, "context", tag + " a");
        call("Topic/sendTalk", "topic_id", id, "context", tag + " b");
        // Clears the login so that the later tap on the reply bar meets a logged-out user.
        YZMApplication.getInstance().clearLoginInfo(RuntimeEnvironment.getApplication());

        FrameMainActivity main = discoverTab();
        final ListView list = (ListView) main.findViewById(R.id.lTopic);
        // Waits until the tagged topic leads the list; the talk count then reflects the two
        // replies.
        waitFor(() -> rows(list) > 0 && text(row(list, 0), R.id.tContent).equals(tag));
        assertEquals("2", text(row(list, 0), R.id.tTalkNum));
        // The list now holds more than one page, which the check after the reply depends on.
        loadMore(list);

        list.performItemClick(row(list, 0), 1, list.getItemIdAtPosition(1));
        Intent open = shadowOf(main).getNextStartedActivity();
        // The list hands the whole topic to the detail screen as a JSON string under "topicObj".
        assertEquals(id, new JSONObject(open.getStringExtra("topicObj")).getString("id"));
        TopicInfoActivity info = Robolectric.buildActivity(TopicInfoActivity.class, open).setup().get();
        assertEquals("小明", ((TextView) info.findViewById(R.id.tNickName)).getText().toString());
        assertEquals(tag, ((TextView) info.findViewById(R.id.tContent)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.lLimg).getVisibility());
        final ListView replies = (ListView) info.findViewById(R.id.lReply);
        waitFor(() -> rows(replies) == 2);
        // Replies are numbered newest first: #1 is the later reply, b.
        assertEquals("#1", text(row(replies, 0), R.id.tVLou));
        assertEquals(tag + " b", text(row(replies, 0), R.id.tVContent));
        assertEquals("#2", text(row(replies, 1), R.id.tVLou));
        assertEquals(tag + " a", text(row(replies, 1), R.id.tVContent));
        assertEquals("小明", text(row(replies, 1), R.id.tVUsername));
        assertTrue(text(row(replies, 1), R.id.tVTime).matches(TIME));
        // With only two replies there is no further page, so loading more leaves the count at 2.
        loadMore(replies);
        assertEquals(2, rows(replies));

        // a reply needs a login
        info.findViewById(R.id.rLTalk).performClick();
        // Still logged out, so the tap starts the login screen instead of the reply screen.
        assertEquals(UserLoginActivity.class.getName(), started(info));
        logIn("test", "123456");
        info.findViewById(R.id.rLTalk).performClick();
        Intent reply = shadowOf(info).getNextStartedActivity();
        // The reply screen gets only the topic's id, under "id".
        assertEquals(id, reply.getStringExtra("id"));
        final TopicReplyActivity replying = Robolectric.buildActivity(TopicReplyActivity.class, reply).setup().get();
        ((EditText) replying.findViewById(R.id.eTContent)).setText(tag + " c");
        replying.findViewById(R.id.bRight).performClick();
        // One send must finish the reply screen and reload both lists: the new reply on top of
        // three, and the topic's talk count now 3.
        waitFor(() -> replying.isFinishing() && rows(replies) == 3 && text(row(replies, 0), R.id.tVContent).equals(tag + " c")
                && rows(list) > 0 && text(row(list, 0), R.id.tTalkNum).equals("3"));
        assertEquals("test", text(row(replies, 0), R.id.tVUsername));
        assertEquals(tag + " a", text(row(replies, 2), R.id.tVContent));
        // The list held two pages before; ten rows or fewer shows it was replaced by a fresh first
        // page.
        assertTrue(rows(list) <= 10); // the first page again, not added to the second

        // a topic that is not JSON closes the screen
        Intent broken = new Intent().putExtra("topicObj", "{");
        assertTrue(Robolectric.buildActivity(TopicInfoActivity.class, broken).setup().get().isFinishing());
    }

    @Test
    public void postingATopicNeedsLoginThenLeadsTheList() throws Exception {
        // No login is made here; the tSend tap below checks that posting then leads to the login
        // screen.
        FrameMainActivity main = discoverTab();
        final ListView list = (ListView) main.findViewById(R.id.lTopic);
        waitFor(() -> rows(list) > 0);
        main.findViewById(R.id.tSend).performClick();
        assertEquals(UserLoginActivity.class.getName(), started(main));

        logIn("test", "123456");
        main.findViewById(R.id.iSend).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicSendActivity.class.getName(), open.getComponent().getClassName());
        final TopicSendActivity send = Robolectric.buildActivity(TopicSendActivity.class, open).setup().get();
        final ViewGroup content = (ViewGroup) send.findViewById(android.R.id.content);
        // The loading view is added to the content frame as an extra child, so this bare count
        // tells whether it is up.
        int bare = content.getChildCount();

        // nothing typed: the server's message, the screen stays
        send.findViewById(R.id.tSend).performClick();
        // An empty text is refused with the server's message; no loading view remains and the
        // screen stays open.
        waitFor(() -> "请输入内容".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(bare, content.getChildCount());
        assertFalse(send.isFinishing());

        String tag = "p" + System.nanoTime();
        ((EditText) send.findViewById(R.id.eContext)).setText(tag);
        send.findViewById(R.id.tSend).performClick();
        // Right after the tap, before the answer arrives, the loading view is one extra child.
        assertEquals(bare + 1, content.getChildCount()); // the loading view
        waitFor(() -> send.isFinishing() && rows(list) > 0 && text(row(list, 0), R.id.tContent).equals(tag));
        assertEquals(View.GONE, visibility(row(list, 0), R.id.lLimg));
    }

    @Test
    public void pullDownReloadsTheFirstPage() throws Exception {
        logIn("test", "123456");
        // Twenty topics fill two pages of ten; f20 is the newest.
        for (int i = 1; i <= 20; i++) {
            call("Topic/sendTopic", "context", "f" + i);
        }
        FrameMainActivity main = discoverTab();
        final ListView list = (ListView) main.findViewById(R.id.lTopic);
        waitFor(() -> rows(list) == 10);
        loadMore(list);
        // After one load-more both pages are shown, so a reload has to drop back to ten.
        assertEquals(20, rows(list));
        scroll(list, -1);

        answerNext("Topic/lists", null, 500);
        drag(list, 10, 400); // pull down, then at once scroll on while the first page comes
        drag(list, 1000, -600);
        // The pull reloads page one, and the scroll during the reload must not add a second page:
        // ten rows, f20 first.
        waitFor(() -> rows(list) == 10 && text(row(list, 0), R.id.tContent).equals("f20"));

        failNext("Topic/lists");
        drag(list, 10, 400);
        // A failed reload shows the error toast instead of leaving the list as it was.
        waitFor(() -> "出错了".equals(ShadowToast.getTextOfLatestToast()));
        // Adapter position 0 is the pull header; a first child of height 0 means it has closed
        // again after the error.
        assertEquals(0, ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).getLayoutParams().height);
    }

    /** Drags a finger on the list from y by dy (down when dy > 0) and lets go. */
    private static void drag(ListView list, int y, int dy) {
        // All events share the down time t; moves come 20 ms apart and the lift at 220 ms.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten equal steps in integer arithmetic: drag(list, 10, 400) moves through 50, 90 …
            // 410, and drag(list, 1000, -600) through 940 … 400.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE, 100, y + dy * step / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    @Test
    public void aFailedUploadOrPostCanBeSentAgainAndPostsOnce() throws Exception {
        logIn("test", "123456");
        // Built with no intent, as a screen opened directly and not from the list.
        final TopicSendActivity send = Robolectric.buildActivity(TopicSendActivity.class).setup().get();
        final ViewGroup content = (ViewGroup) send.findViewById(android.R.id.content);
        final int bare = content.getChildCount();
        String tag = "u" + System.nanoTime();
        ((EditText) send.findViewById(R.id.eContext)).setText(tag);
        // Paths from the repository are handed over as the album's result would be, so no picker
        // is needed.
        send.showSelectedImages(Arrays.asList("stubs/apiserver/img/v1.png", "stubs/apiserver/img/v2.png")); // as the album does

        // the uploads fail: their message, and the loading view goes
        failNext("Topic/sendImage");
        // One failure per image, since each upload is its own request; each failure toasts, hence
        // two toasts.
        failNext("Topic/sendImage");
        send.findViewById(R.id.tSend).performClick();
        waitFor(() -> content.getChildCount() == bare && ShadowToast.shownToastCount() == 2);
        assertEquals("出错了", ShadowToast.getTextOfLatestToast());

        // the uploads pass but the post fails; sent once more, it posts once, with the two photos
        failNext("Topic/sendTopic");
        send.findViewById(R.id.tSend).performClick();
        waitFor(() -> content.getChildCount() == bare && ShadowToast.shownToastCount() == 3);
        assertFalse(send.isFinishing());
        // The second send must post just once; the server is queried below to count posts.
        send.findViewById(R.id.tSend).performClick();
        waitFor(() -> send.isFinishing());
        int posts = 0;
        // The newest ten topics on the server; the tagged post must be among them exactly once.
        JSONArray topics = call("Topic/lists", "page", "0", "row", "10").getJSONArray("list");
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = topics.getJSONObject(i);
            if (topic.getString("context").equals(tag)) {
                posts++;
                // Two photos fill img_0 and img_1 and leave img_2 null.
                assertFalse(topic.isNull("img_1"));
                assertTrue(topic.isNull("img_2"));
            }
        }
        assertEquals(1, posts);
    }

    /** Stands in for the device's MediaStore: the picture rows the test inserts, for files it writes. */
    public static class Album extends ContentProvider {
        /**
         * One Object[] per insert, in the cursor's column order DATA, MIME_TYPE, DATE_MODIFIED.
         */
        private final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_MODIFIED});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A value the caller did not put becomes null, so the gone row has only its path.
            rows.add(new Object[] {values.get(MediaStore.Images.Media.DATA), values.get(MediaStore.Images.Media.MIME_TYPE),
                    values.get(MediaStore.Images.Media.DATE_MODIFIED)});
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Writes the server's pictures of these names into dir and adds them to the album. */
    static File photos(File dir, String... names) throws Exception {
        // Files.copy below throws if the target exists, so each name can be written only once per
        // folder.
        dir.mkdirs();
        for (String name : names) {
            File file = new File(dir, name + ".png");
            Files.copy(new File("stubs/apiserver/img/" + name + ".png").toPath(), file.toPath());
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, file.getPath());
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // lastModified is in milliseconds; dividing by 1000 gives the seconds MediaStore's
            // DATE_MODIFIED holds.
            row.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        return dir;
    }

    /**
     * Depth-first: true once any TextView in the tree shows exactly text.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void albumShowsPicturesOfEitherCaseOnlyAndSkipsAFolderItCannotList() throws Exception {
        // With storage removed, the album scans no folders, and the bar tap must still not fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PhotoAlbumActivity none = Robolectric.buildActivity(PhotoAlbumActivity.class).setup().get();
        none.findViewById(R.id.id_bottom_ly).performClick(); // no folders scanned: the bar opens nothing
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider is registered under MediaStore's authority before any insert, or the rows
        // go nowhere.
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
        File root = Environment.getExternalStorageDirectory();
        // A row for a path in a folder that does not exist on disk; the album must pass it over.
        ContentValues gone = new ContentValues(); // the media index still lists a folder now deleted
        gone.put(MediaStore.Images.Media.DATA, new File(root, "Gone/v1.png").getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gone);
        // Travel ends with v1.png, v2.png, V3.PNG, a text file and a subfolder; the count of 3
        // means both cases of .png count and the other two entries do not.
        File travel = photos(new File(root, "Pictures/Travel"), "v1", "v2");
        Files.copy(new File("stubs/apiserver/img/v3.png").toPath(), new File(travel, "V3.PNG").toPath());
        Files.write(new File(travel, "notes.txt").toPath(), new byte[] {1});
        new File(travel, "old").mkdir();

        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class).setup().get();
        final GridView photos = (GridView) album.findViewById(R.id.id_gridView);
        waitFor(() -> photos.getAdapter() != null);
        assertEquals(3, photos.getAdapter().getCount());
        assertEquals("3张", text(album.findViewById(android.R.id.content), R.id.id_total_count));
    }

    @Test
    public void postingATopicWithPhotosFromTheAlbum() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the folder screen only toasts its message.
        Robolectric.buildActivity(TopicPhotoActivity.class).setup();
        assertEquals("暂无外部存储", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
        File root = Environment.getExternalStorageDirectory();
        File camera = photos(new File(root, "DCIM/Camera"), "v1", "v2");
        // V5.PNG is never inserted into the album, yet Camera counts 3, so the count comes from
        // the files in the folder; Travel has v3, v4 and banner.
        Files.copy(new File(camera, "v1.png").toPath(), new File(camera, "V5.PNG").toPath()); // counted in any case
        photos(new File(root, "Pictures/Travel"), "v3", "v4", "banner");

        logIn("test", "123456");
        FrameMainActivity main = discoverTab();
        final ListView list = (ListView) main.findViewById(R.id.lTopic);
        waitFor(() -> rows(list) > 0);
        main.findViewById(R.id.rLSend).performClick();
        final TopicSendActivity send = Robolectric.buildActivity(TopicSendActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String tag = "a" + System.nanoTime();
        ((EditText) send.findViewById(R.id.eContext)).setText(tag);

        // the album's folders, the camera first
        send.findViewById(R.id.rLimgs).performClick();
        Intent pick = shadowOf(send).getNextStartedActivity();
        assertEquals("TopicSendActivity", pick.getStringExtra("class"));
        TopicPhotoActivity folders = Robolectric.buildActivity(TopicPhotoActivity.class, pick).setup().get();
        final GridView grid = (GridView) folders.findViewById(R.id.photoce_id);
        // The two folders that hold pictures, Camera and Travel.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        scroll(grid, -1);
        assertEquals("/Camera", text(grid.getChildAt(0), R.id.photo_showName));
        assertEquals("3张", text(grid.getChildAt(0), R.id.photo_showCount));
        assertEquals("/Travel", text(grid.getChildAt(1), R.id.photo_showName));
        assertEquals("3张", text(grid.getChildAt(1), R.id.photo_showCount));
        // Tapping Camera, at index 0, opens the album for that folder.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(folders).getNextStartedActivity();
        // The album receives the folder's path under "Path".
        assertEquals(camera.getPath(), open.getStringExtra("Path"));

        // the tapped folder's photos, drawn by the album's image loader; one is chosen
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, open).setup().get();
        final GridView photos = (GridView) album.findViewById(R.id.id_gridView);
        waitFor(() -> photos.getAdapter() != null);
        assertEquals(3, photos.getAdapter().getCount());
        scroll(photos, -1);
        final ImageView photo = (ImageView) photos.getChildAt(1).findViewById(R.id.id_item_image);
        waitFor(() -> loaded(photo));
        photo.performClick();
        // The image view's tag holds the file path, used below to compare bytes with what was
        // uploaded.
        String first = (String) photo.getTag(); // the path the album's loader drew

        // the bottom bar's folder list switches to the other folder; a second one is chosen
        album.findViewById(R.id.id_bottom_ly).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView dirs = (ListView) popup.getContentView().findViewById(R.id.id_list_dir);
        // Index 1 in the popup is Travel, the other folder.
        View other = dirs.getAdapter().getView(1, null, dirs);
        assertEquals("/Travel", text(other, R.id.id_dir_item_name));
        assertEquals("3张", text(other, R.id.id_dir_item_count));
        dirs.performItemClick(other, 1, 1);
        assertFalse(popup.isShowing());
        assertEquals("/Travel", text(album.findViewById(android.R.id.content), R.id.id_choose_dir));
        assertEquals(3, photos.getAdapter().getCount());
        scroll(photos, -1);
        ImageView second = (ImageView) photos.getChildAt(0).findViewById(R.id.id_item_image);
        second.performClick();
        album.findViewById(R.id.button_go_send).performClick();
        // Sending from the album finishes both the album and the folder screen and returns two
        // paths to the post screen.
        assertTrue(album.isFinishing() && folders.isFinishing());
        assertEquals(View.VISIBLE, send.findViewById(R.id.tImgNum).getVisibility());
        assertEquals("2", ((TextView) send.findViewById(R.id.tImgNum)).getText().toString());

        // sending uploads both photos and posts the topic with them; it leads the list
        send.findViewById(R.id.tSend).performClick();
        waitFor(() -> send.isFinishing() && rows(list) > 0 && text(row(list, 0), R.id.tContent).equals(tag));
        // A dialog whose views include the text 发布成功 is shown after posting.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发布成功"));
        final View posted = row(list, 0);
        assertEquals(View.GONE, visibility(posted, R.id.rLImg2));
        waitFor(() -> loaded((ImageView) posted.findViewById(R.id.iImg0)) && loaded((ImageView) posted.findViewById(R.id.iImg1)));
        list.performItemClick(posted, 1, list.getItemIdAtPosition(1));
        JSONObject topic = new JSONObject(shadowOf(main).getNextStartedActivity().getStringExtra("topicObj"));
        // Arrays use identity equality, so each picture's bytes become a string; sets make the
        // upload order irrelevant.
        Set<String> sent = new HashSet<>(), chosen = new HashSet<>();
        for (String url : new String[] {topic.getString("img_0"), topic.getString("img_1")}) {
            // The bytes the server serves for each posted URL.
            sent.add(Arrays.toString(new URL(url).openStream().readAllBytes()));
        }
        chosen.add(Arrays.toString(Files.readAllBytes(new File(first).toPath())));
        chosen.add(Arrays.toString(Files.readAllBytes(new File((String) second.getTag()).toPath())));
        // The server must hold exactly the two chosen files' contents.
        assertEquals(chosen, sent);
    }
}
