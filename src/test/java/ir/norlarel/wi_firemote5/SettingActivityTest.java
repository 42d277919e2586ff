package ir.norlarel.wi_firemote5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private WifiManager wifi;
    private ActivityController<SettingActivity> controller;
    private ServerSocket module;
    private Socket peer;

    @Before
    public void phoneOnModuleWifi() {
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, little-endian as DhcpInfo keeps it
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("MyModule01");
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void closeModule() throws Exception {
        // Closing the peer and then the server frees port 1394, so the next test can bind it
        // again.
        if (peer != null) peer.close();
        if (module != null) module.close();
    }

    private SettingActivity open() {
        // setup drives the activity through create, start and resume. Each call builds a new
        // activity, which lets a test reopen the screen to see what was saved; controller keeps
        // only the latest one.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        return controller.get();
    }

    private static SharedPreferences prefs() {
        // This is the default shared preferences name for the package, so the tests read the same
        // store the activity writes to.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("ir.norlarel.wi_firemote5_preferences", Context.MODE_PRIVATE);
    }

    private static View button(SettingActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case.
        // The first match is taken, and found.get(0) throws if nothing matches.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 polls of 10 ms, about 5 s. The final assert checks once more, so a timeout
        // fails the test instead of letting it go on.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** The dialog dismisses itself from another thread; waiting keeps its late dismiss out of the next test. */
    private static void awaitDismissed(ProgressDialog wait) throws InterruptedException {
        await(() -> {
            // Each poll runs the main looper's queued work, so a dismiss posted from the other
            // thread is actually carried out.
            shadowOf(Looper.getMainLooper()).idle();
            return !wait.isShowing();
        });
    }

    private String read(int length) throws Exception {
        // readNBytes blocks until length bytes or end of stream; with the 5000 ms timeout set on
        // peer, a silent activity makes it throw rather than hang.
        return new String(peer.getInputStream().readNBytes(length));
    }

    /** Opens the screen with a module listening on this machine and waits until it has said Start. */
    private SettingActivity connect() throws Exception {
        // The server must be listening before open(), because the activity connects during setup.
        // The 5000 ms timeout makes accept fail instead of waiting forever if no connection comes.
        module = new ServerSocket(1394, 1, InetAddress.getLoopbackAddress());
        module.setSoTimeout(5000);
        SettingActivity activity = open();
        peer = module.accept();
        peer.setSoTimeout(5000);
        // The first five bytes the activity sends after connecting are "Start".
        assertEquals("Start", read(5));
        await(() -> activity.connected);
        return activity;
    }

    @Test
    public void firstRunWritesAndShowsTheDefaults() {
        SettingActivity activity = open();
        assertEquals("CH1:", activity.ch1_edt.getText().toString());
        assertEquals("CH8:", activity.ch8_edt.getText().toString());
        assertEquals("ALL:", activity.cha_edt.getText().toString());
        assertEquals("300", activity.lah4_edt.getText().toString());
        assertFalse(activity.chkPulse6.isChecked());
        assertEquals("1.0", activity.version.getText().toString());
        // Defaults are written on first run as strings, booleans included, such as "false" for
        // chpulse1.
        assertEquals("CH5:", prefs().getString("ch5Label", ""));
        assertEquals("300", prefs().getString("timepulse8", ""));
        assertEquals("false", prefs().getString("chpulse1", ""));
    }

    @Test
    public void typedLabelsAndPulseTimesAreKeptAndShownNextTime() {
        SettingActivity activity = open();
        // No button is pressed, so these values are saved as the text changes.
        activity.ch3_edt.setText("Lamp");
        activity.cha_edt.setText("Every");
        activity.lah5_edt.setText("750");
        assertEquals("Lamp", prefs().getString("ch3Label", ""));
        assertEquals("Every", prefs().getString("chaLabel", ""));
        assertEquals("750", prefs().getString("timepulse5", ""));

        // A second activity reads the same preferences: the edited fields come back, and the
        // untouched ch4 keeps its default.
        SettingActivity again = open();
        assertEquals("Lamp", again.ch3_edt.getText().toString());
        assertEquals("Every", again.cha_edt.getText().toString());
        assertEquals("750", again.lah5_edt.getText().toString());
        assertEquals("CH4:", again.ch4_edt.getText().toString());
    }

    @Test
    public void pulseBoxKeepsItsStateAndShowsItNextTime() {
        // Each click toggles the box and stores its new state, which the next activity shows.
        open().chkPulse3.performClick();
        assertEquals("true", prefs().getString("chpulse3", ""));
        CheckBox box = open().chkPulse3;
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals("false", prefs().getString("chpulse3", ""));
        assertFalse(open().chkPulse3.isChecked());
    }

    @Test
    public void settingsButtonOpensSettingsAndExitCloses() {
        SettingActivity activity = open();
        button(activity, "Settings").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The Settings button starts SettingActivity itself again.
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        button(activity, "Exit").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiIpAddressIsDottedOrNotConnect() throws Exception {
        SettingActivity activity = open();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("Not Connect!", activity.wifiIpAddress(activity));
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.4.2"));
        assertEquals("192.168.4.2", activity.wifiIpAddress(activity));
    }

    @Test
    public void connectsToTheGatewayAndShowsTheSsid() throws Exception {
        SettingActivity activity = connect();
        assertEquals("MyModule01", activity.SSID_edt.getText().toString());
    }

    @Test
    public void changeSsidAndPasswordSendsOnlyWhenAllFieldsAreLongEnough() throws Exception {
        SettingActivity activity = connect();
        activity.cur_pwd_edt.setText("oldpass1");
        activity.new_pwd_edt.setText("newpass12");
        activity.SSID_edt.setText("Module7");
        button(activity, "Change SSID").performClick();
        // "Module7" has 7 characters and is refused, while the 8-character "oldpass1" passes; so 8
        // characters are enough even though the message says bigger than 8.
        assertEquals("SSID & password must be bigger than 8 character", ShadowToast.getTextOfLatestToast());

        activity.SSID_edt.setText("Module07");
        button(activity, "Change SSID").performClick();
        // The fields go in this order, current password, new password, then SSID, each followed by
        // a colon.
        String sent = "change_ssid_pass:oldpass1:newpass12:Module07:";
        assertEquals(sent, read(sent.length()));
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals("Please wait...", shadowOf(wait).getMessage().toString());
        // The activity dismisses the dialog itself, from another thread.
        awaitDismissed(wait);
    }

    @Test
    public void changeSsidAndPasswordWithoutModuleSaysNotConnect() {
        // No server is listening here, so the activity never connects and the button shows a toast
        // instead of sending.
        SettingActivity activity = open();
        activity.cur_pwd_edt.setText("oldpass1");
        activity.new_pwd_edt.setText("newpass12");
        button(activity, "Change SSID").performClick();
        assertEquals("Not Connect!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whatTheModuleSendsReachesUIupdaterOnTheMainThread() throws Exception {
        connect();
        Handler real = SettingActivity.UIupdater;
        List<String> received = new ArrayList<>();
        // UIupdater is a static field, so the wrapper that records each message must be put back
        // in the finally block, or it would leak into later tests.
        SettingActivity.UIupdater = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(new String((byte[]) msg.obj, 0, msg.arg1));
                real.handleMessage(msg);
            }
        };
        try {
            // The multi-byte UTF-8 text checks that bytes arrive whole and are cut at the arg1
            // count.
            peer.getOutputStream().write("روشن 1".getBytes("UTF-8"));
            // The message is queued but not handled, since Robolectric's main looper runs nothing
            // until idle. So an empty list here shows delivery happens on the main thread, not on
            // the reading thread.
            await(() -> SettingActivity.UIupdater.hasMessages(0));
            assertTrue(received.isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("روشن 1"), received);
        } finally {
            SettingActivity.UIupdater = real;
        }
    }

    @Test
    public void leavingTheScreenClosesTheConnectionAndReturningOpensItAgain() throws Exception {
        SettingActivity activity = connect();
        controller.pause();
        // Pausing closes the activity's socket, which the module side sees as end of stream, -1.
        assertEquals(-1, peer.getInputStream().read());
        await(() -> !activity.connected);

        controller.resume();
        // The old peer is closed before accepting again, since the server was opened with a
        // backlog of 1.
        peer.close();
        peer = module.accept();
        peer.setSoTimeout(5000);
        assertEquals("Start", read(5));
        await(() -> activity.connected);
        activity.cur_pwd_edt.setText("oldpass1");
        activity.new_pwd_edt.setText("newpass12");
        button(activity, "Change SSID").performClick();
        // The SSID field still holds MyModule01, filled in by the first connection, so the command
        // carries it.
        String sent = "change_ssid_pass:oldpass1:newpass12:MyModule01:";
        assertEquals(sent, read(sent.length()));
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        awaitDismissed(wait);
    }
}
