/*
 * Shows a small fixed-size window asking whether to uninstall, with an option to also remove user
 * data. initComponents builds the widgets and their GroupLayout, then postInitComponents centres
 * the window, hides the progress row and swaps in translated texts. The Uninstall button runs
 * doUninstall on the event thread, which locks the controls and starts a thread that creates an
 * UninstallerWorker with the user-data choice. The "yes" checkbox gates both the Uninstall button
 * and the user-data checkbox. When the worker returns, the controls are unlocked again on the
 * event thread.
 */
package cz.talretro.macosx.uninstaller;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.TitledBorder;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class UninstallerGui extends JFrame {

    /**
     * initComponents must come first, because postInitComponents and initL10N use the fields it
     * creates, which are null before that.
     */
    public UninstallerGui() {
        initComponents();
        postInitComponents();
    }
    
    private void postInitComponents() {
        setResizable(false);
        // Passing null centres the window on screen; this works because pack in initComponents has
        // already given it its size.
        setLocationRelativeTo(null);
        progressCP.setVisible(false);
        // Indeterminate because the worker reports no progress, only a final result.
        progressCP.setIndeterminate(true);
        progressLB.setVisible(false);
        // init l10n
        initL10N();
    }
    
    /**
     * The fallback strings match the English texts set in initComponents, so a key missing from
     * the bundle leaves that text unchanged.
     */
    private void initL10N() {
        Localization localization = Localization.getInstance();
        setTitle(localization.getL10nString("window_title", "FlexiBee Uninstaller"));
        captionLB.setText(localization.getL10nString("window_question", "Do you want to uninstall FlexiBee?"));
        optionCH.setText(localization.getL10nString("window_uninstallYes", "Yes, I want to uninstall"));
        ((TitledBorder)userDataPN.getBorder()).setTitle(localization.getL10nString("window_userDataRemoveCaption", "Remove user data"));
        userDataCH.setText(localization.getL10nString("window_userDataRemove", "Remove all settings and user data"));
        progressLB.setText(localization.getL10nString("window_working", "Working...."));
        uninstallBT.setText(localization.getL10nString("window_uninstall", "Uninstall"));
        exitBT.setText(localization.getL10nString("window_exit", "Exit"));
    }
    
    /**
     * Runs on the event thread, as it is only called from the Uninstall button's listener.
     */
    private void doUninstall() {
        progressCP.setVisible(true);
        progressLB.setVisible(true);
        uninstallBT.setEnabled(false);
        // Locked while working, as ticking it again would enable the Uninstall button.
        optionCH.setEnabled(false);
        
        // The worker does the whole uninstall inside its constructor, on its own thread, so the
        // window keeps painting. It ends the program except when nothing is installed.
        final boolean deleteUserData = userDataCH.isSelected();
        new Thread(new Runnable() {
            public void run() {
                new UninstallerWorker(UninstallerGui.this, deleteUserData);
                // Handed back to the event thread, because Swing components should only be changed
                // there; this part runs only if the worker's constructor returns.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        progressCP.setVisible(false);
                        progressLB.setVisible(false);
                        uninstallBT.setEnabled(true);
                        optionCH.setEnabled(true);
                    }
                });
            }
        }).start();
    }
    
    /**
     * Created in initComponents; every other method expects them to be non-null.
     */
    private JLabel captionLB;
    private JButton exitBT;
    private JCheckBox optionCH;
    private JProgressBar progressCP;
    private JLabel progressLB;
    private JButton uninstallBT;
    private JCheckBox userDataCH;
    private JPanel userDataPN;

    private void initComponents() {
        uninstallBT = new JButton();
        captionLB = new JLabel();
        optionCH = new JCheckBox();
        userDataPN = new JPanel();
        userDataCH = new JCheckBox();
        exitBT = new JButton();
        progressLB = new JLabel();
        progressCP = new JProgressBar();

        // Closing the window ends the whole program, the same way the Exit button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        uninstallBT.setText("Uninstall");
        uninstallBT.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                uninstallBTActionPerformed(evt);
            }
        });

        captionLB.setFont(new Font("Lucida Grande", Font.BOLD, 13));
        captionLB.setText("Do you want to uninstall FlexiBee?");

        // Ticked at start, so the Uninstall button and the user-data checkbox begin enabled,
        // matching what optionCHActionPerformed would set.
        optionCH.setSelected(true);
        optionCH.setText("Yes, I want to uninstall");
        optionCH.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                optionCHActionPerformed(evt);
            }
        });

        // English title, replaced in initL10N through a cast to TitledBorder.
        userDataPN.setBorder(BorderFactory.createTitledBorder("Remove user data"));

        userDataCH.setText("Remove all settings and user data");

        GroupLayout userDataPNLayout = new GroupLayout(userDataPN);
        userDataPN.setLayout(userDataPNLayout);
        userDataPNLayout.setHorizontalGroup(
            userDataPNLayout.createParallelGroup(GroupLayout.LEADING)
            .add(userDataCH, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        userDataPNLayout.setVerticalGroup(
            userDataPNLayout.createParallelGroup(GroupLayout.LEADING)
            .add(userDataPNLayout.createSequentialGroup()
                .add(userDataCH)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        exitBT.setText("Exit");
        exitBT.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitBTActionPerformed(evt);
            }
        });

        progressLB.setText("Working....");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Three rows share the width: the progress row has a fixed 116-pixel label and a bar
        // preferring 243 pixels that may grow; the caption, "yes" option and user-data panel
        // stretch to full width; and the buttons row starts after an 82-pixel indent.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(progressLB, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(progressCP, GroupLayout.DEFAULT_SIZE, 243, Short.MAX_VALUE))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(GroupLayout.LEADING, userDataPN, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(GroupLayout.LEADING, captionLB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(GroupLayout.LEADING, optionCH, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .add(layout.createSequentialGroup()
                        .add(82, 82, 82)
                        .add(exitBT, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(uninstallBT, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // The two buttons share one width, so the Exit button and the stretchable Uninstall button
        // line up evenly.
        layout.linkSize(new Component[] {exitBT, uninstallBT}, GroupLayout.HORIZONTAL);

        // Top to bottom: caption, 18-pixel gap, "yes" option, 18-pixel gap, user-data panel,
        // 12-pixel gap, progress row, a larger gap, then the buttons.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(captionLB)
                .add(18, 18, 18)
                .add(optionCH)
                .add(18, 18, 18)
                .add(userDataPN, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(12, 12, 12)
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(progressLB)
                    .add(progressCP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, exitBT)
                    .add(GroupLayout.TRAILING, uninstallBT)))
        );

        // Sizes the frame to the layout's preferred size; the window is not resizable afterwards.
        pack();
    }

    private void exitBTActionPerformed(ActionEvent evt) {
        System.exit(0);
    }

    private void uninstallBTActionPerformed(ActionEvent evt) {
        doUninstall();
    }

    /**
     * Unticking disables both the user-data checkbox and the Uninstall button; ticking again
     * enables both.
     */
    private void optionCHActionPerformed(ActionEvent evt) {
        userDataCH.setEnabled(optionCH.isSelected());
        uninstallBT.setEnabled(optionCH.isSelected());
    }
    
    /**
     * Run application.
     */
    public static void main(String args[]) {
        // Builds and shows the window on the event thread, the same way MacOSXUninstaller does.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new UninstallerGui().setVisible(true);
            }
        });
    }    
}
