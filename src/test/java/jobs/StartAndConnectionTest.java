package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.rentevio.ik.CaptureActivityAnyOrientation;
import com.rentevio.ik.Config;
import com.rentevio.ik.MainFragment;
import com.rentevio.ik.R;
import com.rentevio.ik.SettingsDialog;
import com.rentevio.ik.msg.MsgCommon;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.ik.utils.ServerFinder;
import com.rentevio.smartclass.teacher.DefaultFragment;
import com.rentevio.smartclass.teacher.MainActivity;
import host.Host;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import standin.PcProgram;
import standin.Wire;

/** Jobs A: start and connection. */
public class StartAndConnectionTest extends AppTest {
    private String text(int id) {
        return main.getString(id);
    }

    private void offline() {
        waitUntil("offline with DefaultFragment", () -> !control().isOnline() && content() instanceof DefaultFragment, 10000);
    }


    /** The row of the server list that shows the server at ip, or null. */
    private static View row(ListView list, String ip) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ServerFinder.ServerInfo info = (ServerFinder.ServerInfo) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (info != null && ip.equals(info.ip)) return list.getChildAt(i);
        }
        return null;
    }

    /** What the host reports from now on (activities started outside the app, toasts). */
    static ByteArrayOutputStream watch(Host host) {
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        host.out = new PrintStream(seen, true);
        return seen;
    }

    /** Opens the server finder, taps its QR code button and lets the scanner's camera read the contents. */
    private void scan(String contents) {
        host.tap(host.find("findServer"));
        host.tap(host.find("scanCode"));
        assertTrue(host.topActivity() instanceof CaptureActivityAnyOrientation);
        host.scan(contents);
    }

    /** Taps a list row's text and lets the list's delayed click run. */
    private void tapRow(String text) {
        host.tap(host.findText(text));
        host.waitMs(100);
    }

    /** Job 1: the launcher shows DefaultFragment and the global bar; without the overlay permission it toasts and finishes. */
    @Test
    public void launchShowsDefaultFragmentAndGlobalBarAndOverlayDenialFinishes() throws Exception {
        // the bottom bar that an earlier test's app process left in Config would stand in for this one's
        Field bar = Config.class.getDeclaredField("globalWindow");
        bar.setAccessible(true);
        bar.set(null, null);
        main = host.launch(MainActivity.class);
        assertTrue(content() instanceof DefaultFragment);
        assertNotNull(host.find("logo"));
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity again = host.launch(MainActivity.class);
        host.waitMs(50);
        host.answer(Activity.RESULT_CANCELED, null);
        assertTrue(again.isFinishing());
        assertEquals(text(R.string.toast_alert_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    /** A host on the network that answers the finder's query with two bytes and another message first, then as a server. */
    private static void answerWithAnotherMessageFirst(DatagramSocket udp) {
        MsgServerInfo info = new MsgServerInfo();
        info.name = "Other PC";
        info.useable = true;
        try {
            while (true) {
                DatagramPacket query = new DatagramPacket(new byte[64], 64);
                udp.receive(query);
                for (byte[] b : new byte[][]{{1, 0}, new MsgCommon().toBytes(), info.toBytes()}) {
                    byte[] r = ByteBuffer.allocate(4 + b.length).order(ByteOrder.nativeOrder()).putInt(b.length).put(b).array();
                    udp.send(new DatagramPacket(r, r.length, query.getSocketAddress()));
                    Thread.sleep(200);
                }
            }
        } catch (Exception closed) {
            // the test is over
        }
    }

    /** Job 2: the server finder lists the PC found by UDP, and a host whose first answers are malformed or another message; refresh
     * scans again, a tap on the PC connects. */
    @Test
    public void serverFinderListsThePcAndATapConnects() throws Exception {
        try (DatagramSocket other = new DatagramSocket(37372, InetAddress.getByName("127.0.0.3"))) {
            new Thread(() -> answerWithAnotherMessageFirst(other)).start();
            host.tap(host.find("findServer"));
            host.tap(host.find("refresh"));
            ListView list = (ListView) host.find("listView");
            String ip = Wire.PC.getHostAddress();
            waitUntil("the PC and the other host listed", () -> row(list, ip) != null && row(list, "127.0.0.3") != null, 8000);
            host.tap(row(list, ip));
        }
        mainFragmentInFront();
        assertEquals(Wire.PC.getHostAddress(), control().getServerIp());
    }

    /** Job 3: each of the three QR code forms connects to the PC at the code's port; a bad code toasts. */
    @Test
    public void qrCodesConnectToTheCodesPortAndABadCodeToasts() throws Exception {
        PcProgram other = new PcProgram("QR PC", new File("target/standins-test/qr"));
        other.start(0, 37393, 0, 0);
        String ip = Wire.PC.getHostAddress();
        try {
            for (String code : new String[]{"{\"action\":\"connect\",\"host\":[\"" + ip + "\"],\"port\":37393}",
                    "{\"action\":\"connect\",\"data\":\"tcp://" + ip + ":37393\"}", "{\"host\":[\"" + ip + "\"],\"ctrlPort\":37393}"}) {
                scan(code);
                mainFragmentInFront();
                control().disconnect();
                offline();
            }
            assertEquals(3, other.count("MsgClientInfo"));
            assertEquals(0, pc.count("MsgClientInfo"));
            scan("not a code");
            assertEquals(text(R.string.rentevio__toast_qr_code_error), ShadowToast.getTextOfLatestToast());
        } finally {
            other.stop();
        }
    }

    /** Job 4: the session goes online with MsgClientInfo and brings MainFragment up. */
    @Test
    public void sessionGoesOnlineAndShowsMainFragment() {
        connect();
        waitUntil("MainFragment", () -> content() instanceof MainFragment, 5000);
        assertTrue(pc.count("MsgClientInfo") > 0);
    }

    /** Job 4: the PC's MsgCommon 0 and a dropped link both end the session and bring DefaultFragment back. */
    @Test
    public void sessionEndsOnMsgCommonZeroAndOnServerDrop() throws Exception {
        connect();
        mainFragmentInFront();
        pc.disconnectClients();
        offline();
        connect();
        mainFragmentInFront();
        pc.stop();
        offline();
    }

    /** Job 5: the settings dialog's switches, check update, connection (the current PC checked) and disconnect. */
    @Test
    public void settingsDialogSwitchesChecksUpdateListsServerAndDisconnects() {
        connect();
        mainFragmentInFront();
        host.tap(host.find("settings"));
        tapRow(text(R.string.rentevio__tablet_mode));
        tapRow(text(R.string.rentevio__keep_display_ratio));
        tapRow(text(R.string.rentevio__auto_detection_upgrade));
        assertFalse(SettingsDialog.isTabletMode() || SettingsDialog.keepDisplayRatio() || SettingsDialog.autoUpgradeEnabled());

        int checks = web.versionChecks;
        tapRow(text(R.string.rentevio__check_update)); // the dialog goes: the activity's window has the focus again
        waitUntil("a version check", () -> web.versionChecks > checks, 10000);

        host.tap(host.find("settings"));
        tapRow(pc.name);
        View current = row((ListView) host.find("listView"), Wire.PC.getHostAddress());
        assertNotNull(((TextView) current.getTag()).getCompoundDrawables()[2]);
        host.back();

        host.tap(host.find("settings"));
        tapRow(text(R.string.rentevio__disconnect));
        offline();
    }

    /** Job 7: DefaultFragment's button hands the factory's APK from the assets to the installer, and once installed opens it. */
    @Test
    public void microCourseOpensTheInstalledFactory() {
        ByteArrayOutputStream seen = watch(host);
        host.tap(host.find("microCourse"));
        waitUntil("installer", () -> seen.toString().contains("typ=application/vnd.android.package-archive"), 3000);
        host.install("com.rentevio.microcoursefactory");
        host.tap(host.find("microCourse"));
        assertTrue(seen.toString().contains("cmp=com.rentevio.microcoursefactory/.MainActivity"));
    }
}
