package jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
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
        View dialog = host.find("upgrade").getRootView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel).getVisibility()); // forceType 1: not forced
        ProgressBar progress = dialog.findViewById(R.id.progress);
        host.tap(host.find("upgrade"));
        waitUntil("the installer", () -> seen.toString().contains("application/vnd.android.package-archive"), 10000);
        assertEquals(100, progress.getProgress());
        assertEquals(1, web.downloads);
    }
}
