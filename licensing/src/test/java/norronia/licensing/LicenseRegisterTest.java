/*
 * Checks license registration from both sides. The first test posts a register form to a
 * LicenceServer and reads back the refusal it returns. The second test parses response bodies
 * directly and shows that an unreachable server gives a null response.
 */
package norronia.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import stubs.LicenceServer;

public class LicenseRegisterTest {

    @Test
    public void registersAndReadsTheRefusal() throws Exception {
        LicenceServer server = new LicenceServer();
        // Port 0 lets the system choose a free port, and getPort reads it back for the URL.
        server.start("127.0.0.1", 0);
        try {
            RegisterResponse response = new LicenseRegister("http://127.0.0.1:" + server.getPort() + "/register.php")
                    .register("352099001761481", "00:25:4b:9c:12:7e", "TBM_MBSIK11");
            Map<String, String> form = server.requests.get(0);
            assertEquals("352099001761481", form.get("user"));
            assertEquals("00:25:4b:9c:12:7e", form.get("mac"));
            assertEquals("TBM_MBSIK11", form.get("product"));
            // installtype is sent as a single space, not left out.
            assertEquals(" ", form.get("installtype"));
            assertEquals(0, response.status);
            assertNull(response.key);
        } finally {
            server.stop();
        }
    }

    @Test
    public void readsAnAcceptedResponseAndFailures() {
        // The leading "x" shows that text before the EMLicenseResponse root is skipped.
        RegisterResponse ok = new RegisterResponse("x<EMLicenseResponse><Status>1</Status><Result>7</Result>"
                + "<Key>K-1</Key><Expires>2027-01-01</Expires></EMLicenseResponse>");
        assertEquals(1, ok.status);
        assertEquals(7, ok.result);
        assertEquals("K-1", ok.key);
        assertEquals("2027-01-01", ok.expires);
        // A body without a license response gives status -1.
        assertEquals(-1, new RegisterResponse("<html>error</html>").status);
        // Nothing is expected to listen on port 1, so the request fails and register returns null
        // instead of throwing.
        assertNull(new LicenseRegister("http://127.0.0.1:1/register.php").register("u", "m", "p"));
    }
}
