package com.velderex.machine;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.storage.VideoRecord;
import com.velderex.machine.utils.ImageUtil;
import com.velderex.machine.view.MainActivity;
import com.velderex.machine.view.MediaRecorderActivity;
import com.velderex.machine.view.MovieRecordFragment;
import com.velderex.machine.view.PlayVideoActivity;
import com.velderex.machine.widget.MovieRecorderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMachineApplication.class)
public class VideoTest {

    /**
     * Starts the app through Apps.startOnTab, naming the showVideo flag and the camera tab, and
     * checks that tab's fragment before returning its activity.
     */
    private static MainActivity startWithCameraTab(School school) throws Exception {
        Fragment tab = Apps.startOnTab(school, "showVideo", R.id.camera_menus);
        assertTrue(tab instanceof MovieRecordFragment);
        return (MainActivity) tab.getActivity();
    }

    /**
     * Builds a new row view from the adapter with no view to reuse, so each call reflects the
     * adapter's current data.
     */
    private static View row(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.movie_record_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static void confirm() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the reset, getLatestAlertDialog is null until a new dialog opens, which is what
        // answer waits for.
        ShadowAlertDialog.reset();
    }

    private static String answer() throws Exception {
        // The result dialog opens only after the server call, hence the wait before its message is
        // read.
        Apps.await("answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aRecordingIsSavedListedAndPlayed() throws Exception {
        // The device's back camera and its recording profile.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Registers a recording profile for camera 0 so that recording can start, unlike in the
        // second test.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(4, 1, 30, 12000000, 2, 640, 480, 2, 96000, 2, 44100, 2));
        try (School school = new School()) {
            MainActivity main = startWithCameraTab(school);
            main.findViewById(R.id.movie_record_add).performClick();
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            // The recorder is built from the intent MainActivity started for a result.
            MediaRecorderActivity recorder = Robolectric.buildActivity(MediaRecorderActivity.class, request.intent).setup().get();
            // A surface change opens the camera.
            shadowOf((SurfaceView) recorder.findViewById(R.id.surfaceview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
            // Idling two seconds lets the delayed popup holding the record button appear.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            View button = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.camerButton);
            MovieRecorderView recorderView = (MovieRecorderView) recorder.findViewById(R.id.movieRecorderView);

            button.performClick();
            // Starts recording and waits until one second has been counted.
            Apps.await("recording", () -> recorderView.getTimeCount() >= 1);
            button.performClick();
            // Stopping before two seconds only shows a tip; recording goes on, as the count keeps
            // rising below.
            assertEquals("录制时间不能少于2秒", ShadowToast.getTextOfLatestToast());

            String path = recorderView.getmRecordFile().getAbsolutePath();
            // Duration and a frame are registered for the file before the stop, because the saved
            // record takes its duration 4 from the 4000 ms and its cover from a frame.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
            ShadowMediaMetadataRetriever.addFrame(path, 2000, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
            Apps.await("two seconds", () -> recorderView.getTimeCount() > 2);
            button.performClick();
            // The surface changes once more and opens the camera again, then it goes: the camera
            // is released and the finished file stays.
            SurfaceView surface = (SurfaceView) recorder.findViewById(R.id.surfaceview);
            shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
            // Read from the private field right after the second surface change, so this is the
            // reopened camera.
            Camera reopened = ReflectionHelpers.getField(recorderView, "camera");
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                // Calling surfaceDestroyed on every callback reproduces the surface going away.
                callback.surfaceDestroyed(surface.getHolder());
            }
            assertTrue(shadowOf(reopened).isReleased());
            assertTrue(new File(path).exists());
            Apps.await("saved", recorder::isFinishing);
            // The result is not delivered automatically; it is handed to MainActivity from the
            // recorder's shadow.
            shadowOf(main).receiveResult(request.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

            ListView list = (ListView) main.findViewById(R.id.movie_record_list);
            Apps.await("listed", () -> list.getCount() == 1);
            VideoRecord video = StorageManager.getInstance().getMachinePersist().getVideoRecordList(0, 15).get(0);
            assertEquals(path, video.getVideoPath());
            // 4000 ms is stored as 4 seconds.
            assertEquals(4, video.getDuration());
            assertTrue(new File(video.getCover()).exists());
            // The row shows the same duration as minutes and seconds.
            assertEquals("00:04", ((TextView) row(main, 0).findViewById(R.id.movie_seg_duration)).getText().toString());

            row(main, 0).findViewById(R.id.segment_movile_bg).performClick();
            // Tapping the row's background starts the player with the recorded path.
            PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, Apps.nextStarted(main, 5000)).setup().get();
            assertEquals(path, shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());
        }
    }

    @Test
    public void aRecorderLeftAtOnceShowsNoButtonAndOneThatCannotStartStaysIdle() throws Exception {
        // A camera without a recording profile.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // No profile is registered, so recording cannot start later.
        try (School school = new School()) {
            MainActivity main = startWithCameraTab(school);
            main.findViewById(R.id.movie_record_add).performClick();
            Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
            // The first recorder is destroyed at once, before its delayed popup would show.
            Robolectric.buildActivity(MediaRecorderActivity.class, intent).setup().destroy();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            // Two seconds later there is still no popup, so a destroyed recorder shows no button.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

            MediaRecorderActivity recorder = Robolectric.buildActivity(MediaRecorderActivity.class, intent).setup().get();
            shadowOf((SurfaceView) recorder.findViewById(R.id.surfaceview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            ImageButton button = (ImageButton) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.camerButton);
            button.performClick();
            // Without a profile the start fails with a tip and the button keeps its normal
            // drawable.
            assertEquals("无法开始录制", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.record_controller_normal, shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }

    private static void saveRecording(String name) throws Exception {
        // Recordings go into the videos folder under the cache dir.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "videos");
        folder.mkdirs();
        File video = new File(folder, name + ".mp4");
        // Writes eight bytes as the video file.
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        File cover = ImageUtil.bitmapToFile(Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888), new File(folder, name + ".jpg").getPath());
        VideoRecord record = new VideoRecord();
        record.setVideoPath(video.getAbsolutePath());
        record.setCover(cover.getAbsolutePath());
        record.setDuration(6);
        // Saved straight to the database, without the recorder; the tests read the first saved one
        // back as record 1.
        record.save(StorageManager.getInstance().getWriteDb());
    }

    @Test
    public void uploadAndDeleteGoThroughTheServer() throws Exception {
        saveRecording("first");
        saveRecording("second");
        try (School school = new School()) {
            MainActivity main = startWithCameraTab(school);
            ListView list = (ListView) main.findViewById(R.id.movie_record_list);
            // Both saved records are listed.
            assertEquals(2, list.getCount());

            row(main, 0).findViewById(R.id.movie_seg_upload_container).performClick();
            confirm();
            assertEquals("上传成功！", answer());
            VideoRecord uploaded = StorageManager.getInstance().getMachinePersist().getVideoRecord(1);
            assertTrue(uploaded.hasUploaded());
            assertEquals(1, uploaded.getServerId());
            assertTrue(new File(school.data, "received/videos/1/videos").exists());
            // Once the list refreshes, the row's label shows the uploaded state.
            assertEquals("已上传", ((TextView) row(main, 0).findViewById(R.id.movie_upload_text)).getText().toString());

            // Delete: the uploaded one through the server, the other only here.
            ShadowAlertDialog.reset();
            row(main, 0).findViewById(R.id.movie_seg_delete_container).performClick();
            confirm();
            assertEquals("删除成功！", answer());
            assertTrue(!new File(school.data, "received/videos/1").exists());
            // Row 0 is now the record that was never uploaded, so it is deleted only on the
            // device.
            row(main, 0).findViewById(R.id.movie_seg_delete_container).performClick();
            confirm();
            // Waits until the list has refreshed to empty.
            Apps.await("deleted", () -> list.getCount() == 0);
            assertTrue(StorageManager.getInstance().getMachinePersist().getVideoRecordList(0, 15).isEmpty());
        }
    }

    @Test
    public void failedUploadAndNoNetworkChangeNothing() throws Exception {
        saveRecording("only");
        // Not in a try block: the school is closed right after start so that the upload fails.
        School school = new School();
        MainActivity main = startWithCameraTab(school);
        school.close();
        row(main, 0).findViewById(R.id.movie_seg_upload_container).performClick();
        confirm();
        assertEquals("上传失败！", answer());
        // The failed upload leaves the record marked as not uploaded.
        assertTrue(!StorageManager.getInstance().getMachinePersist().getVideoRecord(1).hasUploaded());

        // Reset so the check below sees whether any new dialog opens.
        ShadowAlertDialog.reset();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(main, 0).findViewById(R.id.movie_seg_delete_container).performClick();
        assertEquals("网络未连接，请检查网络", ShadowToast.getTextOfLatestToast());
        // Without a network the delete shows a tip and never asks for confirmation, and the record
        // stays.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, StorageManager.getInstance().getMachinePersist().getVideoRecordList(0, 15).size());
    }
}
