package lorritra;

import javax.swing.JFrame;

/**
 * Does the applet host's part: creates the applet, calls init() and start(), and shows it in a
 * window that exits when closed.
 */
public class Launcher
{
    public static void main(String[] args)
    {
        Main applet = new Main();
        applet.init();
        applet.start();

        JFrame frame = new JFrame("PBBans Automated Streaming Setup");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
    }
}
