/*
 * Robolectric tests of the visitor feature, run against a School server and an IdCardReader that
 * answers the app's Bluetooth socket. A card laid with putCard and read by a tap on
 * visitor_card_record must show on the visitor panel, be saved as a photo file and in
 * MachinePersist, be greeted by speech and reach the server. A visitor read while the server is
 * closed must stay in the losen list until a later start sends it. Other tests cover the visitor
 * list and detail screens and the reader list's connect flow. BluetoothHelper, PropsMgr and
 * StorageManager are singletons shared by every step, so the card tests save the reader address
 * and plug the reader in before starting the app.
 */
package com.velderex.machine;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.machine.helper.BluetoothHelper;
import com.velderex.machine.logic.PropsMgr;
import com.velderex.machine.storage.IdCardVisitor;
import com.velderex.machine.storage.MachinePersist;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.utils.FileUtils;
import com.velderex.machine.utils.SpeechHandle;
import com.velderex.machine.view.BluetoothListActivity;
import com.velderex.machine.view.IdentityCardFragment;
import com.velderex.machine.view.MainActivity;
import com.velderex.machine.view.VisitorDetailActivity;
import com.velderex.machine.view.VisitorListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import reader.IdCardReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMachineApplication.class)
public class VisitorTest {
    /**
     * One address is both the reader address saved in PropsMgr and the device that
     * IdCardReader.plugIn answers for, so the app's connection reaches that reader.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** The reader is switched off after each test, so no read loop outlives it. */
    @After
    public void switchReaderOff() {
        // BluetoothHelper is a singleton that outlives each test, so its state has to be reset
        // here and not in the tests themselves.
        BluetoothHelper.getInstance().stop();
        BluetoothHelper.getInstance().close();
    }

    /**
     * Passes the "showVisitor" key and the visitor tab id to Apps.startOnTab. The assertion fails
     * early if that tab does not hold an IdentityCardFragment, so later findViewById calls on the
     * returned activity reach the visitor panel.
     */
    private static MainActivity startWithVisitorTab(School school) throws Exception {
        Fragment tab = Apps.startOnTab(school, "showVisitor", R.id.visitor_menus);
        assertTrue(tab instanceof IdentityCardFragment);
        return (MainActivity) tab.getActivity();
    }

    /**
     * Fixes every field except name, ID number and fault: sex "1", nation "01", birthday 19880512,
     * and a period from 20150101 to 20350101. The first test's checks of 男, 汉, 1988年05月12日 and
     * 2015.01.01-2035.01.01 rest on these values.
     */
    private static void putCard(IdCardReader reader, String name, String idNumber, IdCardReader.Fault fault) {
        reader.putCard(name, "1", "01", "19880512", "北京市海淀区中关村大街1号", idNumber, "北京市公安局海淀分局", "20150101", "20350101", fault);
    }

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aCardReadFillsThePanelAndIsStoredSpokenAndUploaded() throws Exception {
        // Set before the start, like plugIn on the next line, so both are in place when the app
        // opens its connection. The "reader connected" wait below needs no tap.
        PropsMgr.getInstance().setBluetoothAddress(ADDRESS);
        IdCardReader reader = IdCardReader.plugIn(ADDRESS);
        try (School school = new School()) {
            MainActivity main = startWithVisitorTab(school);
            Apps.await("reader connected", () -> BluetoothHelper.getInstance().getCurrentDevice() != null);
            putCard(reader, "张伟", "110108198805120011", IdCardReader.Fault.NONE);
            // The read runs off the main thread, so the panel is checked through Apps.await and
            // not right after the click.
            main.findViewById(R.id.visitor_card_record).performClick();
            Apps.await("card read", () -> text(main, R.id.visitor_name_value).equals("张伟"));
            assertEquals("男", text(main, R.id.visitor_sex_value));
            assertEquals("汉", text(main, R.id.visitor_nation_value));
            assertEquals("1988年05月12日", text(main, R.id.visitor_birthday_value));
            // The card's 20150101 and 20350101 are shown as 2015.01.01-2035.01.01.
            assertEquals("2015.01.01-2035.01.01", text(main, R.id.visitor_effecttime_value));
            // The photo file is named after the card's ID number.
            assertTrue(new File(FileUtils.getVisitorFolder(), "110108198805120011.jpg").exists());
            // Speech is checked through Robolectric's TextToSpeech shadow, which records the
            // spoken texts.
            Apps.await("greeting", () -> shadowOf(SpeechHandle.getInstance().getTextToSpeech()).getSpokenTextList().contains("张伟，欢迎来访"));
            MachinePersist persist = StorageManager.getInstance().getMachinePersist();
            // One stored visitor and an empty losen list mean the upload went through. A failed
            // upload stays in the losen list, as the second test shows.
            Apps.await("uploaded", () -> persist.getIdCardVisitorList().size() == 1 && persist.getLosenIdCardVisitorList().isEmpty());
            // Kept to compare against after the photo-less card below.
            Bitmap firstPhoto = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.visitor_photo)).getDrawable()).getBitmap();
            // The server keeps each visitor upload in its own folder under received/visitors. Only
            // one card has been uploaded so far, so received[0] is that card.
            File[] received = new File(school.data, "received/visitors").listFiles();
            assertTrue(new File(received[0], "photo").exists());
            assertTrue(school.received("visitors/" + received[0].getName() + "/visitor.json").contains("\"visaOffice\":\"北京市公安局海淀分局\""));

            // A card whose read frame is bad gives the read-error toast and stores nothing.
            Apps.await("reading stopped", () -> !BluetoothHelper.getInstance().isRecving());
            // The card is laid only once isRecving is false, so it is the tap below that reads it.
            putCard(reader, "李娜", "110108199001010022", IdCardReader.Fault.READ);
            main.findViewById(R.id.visitor_card_record).performClick();
            Apps.await("read error", () -> "读卡失败，请重新放置身份证".equals(ShadowToast.getTextOfLatestToast()));
            // Still 1, because the failed read added no visitor.
            assertEquals(1, persist.getIdCardVisitorList().size());

            // Reading goes on: a card whose photo does not decode shows no photo of the visitor before.
            putCard(reader, "刘洋", "110108199102020055", IdCardReader.Fault.PHOTO);
            // This card is read without another tap.
            Apps.await("card read", () -> text(main, R.id.visitor_name_value).equals("刘洋"));
            // assertNotSame compares references, so the ImageView must hold a new Bitmap and not
            // the first visitor's. With the PHOTO fault the reader sends an all-zero photo field,
            // and WLTService.wlt2Bmp returns 0 for it.
            assertNotSame(firstPhoto, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.visitor_photo)).getDrawable()).getBitmap());
        }
    }

    @Test
    public void aFailedUploadIsSentAtTheNextStart() throws Exception {
        PropsMgr.getInstance().setBluetoothAddress(ADDRESS);
        IdCardReader reader = IdCardReader.plugIn(ADDRESS);
        // The School is closed right after the start, so every upload in the rest of this test
        // finds no server.
        School school = new School();
        MainActivity main = startWithVisitorTab(school);
        school.close();
        Apps.await("reader connected", () -> BluetoothHelper.getInstance().getCurrentDevice() != null);
        // With the SELECT fault the reader answers the select frame with a failure status and
        // drops the card, so hasCard turns false although nothing was read.
        putCard(reader, "王芳", "110108199203030033", IdCardReader.Fault.SELECT);
        main.findViewById(R.id.visitor_card_record).performClick();
        Apps.await("select answered", () -> !reader.hasCard());
        main.findViewById(R.id.visitor_card_record).performClick();
        Apps.await("reading stopped", () -> !BluetoothHelper.getInstance().isRecving());
        // A long-term card: its end field is 长期, padded to the field's width.
        reader.putCard("赵强", "1", "01", "19950404", "北京市朝阳区", "110108199504040044", "北京市公安局朝阳分局", "20150101", "长期", IdCardReader.Fault.NONE);
        main.findViewById(R.id.visitor_card_record).performClick();
        MachinePersist persist = StorageManager.getInstance().getMachinePersist();
        // With the server gone, the visitor is both stored and kept in the losen list. A 长期 end
        // shows as 长期 alone, with no start date.
        Apps.await("card read", () -> persist.getLosenIdCardVisitorList().size() == 1 && text(main, R.id.visitor_effecttime_value).equals("长期"));
        assertEquals("赵强", persist.getIdCardVisitorList().get(0).getName());

        // A new School and a new app start; the start is what sends the losen visitor, as the
        // await below checks.
        try (School back = new School()) {
            startWithVisitorTab(back);
            Apps.await("sent at the next start", () -> persist.getLosenIdCardVisitorList().isEmpty());
            File[] received = new File(back.data, "received/visitors").listFiles();
            // Exactly one upload reached this School's data folder: the one retried at this start.
            assertEquals(1, received.length);
            String uploaded = back.received("visitors/" + received[0].getName() + "/visitor.json");
            // The card's start 20150101 goes up as 2015-01-01. A 长期 end leaves the effectTimeEnd
            // field out of the upload entirely.
            assertTrue(uploaded.contains("\"effectTimeStart\":\"2015-01-01\"") && !uploaded.contains("effectTimeEnd"));
        }
    }

    @Test
    public void visitorListShowsNewestFirstAndOpensTheDetail() throws Exception {
        try (School school = new School()) {
            MainActivity main = startWithVisitorTab(school);
            // Two visits a day apart, stored oldest first, so 周杰 on top shows the newest-first
            // order.
            for (String[] visit : new String[][]{{"孙丽", "2026-12-14 09:05:00"}, {"周杰", "2026-12-15 10:20:00"}}) {
                IdCardVisitor visitor = new IdCardVisitor();
                visitor.setName(visit[0]);
                visitor.setSex(2);
                visitor.setNation("汉");
                visitor.setBirthday("1990-02-03");
                visitor.setAddress("上海市");
                // Both names are two characters long, so both visitors get the ID number
                // 310101199002032. The list count of 2 below shows that persist kept both rows.
                visitor.setIdNumber("31010119900203" + visit[0].length());
                visitor.setVisaOffice("上海市公安局");
                visitor.setEffectTimeStart("2020-01-01");
                visitor.setEffectTimeEnd("长期");
                visitor.setNewestAddress("上海市浦东新区");
                visitor.setVisitorDate(visit[1]);
                visitor.persist((com.velderex.machine.application.MachineApplication) RuntimeEnvironment.getApplication());
            }
            // Reads visitor_record directly to check that newestAddress is stored. Both rows hold
            // the same address, so the row moveToFirst lands on does not matter.
            try (Cursor stored = StorageManager.getInstance().getWriteDb().rawQuery("select newestAddress from visitor_record", null)) {
                assertTrue(stored.moveToFirst());
                assertEquals("上海市浦东新区", stored.getString(0));
            }
            main.findViewById(R.id.visitor_list_button).performClick();
            // Robolectric does not launch started activities by itself, so the intent the tap sent
            // is taken from Apps.nextStarted within 5000 ms and built by hand.
            VisitorListActivity list = Robolectric.buildActivity(VisitorListActivity.class, Apps.nextStarted(main, 5000)).setup().get();
            ListView rows = list.getListView();
            assertEquals(2, rows.getCount());
            // findViewById finds the top row first: 周杰 at 10:20, cut to hours and minutes from
            // 2026-12-15 10:20:00.
            assertEquals("周杰", text(list, R.id.visitor_list_item_name));
            assertEquals("10:20", text(list, R.id.visitor_list_item_time));

            // Position 1 is the older visit, 孙丽.
            shadowOf(rows).performItemClick(1);
            Intent detailIntent = Apps.nextStarted(list, 5000);
            VisitorDetailActivity detail = Robolectric.buildActivity(VisitorDetailActivity.class, detailIntent).setup().get();
            Apps.await("detail", () -> text(detail, R.id.visitor_detail_name_value).equals("孙丽"));
            assertEquals("长期", text(detail, R.id.visitor_detail_effecttime_value));
            // Back from the detail starts VisitorListActivity again, as the class name of the
            // started intent shows.
            detail.onBackPressed();
            assertEquals(VisitorListActivity.class.getName(), Apps.nextStarted(detail, 5000).getComponent().getClassName());
        }
    }

    @Test
    public void readerListShowsADisconnectBeforeAnyConnection() throws Exception {
        // Not yet resumed, so no connection callback has set a result.
        PropsMgr.getInstance().setBluetoothAddress(ADDRESS);
        BluetoothListActivity list = Robolectric.buildActivity(BluetoothListActivity.class).create().get();
        // The activity is only created, so the receiver must be registered by then for this
        // broadcast to reach it. Idling the main looper delivers it before the toast check.
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("读卡器已断开"));
    }

    @Test
    public void readerListConnectsATappedDeviceAndSavesIt() throws Exception {
        try (School school = new School()) {
            MainActivity main = startWithVisitorTab(school);
            main.findViewById(R.id.setting_menus).performClick();
            Apps.content(main);
            main.findViewById(R.id.setting_bluetooth).performClick();
            BluetoothListActivity list = Robolectric.buildActivity(BluetoothListActivity.class, Apps.nextStarted(main, 5000)).setup().get();
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
            // The name given here is what bluetooth_connected_name must show after the connection.
            shadowOf(device).setName("ID-READER");
            // ACTION_FOUND is sent only once the list has started discovery.
            Apps.await("scan", () -> BluetoothHelper.getInstance().getBluetoothAdapter().isDiscovering());
            list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            ListView devices = (ListView) list.findViewById(R.id.list_search_devices);
            Apps.await("found", () -> devices.getCount() == 1);

            // The reader is off: the connection fails.
            shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setConnectException(new IOException("off"));
            // The tap on the row tries to connect, and the connect exception set above turns that
            // into the failure toast.
            shadowOf(devices).performItemClick(0);
            Apps.await("failure", () -> "读卡器连接失败".equals(ShadowToast.getTextOfLatestToast()));

            // The reader is switched on only now, so the second tap on the same row connects.
            IdCardReader.plugIn(ADDRESS);
            shadowOf(devices).performItemClick(0);
            Apps.await("connected", () -> "读卡器连接成功".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("ID-READER", text(list, R.id.bluetooth_connected_name));
            // A successful connect saves the tapped device's address in PropsMgr, which the card
            // tests set by hand.
            assertEquals(ADDRESS, PropsMgr.getInstance().getBluetoothAddress());
        }
    }
}
