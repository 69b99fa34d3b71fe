/*
 * Performs the uninstall as soon as it is constructed. It first checks that the application or the
 * database folder exists, then picks an existing uninstall script. It runs the script through
 * osascript with administrator rights, passing an extra argument when user data should go. It
 * shows the result in a dialog and ends the program. Only when nothing is installed does the
 * constructor return to its caller, so the calling thread blocks until the script finishes.
 */
package cz.talretro.macosx.uninstaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class UninstallerWorker {

    // Folder put in front of the absolute macOS paths below; empty (the default) on a Mac.
    private static final String ROOT = System.getProperty("uninstaller.root", "");
    private static final String POSTGRESQL_DIRECTORY = ROOT + "/Library/TalreTro-PostgreSQL/";
    /**
     * The second entry is relative, so it is resolved against the working directory.
     */
    private static final String[] UNINSTALLER_CMD = 
        {ROOT + "/Applications/FlexiBee.app/Contents/Scripts/uninstall.sh", "Uninstaller.app/Contents/Resources/uninstall.sh"
    };
    private static final String FLEXIBEE_CLIENT_DIR = ROOT + "/Applications/FlexiBee.app";
    private JFrame frame;
    private boolean deleteUserData;
    private Localization localization;
    
    public UninstallerWorker(JFrame frame, boolean deleteUserData) {
        this.frame = frame;
        this.deleteUserData = deleteUserData;
        localization = Localization.getInstance();
        doUninstall();
    }
    
    private void doUninstall() {
        if(!isFlexiBeeInstalled()) {
            JOptionPane.showMessageDialog(frame, 
                localization.getL10nString("un_no_install", "FlexiBee isn't installed."), 
                localization.getL10nString("error", "Error"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        String command = null;
        // Every candidate is checked, so when both scripts exist the later entry wins.
        for (int i = 0; i < UNINSTALLER_CMD.length; i++) {
            if(new File(UNINSTALLER_CMD[i]).exists())
                command = UNINSTALLER_CMD[i];
        }

        // With user data selected, the script gets the argument 1, e.g.
        // "/Applications/FlexiBee.app/Contents/Scripts/uninstall.sh 1".
        String delete = "";
        if(deleteUserData) {
            delete = " 1";
        }
        // The AppleScript "do shell script ... with administrator privileges" makes macOS ask for
        // an administrator password before running the command.
        ProcessBuilder pb = new ProcessBuilder(ROOT + "/usr/bin/osascript", "-e",
                "do shell script \"" + command + delete + "\" with administrator privileges");
        // Nothing reads standard output, so it goes to ours; a full pipe would stop the script.
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        try {
           Process mainProces = pb.start();
           // Standard error is read to its end before waitFor, for the same reason.
           String errMsg = getDebugInfo(mainProces);
           // The loop repeats waitFor only when it is interrupted; any exit code ends it after one
           // dialog.
           boolean running = true;

           // wait until uninstall is completed
           while(running) {
               try {
                   // A non-zero exit code shows the collected standard error text under the
                   // translated error heading.
                   if (mainProces.waitFor() != 0) {
                       JOptionPane.showMessageDialog(frame,
                                localization.getL10nString("un_some_error", "Some error occured:") +
                                "\n" + errMsg,localization.getL10nString("error", "Error"), JOptionPane.ERROR_MESSAGE);
                   }
                   else {
                       JOptionPane.showMessageDialog(frame, localization.getL10nString("un_complete", "Uninstall complete."));
                   }
                   running = false;
               } 
               catch (InterruptedException ex) { }
           } 
        } 
        catch (IOException e) {
           // A failure to start osascript is only printed, and the program still exits below.
           e.printStackTrace();
        }

        // Reached on every path past the install check, whether the script succeeded, failed or
        // could not start.
        System.exit(0);
    }
    
    /**
     * Vraci true, pokud je FlexiBee klient nebo PG-FlexiBee nainstalovan
     * 
     * @return  true / false
     */
    private boolean isFlexiBeeInstalled() {
        // Either folder alone counts as installed.
        return ((new File(FLEXIBEE_CLIENT_DIR)).exists() || (new File(POSTGRESQL_DIRECTORY)).exists());
    }
        
    private String getDebugInfo(Process process) {
        return getErrorConsoleString(process);
    }
    
    /**
     * Reads until end of stream, turning each byte into one char, and closes the stream; a read
     * failure returns a message with the exception text instead of the partial output.
     */
    private String getErrorConsoleString(Process proc) {
        StringBuilder buff = new StringBuilder();
        InputStream procOut = null;
        try {
            procOut = proc.getErrorStream();
            int c = 0;
            while((c = procOut.read()) != -1) {
                buff.append((char)c);
            }

            procOut.close();
        }
        catch (IOException exc) {
            return "Error when reading error output.\n" + exc.getMessage();
        }
        return buff.toString();
    }
    
}
