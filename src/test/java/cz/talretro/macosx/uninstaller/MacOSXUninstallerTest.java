package cz.talretro.macosx.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.security.Permission;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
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

    private UninstallerGui gui;

    @BeforeClass
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                // JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE) asks too; only Runtime.exit ends the program
                for (StackTraceElement element : new Throwable().getStackTrace()) {
                    if (element.getClassName().equals("java.lang.Runtime") && element.getMethodName().equals("exit")) {
                        exitStatus = status;
                        throw new SecurityException("System.exit(" + status + ") trapped by the test");
                    }
                }
            }
        });
    }

    @AfterClass
    public static void releaseExit() {
        System.setSecurityManager(null);
    }

    @Before
    public void start() throws Exception {
        exitStatus = null;
        MacOSXUninstaller.main(new String[0]);
        syncEdt();
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof UninstallerGui && frame.isVisible()) {
                gui = (UninstallerGui) frame;
            }
        }
        assertNotNull("the window is open", gui);
    }

    @After
    public void close() throws Exception {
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

    private Object widget(String name) throws Exception {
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
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }
}
