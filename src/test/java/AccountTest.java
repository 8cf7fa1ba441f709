import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Registration, login and logout against the stand-in server. */
public class AccountTest extends ClientTestBase {

    @Test
    public void registerThenLogIn() throws Exception {
        String[] account = register("Tom", "13800000000");
        assertNotNull(account);
        login(account[0], account[1]);
        assertTrue(server.isOnline(account[0]));
        assertEquals(account[0], BBTMIDlet.instance.config.userId);
        assertTrue(BBTMIDlet.instance.config.groups.size() > 0);
    }
}
