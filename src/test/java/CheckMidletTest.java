/*
 * Tests CheckMidlet end to end by setting the phone's version properties, launching it in the
 * headless MicroEmulator host, and reading the labelled StringItems on the form it shows. Each
 * test calls start, which clears earlier host messages and returns the main form once the display
 * has switched to it. A single static listener collects host messages so a test can see that a
 * platform request reached the host, and ended checks whether the MIDlet has left the bridge.
 * Display changes and the download thread run asynchronously, so waitUntil polls every 20 ms and
 * fails after five seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts CheckMidlet in MicroEmulator's headless host on a phone with the given versions, and
 * fires its commands as the phone does.
 */
public class CheckMidletTest {

    /**
     * heard looks for this text inside a host message, so the download test passes only when the
     * reported request contains it.
     */
    private static final String DOWNLOAD_URL = "http://downloads.example/dlspmj06";

    /** What the host reports through its message box, such as a platform request. */
    private static final List<String> hostMessages = new ArrayList<String>();

    /**
     * Each start call reassigns this to the MIDlet the bridge reports as current, so waitForForm,
     * ended and the member reads always refer to the latest launch.
     */
    private CheckMidlet midlet;

    @BeforeClass
    public static void listenToHost() {
        // Set before the host starts so that AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // Registered once for the whole class and possibly called from host threads, so it shares
        // a lock on the list with start and heard.
        Message.addListener((level, title, text, thrown) -> {
            synchronized (hostMessages) {
                hostMessages.add(text);
            }
        });
    }

    @Test
    public void startShowsTheHighestVersionsOnAPhoneWithEverything() throws Exception {
        // Both MIDP profiles are offered, and the expected 2.0 shows that the highest one is
        // reported.
        Form form = start("MIDP-1.0 MIDP-2.0", "CLDC-1.1", "1.0");

        assertEquals("2.0", line(form, "MIDP Version:"));
        assertEquals("1.1", line(form, "CLDC Version:"));
        assertEquals("1.0", line(form, "M3G (jsr-184):"));
        assertEquals("SPMarkJava06 required features present.", line(form, "Result:"));
        assertTrue(shows(form, midlet.siMemoryNote));
        assertTrue(shows(form, midlet.siDownloadInstr));
    }

    @Test
    public void verdictNamesWhatThePhoneLacks() throws Exception {
        Form form = start("MIDP-2.0", "CLDC-1.0", "1.0");
        assertTrue(line(form, "Result:").contains("CLDC 1.1 is required"));

        form = start("MIDP-2.0", "CLDC-1.1", null);
        assertEquals("N/A", line(form, "M3G (jsr-184):"));
        assertTrue(line(form, "Result:").contains("3D tests require M3G"));

        form = start("MIDP-1.0", "CLDC-1.1", "1.0");
        assertTrue(line(form, "Result:").contains("is not compatible with your phone"));
        assertFalse(shows(form, midlet.siMemoryNote));
        assertFalse(shows(form, midlet.siDownloadInstr));

        // Three-part versions must be shown in full and still count as meeting the requirement.
        form = start("MIDP-2.0.1", "CLDC-1.1.1", "1.0.1");
        assertEquals("1.1.1", line(form, "CLDC Version:"));
        assertTrue(line(form, "Result:").contains("required features present"));

        // With microedition.profiles unset, MIDP reads N/A and the verdict is incompatible, while
        // the other lines are still filled in.
        form = start(null, "CLDC-1.1", "1.0");
        assertEquals("N/A", line(form, "MIDP Version:"));
        assertEquals("1.1", line(form, "CLDC Version:"));
        assertEquals("1.0", line(form, "M3G (jsr-184):"));
        assertTrue(line(form, "Result:").contains("is not compatible with your phone"));
    }

    @Test
    public void downloadHandsTheUrlToThePhoneAndEndsAfterItsWait() throws Exception {
        Form form = start("MIDP-2.0", "CLDC-1.1", "1.0");

        midlet.commandAction(midlet.cmdDownload, form);
        Form wait = waitForForm(midlet.formDownload);
        assertTrue(((StringItem) wait.get(0)).getText().endsWith("Please wait..."));
        waitUntil("the platform request", () -> heard(DOWNLOAD_URL));
        // The MIDlet must still be running right after the request, because it ends only after its
        // wait.
        assertFalse(ended());
        waitUntil("the MIDlet to end", this::ended);
    }

    @Test
    public void exitEndsTheMidletFromEitherForm() throws Exception {
        Form form = start("MIDP-2.0", "CLDC-1.1", "1.0");
        midlet.commandAction(midlet.exitCommand2, form);
        assertTrue(ended());

        form = start("MIDP-2.0", "CLDC-1.1", "1.0");
        midlet.commandAction(midlet.cmdDownload, form);
        midlet.commandAction(midlet.exitCommand1, waitForForm(midlet.formDownload));
        assertTrue(ended());
        // Once its two-second wait is over, the download thread ends whichever MIDlet is current,
        // so it is let finish before another test starts one.
        waitUntil("the platform request", () -> heard(DOWNLOAD_URL));
        // 2500 ms covers the two-second wait with half a second of margin.
        Thread.sleep(2500);
    }

    /** Sets the phone's versions, a null leaving the property out, and starts CheckMidlet. */
    private Form start(String profiles, String configuration, String m3gVersion) throws Exception {
        // A null clears the property, so a value set by an earlier test does not carry into this
        // launch.
        property("microedition.profiles", profiles);
        property("microedition.configuration", configuration);
        property("microedition.m3g.version", m3gVersion);
        synchronized (hostMessages) {
            // Cleared so that heard sees only the messages from this launch.
            hostMessages.clear();
        }
        Headless.main(new String[] { "--appclassloader", "system", "CheckMidlet" });
        midlet = (CheckMidlet) MIDletBridge.getCurrentMIDlet();
        return waitForForm(midlet.formMain);
    }

    private static void property(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** Display.setCurrent lands a moment after the call. */
    private Form waitForForm(Form form) throws InterruptedException {
        waitUntil("the form to show", () -> Display.getDisplay(midlet).getCurrent() == form);
        return form;
    }

    private boolean ended() {
        // A null context is taken to mean the MIDlet has been destroyed.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    private static boolean heard(String text) {
        synchronized (hostMessages) {
            for (String message : hostMessages) {
                if (message.contains(text)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before the first sleep, so a condition that is already true
        // returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which also ends the loop.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static String line(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            // Labels must match exactly, colon included, and the first match wins; an item with
            // that label that is not a StringItem would throw ClassCastException.
            if (label.equals(form.get(i).getLabel())) {
                return ((StringItem) form.get(i)).getText();
            }
        }
        // fail always throws, so this return exists only for the compiler.
        fail("no line " + label);
        return null;
    }

    private static boolean shows(Form form, Item item) {
        for (int i = 0; i < form.size(); i++) {
            // Compares by identity, so only the exact item object counts, not one with equal text.
            if (form.get(i) == item) {
                return true;
            }
        }
        return false;
    }
}
