/*
 * Shows and saves a settings screen with eight pulse checkboxes, eight timepulse values, nine
 * channel labels and an SSID/password change form. init finds the views and fills in any missing
 * SharedPreferences keys with defaults. It then copies the stored values into the views and
 * attaches handlers that write every later edit straight back. main reads the Wi-Fi gateway
 * address and SSID, then opens a socket to that gateway on a background task. The socket, its
 * CommsThread and the connected flag are shared between the AsyncTasks and the click handlers, and
 * onPause closes the connection while onResume reopens it, keyed by the paused flag.
 */
package ir.norlarel.wi_firemote5;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public class SettingActivity extends AppCompatActivity
{
    /**
     * Each checkbox mirrors the preference chpulse1 to chpulse8, stored as the string "true" or
     * "false" rather than as a boolean.
     */
    CheckBox chkPulse1,chkPulse2,chkPulse3,chkPulse4,chkPulse5,chkPulse6,chkPulse7,chkPulse8;
    TextView version,info,IP_tv;
    static TextView status_tv;
    EditText ch1_edt,ch2_edt,ch3_edt,ch4_edt,ch5_edt,ch6_edt,ch7_edt,ch8_edt,cha_edt;
    /**
     * The lah fields show and edit the preferences timepulse1 to timepulse8, while the ch fields
     * edit ch1Label to ch8Label and cha_edt edits chaLabel.
     */
    EditText lah1_edt,lah2_edt,lah3_edt,lah4_edt,lah5_edt,lah6_edt,lah7_edt,lah8_edt;
    EditText cur_pwd_edt,new_pwd_edt,SSID_edt;
    /**
     * Module_IP is filled by main with the dotted form of the DHCP gateway address, and
     * CreateCommThreadTask resolves it as the server host; Module_SSID is the current network name
     * with its quotes removed.
     */
    String ver="",Module_IP,Module_SSID;
    SharedPreferences appPrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * commsThread and socket are assigned on a background thread by CreateCommThreadTask and are
     * read by WriteToServerTask and CloseSocketTask, so sends depend on that task having finished.
     */
    CommsThread commsThread;
    Socket socket;
    InetAddress serverAddress;
    /**
     * connected becomes true only after the socket, thread and first send all succeed, and
     * CloseSocketTask clears it; paused is set in onPause so that onResume knows a reconnect is
     * needed.
     */
    boolean connected=false,paused=false;
    /**
     * Sent as the first message on every new connection, including each reconnect after a resume.
     */
    final static String NICKNAME = "Start";

    /**
     * Handles messages whose obj is a byte buffer and whose arg1 is the count of valid bytes. Only
     * the first arg1 bytes are turned into a String with the platform default charset, so trailing
     * stale bytes in a reused buffer are ignored.
     */
    static Handler UIupdater = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int numOfBytesReceived=msg.arg1;
            byte[] buffer=(byte[])msg.obj;
            String strReceived = new String(buffer,0,numOfBytesReceived);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView installs the content, or the
        // framework throws, so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        // init must run before main, because main writes the SSID into SSID_edt, which init looks
        // up.
        this.init();
        this.main();
    }



    /**
     * Starts a new instance of this same activity on top of the current one.
     */
    public void setting(View v){
        startActivity(new Intent(this,SettingActivity.class));
    }

    /**
     * Finishes only this activity, and onPause then closes its socket; activities beneath it in
     * the back stack keep running.
     */
    public void exit_app(View v){
        super.finish();
    }

    /**
     * Order matters here: views are bound first, then defaults are stored, then the views are
     * filled from prefs, and only then are the text watchers attached. Each stage relies on the
     * one before it.
     */
    public void init(){
        this.version = findViewById(R.id.textViewVer2);
        this.ch1_edt = findViewById(R.id.editTextCH1);
        this.ch2_edt = findViewById(R.id.editTextCH2);
        this.ch3_edt = findViewById(R.id.editTextCH3);
        this.ch4_edt = findViewById(R.id.editTextCH4);
        this.ch5_edt = findViewById(R.id.editTextCH5);
        this.ch6_edt = findViewById(R.id.editTextCH6);
        this.ch7_edt = findViewById(R.id.editTextCH7);
        this.ch8_edt = findViewById(R.id.editTextCH8);
        this.cha_edt = findViewById(R.id.editTextCHa);
        this.cur_pwd_edt = findViewById(R.id.editTextPwds);
        this.new_pwd_edt = findViewById(R.id.editTextPwd2);
        this.SSID_edt = findViewById(R.id.editTextSsid);
        this.lah1_edt = findViewById(R.id.editTextLah1);
        this.lah2_edt = findViewById(R.id.editTextLah2);
        this.lah3_edt = findViewById(R.id.editTextLah3);
        this.lah4_edt = findViewById(R.id.editTextLah4);
        this.lah5_edt = findViewById(R.id.editTextLah5);
        this.lah6_edt = findViewById(R.id.editTextLah6);
        this.lah7_edt = findViewById(R.id.editTextLah7);
        this.lah8_edt = findViewById(R.id.editTextLah8);

        this.chkPulse1 = findViewById(R.id.checkBox);
        this.chkPulse2 = findViewById(R.id.checkBox2);
        this.chkPulse3 = findViewById(R.id.checkBox3);
        this.chkPulse4 = findViewById(R.id.checkBox4);
        this.chkPulse5 = findViewById(R.id.checkBox5);
        this.chkPulse6 = findViewById(R.id.checkBox6);
        this.chkPulse7 = findViewById(R.id.checkBox7);
        this.chkPulse8 = findViewById(R.id.checkBox8);

        // All settings live in this single private preferences file, shared through appPrefs and
        // the one prefsEditor that every handler below reuses.
        final String PREFS_NAME = "ir.norlarel.wi_firemote5_preferences";
        this.appPrefs =  getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.prefsEditor = appPrefs.edit();

        // A key that is absent and a key stored as an empty string are both read back as "", so
        // either one is given its default. For example, if a user clears lah1, the watcher stores
        // "", and the next init puts "300" back.
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse1",""))){
            prefsEditor.putString("chpulse1","false");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse2",""))){
            prefsEditor.putString("chpulse2","false");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse3",""))){
            prefsEditor.putString("chpulse3","false");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse4",""))){
            prefsEditor.putString("chpulse4","false");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse5",""))){
            prefsEditor.putString("chpulse5","false");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse6",""))){
            prefsEditor.putString("chpulse6","false");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse7",""))){
            prefsEditor.putString("chpulse7","false");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse8",""))){
            prefsEditor.putString("chpulse8","false");prefsEditor.commit();
        }

        // Every timepulse slot defaults to the string "300". It is kept as text, and nothing here
        // checks that it is numeric.
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse1",""))){
            prefsEditor.putString("timepulse1","300");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse2",""))){
            prefsEditor.putString("timepulse2","300");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse3",""))){
            prefsEditor.putString("timepulse3","300");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse4",""))){
            prefsEditor.putString("timepulse4","300");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse5",""))){
            prefsEditor.putString("timepulse5","300");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse6",""))){
            prefsEditor.putString("timepulse6","300");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse7",""))){
            prefsEditor.putString("timepulse7","300");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse8",""))){
            prefsEditor.putString("timepulse8","300");prefsEditor.commit();
        }

        // Labels default to "CH1:" through "CH8:", plus "ALL:" for the combined channel.
        if ("".equalsIgnoreCase(appPrefs.getString("ch1Label",""))){
            prefsEditor.putString("ch1Label","CH1:");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch2Label",""))){
            prefsEditor.putString("ch2Label","CH2:");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch3Label",""))){
            prefsEditor.putString("ch3Label","CH3:");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch4Label",""))){
            prefsEditor.putString("ch4Label","CH4:");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch5Label",""))){
            prefsEditor.putString("ch5Label","CH5:");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch6Label",""))){
            prefsEditor.putString("ch6Label","CH6:");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch7Label",""))){
            prefsEditor.putString("ch7Label","CH7:");prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch8Label",""))){
            prefsEditor.putString("ch8Label","CH8:");prefsEditor.commit();
        }

        if ("".equalsIgnoreCase(appPrefs.getString("chaLabel",""))){
            prefsEditor.putString("chaLabel","ALL:");prefsEditor.commit();
        }



        // These two separate checks match "true" or "false" in any case. Any other stored value
        // matches neither, so the checkbox keeps the state set by its layout.
        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse1",""))){
            this.chkPulse1.setChecked(true);
        }if ("false".equalsIgnoreCase(appPrefs.getString("chpulse1",""))){
            this.chkPulse1.setChecked(false);
        }

        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse2",""))){
            this.chkPulse2.setChecked(true);
        }if ("false".equalsIgnoreCase(appPrefs.getString("chpulse2",""))){
            this.chkPulse2.setChecked(false);
        }

        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse3",""))){
            this.chkPulse3.setChecked(true);
        }if ("false".equalsIgnoreCase(appPrefs.getString("chpulse3",""))){
            this.chkPulse3.setChecked(false);
        }

        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse4",""))){
            this.chkPulse4.setChecked(true);
        }if ("false".equalsIgnoreCase(appPrefs.getString("chpulse4",""))){
            this.chkPulse4.setChecked(false);
        }

        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse5",""))){
            this.chkPulse5.setChecked(true);
        }if ("false".equalsIgnoreCase(appPrefs.getString("chpulse5",""))){
            this.chkPulse5.setChecked(false);
        }

        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse6",""))){
            this.chkPulse6.setChecked(true);
        }if ("false".equalsIgnoreCase(appPrefs.getString("chpulse6",""))){
            this.chkPulse6.setChecked(false);
        }

        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse7",""))){
            this.chkPulse7.setChecked(true);
        }if ("false".equalsIgnoreCase(appPrefs.getString("chpulse7",""))){
            this.chkPulse7.setChecked(false);
        }

        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse8",""))){
            this.chkPulse8.setChecked(true);
        }if ("false".equalsIgnoreCase(appPrefs.getString("chpulse8",""))){
            this.chkPulse8.setChecked(false);
        }

        // The fields are filled before their watchers are attached. If the watchers came first,
        // each setText would fire afterTextChanged and commit the value that was just read.
        this.lah1_edt.setText(this.appPrefs.getString("timepulse1",""));
        this.lah2_edt.setText(this.appPrefs.getString("timepulse2",""));
        this.lah3_edt.setText(this.appPrefs.getString("timepulse3",""));
        this.lah4_edt.setText(this.appPrefs.getString("timepulse4",""));
        this.lah5_edt.setText(this.appPrefs.getString("timepulse5",""));
        this.lah6_edt.setText(this.appPrefs.getString("timepulse6",""));
        this.lah7_edt.setText(this.appPrefs.getString("timepulse7",""));
        this.lah8_edt.setText(this.appPrefs.getString("timepulse8",""));

        this.ch1_edt.setText(this.appPrefs.getString("ch1Label",""));
        this.ch2_edt.setText(this.appPrefs.getString("ch2Label",""));
        this.ch3_edt.setText(this.appPrefs.getString("ch3Label",""));
        this.ch4_edt.setText(this.appPrefs.getString("ch4Label",""));
        this.ch5_edt.setText(this.appPrefs.getString("ch5Label",""));
        this.ch6_edt.setText(this.appPrefs.getString("ch6Label",""));
        this.ch7_edt.setText(this.appPrefs.getString("ch7Label",""));
        this.ch8_edt.setText(this.appPrefs.getString("ch8Label",""));

        this.cha_edt.setText(this.appPrefs.getString("chaLabel",""));


        // Saves the whole field text on every keystroke with a synchronous commit, so typing "450"
        // writes "4", then "45", then "450" to timepulse1.
        lah1_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("timepulse1",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        lah2_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("timepulse2",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        lah3_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("timepulse3",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        lah4_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("timepulse4",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        lah5_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("timepulse5",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        lah6_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("timepulse6",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        lah7_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("timepulse7",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        lah8_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("timepulse8",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });



        // The label watchers work the same way, saving each edit of a channel name under its
        // chNLabel key, or under chaLabel for the combined field below.
        ch1_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("ch1Label",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ch2_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("ch2Label",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ch3_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("ch3Label",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ch4_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("ch4Label",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ch5_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("ch5Label",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ch6_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("ch6Label",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ch7_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("ch7Label",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ch8_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("ch8Label",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        cha_edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                prefsEditor.putString("chaLabel",ss);
                prefsEditor.commit();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        // Shows the installed versionName. Any lookup failure is only reported in a long toast,
        // and init still finishes.
        try { // info version
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.ver = packageInfo.versionName;
            this.version.setText(this.ver);
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), "Error in Info(): " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the target host and starts the connection. A failure in the Wi-Fi lookup is caught on
     * its own, so the connect task is still launched, though with Module_IP possibly left null.
     */
    public void main(){
        try{
            WifiManager wifiManager = (WifiManager) super.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            // The gateway is an int in DhcpInfo, and formatIpAddress turns it into dotted text;
            // this gateway is the host that the socket later dials.
            this.Module_IP = Formatter.formatIpAddress(dhcp.gateway);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            this.Module_SSID = wifiInfo.getSSID();
            // getSSID returns the name wrapped in double quotes when it is valid UTF-8, so the
            // quotes are stripped before the name is shown and later sent back in the change
            // command.
            this.Module_SSID = this.Module_SSID.replace("\"", "");
            this.SSID_edt.setText(this.Module_SSID);
        }
        catch (Exception ex ) {
            Toast.makeText(getBaseContext(), "Err2", Toast.LENGTH_SHORT).show();
        }
        try{
            // Android throws if network I/O runs on the main thread, so the connection is made
            // inside an AsyncTask.
            new CreateCommThreadTask().execute();
        } catch (Exception ex ) {
            Toast.makeText(getBaseContext(), "Err3", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Saves the checkbox state in the same "true"/"false" string form that init reads back;
     * chk_pulse2 to chk_pulse8 do the same for their own keys.
     */
    public void chk_pulse1(View view){
        if (this.chkPulse1.isChecked()){
            prefsEditor.putString("chpulse1","true");prefsEditor.commit();
        }
        else{
            prefsEditor.putString("chpulse1","false");prefsEditor.commit();
        }
    }

    public void chk_pulse2(View view){
        if (this.chkPulse2.isChecked()){
            prefsEditor.putString("chpulse2","true");prefsEditor.commit();
        }
        else{
            prefsEditor.putString("chpulse2","false");prefsEditor.commit();
        }
    }

    public void chk_pulse3(View view){
        if (this.chkPulse3.isChecked()){
            prefsEditor.putString("chpulse3","true");prefsEditor.commit();
        }
        else{
            prefsEditor.putString("chpulse3","false");prefsEditor.commit();
        }
    }

    public void chk_pulse4(View view){
        if (this.chkPulse4.isChecked()){
            prefsEditor.putString("chpulse4","true");prefsEditor.commit();
        }
        else{
            prefsEditor.putString("chpulse4","false");prefsEditor.commit();
        }
    }

    public void chk_pulse5(View view){
        if (this.chkPulse5.isChecked()){
            prefsEditor.putString("chpulse5","true");prefsEditor.commit();
        }
        else{
            prefsEditor.putString("chpulse5","false");prefsEditor.commit();
        }
    }

    public void chk_pulse6(View view){
        if (this.chkPulse6.isChecked()){
            prefsEditor.putString("chpulse6","true");prefsEditor.commit();
        }
        else{
            prefsEditor.putString("chpulse6","false");prefsEditor.commit();
        }
    }

    public void chk_pulse7(View view){
        if (this.chkPulse7.isChecked()){
            prefsEditor.putString("chpulse7","true");prefsEditor.commit();
        }
        else{
            prefsEditor.putString("chpulse7","false");prefsEditor.commit();
        }
    }

    public void chk_pulse8(View view){
        if (this.chkPulse8.isChecked()){
            prefsEditor.putString("chpulse8","true");prefsEditor.commit();
        }
        else{
            prefsEditor.putString("chpulse8","false");prefsEditor.commit();
        }
    }

    /**
     * Sends an SSID/password change command only while connected, after checking the length of all
     * three inputs.
     */
    public void chng_ssid_pass_click(View view){
        String cur_pwd="",new_pwd="",ssid="";
        try{
            if(this.connected) {
                cur_pwd = this.cur_pwd_edt.getText().toString();
                new_pwd = this.new_pwd_edt.getText().toString();
                ssid = this.SSID_edt.getText().toString();
                // Each of the three values must be at least 8 characters long: a 7-character
                // password is rejected with a toast, and an 8-character one passes.
                if (cur_pwd.length() < 8 || ssid.length() < 8 || new_pwd.length() < 8) {
                    Toast.makeText(this, "SSID & password must be bigger than 8 character", Toast.LENGTH_LONG).show();
                } else {
                    // The fields are joined with colons and a trailing colon. For example, current
                    // "oldpass1", new "newpass12" and SSID "MyModule12" become
                    // "change_ssid_pass:oldpass1:newpass12:MyModule12:".
                    sendToServer("change_ssid_pass:" + cur_pwd + ":" + new_pwd + ":" + ssid + ":");
                    // The wait dialog closes itself after a fixed two seconds, whatever the reply.
                    dialog("Please wait...");
                }
            }
            else{
                Toast.makeText(this, "Not Connect!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex ) {
            Toast.makeText(this.getBaseContext(), "Err4 "+ex, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Encodes the text with the platform default charset and hands the bytes to a background task,
     * so the socket write stays off the main thread.
     */
    private void sendToServer(String message){
        byte[] theByteArray = message.getBytes();
        (new WriteToServerTask()).execute(theByteArray);
    }

    /**
     * Writes only the first array it is given to commsThread, so commsThread must already have
     * been created by CreateCommThreadTask.
     */
    private class WriteToServerTask extends AsyncTask<byte[],Void,Void>{
        protected Void doInBackground(byte[]... params) {
            commsThread.write(params[0]);
            return(null);
        }

    }

    /**
     * Opens the TCP connection, starts the reader/writer thread and sends the opening message, all
     * in the background.
     */
    private class CreateCommThreadTask extends AsyncTask<Void,Integer,Void>{

        protected Void doInBackground(Void... params) {
            try{
                // Resolves the dotted gateway text found by main and connects to port 1394 on it;
                // the Socket constructor blocks until it connects or fails.
                serverAddress = InetAddress.getByName(Module_IP);
                socket  = new Socket(serverAddress,1394);
                commsThread = new CommsThread(socket);
                commsThread.start();
                // The opening message is queued before connected is set, so it is the first data
                // written on this connection.
                sendToServer(NICKNAME);
                // This line runs only if every step above succeeded. After an exception, connected
                // stays false, and the change form answers "Not Connect!".
                connected = true;
            }
            catch(UnknownHostException uhe)   {
                // Connection failures are only logged under the "Sockets" tag, and the user sees
                // no message.
                Log.d("Sockets",uhe.getLocalizedMessage());
            }
            catch(IOException ioe) {
                Log.d("Sockets",ioe.getLocalizedMessage());
            }
            return(null);
        }

    }


    /**
     * Shows an indeterminate "wait" dialog with the given text and closes it from a separate
     * thread after 2000 ms.
     */
    public void dialog(String s){
        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "wait", s, true);
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    Thread.sleep(2000);
                    ringProgressDialog.dismiss();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Marks the activity as paused, then closes the socket on a background task so the main thread
     * does not block on the close.
     */
    @Override
    public void onPause(){
        super.onPause();
        try{
            paused=true;
            (new CloseSocketTask()).execute();
        } catch (Exception ex){
            Log.d("Sockets","onPauseError:"+ex);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reconnects only after an earlier onPause. The first onResume after onCreate would
        // otherwise open a second connection next to the one main already started.
        if(paused) { paused=false; new CreateCommThreadTask().execute(); }
    }


    /**
     * Clears connected before closing, so click handlers stop sending at once. Errors are shown
     * through runOnUiThread because a Toast cannot be made from this background thread.
     */
    private class CloseSocketTask extends AsyncTask<Void,Void,Void> {
        protected Void doInBackground(Void... params) {
            try{
                if(connected) {  connected=false; socket.close(); }
            } catch (Exception ex ) {runOnUiThread(new Runnable() {
                public void run() { Toast.makeText(getBaseContext(), "Err1", Toast.LENGTH_SHORT).show(); }
            });}
            return(null);
        }
    }



    /**
     * Returns the device's own Wi-Fi address as dotted text, or the text "Not Connect!" if the
     * bytes cannot be turned into an address.
     */
    protected String wifiIpAddress(Context context) {
        String ipString="";
        WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // the address comes little-endian on most devices; convert to network order
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }

        // toByteArray gives big-endian two's-complement bytes. An int such as 0xC0A80001 is
        // negative but still yields the four bytes C0 A8 00 01, because its high byte already
        // carries the sign bit.
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

        try {
            ipString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e("WIFIIP", "Unable to get host address.");
            // On failure, the returned string is this fixed message rather than an address, so
            // callers cannot tell the two apart by type.
            ipString = "Not Connect!";
        }
        return ipString;
    }


}
