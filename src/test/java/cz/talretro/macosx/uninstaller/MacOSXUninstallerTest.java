/*
 * Runs the uninstaller end to end against a scratch tree under target/mac: each test calls
 * MacOSXUninstaller.main, picks up the visible UninstallerGui frame, and clicks its buttons on the
 * event thread while reading its private widget fields by reflection. A security manager set once
 * for the class records the status of System.exit and throws instead, so the test JVM keeps
 * running. Tests write a small shell script at the uninstall.sh path, then poll for the modal
 * dialog and for the exit status. The root property and the osascript copy are set up in class
 * setup, before any test starts the program.
 */
package cz.talretro.macosx.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program as MacOSXUninstaller starts it and works its window by clicks.
 */
public class MacOSXUninstallerTest {

    /** Status of the System.exit that the program called, null while it called none. */
    private static volatile Integer exitStatus;

    /** The stand-in Mac that uninstaller.root points at, laid out by the tests. */
    private static final File ROOT = new File("target/mac");
    /**
     * The tests write a script here through installScript; with no script here, the program
     * reports that nothing is installed.
     */
    private static final File SCRIPT = new File(ROOT, "Applications/FlexiBee.app/Contents/Scripts/uninstall.sh");
    /**
     * The recording script writes its argument count and arguments here; start deletes it so a
     * stale record is never read.
     */
    private static final File ARGS = new File(ROOT, "args.txt");

    /**
     * Set by start to the visible UninstallerGui frame; widget reads fields from this instance.
     */
    private UninstallerGui gui;

    @BeforeClass
    public static void trapExit() {
        // The empty checkPermission lets every other permission through, so only the exit check
        // below changes behaviour.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                // JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE) asks too; only Runtime.exit ends the program
                for (StackTraceElement element : new Throwable().getStackTrace()) {
                    if (element.getClassName().equals("java.lang.Runtime") && element.getMethodName().equals("exit")) {
                        // The status is stored before throwing so awaitExit can see it, and the
                        // exception unwinds the calling thread instead of stopping the JVM.
                        exitStatus = status;
                        throw new SecurityException("System.exit(" + status + ") trapped by the test");
                    }
                }
            }
        });
    }

    @BeforeClass
    public static void layOutMac() throws IOException {
        File osascript = new File(ROOT, "usr/bin/osascript");
        osascript.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a rerun over an existing target/mac tree overwrite the earlier
        // copy instead of failing.
        Files.copy(new File("stubs/usr/bin/osascript").toPath(), osascript.toPath(), StandardCopyOption.REPLACE_EXISTING);
        osascript.setExecutable(true);
        // Set before any test calls main, so the program looks for its files under ROOT.
        System.setProperty("uninstaller.root", ROOT.getPath());
    }

    @AfterClass
    public static void releaseExit() {
        System.setSecurityManager(null);
    }

    @Before
    public void start() throws Exception {
        // Cleared so an exit recorded by an earlier test does not satisfy this test's checks.
        exitStatus = null;
        // Without the Applications tree the program finds nothing installed until a test calls
        // installScript.
        delete(new File(ROOT, "Applications"));
        ARGS.delete();
        MacOSXUninstaller.main(new String[0]);
        // Waits until everything queued on the event thread so far has run, so the window exists
        // before the search below.
        syncEdt();
        // getFrames also returns frames disposed by earlier tests, so the isVisible check picks
        // this test's window.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof UninstallerGui && frame.isVisible()) {
                gui = (UninstallerGui) frame;
            }
        }
        assertNotNull("the window is open", gui);
    }

    @After
    public void close() throws Exception {
        // Disposes every window, including a dialog a failed test left open, on the event thread.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            }
        });
    }

    @Test
    public void startShowsTextsFromBundle() throws Exception {
        assertEquals("FlexiBee Uninstaller", gui.getTitle());
        assertEquals("Do you want to uninstall FlexiBee?", ((JLabel) widget("captionLB")).getText());
        assertEquals("Yes, I want to uninstall", ((JCheckBox) widget("optionCH")).getText());
        assertEquals("Remove user data", ((TitledBorder) ((JPanel) widget("userDataPN")).getBorder()).getTitle());
        assertEquals("Remove all settings and user data", ((JCheckBox) widget("userDataCH")).getText());
        assertEquals("Exit", ((JButton) widget("exitBT")).getText());
        assertEquals("Uninstall", ((JButton) widget("uninstallBT")).getText());
        assertFalse(gui.isResizable());
        assertFalse(((JLabel) widget("progressLB")).isVisible());
        assertFalse(((JProgressBar) widget("progressCP")).isVisible());
    }

    @Test
    public void confirmationEnablesUserDataAndUninstall() throws Exception {
        JCheckBox userData = (JCheckBox) widget("userDataCH");
        JButton uninstall = (JButton) widget("uninstallBT");

        // The box starts ticked, which is why other tests can click Uninstall directly; this first
        // click clears it and disables both controls.
        click((JCheckBox) widget("optionCH"));
        syncEdt();
        assertFalse(userData.isEnabled());
        assertFalse(uninstall.isEnabled());

        click((JCheckBox) widget("optionCH"));
        syncEdt();
        assertTrue(userData.isEnabled());
        assertTrue(uninstall.isEnabled());
    }

    @Test
    public void exitEndsProgramWithZero() throws Exception {
        click((JButton) widget("exitBT"));
        syncEdt();
        assertEquals(Integer.valueOf(0), exitStatus);
    }

    @Test
    public void missingKeyGivesDefaultText() {
        assertEquals("caller's text", Localization.getInstance().getL10nString("no_such_key", "caller's text"));
    }

    @Test
    public void uninstallKeepingUserData() throws Exception {
        // "0:" means the script got no arguments: $# is 0 and $* is empty.
        assertEquals("0:\n", uninstallToCompletion(false));
    }

    @Test
    public void uninstallRemovingUserDataPassesOne() throws Exception {
        // "1:1" means the script got one argument, the string 1.
        assertEquals("1:1\n", uninstallToCompletion(true));
    }

    @Test
    public void uninstallWithNothingInstalledKeepsRunning() throws Exception {
        JButton uninstall = (JButton) widget("uninstallBT");
        click(uninstall);
        assertEquals("FlexiBee isn't installed.", closeDialog());
        // Polls at most 600 times at 50 ms, about 30 seconds, for the button to come back on.
        for (int tries = 0; tries < 600 && !uninstall.isEnabled(); tries++) {
            Thread.sleep(50);
        }
        assertTrue(uninstall.isEnabled());
        assertNull(exitStatus);
    }

    @Test
    public void failingScriptShowsItsErrorOutput() throws Exception {
        // The script writes to stderr and exits with 3; the dialog should show that stderr text
        // after its prefix, and the program still exits with 0.
        installScript("echo 'the disk is read-only' >&2; exit 3");
        click((JButton) widget("uninstallBT"));
        assertEquals("Some error occured:\nthe disk is read-only\n", closeDialog());
        assertEquals(Integer.valueOf(0), awaitExit());
    }

    @Test
    public void windowAnswersWhileScriptRuns() throws Exception {
        File release = new File(SCRIPT.getParentFile(), "release");
        // The script loops until the release file exists, which keeps the uninstall running while
        // the checks below run.
        installScript("while [ ! -f '" + release.getAbsolutePath() + "' ]; do sleep 0.1; done");
        click((JButton) widget("uninstallBT"));
        try {
            final CountDownLatch answered = new CountDownLatch(1);
            // If this task runs within the timeout, the event thread is not blocked by the running
            // script.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    answered.countDown();
                }
            });
            assertTrue("the event thread answers while the script runs", answered.await(5, TimeUnit.SECONDS));
            assertTrue(((JProgressBar) widget("progressCP")).isVisible());
            assertFalse(((JCheckBox) widget("optionCH")).isEnabled());
        } finally {
            // Created in finally so the script always ends, even when an assertion above fails.
            release.createNewFile();
        }
        assertEquals("Uninstall complete.", closeDialog());
        assertEquals(Integer.valueOf(0), awaitExit());
    }

    /** Uninstalls through a script that records its arguments; gives back that record. */
    private String uninstallToCompletion(boolean removeUserData) throws Exception {
        // The sh script expands $# and $* inside double quotes and writes the result to ARGS,
        // single-quoted to allow spaces in the path.
        installScript("echo \"$#:$*\" > '" + ARGS.getAbsolutePath() + "'");
        if (removeUserData) {
            click((JCheckBox) widget("userDataCH"));
        }
        click((JButton) widget("uninstallBT"));
        assertEquals("Uninstall complete.", closeDialog());
        assertEquals(Integer.valueOf(0), awaitExit());
        return new String(Files.readAllBytes(ARGS.toPath()), "UTF-8");
    }

    private static void installScript(String body) throws IOException {
        SCRIPT.getParentFile().mkdirs();
        // The shebang line makes running the file directly use /bin/sh.
        Files.write(SCRIPT.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes("UTF-8"));
        SCRIPT.setExecutable(true);
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because a directory must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Waits for the program's modal dialog, closes it and gives back its message. */
    private static Object closeDialog() throws Exception {
        // Polls up to 600 times at 50 ms, about 30 seconds, before giving up.
        for (int tries = 0; tries < 600; tries++) {
            for (final Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // Takes the JOptionPane to be the dialog's first content component and reads
                    // its message before the dialog is disposed.
                    Object message = ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage();
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            window.dispose();
                        }
                    });
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog was shown");
    }

    /** Waits for the worker's System.exit and gives back its status. */
    private static Integer awaitExit() throws InterruptedException {
        // Returns null if no exit comes within about 30 seconds, which makes the caller's
        // assertEquals fail.
        for (int tries = 0; tries < 600 && exitStatus == null; tries++) {
            Thread.sleep(50);
        }
        return exitStatus;
    }

    private Object widget(String name) throws Exception {
        // getDeclaredField finds only fields declared in UninstallerGui itself and throws
        // NoSuchFieldException if the name does not match.
        Field field = UninstallerGui.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(gui);
    }

    /** Clicks on the event thread without waiting, as a modal dialog may block the click. */
    private static void click(final AbstractButton button) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    private static void syncEdt() throws Exception {
        // The empty task returns only after every event queued before it has been handled.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }
}
