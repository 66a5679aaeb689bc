/*
 * Finds and joins a WiFi access point whose SSID contains "SOMlink", then hands over to
 * SomlinkView. When the device is already on such a network, onCreate skips the search screen and
 * starts SomlinkView after half a second; otherwise the search button runs Scan. Scan registers a
 * receiver that stores each scan result list in shared fields, and a timer ticks every seven
 * seconds into a UI-thread Handler that either lists matching access points as buttons or rescans,
 * giving up after a few tries. Pressing a button asks for a key, keeps it in shared preferences
 * through saveMap and loadMap, adds or updates the WiFi configuration, and registers a second
 * receiver that opens SomlinkView once the device reports a connection to the SOMlink network.
 */
package sommer.somlink;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Home extends AppCompatActivity {

    /**
     * Obtained in onCreate and used for every scan, configuration and connect call that follows.
     */
    private WifiManager gWifiMgr;
    /**
     * Written by the scan receiver and read by the timer's Handler; true only when the latest scan
     * delivered a non-null, non-empty list. It stays false until the first results arrive, so an
     * early tick counts as a failed attempt.
     */
    private boolean gNetworksFound;
    /**
     * Latest list from getScanResults; the Handler reads it only while gNetworksFound is true.
     */
    private List<ScanResult> gScanResults;
    private ImageButton mBtnSearch;

    private TextView mTxtStatus;
    private ProgressBar mProgBar;

    /**
     * Registered in Scan and unregistered once a SOMlink appears, by stopScan, or on destroy.
     */
    private BroadcastReceiver wifiScanner;
    /**
     * Created by Scan but registered only when the password dialog's OK button starts a
     * connection; onDestroy unregisters it.
     */
    private BroadcastReceiver wifiStateDetector;

    /**
     * Counts timer ticks since the latest Scan that produced no SOMlink button; values 0 to 3
     * trigger another scan, 4 ends the search.
     */
    private int mAttemptCounter;
    /**
     * Timer of the latest Scan, kept so stopScan can cancel it when a new search starts or the
     * activity is destroyed.
     */
    private Timer mScanTimer;
    /**
     * Maps a full SSID to the key last entered for it; reloaded from preferences each time a
     * SOMlink button is pressed.
     */
    private HashMap<String, String> mWepkeys = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gWifiMgr =  (WifiManager)this.getSystemService(Context.WIFI_SERVICE);

        // WiFi is switched on before any connection info or scan is requested.
        if (!gWifiMgr.isWifiEnabled())
            gWifiMgr.setWifiEnabled(true);

        WifiInfo wifiInfo = gWifiMgr.getConnectionInfo();

        // WiFi module already connected to SOMlink
        if(wifiInfo.getSSID().contains("SOMlink")) {
            // On Android 6.0 and later the process is bound to each network other than the active
            // one in turn, so with several such networks the last one returned by getAllNetworks
            // stays bound; a connection object is created on it and an IOException is only
            // printed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                Network activeNetwork = connManager.getActiveNetwork();
                for (Network net : connManager.getAllNetworks()) {
                    if(!net.equals(activeNetwork)) {
                        connManager.bindProcessToNetwork(net);
                        try {
                            URL url = new URL("http://somlink.lokal");
                            net.openConnection(url);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The Handler belongs to the main thread, so SomlinkView starts there after 500 ms,
            // and finish() closes Home so Back does not return to it. No layout is set in this
            // branch.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), SomlinkView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }, 500);

        // no SOMlink connection
        } else {
            setContentView(R.layout.activity_home);

            // init and change menu bar
            getSupportActionBar().setDisplayShowCustomEnabled(true);    // enable custome bar
            getSupportActionBar().setDisplayShowTitleEnabled(false);    // disable title
            // Inflated without a parent, then installed as the action bar's custom view in place
            // of the hidden title.
            View v = LayoutInflater.from(this).inflate(R.layout.menubar_layout, null);
            getSupportActionBar().setCustomView(v);

            mBtnSearch = findViewById(R.id.btnSearch);

            mTxtStatus = findViewById(R.id.txtStatus);
            mProgBar = findViewById(R.id.pBar);

            // Each press restarts the search from scratch through Scan.
            mBtnSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Scan();
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer and drops the scan receiver before the activity goes. Unregistering a
        // receiver that isn't registered throws IllegalArgumentException, which is ignored here
        // and in stopScan.
        stopScan();
        try {
            unregisterReceiver(wifiStateDetector);
        } catch (IllegalArgumentException e) {}
    }


    // Stops the scan timer and scan receiver of the last Scan(), if any.
    private void stopScan() {
        if(mScanTimer != null)
            mScanTimer.cancel();
        // The receiver may already be gone, after a SOMlink was listed, or never registered,
        // before the first Scan; the exception is ignored in both cases.
        try {
            unregisterReceiver(wifiScanner);
        } catch (IllegalArgumentException e) {}
    }


    public void Scan() {
        // Buttons of the previous search are removed, so each Scan lists only its own results.
        LinearLayout ll = findViewById(R.id.somlinkcontainer);
        ll.removeAllViews();

        // The timer and scan receiver of an earlier Scan() stop before new ones start.
        stopScan();

        // Runs on the main thread and only records the results; the timer's Handler decides what
        // to do with them.
        wifiScanner =  new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    gScanResults = gWifiMgr.getScanResults();

                    if((gScanResults == null) || gScanResults.isEmpty()) {
                        gNetworksFound = false;
                    } else {
                        gNetworksFound = true;
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiScanner, intentFilter);

        // Only NETWORK_STATE_CHANGED_ACTION is acted on; CONNECTIVITY_ACTION broadcasts, which the
        // filter also admits, fall through the first check.
        wifiStateDetector = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo.isConnected()) {
                        // The state's extra info must mention SOMlink, and the current connection
                        // is checked again for a SOMlink SSID and supplicant state COMPLETED
                        // before SomlinkView opens and Home finishes.
                        if(networkInfo.getExtraInfo().contains("SOMlink")) {
                            WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                            WifiInfo info = wifiManager.getConnectionInfo();

                            if(info.getSSID().contains("SOMlink") && info.getSupplicantState() == SupplicantState.COMPLETED) {
                                Intent i = new Intent(getApplicationContext(), SomlinkView.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                            }
                        }
                    }
                }
            }
        };

        mTxtStatus.setVisibility(View.VISIBLE);
        mTxtStatus.setTextColor(Color.BLACK);
        mTxtStatus.setText("Scanning for WiFi access points");
        mProgBar.setVisibility(View.VISIBLE);

        // The first scan starts right away, but its results are only examined on the first timer
        // tick.
        gWifiMgr.startScan();
        mAttemptCounter = 0;
        // Fires first after 7 s, then every 7 s. Worked: ticks at 7, 14, 21 and 28 s show attempts
        // 0 to 3 and rescan; the tick at 35 s, with the counter at 4, cancels the timer and
        // reports failure.
        Timer t = new Timer();
        mScanTimer = t;
        t.schedule(new TimerTask() {
            // Created when the TimerTask is constructed, on the thread running Scan, which is the
            // UI thread when called from the search button; its messages, and so all the view
            // changes below, are handled there instead of on the Timer thread.
            private Handler updateUI = new Handler(){
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);

                    // gScanResults is read only here, after the receiver has marked it non-empty.
                    if(gNetworksFound) {
                        StringBuffer sb = new StringBuffer();
                        boolean SomlinkFound = false;

                        for (int i=0; i < gScanResults.size(); i++) {
                            String ssid = gScanResults.get(i).SSID;
                            // Any SSID containing SOMlink ends the search: the timer is cancelled
                            // and the scan receiver dropped. Further matches in the same list
                            // still get their own buttons; the repeated unregister throws and is
                            // ignored.
                            if(ssid.contains("SOMlink")) {
                                t.cancel();
                                try {
                                    unregisterReceiver(wifiScanner);
                                }
                                catch(Exception e) {}

                                mTxtStatus.setText("Select your SOMlink:");
                                mProgBar.setVisibility(View.GONE);
                                SomlinkFound = true;
                                // One button per matching SSID; the handlers below capture that
                                // SSID.
                                Button btnMac = new Button(getBaseContext());
                                // Drops the first eight characters, so "SOMlink-A1B2C3" is
                                // labelled "MAC: A1B2C3"; a shorter name shows no MAC.
                                String mac = ssid.substring(Math.min(8, ssid.length()));
                                btnMac.setText("MAC: " + mac);
                                btnMac.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog is built afresh on every press, with a field
                                        // that masks its input.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);

                                        SpannableString s = new SpannableString("SOMlink password");
                                        s.setSpan(new TypefaceSpan(getBaseContext(), "arial.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        builder.setTitle(s);

                                        final EditText input = new EditText(getApplicationContext());
                                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        input.setTextColor(Color.BLACK);

                                        builder.setView(input);

                                        // check if wepkey for selected SOMlink was stored earlier
                                        mWepkeys = loadMap();
                                        // A key saved earlier for the exact SSID pre-fills the
                                        // field.
                                        if(mWepkeys.containsKey(ssid)) {
                                            input.setText(mWepkeys.get(ssid));
                                        }

                                        // This listener does nothing; the button gets its real
                                        // behaviour after show().
                                        builder.setNeutralButton("Show password", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {}
                                        });

                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The entered key is stored before the connection
                                                // attempt, so it persists even if the network cannot
                                                // be added.
                                                mWepkeys.put(ssid, input.getText().toString());
                                                saveMap(mWepkeys);
                                                // Builds a configuration with key management NONE
                                                // and the entered text as WEP key 0;
                                                // WifiConfiguration expects the SSID and an ASCII
                                                // WEP key in double quotes.
                                                WifiConfiguration conf = new WifiConfiguration();
                                                conf.SSID = "\"" + ssid + "\"";
                                                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);              // Add WPA1
                                                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);              // Add WPA2
                                                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                                                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                                                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); // Add WPA2: AES
                                                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP); // Add WPA1: TKIP
                                                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                                                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                                                conf.wepKeys[0] = "\"".concat(input.getText().toString()).concat("\"");
                                                conf.wepTxKeyIndex = 0;
                                                // addNetwork returns -1 when the network can't be
                                                // added, which the branch below treats as an
                                                // existing entry for this SSID.
                                                int netId = gWifiMgr.addNetwork(conf);

                                                // previous configuration found
                                                if(netId == -1) {
                                                    // Looks for saved entries with the same quoted SSID;
                                                    // if several match, each is updated and the last
                                                    // one's id is used.
                                                    List<WifiConfiguration> list = gWifiMgr.getConfiguredNetworks();

                                                    for (WifiConfiguration i : list) {
                                                        if (i.SSID.equals("\"" + ssid + "\"")) {
                                                            netId = i.networkId;
                                                            // The configured network takes the key
                                                            // just entered.
                                                            conf.networkId = netId;
                                                            gWifiMgr.updateNetwork(conf);
                                                        }
                                                    }

                                                    // Neither added nor configured: nothing to connect to.
                                                    if(netId == -1) {
                                                        SpannableString s = new SpannableString("Could not add the SOMlink network.");
                                                        s.setSpan(new TypefaceSpan(getBaseContext(), "arial.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                        mTxtStatus.setText(s);
                                                        return;
                                                    }

                                                    // Disconnect, register the state receiver, then
                                                    // enable: registering before enableNetwork means the
                                                    // connected broadcast cannot arrive before the
                                                    // receiver is in place, and passing true disables
                                                    // other networks so the device joins this one.
                                                    gWifiMgr.disconnect();
                                                    SpannableString s = new SpannableString("Connecting to SOMlink...");
                                                    s.setSpan(new TypefaceSpan(getBaseContext(), "arial.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    mTxtStatus.setText(s);
                                                    mProgBar.setVisibility(View.VISIBLE);
                                                    IntentFilter netConfFilter = new IntentFilter();
                                                    netConfFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                                                    netConfFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                                                    registerReceiver(wifiStateDetector, netConfFilter);
                                                    gWifiMgr.enableNetwork(netId, true);
                                                }
                                                else {
                                                    // Same connect sequence as above, for a network that
                                                    // addNetwork just added.
                                                    gWifiMgr.disconnect();
                                                    SpannableString s = new SpannableString("Connecting to SOMlink...");
                                                    s.setSpan(new TypefaceSpan(getBaseContext(), "arial.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    mTxtStatus.setText(s);
                                                    mProgBar.setVisibility(View.VISIBLE);
                                                    IntentFilter netConfFilter = new IntentFilter();
                                                    netConfFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                                                    netConfFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                                                    registerReceiver(wifiStateDetector, netConfFilter);
                                                    gWifiMgr.enableNetwork(netId, true);
                                                }
                                            }
                                        });

                                        AlertDialog dialog = builder.create();
                                        dialog.show();

                                        // override default button listener to avoid autoclose of dialog
                                        Button b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                                        b.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Removing the transformation shows the typed key as
                                                // plain text, and it stays visible for the rest of
                                                // the dialog.
                                                input.setTransformationMethod(null); }
                                        });
                                    }
                                });
                                ll.addView(btnMac);
                            }
                        }

                        // Results existed but none matched SOMlink: retry with the attemptsSomlink
                        // text, under the same limit as the empty-result case.
                        if(!SomlinkFound) {
                            if(mAttemptCounter <= 3) {
                                // The current count fills the string resource's placeholder before
                                // it is incremented.
                                SpannableString s = new SpannableString(getString(R.string.attemptsSomlink, mAttemptCounter));
                                s.setSpan(new TypefaceSpan(getBaseContext(), "arial.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mTxtStatus.setText(s);
                                gWifiMgr.startScan();
                                mAttemptCounter++;
                            } else {
                                t.cancel();
                                SpannableString s = new SpannableString("No SOMlink access points found.");
                                s.setSpan(new TypefaceSpan(getBaseContext(), "arial.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mTxtStatus.setText(s);
                                mProgBar.setVisibility(View.GONE);
                            }
                        }
                    }
                    else {
                        // No results at all: the same 0-to-3 retry rule applies, with the
                        // WiFi-specific message.
                        if(mAttemptCounter <= 3) {
                            SpannableString s = new SpannableString(getString(R.string.attemptsWifi, mAttemptCounter));
                            s.setSpan(new TypefaceSpan(getBaseContext(), "arial.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mTxtStatus.setText(s);
                            gWifiMgr.startScan();
                            mAttemptCounter++;
                        } else {
                            t.cancel();
                            SpannableString s = new SpannableString("No WiFi access points found.");
                            s.setSpan(new TypefaceSpan(getBaseContext(), "arial.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mTxtStatus.setText(s);
                            mProgBar.setVisibility(View.GONE);
                        }
                    }
                }
            };

            public void run() {
                // The Timer thread only posts an empty message; the work happens in
                // dispatchMessage on the Handler's thread.
                updateUI.sendEmptyMessage(0);
            }
        }, 7000, 7000);
    }


    /**
     * The whole map replaces the stored JSON string, e.g. {"SOMlink-A1B2C3":"abc"}, under key
     * wepkeys in the private preferences file somlinkPrefs.
     */
    private void saveMap(HashMap<String, String> inputMap){
        SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("somlinkPrefs", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            // The remove is committed on its own before the new string is put and committed, so
            // each save makes two synchronous writes.
            editor.remove("wepkeys").commit();
            editor.putString("wepkeys", jsonString);
            editor.commit();
        }
    }


    /**
     * Rebuilds the SSID-to-key map from the JSON string written by saveMap.
     */
    private HashMap<String, String> loadMap(){
        HashMap<String,String> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("somlinkPrefs", Context.MODE_PRIVATE);
        try{
            if (pSharedPref != null){
                // With nothing stored, the default "{}" yields an empty map.
                String jsonString = pSharedPref.getString("wepkeys", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    // A value that isn't a String throws ClassCastException; the catch below
                    // prints it, and the map keeps only the entries read before it.
                    String value = (String)jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Never null: on any failure an empty or partial map is returned.
        return outputMap;
    }

}
