/*
 * Launches the app with no School running and checks that the launcher hands over to MainActivity,
 * that the visitor and camera tabs start hidden, that a chat fragment is the first content, and
 * that each tab button swaps in its own fragment. tap clicks a tab button and returns whatever
 * Apps.content reports as the current content, so the order of taps is also the order in which
 * fragments replace one another.
 */
package com.velderex.machine;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import com.velderex.machine.view.ChatFragment;
import com.velderex.machine.view.LaunchActivity;
import com.velderex.machine.view.MainActivity;
import com.velderex.machine.view.OersFragment;
import com.velderex.machine.view.PlayFragment;
import com.velderex.machine.view.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMachineApplication.class)
public class StartTest {

    @Test
    public void launcherOpensMainActivityWithItsTabs() throws Exception {
        Intent intent = Apps.launch();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Apps.main(intent);
        assertEquals(View.GONE, main.findViewById(R.id.visitor_menus).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.camera_menus).getVisibility());
        // The chat fragment is already the content before any tab is tapped.
        assertTrue(Apps.content(main) instanceof ChatFragment);
        assertTrue(tap(main, R.id.oers_menus) instanceof OersFragment);
        assertTrue(tap(main, R.id.play_menus) instanceof PlayFragment);
        assertTrue(tap(main, R.id.setting_menus) instanceof SettingFragment);
        // Coming back to the interact tab after the other three shows a chat fragment again.
        assertTrue(tap(main, R.id.interact_menus) instanceof ChatFragment);
    }

    private static Fragment tap(MainActivity main, int tabId) {
        main.findViewById(tabId).performClick();
        return Apps.content(main);
    }
}
