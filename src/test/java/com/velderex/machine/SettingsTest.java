package com.velderex.machine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.velderex.machine.constants.IMachine;
import com.velderex.machine.utils.FileUtils;
import com.velderex.machine.view.LaunchActivity;
import com.velderex.machine.view.MainActivity;
import com.velderex.machine.view.OersFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMachineApplication.class)
public class SettingsTest {
    private static final byte[] APK = "PK\u0003\u0004 a newer build".getBytes(StandardCharsets.ISO_8859_1);

    private static School schoolWithVersion(int version) throws Exception {
        School school = new School();
        school.write("apk.json", ("{\"version\": " + version + ", \"url\": \"https://files.school.example/apk/interact.apk\"}").getBytes(StandardCharsets.UTF_8));
        school.write("files/apk/interact.apk", APK);
        school.bind();
        return school;
    }

    private static MainActivity settings() throws Exception {
        MainActivity main = Apps.main(Apps.launch());
        main.findViewById(R.id.setting_menus).performClick();
        Apps.content(main);
        return main;
    }

    private static void awaitToast(String text) throws InterruptedException {
        Apps.await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsShowTheDeviceAndInstallANewerVersionByHand() throws Exception {
        try (School school = schoolWithVersion(2)) {
            MainActivity main = settings();
            assertEquals("序列号：" + TestMachineApplication.SERIAL_NO, ((TextView) main.findViewById(R.id.setting_serial_no)).getText().toString());
            assertEquals("版本：1.0", ((TextView) main.findViewById(R.id.setting_version)).getText().toString());
            main.findViewById(R.id.setting_upgrade).performClick();
            Apps.await("notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("检测到新版本，立即更新吗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent install = Apps.nextStarted(main, 30000);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File apk = new File(install.getData().getPath());
            assertTrue(Files.readAllBytes(apk.toPath()).length == APK.length);
        }
    }

    @Test
    public void theSameVersionOrNoServerInstallsNothing() throws Exception {
        try (School school = schoolWithVersion(1)) {
            MainActivity main = settings();
            main.findViewById(R.id.setting_upgrade).performClick();
            // Another tab is opened before the server answers.
            main.findViewById(R.id.interact_menus).performClick();
            main.getFragmentManager().executePendingTransactions();
            awaitToast("当前已是最新版本");
        }
        MainActivity main = settings();
        main.findViewById(R.id.setting_upgrade).performClick();
        awaitToast("版本检测异常，请稍后重试！");
        assertFalse(new File(FileUtils.getApkUpdateFile(), "interact.apk").exists());
    }

    @Test
    public void theLauncherDownloadsANewerVersionForTheDeviceToInstall() throws Exception {
        File log = new File("target/su.log");
        try (School school = schoolWithVersion(2)) {
            Apps.launch();
            File apk = new File(FileUtils.getApkUpdateFile(), "interact.apk");
            Apps.await("downloaded and handed to su", () -> {
                try {
                    return log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                            .contains("pm install -r '" + apk.getAbsolutePath() + "'");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            assertEquals(APK.length, apk.length());
            // The downloaded version is no failure of the automatic upgrade.
            Thread.sleep(500);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LaunchActivity.class.getName())) {
                assertFalse(item.msg.equals("自动升级失败..."));
            }
        }
    }

    @Test
    public void resourcesTabGoesBackInItsPagesBeforeTheAppExits() throws Exception {
        try (School school = new School().bind()) {
            MainActivity main = Apps.main(Apps.launch());
            main.findViewById(R.id.oers_menus).performClick();
            OersFragment oers = (OersFragment) Apps.content(main);
            WebView webView = (WebView) oers.getView();
            assertEquals(IMachine.OERS_URL, shadowOf(webView).getLastLoadedUrl());

            shadowOf(webView).setCanGoBack(true);
            main.onBackPressed();
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertEquals(null, ShadowToast.getTextOfLatestToast());

            shadowOf(webView).setCanGoBack(false);
            main.onBackPressed();
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            main.onBackPressed();
            assertTrue(main.isFinishing());
        }
    }
}
