package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import com.rentevio.smartclass.teacher.R;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** Job A6: the upgrade, with the web stand-in offering a newer version than the app's. */
public class UpgradeTest extends AppTest {
    @Override
    protected String latestVersion() {
        return "V5.3.0.0";
    }

    /** The start's version check brings the dialog; upgrade downloads the APK with progress, then the installer starts. */
    @Test
    public void upgradeDownloadsWithProgressAndStartsTheInstaller() {
        waitUntil("the upgrade dialog", () -> {
            try {
                return host.find("upgrade") != null;
            } catch (IllegalArgumentException notYet) {
                return false;
            }
        }, 10000);
        ByteArrayOutputStream seen = StartAndConnectionTest.watch(host);
        ProgressBar progress = host.find("upgrade").getRootView().findViewById(R.id.progress);
        host.tap(host.find("upgrade"));
        waitUntil("the installer", () -> seen.toString().contains("application/vnd.android.package-archive"), 10000);
        assertEquals(100, progress.getProgress());
        assertEquals(1, web.downloads);
    }
}
