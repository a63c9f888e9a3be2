package jobs;

import static org.junit.Assert.fail;

import host.Host;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import com.rentevio.smartclass.teacher.MainActivity;
import com.rentevio.smartclass.teacher.R;
import org.robolectric.RobolectricTestRunner;
import standin.PcProgram;
import standin.StandIns;
import standin.StudentsService;
import standin.WebServices;
import standin.Wire;

/** A job test's setting: the stand-ins on loopback and the app started in its host, as host.Start does. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {Host.SurfaceViewShadow.class, Host.CameraShadow.class, Host.MediaCodecShadow.class,
        Host.VirtualDisplayShadow.class})
public abstract class AppTest {
    protected PcProgram pc;
    protected StudentsService students;
    protected WebServices web;
    protected Host host;
    protected MainActivity main;

    /** The web stand-in's latest version: the app's own, so that no upgrade is offered at the start. */
    protected String latestVersion() {
        return "V5.2.1.0";
    }

    @Before
    public void startApp() throws Exception {
        File base = new File("target/standins-test");
        pc = new PcProgram("Classroom PC", new File(base, "pc"));
        pc.start(StandIns.PC_UDP, StandIns.PC_TCP, StandIns.PC_FTP, StandIns.PC_HTTP);
        students = new StudentsService(new File("stubs/servers/students.json"), new File(base, "students"));
        students.start(StandIns.STUDENTS);
        web = new WebServices(latestVersion(), new File(base, "web"));
        web.start(StandIns.WEB);
        dropServiceConnections();
        host = new Host();
        host.setUp();
        main = host.launch(MainActivity.class);
    }

    @After
    public void stopApp() throws Exception {
        try {
            com.rentevio.ik.IRemoteControl control = com.rentevio.ik.Config.getRemoteControl();
            if (control != null) control.disconnect();
            // The students' link of this test must not reconnect into the next one.
            if (com.rentevio.smartclass.teacher.App.getStudentControl() != null)
                ((com.zenlatec.net.NetworkService.NetworkBinder) com.rentevio.smartclass.teacher.App.getStudentControl()).release(main);
            host.waitMs(100);
        } finally {
            pc.stop();
            students.stop();
            web.stop();
        }
    }

    /**
     * Tests share one JVM, where the app's static service connections (Config's and App's) would still hold the
     * services of an earlier test: they are dropped, as in a fresh process, so the app binds this test's services.
     */
    private static void dropServiceConnections() throws Exception {
        for (Class<?> c : new Class<?>[]{com.rentevio.ik.Config.class, com.rentevio.smartclass.teacher.App.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("connection");
            f.setAccessible(true);
            Object connection = f.get(null);
            for (java.lang.reflect.Field g : connection.getClass().getDeclaredFields()) {
                if (g.getName().endsWith("Control")) {
                    g.setAccessible(true);
                    g.set(connection, null);
                }
            }
        }
    }

    /** Connects the app to the PC stand-in as a tap on its name in the server list does, and waits until online. */
    protected void connect() {
        control().connect(Wire.PC.getHostAddress());
        waitUntil("online", () -> control().isOnline(), 10000);
    }

    /** The app's remote control of the PC, as its screens get it through Config. */
    protected static com.rentevio.ik.IRemoteControl control() {
        return com.rentevio.ik.Config.getRemoteControl();
    }

    /** Waits until online with MainFragment in front; the screen sharing prompt the app may raise is declined. */
    protected void mainFragmentInFront() {
        waitUntil("online", () -> control().isOnline(), 10000);
        host.waitMs(300);
        waitUntil("MainFragment in front", () -> {
            if (host.topActivity() instanceof com.rentevio.ik.MediaProjectionActivity) host.answer(android.app.Activity.RESULT_CANCELED, null);
            return host.topActivity() == main && content() instanceof com.rentevio.ik.MainFragment;
        }, 5000);
    }

    /** What the outside class app's listeners heard of this method (host.heard): the arguments of each call, in order. */
    protected java.util.List<String> heard(String method) {
        java.util.List<String> calls = new java.util.ArrayList<>();
        synchronized (host.heard) {
            for (String s : host.heard) if (s.equals(method) || s.startsWith(method + " ")) calls.add(s.substring(Math.min(s.length(), method.length() + 1)));
        }
        return calls;
    }

    /** Whether a shown window holds the view with this id. */
    protected boolean shown(String id) {
        try {
            return host.find(id) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The fragment that MainActivity shows: DefaultFragment offline, MainFragment online. */
    protected android.support.v4.app.Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Runs the app's main looper in real time until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            host.waitMs(20);
        }
    }
}
