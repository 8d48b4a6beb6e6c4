/*
 * Drives the activation screen under Robolectric against a local licence server that refuses every
 * key, and checks both what the screen shows and what it leaves in AppConfig. The server starts
 * once for the class, and its URL goes into a system property before any activity is built.
 * Because the server is shared, each test notes the query count before it clicks, so it can find
 * its own check. A new key disables Verify until the background check answers, while a stored
 * unexpired licence finishes the screen without any query.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import licenceserver.LicenceServerStub;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.utils.EpochDay;

@RunWith(RobolectricTestRunner.class)
public class ActivityAppActivationTest {

    private static LicenceServerStub server;

    /** The check URL is read once, when the activity class loads: set it before any test. */
    @BeforeClass
    public static void startLicenceServer() throws IOException {
        // Port 0 lets the system pick a free port, and getPort then reports the one actually
        // bound.
        server = new LicenceServerStub(0);
        // The two %s are filled with the key and then the device id, as the query asserted in the
        // first test shows.
        System.setProperty("btool.licenceCheckUrl",
                "http://127.0.0.1:" + server.getPort() + "/check-licence?key=%s&deviceId=%s");
    }

    @AfterClass
    public static void stopLicenceServer() {
        server.stop();
    }

    @Test
    public void newLicenceIsRefusedByTheServer() throws Exception {
        ActivityAppActivation activity = Robolectric.setupActivity(ActivityAppActivation.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_licence_new_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.panel_licence_expiration_info).getVisibility());

        // The server keeps queries from earlier tests, so this test's check is found at the index
        // equal to the count taken before the click.
        int checks = server.getQueries().size();
        ((EditText) activity.findViewById(R.id.et_licence_no)).setText("KEY-123");
        Button verify = activity.findViewById(R.id.btn_licence_verify);
        verify.performClick();

        // The key and an expiration of "-1" are stored before the answer arrives, and the button
        // stays off while the check is pending.
        assertFalse(verify.isEnabled());
        AppConfig config = AppConfig.getInstance(activity);
        assertEquals("KEY-123", config.getString(AppConfig.ConfigKey.LICENCE_NO));
        // LicenceChecker parses "-1" and subtracts today's epoch day from it, so the result is
        // negative and the licence counts as invalid.
        assertEquals("-1", config.getString(AppConfig.ConfigKey.LICENCE_EXPIRATION));

        awaitEnabled(verify);
        // Only the prefix is compared because the device id varies with the device.
        assertTrue(server.getQueries().get(checks).startsWith("key=KEY-123&deviceId="));
        assertRefused(activity);
    }

    @Test
    public void emptyKeyIsCheckedAndRefused() throws Exception {
        ActivityAppActivation activity = Robolectric.setupActivity(ActivityAppActivation.class);
        int checks = server.getQueries().size();
        Button verify = activity.findViewById(R.id.btn_licence_verify);
        verify.performClick();

        awaitEnabled(verify);
        // An empty key is still sent, which gives a query that starts with "key=&deviceId=".
        assertTrue(server.getQueries().get(checks).startsWith("key=&deviceId="));
        assertRefused(activity);
    }

    @Test
    public void storedValidLicenceShowsDaysLeftAndVerifyFinishes() {
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setValue(AppConfig.ConfigKey.LICENCE_NO, "KEY-123");
        // Storing today plus 30 makes LicenceChecker report 30 remaining days, which the screen
        // shows as "30 days".
        config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION,
                (int) EpochDay.toEpochDays(System.currentTimeMillis()) + 30);
        config.saveConfig();

        ActivityAppActivation activity = Robolectric.setupActivity(ActivityAppActivation.class);
        assertEquals(View.GONE, activity.findViewById(R.id.panel_licence_new_info).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_licence_expiration_info).getVisibility());
        assertEquals("30 days",
                ((TextView) activity.findViewById(R.id.et_licence_expiry_time)).getText().toString());

        int checks = server.getQueries().size();
        activity.findViewById(R.id.btn_licence_verify).performClick();
        assertTrue(activity.isFinishing());
        // An unchanged query count proves that the valid stored licence finished the screen
        // without contacting the server.
        assertEquals(checks, server.getQueries().size());
    }

    /**
     * After a refusal, the key is cleared to "", the expiration stays "-1" and the panel for a new
     * licence remains visible.
     */
    private static void assertRefused(ActivityAppActivation activity) {
        assertEquals(activity.getText(R.string.lbl_licence_failure).toString(),
                ((TextView) activity.findViewById(R.id.tv_licence_validation_info)).getText().toString());
        AppConfig config = AppConfig.getInstance(activity);
        assertEquals("", config.getString(AppConfig.ConfigKey.LICENCE_NO));
        assertEquals("-1", config.getString(AppConfig.ConfigKey.LICENCE_EXPIRATION));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_licence_new_info).getVisibility());
    }

    /** The check runs on a background thread; its answer comes back through the main looper. */
    private static void awaitEnabled(Button verify) throws InterruptedException {
        // Waits at most 10 s. Each round sleeps 10 ms so the background check can progress, then
        // idles the main looper to run the answer posted there, which re-enables the button.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!verify.isEnabled() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The test fails if no answer has re-enabled the button by the deadline.
        assertTrue(verify.isEnabled());
    }
}
