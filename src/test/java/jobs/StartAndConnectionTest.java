package jobs;

import static org.junit.Assert.assertTrue;

import com.rentevio.ik.MainFragment;
import org.junit.Test;

/** Jobs A: start and connection. */
public class StartAndConnectionTest extends AppTest {
    /** Job 4: the session goes online with MsgClientInfo and brings MainFragment up. */
    @Test
    public void sessionGoesOnlineAndShowsMainFragment() {
        connect();
        waitUntil("MainFragment", () -> content() instanceof MainFragment, 5000);
        assertTrue(pc.count("MsgClientInfo") > 0);
    }
}
