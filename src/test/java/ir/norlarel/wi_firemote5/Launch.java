/*
 * Gives Robolectric's shadow Wi-Fi a gateway and an SSID, builds the app's launcher activity and
 * waits for it to connect. It then runs the main looper's queued messages, prints every leaf view
 * of the screen to standard output and tears the activity down.
 */
package ir.norlarel.wi_firemote5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start, not a test: Robolectric is the app's host here, and this plays the phone around it.
 * Wi-Fi reports the gateway from the setting -Dgateway (this machine, 127.0.0.1, unless set) and the
 * SSID from -Dssid; the app's launcher activity opens, connects, shows its screen and is left.
 * Run by the README's start command: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] gateway = InetAddress.getByName(System.getProperty("gateway", "127.0.0.1")).getAddress();
        // DhcpInfo keeps the gateway as a little-endian int, while getAddress gives bytes in
        // network order; reading 7F 00 00 01 little-endian gives 0x0100007F, the same value
        // SettingActivityTest writes by hand.
        dhcp.gateway = ByteBuffer.wrap(gateway).order(ByteOrder.LITTLE_ENDIAN).getInt();
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(System.getProperty("ssid", "WiFi-Remote"));
        shadowOf(wifi).setConnectionInfo(info);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent rather than being named, but the cast to
        // SettingActivity that follows throws ClassCastException if the launcher is any other
        // activity.
        Class<? extends Activity> screenClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, launch).setup();
        SettingActivity screen = (SettingActivity) controller.get();
        // Polls connected up to 300 times at 10 ms, about 3 s; if it never connects nothing fails,
        // and the printed line just shows false.
        for (int i = 0; i < 300 && !screen.connected; i++) Thread.sleep(10);
        Thread.sleep(500); // the module's answer
        // Runs messages queued on the main looper, such as what CommsThread posted to UIupdater,
        // so the printed screen already shows them.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("app: connected to " + screen.Module_IP + ":1394: " + screen.connected);
        print(screen.getWindow().getDecorView());
        controller.pause().stop().destroy();
        Thread.sleep(500);
    }

    /**
     * Walks the view tree depth first. The order of checks matters: CheckBox and EditText are also
     * TextViews, so TextView must come last. Views that are neither a ViewGroup nor a TextView
     * print nothing.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof CompoundButton) {
            System.out.println("app: [" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText());
        } else if (view instanceof EditText) {
            System.out.println("app: " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof TextView) {
            System.out.println("app: " + ((TextView) view).getText());
        }
    }
}
