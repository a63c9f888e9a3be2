package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app in its host with the stand-ins (standin.StandIns) on loopback, and takes a user's
 * input from standard input, one line each (see README). Robolectric needs a JUnit runner: main
 * runs Session, whose one test is the session.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Session.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(shadows = {Host.SurfaceViewShadow.class, Host.CameraShadow.class, Host.MediaCodecShadow.class,
            Host.VirtualDisplayShadow.class})
    public static class Session {
        @Test
        public void run() throws Exception {
            final InputStream user = System.in;
            // Lines that are not the host's go to the stand-ins (their events: see StandIns).
            PipedOutputStream toStandIns = new PipedOutputStream();
            System.setIn(new PipedInputStream(toStandIns));
            Thread standIns = new Thread(() -> {
                try {
                    standin.StandIns.main(new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "stand-ins");
            standIns.setDaemon(true);
            standIns.start();
            final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(user))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (Exception ignored) {
                }
                lines.add("quit");
            });
            reader.setDaemon(true);
            reader.start();
            Host host = Host.start();
            System.out.println("[ready]");
            for (; ; ) {
                String line = lines.poll(10, TimeUnit.MILLISECONDS);
                try {
                    if (line == null) {
                        host.step();
                    } else if (!Host.COMMANDS.contains(line.trim().split("\\s+")[0])) {
                        toStandIns.write((line + "\n").getBytes());
                        toStandIns.flush();
                    } else if (!host.command(line)) {
                        return;
                    } else {
                        System.out.println("[ok] " + line);
                    }
                } catch (RuntimeException | java.io.IOException e) {
                    // The app's exceptions on its main thread show here too; the session goes on.
                    System.out.println("[error] " + (line == null ? "(main thread)" : line) + ": " + e);
                    if (!(e instanceof IllegalArgumentException)) e.printStackTrace(System.out);
                }
            }
        }
    }
}
