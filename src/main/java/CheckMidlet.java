/*
 * Checks at startup which MIDP, CLDC and M3G versions the device reports through system
 * properties, shows them on a form, and judges whether the tested application can run. startApp
 * builds the main form through lazy getters and reads the properties. It picks the highest MIDP
 * profile with splitString and compareVersions, then sets a verdict; on failure it strips the
 * download command and notes. Choosing Download switches to a second form and starts a thread that
 * loads the midp20 helper by name to open the download address in the device browser, then ends
 * the MIDlet. The Exit commands on both forms end the MIDlet at once.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import midp20.Midp20HelperInterface;

/**
 * This class checks if your cellular phone has MIDP 2.0 and CLDC 1.0
 * present, both of which are required for SPMarkJava06 to work.
 */
public class CheckMidlet
extends MIDlet
implements CommandListener, Runnable
{
    Command exitCommand;
    Form formMain;
    StringItem siCldc;
    StringItem siM3g;
    StringItem siMidp;
    StringItem siResult;
    Command exitCommand2;
    StringItem siMemoryNote;
    ImageItem spacer1;
    Image spacerImg;
    ImageItem spacer2;
    /**
     * Puts each spacer on a line of its own, left-aligned, so the version labels are set apart
     * from one another.
     */
    int spacerLayout = (Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
    ImageItem spacer3;
    StringItem siDownloadInstr;
    Command cmdDownload;
    Form formDownload;
    Command exitCommand1;
    StringItem siDownloading;
    /**
     * The three version strings stay null when a property is missing or unreadable;
     * compareVersions treats a null first argument as lowest, so a missing value always fails its
     * threshold.
     */
    private String midpVersion;
    private String cldcVersion;
    private String m3gVersion;
    private boolean initialized = false;
    
    
    private void initialize() {      
        // spacer1 must exist before get_formMain runs, because the form's item array reads this
        // field directly rather than through a getter; a null entry there would make the Form
        // constructor throw.
        spacer1 = new ImageItem("", get_spacerImg(), Item.LAYOUT_DEFAULT, "null");
        spacer1.setLayout(spacerLayout);
        Display.getDisplay(this).setCurrent(get_formMain());
    }


    public void commandAction(Command command, Displayable displayable) {
        // Commands are matched by identity, and each form has its own Exit instance, so the same
        // label on two screens is told apart here.
        if (displayable == formDownload) {
            if (command == exitCommand1) {
                Display.getDisplay(this).setCurrent(null);
                destroyApp(true);
                notifyDestroyed();
            }
        } else if (displayable == formMain) {
            if (command == cmdDownload) {
                // The waiting form is made current before the thread starts, so its message is up
                // while the browser request runs.
                Display.getDisplay(this).setCurrent(get_formDownload());
                downloadStart();
            } else if (command == exitCommand2) {
                Display.getDisplay(this).setCurrent(null);
                destroyApp(true);
                notifyDestroyed();
            }
        }
    }


    private Command get_exitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }


    private Form get_formMain() {
        if (formMain == null) {
            // Item order fixes the screen layout: version labels split by spacers, then the
            // verdict, the memory note and the download hint; startApp may later delete the last
            // two.
            formMain = new Form("SPMarkJava Compatibility", new Item[] { 
                                get_siMidp(), 
                                spacer1,
                                get_siCldc(),
                                get_spacer2(),
                                get_siM3g(),
                                get_spacer3(),
                                get_siResult(),
                                get_siMemoryNote(),
                                get_siDownloadInstr() });
            formMain.addCommand(get_exitCommand2());
            formMain.addCommand(get_cmdDownload());
            formMain.setCommandListener(this);
        }
        return formMain;
    }


    private StringItem get_siCldc() {
        if (siCldc == null) {
            siCldc = new StringItem("CLDC Version:", "N/A");
        }
        return siCldc;
    }


    private StringItem get_siM3g() {
        if (siM3g == null) {
            siM3g = new StringItem("M3G (jsr-184):", "N/A");
        }
        return siM3g;
    }


    private StringItem get_siMidp() {
        if (siMidp == null) {
            siMidp = new StringItem("MIDP Version:", "N/A");
        }
        return siMidp;
    }


    private StringItem get_siResult() {
        if (siResult == null) {
            siResult = new StringItem("Result:", "N/A");
        }
        return siResult;
    }


    private Command get_exitCommand2() {
        if (exitCommand2 == null) {
            exitCommand2 = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand2;
    }


    private StringItem get_siMemoryNote() {
        if (siMemoryNote == null) {
            siMemoryNote = new StringItem("", "(Please note that memory capacity was not checked. " +
                                          "SPMarkJava06 requires approx. 1MB runtime memory and " +
                                          "at least 800kB JAR size limit.)");
        }
        return siMemoryNote;
    }


    private Image get_spacerImg() {
        if (spacerImg == null) {
            try {
                // On IOException the field stays null, so the spacers show no image, and the next
                // call tries to load it again.
                spacerImg = Image.createImage("/spacer.png");
            } catch (IOException ex) {
            }
        }
        return spacerImg;
    }


    private ImageItem get_spacer2() {
        if (spacer2 == null) {
            spacer2 = new ImageItem("", get_spacerImg(), Item.LAYOUT_DEFAULT, null);
            spacer2.setLayout(spacerLayout);
        }
        return spacer2;
    }


    private ImageItem get_spacer3() {
        if (spacer3 == null) {
            spacer3 = new ImageItem("", get_spacerImg(), Item.LAYOUT_DEFAULT, null);
            spacer3.setLayout(spacerLayout);
        }
        return spacer3;
    }


    private StringItem get_siDownloadInstr() {
        if (siDownloadInstr == null) {
            siDownloadInstr = new StringItem("", 
                                            "Select \"download\" from the menu to direct " + 
                                            "device\'s web browser to SPMarkJava06 (Free Edition) download page.");
        }
        return siDownloadInstr;
    }


    private Command get_cmdDownload() {
        if (cmdDownload == null) {
            cmdDownload = new Command("Download", Command.OK, 1);
        }
        return cmdDownload;
    }


    private Form get_formDownload() {
        if (formDownload == null) {
            // With a null title, the form shows only the redirect message and its Exit command.
            formDownload = new Form(null, new Item[] { get_siDownloading() });
            formDownload.addCommand(get_exitCommand1());
            formDownload.setCommandListener(this);
        }
        return formDownload;
    }


    private Command get_exitCommand1() {
        if (exitCommand1 == null) {
            exitCommand1 = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand1;
    }


    private StringItem get_siDownloading() {
        if (siDownloading == null) {
            siDownloading = new StringItem("", 
                                            "Redirecting your device\'s web browser " + 
                                            "to SPMarkJava06 download site. Please wait...");
        }
        return siDownloading;
    }
    

    /**
     * Called when MIDlet is started.
     * Checks whether the device supports required MIDP and CLDC versions.
     */
    public void startApp() {
        // initialize runs on every startApp call, so resuming after a pause makes the main form
        // current again.
        initialize();
        initialized = true;
        // Find the highest supported MIDP version.
        try {
            // A null microedition.profiles value throws inside splitString and lands in the catch,
            // leaving the label at N/A. Example: "MIDP-1.0 MIDP-2.0" first takes "1.0", since any
            // version beats null, then "2.0", because "1.0" compares lower.
            String [] profiles = splitString(System.getProperty("microedition.profiles"));
            String bestVersion = null;
            for (int i = 0; i < profiles.length; i++) {
                String profile = profiles[i];
                if (profile.startsWith("MIDP-")) {
                    // Strips the five-character "MIDP-" prefix, so "MIDP-2.0" yields "2.0".
                    String thisVersion = profile.substring(5, profile.length());
                    if (compareVersions(bestVersion, thisVersion) < 0) {
                        bestVersion = thisVersion;
                    }
                }
            }
            midpVersion = bestVersion;
            if ((midpVersion != null) && (midpVersion.length() > 0)) {
                siMidp.setText(midpVersion);
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }

        // Read the CLDC version.
        try {
            String config = System.getProperty("microedition.configuration");
            // A missing configuration property throws here and is caught; a value not starting
            // with "CLDC-" leaves cldcVersion null, which fails the CLDC 1.0 check below.
            if (config.startsWith("CLDC-")) {
                cldcVersion = config.substring(5, config.length());
                if (cldcVersion != null) {
                    siCldc.setText(cldcVersion);
                }
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }

        // Check if M3G (jsr-184) is present.
        try {
            // A device without this property gets null back, leaving the label at N/A and failing
            // the M3G 1.0 check below.
            m3gVersion = System.getProperty("microedition.m3g.version");
            if (m3gVersion != null) {
                siM3g.setText(m3gVersion);
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }

        // Checks run from strictest to mildest: lacking MIDP 2.0 or CLDC 1.0 rejects outright,
        // then CLDC below 1.1 warns, then missing M3G warns. Example: CLDC "1.0" passes the first
        // test, then "1.0" against "1.1" gives a negative result and picks the second branch.
        if ((compareVersions(midpVersion, "2.0") < 0) || (compareVersions(cldcVersion, "1.0") < 0)) {
            siResult.setText("SPMarkJava06 is not compatible with your phone. " +
                             "SPMarkJava06 requires MIDP 2.0 and CLDC 1.0 to work.");
            // An incompatible device loses the Download command and the two items about
            // downloading and memory.
            formMain.removeCommand(cmdDownload);
            removeItem(formMain, siDownloadInstr);
            removeItem(formMain, siMemoryNote);
        } else if (compareVersions(cldcVersion, "1.1") < 0) {
            siResult.setText("Some tests will not run. CLDC 1.1 is required for " +
                             "3D tests and floating point JVM tests.");
        } else if (compareVersions(m3gVersion, "1.0") < 0){
            siResult.setText("Some tests will not run. 3D tests require " +
                             "M3G (jsr-184) support.");
        } else {
            siResult.setText("SPMarkJava06 required features present.");
        }
    }


    private void removeItem(Form form, Item item) {
        // Searches by identity and stops at the first match, since delete shifts later items down;
        // an item not on the form leaves it unchanged.
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) == item) {
                form.delete(i);
                return;
            }
        }
    }


    public void pauseApp() {
    }


    /**
     * Empty, so the destroyApp(true) calls placed before notifyDestroyed release nothing.
     */
    public void destroyApp(boolean unconditional) {
    }


    /**
     * Splits on the space character only; runs of spaces give no empty words, and leading or
     * trailing spaces are ignored. The first pass only counts words, so the second can allocate an
     * exact-size array and fill it. An empty string gives a zero-length array; "MIDP-1.0
     * MIDP-2.0" gives two words.
     */
    private String [] splitString(String string) {
        String [] words;
        char [] chars = string.toCharArray();

        final int pass1 = 0;
        final int pass2 = 1;
        words = null;
        int wordCount = 0;
        for (int pass = pass1; pass <= pass2; pass++) {
            int i = 0;
            int offset = 0;
            boolean inWord = false;

            if (pass == pass2) {
                words = new String[wordCount];
                // Reset so the count doubles as the write index while the array is filled.
                wordCount = 0;
            }
            // Letting i reach chars.length lets a word that runs to the end of the string be
            // closed at i == chars.length.
            while (i <= chars.length) {
                if (inWord) {
                    if ((i == chars.length) || (chars[i] == ' ')) {
                        inWord = false; // Word end detected.
                        if (pass == pass2) {
                            words[wordCount] = new String(chars, offset, i - offset);
                        }
                        wordCount++;
                    }
                } else { // !inWord
                    if ((i < chars.length) && (chars[i] != ' ')) {
                        inWord = true; // Word begin detected.
                        offset = i;
                    }
                }
                i++;
            }
        }
        return words;
    }


    /**
     * Returns negative, zero or positive as version1 is lower, equal or higher. A null or empty
     * version1 is always lower. Dot-separated segments are compared as text: "1.0" against "1.1"
     * finds "1" equal, then "0" before "1", giving a negative result. Where version2 runs out of
     * segments first and all so far are equal, version1 is higher: "1.1.1" against "1.1" is positive.
     */
    private int compareVersions(String version1, String version2) {
        if ((version1 == null) || (version1.length() == 0)) {
            return -1;
        }

        int offset2 = 0;
        int offset1 = 0;
        // Each pass takes the segment from the offset up to the next dot or the string end, then
        // steps the offset past that dot.
        do {
            int dot2 = version2.indexOf('.', offset2);
            int dot1 = version1.indexOf('.', offset1);
            int len2;
            int len1;

            if (dot2 == -1) {
                len2 = version2.length() - offset2;
            } else {
                len2 = dot2 - offset2;
            }

            if (dot1 == -1) {
                len1 = version1.length() - offset1;
            } else {
                len1 = dot1 - offset1;
            }

            String token1 = version1.substring(offset1, offset1 + len1);
            String token2 = version2.substring(offset2, offset2 + len2);

            int diff = token1.compareTo(token2);

            if (diff != 0) {
                return diff; // Return difference.
            }
            offset2 += len2 + 1;
            offset1 += len1 + 1;
        } while ((offset1 < version1.length()) && (offset2 < version2.length()));
        return (offset1 < version1.length()) ? 1 : 0; // Segments left in version1 make it higher.
    }


    /**
     * Starts redirecting the device's web browser to the download page.
     */
    private void downloadStart() {
        // A separate thread lets commandAction return at once instead of holding the event
        // callback through the request and the two-second wait.
        Thread thr = new Thread(this);
        thr.start();
    }


    public void run() {
        String downloadUrl = "http://downloads.example/dlspmj06";
        try {
            // Loading the helper by name keeps the call to platformRequest out of this class. If
            // the class or method is missing, or the request fails, the empty catch leaves the
            // redirect form up, and its Exit command still works.
            Class cls = Class.forName("midp20.Midp20Helper");
            Midp20HelperInterface midp20Helper = (Midp20HelperInterface) cls.newInstance();
            midp20Helper.platformRequest(this, downloadUrl);
            // Keeps the redirect message on screen for two seconds before the MIDlet ends.
            Thread.sleep(2000);
            destroyApp(true);
            notifyDestroyed();
        } catch (Throwable thr) {
        }
    }
}
