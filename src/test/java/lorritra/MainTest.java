package lorritra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RemoteConsole.StandIn;

import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drives the form that the launcher opens, under a display (xvfb-run). */
class MainTest
{
    private static final String DONE = "[MSG] No error occured during setup. Server should be ready to stream";

    private Main main;

    @AfterEach
    void closeWindows()
    {
        // Disposing every window after each test leaves no showing frame from an earlier test for
        // open() to pick up.
        for (Window w : Window.getWindows()) w.dispose();
    }

    private Main open() throws Exception
    {
        Launcher.main(new String[0]);
        // Once the launcher returns, its frame is showing, and the Main it added is the first
        // component of that frame's content pane.
        for (Frame f : Frame.getFrames())
            if (f.isShowing()) main = (Main) ((JFrame) f).getContentPane().getComponent(0);
        return main;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String field)
    {
        try
        {
            // getDeclaredField finds fields declared in Main itself, private ones included, and
            // setAccessible lets the test read them.
            Field f = Main.class.getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(main);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private String log()
    {
        return this.<JTextArea>get("jLog").getText();
    }

    private String text(String label)
    {
        return this.<JLabel>get(label).getText();
    }

    /** Fills the form as a user does and presses Perform Setup; waits until the form is usable again. */
    private String setup(String game, int port, String password, boolean writeConfig) throws Exception
    {
        // All form changes and clicks run on the event thread; Clear Log runs first so that the
        // returned log holds only this setup.
        SwingUtilities.invokeAndWait(() -> {
            this.<JComboBox<?>>get("jGame").setSelectedItem(game);
            this.<JTextField>get("jIP").setText("127.0.0.1");
            this.<JTextField>get("jPort").setText(String.valueOf(port));
            this.<JTextField>get("jPassword").setText(password);
            this.<AbstractButton>get("jWriteCFGcb").setSelected(writeConfig);
            this.<AbstractButton>get("jClear").doClick();
            this.<AbstractButton>get("jSetup").doClick();
        });
        AbstractButton setup = get("jSetup");
        // The setup is still running after the click returns, with the button disabled; polling up
        // to 1200 times at 100 ms gives it two minutes, which covers the 30-second PunkBuster
        // restart wait.
        for (int i = 0; i < 1200 && !setup.isEnabled(); i++) Thread.sleep(100);
        assertTrue(setup.isEnabled() && this.<JComboBox<?>>get("jGame").isEnabled());
        return log();
    }

    @Test
    void formListsAllGamesAndLabelsFollowThePick() throws Exception
    {
        open();
        JComboBox<?> games = get("jGame");
        assertEquals(30, games.getItemCount());
        assertEquals("Battlefield 2", games.getItemAt(0));
        assertEquals("PB Web Interface ( Universal )", games.getItemAt(29));
        assertEquals("Version 1.35", text("jVersionLabel"));
        assertTrue(this.<AbstractButton>get("jWriteCFGcb").isSelected());
        assertEquals("Rcon Port :", text("jPortLabel"));

        SwingUtilities.invokeAndWait(() -> games.setSelectedItem("Red Orchestra 2"));
        assertEquals("Web Admin IP :", text("jIPLabel"));
        assertEquals("Web Admin Port :", text("jPortLabel"));
        assertEquals("User Password :", text("jPasswordLabel"));
        SwingUtilities.invokeAndWait(() -> games.setSelectedItem("PB Web Interface ( Universal )"));
        assertEquals("PB Web Key :", text("jPasswordLabel"));
    }

    @Test
    void failedSetupIsLoggedAndClearLogEmptiesTheLog() throws Exception
    {
        open();
        int closed;
        // Binding port 0 and closing the socket at once yields a port that is most likely closed,
        // so connecting fails and the form logs the error.
        try (ServerSocket s = new ServerSocket(0))
        {
            closed = s.getLocalPort();
        }
        String log = setup("Battlefield 2", closed, "secret", true);
        assertTrue(log.contains("********************************ERROR********************************"), log);
        assertFalse(log.contains(DONE));

        SwingUtilities.invokeAndWait(this.<AbstractButton>get("jClear")::doClick);
        assertEquals("", log());
    }

    @Test
    void invalidPortShowsErrorAndStartsNoSetup() throws Exception
    {
        open();
        // An empty port, a non-numeric one and the two values just outside 1 to 65535 must all be
        // refused before any setup starts.
        for (String port : new String[]{"", "abc", "0", "65536"})
        {
            SwingUtilities.invokeAndWait(() -> this.<JTextField>get("jPort").setText(port));
            AbstractButton setup = get("jSetup");
            // invokeLater, not invokeAndWait, because the error dialog is modal and the click
            // would not return until it closed; the loop then waits up to ten seconds for the
            // dialog to show.
            SwingUtilities.invokeLater(setup::doClick);
            JDialog dialog = null;
            for (int i = 0; i < 100 && dialog == null; i++)
            {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
            }
            // The dialog holds its option pane as the first component of its content pane.
            JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
            assertEquals("Invalid Port!", pane.getMessage());
            assertEquals("Error", dialog.getTitle());
            SwingUtilities.invokeAndWait(dialog::dispose);
            // The button stays enabled and the log stays empty, which shows that no setup began.
            assertTrue(setup.isEnabled());
            assertEquals("", log());
        }
    }

    @Test
    void readableSetupRestartsThenRerunDeletesOldProfiles() throws Exception
    {
        open();
        try (StandIn server = new StandIn("frostbite", "secret"))
        {
            // The first run finds no profiles, adds four, writes the config and restarts
            // PunkBuster.
            String log = setup("Battlefield 3", server.port, "secret", true);
            assertTrue(log.contains("[MSG] No ucon profiles were found"), log);
            assertTrue(log.contains("[MSG] Waiting 30 seconds for PB to restart"), log);
            assertTrue(log.contains("Config File written to pbsv.cfg"), log);
            assertTrue(log.contains(DONE), log);
            String first = server.output();
            // Profile i sits in slot i with the name pbbhub3-i, and its address ends one higher
            // for each slot.
            for (int i = 1; i <= 4; i++) assertTrue(first.contains("==   " + i + " 1 203.0.113.23" + (1 + i) + " pbbhub3-" + i + " pbbanshub"), first);
            assertTrue(first.contains("ucon enabled"), first);

            // Rerunning without saving the config takes the other path: the four old profiles are
            // deleted, there is no restart wait, and the log tells the user to edit pbsv.cfg.
            log = setup("Battlefield 3", server.port, "secret", false);
            for (int i = 1; i <= 4; i++) assertTrue(log.contains("( pb_sv_ucondel " + i + " )"), log);
            assertFalse(log.contains("Waiting 30 seconds"), log);
            assertTrue(log.contains("[NOTICE] Settings not saved to server. Edit pbsv.cfg manually"), log);
            assertTrue(log.contains(DONE), log);
            String second = server.output().substring(first.length());
            assertTrue(second.contains("==   4 1 203.0.113.235 pbbhub3-4 pbbanshub"), second);
            assertTrue(second.contains("== ucon profiles (4):"), second);
            assertFalse(second.contains("<< pb_sv_writecfg"), second);
        }
    }

    @Test
    void blindSetupSendsTheSameCommands() throws Exception
    {
        open();
        try (StandIn server = new StandIn("bf2", "secret"))
        {
            String log = setup("Battlefield 2", server.port, "secret", true);
            assertTrue(log.contains("[MSG] Remote console driver does not return result. Performing blind setup."), log);
            assertTrue(log.contains(DONE), log);
            String out = server.output();
            // The trailing newline in the last command matches only a bare pb_sv_writecfg, so the
            // pb_sv_writecfg pbucon.use line cannot satisfy it.
            for (String cmd : new String[]{"pb_sv_writecfg pbucon.use", "pb_sv_restart", "pb_sv_usessionlimit 8", "pb_sv_autoupdban 1", "pb_sv_task 0 3600 pb_sv_ver", "pb_sv_writecfg\n"})
                assertTrue(out.contains("<< " + cmd), cmd);
            assertTrue(out.contains("==   4 1 203.0.113.235 pbbhub3-4 pbbanshub"), out);
        }
    }

    @Test
    void oldPunkBusterVersionIsRefused() throws Exception
    {
        open();
        try (StandIn server = new StandIn("q3", "secret", "1.2"))
        {
            String log = setup("Quake 3", server.port, "secret", true);
            assertTrue(log.contains("[ERROR] Requires PB Server version >= 1.229. Found 1.2"), log);
            assertFalse(server.output().contains("pb_sv_uconadd"));
        }
    }
}
