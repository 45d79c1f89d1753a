/*
 * Tests changing the head picture. The profile opens a chooser dialog, and each of its buttons
 * starts another app for a result: camera, album, then crop. The first test feeds these results
 * back with receiveResult in the order the profile starts them. The camera result only reaches a
 * cancelled crop. The album result leads to a crop answer, an upload spinner and a reloaded head
 * in the user centre. The second test grants nothing at first and checks each stop message in
 * turn.
 */
package com.selnolia.video.user;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 36: change the head picture from the album or the camera, through the crop, to the upload. */
public class ProfileHeadPictureTest extends AccountBase {
    /**
     * Opens the chooser from the head-face row and clicks the given button in the most recently
     * shown dialog.
     */
    private static void tapInChooser(UserEditActivity profile, int button) {
        tap(profile, R.id.rLHeadFace);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(button).performClick();
    }

    /** The request the profile started for another app's result (album, camera or crop). */
    private static ShadowActivity.IntentForResult request(Activity profile, String action) {
        // Takes the next started-for-result intent, so each call uses up one request and calls
        // must follow the order the profile starts them.
        ShadowActivity.IntentForResult next = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(action, next.intent.getAction());
        return next;
    }

    @Test
    public void albumOrCameraThenCropUploadsTheNewHead() throws Exception {
        // Grants the three permissions and mounts storage first, so neither the permission alerts
        // nor the no-card toast cut into this flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] user = newUser();
        final FrameMainActivity main = mainScreenAs(user[0], "123456");
        UserEditActivity profile = openProfile(main);
        // A 300x200 bitmap stands in for the camera thumbnail, returned in the data extra.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);

        // Camera: its thumbnail goes to the crop; the crop is left with "back".
        tapInChooser(profile, R.id.take_camera_btn);
        ShadowActivity.IntentForResult camera = request(profile, MediaStore.ACTION_IMAGE_CAPTURE);
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // The camera result must lead straight to a crop request.
        ShadowActivity.IntentForResult crop = request(profile, "com.android.camera.action.CROP");
        // Cancelling the crop leaves the profile open with no upload, so the album path can follow
        // on the same screen.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);

        // Album: a picked image (content URI), the crop's 150x150 answer, then the upload.
        tapInChooser(profile, R.id.take_poto_btn);
        ShadowActivity.IntentForResult album = request(profile, Intent.ACTION_GET_CONTENT);
        assertEquals("image/*", album.intent.getType());
        // A content URI backed by a real image file, so the profile can read the picked picture
        // through its content resolver.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile.getContentResolver()).registerInputStream(picked,
                new FileInputStream(new File("stubs/apiserver/img/head.png")));
        shadowOf(profile).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop = request(profile, "com.android.camera.action.CROP");
        // The crop is asked for a 150x150 output, and its data URI points to a non-empty local
        // file copied from the picked stream.
        assertEquals(150, crop.intent.getIntExtra("outputX", 0));
        assertEquals(150, crop.intent.getIntExtra("outputY", 0));
        assertTrue(new File(crop.intent.getData().getPath()).length() > 0);
        // Returns a 150x150 bitmap as the crop's result, which starts the upload.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        ArrayList<View> spinner = new ArrayList<>();
        // Exactly one view showing the uploading text means the progress spinner is shown once.
        profile.getWindow().getDecorView().findViewsWithText(spinner, "正在上传头像", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, spinner.size());
        waitFor(profile::isFinishing);
        // The user centre reloads User/getUserInfo and shows the uploaded head.
        waitFor(() -> image(row(main, 0), R.id.iVHeadFace).contains("/upload/"));
    }

    @Test
    public void missingPermissionsOrCardStopWithTheirMessages() throws Exception {
        String[] user = newUser();
        // Nothing is granted and storage is not mounted here, so each tap stops at its first
        // missing condition.
        UserEditActivity profile = openProfile(mainScreenAs(user[0], "123456"));
        tapInChooser(profile, R.id.take_poto_btn);
        // Picking from the album asks for write-storage permission; the unanswered request then
        // shows the permission alert.
        assertTrue(Arrays.asList(shadowOf(profile).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(alert().contains("权限申请") && alert().contains("存储空间"));
        // The alert's settings button opens this app's details page in system settings, with a
        // package URI.
        tapAlert("去设置");
        Intent settings = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.selnolia.video", settings.getDataString());

        tapInChooser(profile, R.id.take_camera_btn);
        // The camera button checks storage before the camera permission, so with no card mounted
        // it only shows the toast.
        assertEquals("没有SD卡", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tapInChooser(profile, R.id.take_camera_btn);
        // With storage mounted, the camera permission is checked next.
        assertTrue(alert().contains("摄像头权限"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapInChooser(profile, R.id.take_camera_btn);
        // Even with the camera granted, the missing storage permission still stops the camera.
        assertTrue(alert().contains("存储空间"));
        // Drains every remaining started-for-result intent; none may be an image capture, so the
        // camera was never launched.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(profile).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        }
    }
}
