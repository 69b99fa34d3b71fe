package cz.talretro.macosx.uninstaller;

import java.awt.EventQueue;

public class MacOSXUninstaller{

    /**
     * Hlavni metoda programu
     *
     * @param   args    parametry programu
     */
    public static void main (String args[]) {
        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {
            // Entry point: builds and shows the window on the Swing event thread.
            public void run() {
                new UninstallerGui().setVisible(true);
            }

        });
    }
}
