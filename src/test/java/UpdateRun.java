import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Runs Notify's update check as an installed build does, answering each of its dialogs with the
    first button, as a user who wants the update: java UpdateRun MANIFEST-URL. */
class UpdateRun {
    public static void main(String[] args) throws Exception {
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() != WindowEvent.WINDOW_OPENED || !(e.getSource() instanceof JDialog d)) return;
            var panes = new ArrayList<JOptionPane>();
            var buttons = new ArrayList<JButton>();
            NotifyTest.collect(d, JOptionPane.class, panes);
            NotifyTest.collect(d, JButton.class, buttons);
            System.out.println("asked: " + panes.get(0).getMessage());
            SwingUtilities.invokeLater(buttons.get(0)::doClick);
        }, AWTEvent.WINDOW_EVENT_MASK);
        Notify.checkUpdate(args[0]);
        Thread.sleep(3000);
        System.exit(3);
    }
}
