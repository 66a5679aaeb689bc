/*
 * Drives the Home activity through Robolectric as the launcher would start it, and checks each
 * step of finding and joining a SOMlink access point: switching WiFi on, scanning after a search
 * tap, listing one MAC button per matching network, retrying and giving up, asking for and saving
 * the WEP key, enabling the network, and handing over to SomlinkView. The helpers share the fields
 * set by launch and tapSearch: home must exist before any tap, and scanStart is the zero from
 * which tick counts timer ticks. Radio state is set on the shadow WifiManager before launch or
 * before a tap, and the main looper is idled after each click or broadcast before asserting.
 */
package sommer.somlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * What Home does, through the activity as the launcher starts it. Robolectric's WifiManager is the
 * radio; the scan timer is the code's own 7 s java.util.Timer, so these tests wait in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The part after "SOMlink-" becomes the button label, so this one shows as "MAC: A1B2C3".
     */
    private static final String DEVICE = "SOMlink-A1B2C3";
    private static final String DEVICE2 = "SOMlink-D4E5F6";

    private Context app;
    private WifiManager wifi;
    /**
     * Kept so a test can destroy the activity that launch built.
     */
    private ActivityController<Home> controller;
    private Home home;
    /**
     * Wall-clock time of the last search tap; tick measures every wait from here.
     */
    private long scanStart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    // Starts the activity that the manifest names as the launcher.
    private void launch() {
        // Asserting the component ties every test to the manifest, so a different launcher
        // activity fails here rather than being tested by accident.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so views exist and startup
        // work is queued before the test looks.
        controller = Robolectric.buildActivity(Home.class, intent).setup();
        home = controller.get();
    }

    private void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // A COMPLETED supplicant state alongside the SSID makes the connection info look like a
        // finished association.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    // Taps search with these access points in range, and delivers the scan's broadcast.
    private void tapSearch(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        // The results must be in place before the click, so whatever the scan reads sees them.
        shadowOf(wifi).setScanResults(results);
        home.findViewById(R.id.btnSearch).performClick();
        // Taken after the click, so each tick of the 7 s timer started by the click falls no
        // earlier than scanStart plus a multiple of 7000 ms.
        scanStart = System.currentTimeMillis();
        idle();
    }

    // Waits in real time until the scan timer has ticked n times, then runs the ticks.
    private void tick(int n) throws InterruptedException {
        // Example: n = 1 waits until 7.5 s after the tap, n = 4 until 28.5 s; the 500 ms margin
        // lets the real timer fire first, and if that moment has passed no sleep happens.
        long wait = scanStart + n * 7000L + 500 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        // The ticks' work only reaches the views once the paused main looper is run.
        idle();
    }

    private void idle() {
        // Runs the tasks due now but not delayed ones, which is why the hand-off tests use idleFor
        // instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView status() {
        return home.findViewById(R.id.txtStatus);
    }

    private ViewGroup macButtons() {
        return home.findViewById(R.id.somlinkcontainer);
    }

    private AlertDialog tapMac(int index) {
        // Indexes count only device buttons, in scan-list order.
        macButtons().getChildAt(index).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private EditText password(AlertDialog dialog) {
        // The cast holds only while the dialog's custom view is the password field itself.
        return (EditText) shadowOf(dialog).getView();
    }

    // Opens the dialog of a MAC button, enters the key and presses OK.
    private void enterKey(int index, String key) {
        AlertDialog dialog = tapMac(index);
        password(dialog).setText(key);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Finds the device and enters its key.
    private void connect(String key) throws InterruptedException {
        tapSearch(DEVICE);
        tick(1);
        enterKey(0, key);
    }

    private boolean listensForNetworkChanges() {
        // Any receiver with this action counts, whoever registered it.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                return true;
            }
        }
        return false;
    }

    // The text carries one TypefaceSpan whose font is the asset arial.ttf.
    private void assertAppFont(CharSequence text) {
        // Exactly one span is expected, so a second nested TypefaceSpan would fail the check.
        TypefaceSpan[] spans = ((Spanned) text).getSpans(0, text.length(), TypefaceSpan.class);
        assertEquals(1, spans.length);
        TextPaint paint = new TextPaint();
        // The span's typeface is private, so it is read back by letting the span write it into a
        // fresh paint.
        spans[0].updateDrawState(paint);
        // Only the end of the family name is compared, since the recorded name includes the asset
        // path.
        assertTrue(shadowOf(paint.getTypeface()).getFontDescription().getFamilyName().endsWith("arial.ttf"));
    }

    @Test
    public void startSwitchesWifiOn() {
        // Switched off first so the assertion proves that launching turned it on.
        wifi.setWifiEnabled(false);
        launch();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void alreadyConnectedOpensSomlinkViewAfterHalfASecond() {
        connectedTo(DEVICE);
        launch();
        // Right after launch nothing has started yet; the hand-off is a delayed main-looper task.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Advances the looper clock by 500 ms, running every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SomlinkView.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeScreenShowsCustomBarSearchAndHiddenStatus() {
        launch();
        ActionBar bar = home.getSupportActionBar();
        // The AND isolates the title flag; zero means the title is hidden and the custom view
        // shows instead.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals(app.getString(R.string.app_name), ((TextView) bar.getCustomView()).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnSearch).getVisibility());
        assertEquals(View.GONE, status().getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.pBar).getVisibility());
        assertEquals(0, macButtons().getChildCount());
    }

    @Test
    public void scanShowsOneButtonPerDevice() throws Exception {
        launch();
        // Only two of the four names start with the device prefix, so only they get buttons.
        tapSearch("HomeNet", DEVICE, "Office", DEVICE2);
        assertEquals("Scanning for WiFi access points", status().getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.pBar).getVisibility());

        tick(1);
        assertEquals("Select your SOMlink:", status().getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.pBar).getVisibility());
        assertEquals(2, macButtons().getChildCount());
        assertEquals("MAC: A1B2C3", ((Button) macButtons().getChildAt(0)).getText().toString());
        assertEquals("MAC: D4E5F6", ((Button) macButtons().getChildAt(1)).getText().toString());

        // a new search clears the earlier buttons; a name too short for a MAC shows none
        tapSearch("SOMlink");
        // Zero before any tick shows the clearing happens on the tap itself.
        assertEquals(0, macButtons().getChildCount());
        tick(1);
        assertEquals(1, macButtons().getChildCount());
        assertEquals("MAC: ", ((Button) macButtons().getChildAt(0)).getText().toString());
    }

    @Test
    public void scanWithoutDeviceRetriesThenGivesUp() throws Exception {
        launch();
        tapSearch("HomeNet", "Office");
        tick(1);
        // The attempt counter shown starts at 0 on the first tick without a device.
        assertEquals(app.getString(R.string.attemptsSomlink, 0), status().getText().toString());
        assertAppFont(status().getText());
        // tick counts from the tap, so tick(4) is the fourth tick and shows 3; the fifth tick ends
        // the search.
        tick(4);
        assertEquals(app.getString(R.string.attemptsSomlink, 3), status().getText().toString());
        tick(5);
        assertEquals("No SOMlink access points found.", status().getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.pBar).getVisibility());
        assertEquals(0, macButtons().getChildCount());
    }

    @Test
    public void scanWithoutAnyNetworkRetriesThenGivesUp() throws Exception {
        launch();
        tapSearch();
        tick(1);
        // An empty scan uses a different message but the same retry pattern, giving up by the
        // fifth tick.
        assertEquals(app.getString(R.string.attemptsWifi, 0), status().getText().toString());
        tick(5);
        assertEquals("No WiFi access points found.", status().getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.pBar).getVisibility());
    }

    @Test
    public void passwordDialogIsFilledWithTheSavedKeyAndCanShowIt() throws Exception {
        // Saved keys live as one JSON object mapping SSID to key; seeding it before launch stands
        // for a key entered earlier.
        app.getSharedPreferences("somlinkPrefs", Context.MODE_PRIVATE).edit()
                .putString("wepkeys", new JSONObject().put(DEVICE, "secret").toString()).commit();
        launch();
        tapSearch(DEVICE, DEVICE2);
        tick(1);

        AlertDialog dialog = tapMac(0);
        assertEquals("SOMlink password", shadowOf(dialog).getTitle().toString());
        assertAppFont(shadowOf(dialog).getTitle());
        EditText input = password(dialog);
        assertEquals("secret", input.getText().toString());
        // The key starts masked.
        assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);

        // The neutral button removes the masking and leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertNull(input.getTransformationMethod());
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // DEVICE2 has no saved key, so its field is empty.
        assertEquals("", password(tapMac(1)).getText().toString());
    }

    @Test
    public void okSavesTheKeyAndEnablesAWepNetwork() throws Exception {
        launch();
        connect("abc12");

        String saved = app.getSharedPreferences("somlinkPrefs", Context.MODE_PRIVATE).getString("wepkeys", null);
        assertEquals("abc12", new JSONObject(saved).getString(DEVICE));
        // Index 0 works because this test configures no other network.
        WifiConfiguration conf = wifi.getConfiguredNetworks().get(0);
        // SSID and key are wrapped in double quotes, the form WifiConfiguration uses for ASCII
        // values.
        assertEquals("\"" + DEVICE + "\"", conf.SSID);
        assertEquals("\"abc12\"", conf.wepKeys[0]);
        assertEquals(conf.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // The boolean is the disable-others argument given to enableNetwork.
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
        assertEquals("Connecting to SOMlink...", status().getText().toString());
        assertAppFont(status().getText());
        assertTrue(listensForNetworkChanges());

        // Reopening the dialog shows the key that OK just saved.
        assertEquals("abc12", password(tapMac(0)).getText().toString());
    }

    @Test
    public void okEnablesTheConfiguredNetworkWhenAddingFails() throws Exception {
        WifiConfiguration other = new WifiConfiguration();
        other.SSID = "\"HomeNet\"";
        // A second network makes the fallback find the device's entry by SSID rather than by
        // position.
        wifi.addNetwork(other);
        WifiConfiguration earlier = new WifiConfiguration();
        earlier.SSID = "\"" + DEVICE + "\"";
        int earlierId = wifi.addNetwork(earlier);
        // From here addNetwork fails, so OK must fall back to an entry that already exists.
        shadowOf(wifi).setAddNetworkFailure();
        launch();
        tapSearch(DEVICE2, DEVICE);
        tick(1);

        // DEVICE2 is not configured either: nothing is enabled
        enterKey(0, "abc12");
        // Null means enableNetwork was never called, and no listener is registered for a network
        // it never tried.
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        assertEquals("Could not add the SOMlink network.", status().getText().toString());
        assertFalse(listensForNetworkChanges());

        // the configured DEVICE takes the new key
        enterKey(1, "abc12");
        assertEquals(earlierId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        for (WifiConfiguration conf : wifi.getConfiguredNetworks()) {
            if (conf.networkId == earlierId) {
                // The existing entry is updated in place with the quoted key before being enabled.
                assertEquals("\"abc12\"", conf.wepKeys[0]);
            }
        }
        assertEquals("Connecting to SOMlink...", status().getText().toString());
        assertTrue(listensForNetworkChanges());
    }

    @Test
    public void connectedBroadcastOpensSomlinkView() throws Exception {
        launch();
        connect("abc12");

        connectedTo(DEVICE);
        // A connected WiFi NetworkInfo carrying the quoted SSID as extra info, like a real
        // state-change broadcast.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(networkInfo).setExtraInfo("\"" + DEVICE + "\"");
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        // Delivers the broadcast to the registered receiver before checking for the started
        // activity.
        idle();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SomlinkView.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void somlinkViewShowsTheDevicePage() {
        connectedTo(DEVICE);
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(home).getNextStartedActivity();

        SomlinkView view = Robolectric.buildActivity(SomlinkView.class, next).setup().get();
        // The WebView is the content frame's first child because SomlinkView sets it as the whole
        // content view.
        WebView webView = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://somlink.lokal", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void destroyDropsTheConnectionListener() throws Exception {
        // no connect step: nothing to drop, and nothing is thrown
        launch();
        // Destroying without ever connecting must not throw, though no listener was registered.
        controller.destroy();

        launch();
        connect("abc12");
        assertTrue(listensForNetworkChanges());
        controller.destroy();
        // Destroy unregisters the listener, so no broadcast can reach the finished activity.
        assertFalse(listensForNetworkChanges());
    }
}
