/*
 * Collects a game server's address, port and password in an applet form, then runs a fixed series
 * of pb_sv_ remote console commands that remove old hub ucon profiles, add four new ones and turn
 * on ban auto-updating. The games table fills the combo box in order, so the selected index picks
 * both the three field labels and the engine key handed to RemoteConsoleDriver.getInstance. The
 * setup button checks the port on the event thread, disables the inputs and starts a worker thread
 * that owns the whole console session, pausing after each command and appending every step to the
 * log area. When the driver can read replies, the worker checks the version and deletes matching
 * old profiles; when it cannot, it sends the same settings blind after a forced restart. After its
 * try block, whether that finished or caught an exception, the worker queues setupStop back onto
 * the event thread.
 */
package lorritra;

import RemoteConsole.RemoteConsoleDriver;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Applet with a single screen; every component field stays null until initComponents runs inside
 * init, so no handler can fire before then.
 */
public class Main extends JApplet
{
    private JButton jClear;
    /**
     * Its items are added in the same order as the rows of games, which lets getSelectedIndex be
     * used directly as a row index.
     */
    private JComboBox jGame;
    /**
     * Passed to the driver as typed; nothing checks its contents before the connection attempt.
     */
    private JTextField jIP;
    private JLabel jIPLabel;
    private JLabel jGameLabel;
    /**
     * Read-only log; addLog only appends, so text from earlier runs stays until the Clear Log
     * button empties it.
     */
    private JTextArea jLog;
    private JScrollPane jLogPane;
    /**
     * Read once by the worker through getPassword and turned into a trimmed String.
     */
    private JPasswordField jPassword;
    private JLabel jPasswordLabel;
    /**
     * Starts as "0", which the setup check rejects, so a run cannot begin until a port from 1 to
     * 65535 is typed.
     */
    private JTextField jPort;
    private JLabel jPortLabel;
    /**
     * Starts a run; stays disabled from setupStart until setupStop runs on the event thread.
     */
    private JButton jSetup;
    private JPanel jTop;
    private JLabel jVersionLabel;
    /**
     * Unlike the other inputs, setupStart leaves this enabled, and the worker reads it only near
     * the end of a run, so ticking or clearing it during a run still decides whether
     * pb_sv_writecfg is sent.
     */
    private JCheckBox jWriteCFGcb;
    
    
    // game name, game engine, server ip label, server port label, password label
    private String[][] games = {
        {"Battlefield 2",                 "bf2",        "Server IP :",    "Rcon Port :",     "Rcon Password :"},
        {"Battlefield 2142",              "bf2",        "Server IP :",    "Rcon Port :",     "Rcon Password :"},
        {"Battlefield 3",                 "frostbite2", "Server IP :",    "Admin Port :",    "Rcon Password :"},
        {"Battlefield 4",                 "frostbite3", "Server IP :",    "Admin Port :",    "Rcon Password :"},
        {"Battlefield Bad Company 2",     "frostbite",  "Server IP :",    "Admin Port :",    "Rcon Password :"},
        {"Battlefield Hardline",          "frostbite3", "Server IP :",    "Admin Port :",    "Rcon Password :"},
        {"Battlefield Heroes",            "bf2",        "Server IP :",    "Rcon Port :",     "Rcon Password :"}, 
        {"Battlefield Play4Free",         "bf2",        "Server IP :",    "Rcon Port :",     "Rcon Password :"},
        {"Call Of Duty",                  "q3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        {"Call Of Duty UO",               "q3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        {"Call Of Duty 2",                "q3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        {"Call Of Duty 4",                "q3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        {"Call Of Duty World at War",     "q3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        {"Enemy Territory",               "q3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        {"Medal of Honor",                "frostbite",  "Server IP :",    "Admin Port :",    "Rcon Password :"},
        {"Medal of Honor Warfighter",     "frostbite2", "Server IP :",    "Admin Port :",    "Rcon Password :"},
        {"Quake 3",                       "q3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        {"Quake 4",                       "d3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        {"Quake Wars",                    "d3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        {"Red Orchestra 2",               "twiwebadmin","Web Admin IP :", "Web Admin Port :","User Password :"},
        {"Return To Castle Wolfenstein",  "q3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        {"Soldier Of Fortune II",         "q3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        {"Wolfenstein",                   "d3",         "Server IP :",    "Game Port :",     "Rcon Password :"},
        
        {"Battlefield 2 Based Engine",    "bf2",        "Server IP :",    "Rcon Port :",     "Rcon Password :"},
        {"Frostbite Based Engine",        "frostbite",  "Server IP :",    "Rcon Port :",     "Rcon Password :"},
        {"Frostbite 2 Based Engine",      "frostbite2", "Server IP :",    "Rcon Port :",     "Rcon Password :"},
        {"Frostbite 3 Based Engine",      "frostbite3", "Server IP :",    "Rcon Port :",     "Rcon Password :"},
        {"Quake 3 Based Engine (id Tech 3 Engine)",  "q3", "Server IP :", "Game Port :",     "Rcon Password :"},
        {"Doom 3 Based Engine (id Tech 4 Engine)",   "d3", "Server IP :", "Game Port :",     "Rcon Password :"},
        
        {"PB Web Interface ( Universal )","webintf",    "Server IP :",    "PB Web Port :",   "PB Web Key :"}
    };
    
    
    /**
     * Adds a newline to each entry, so a multi-line server reply lands as several lines, and a
     * message that begins with a newline, like the error banner, leaves a blank line first.
     */
    private void addLog(String ln)
    {
        jLog.append(ln + "\n");
    }
    
    
    /**
     * Locks the inputs for the length of a run so the worker, which reads the combo box and text
     * fields after this returns, sees the values that passed the port check.
     */
    private void setupStart()
    {
        jSetup.setEnabled(false);
        jIP.setEnabled(false);
        jPort.setEnabled(false);
        jPassword.setEnabled(false);
        jGame.setEnabled(false);
        jClear.setEnabled(false);
    }
    
    
    /**
     * Run on the event thread once the worker finishes, after both success and error, so the form
     * is always usable again.
     */
    private void setupStop()
    {
        jSetup.setEnabled(true);
        jIP.setEnabled(true);
        jPort.setEnabled(true);
        jPassword.setEnabled(true);
        jGame.setEnabled(true);
        jClear.setEnabled(true);
    }    
    
    
    /**
     * Builds the interface with invokeAndWait rather than invokeLater, so init returns only after
     * every component exists and the combo box is filled.
     */
    @Override
    public void init()
    {
        try
        {
            // create applet swing components on AWT Event dispatcher thread
            EventQueue.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    // Must come before the loop because jGame is created here. Adding the first
                    // item to the empty combo box selects it and fires its action listener, so the
                    // labels switch from the defaults set in initComponents to the labels of row
                    // 0.
                    initComponents();

                    // populate jGame combo box
                    for(int i = 0; i < games.length; i++)
                        jGame.addItem(games[i][0]);
                    
                }
            });
        }
        catch (Exception ex)
        {
            // Any failure, including an exception thrown inside initComponents and wrapped by
            // invokeAndWait, is only printed; the user sees no dialog.
            ex.printStackTrace();
        }
    }    
    

    /**
     * Creates every component, routes each button's and field's action event to one of the handler
     * methods below, then arranges them with a GroupLayout inside jTop, which becomes the content
     * pane's only child.
     */
    private void initComponents()
    {
        jTop = new JPanel();
        jGame = new JComboBox<>();
        jGameLabel = new JLabel();
        jIPLabel = new JLabel();
        jIP = new JTextField();
        jPort = new JTextField();
        jPortLabel = new JLabel();
        jPassword = new JPasswordField();
        jPasswordLabel = new JLabel();
        jSetup = new JButton();
        jLogPane = new JScrollPane();
        jLog = new JTextArea();
        jClear = new JButton();
        jVersionLabel = new JLabel();
        jWriteCFGcb = new JCheckBox();

        // Sets the component name only; the visible title comes from the border below.
        setName("MainFRM");
        getContentPane().setLayout(new BorderLayout());

        // Passing null as the border lets the titled border fall back to the look and feel's
        // default line under the centered title.
        jTop.setBorder(BorderFactory.createTitledBorder(null, "PBBans Automated Streaming Setup", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
        jGame.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                jGameActionPerformed(e);
            }
        });

        jGameLabel.setText("Game:");
        jIPLabel.setText("IP Address:");
        jPort.setText("0");
        jPort.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                jPortActionPerformed(e);
            }
        });
        jPortLabel.setText("Port:");
        jPassword.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                jPasswordActionPerformed(e);
            }
        });
        jPasswordLabel.setText("Password:");
        jSetup.setText("Perform Setup");
        jSetup.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                jSetupActionPerformed(e);
            }
        });
        jLogPane.setBorder(BorderFactory.createTitledBorder("Setup Log :"));
        jLog.setEditable(false);
        // The log takes the button background color from the current look and feel defaults
        // instead of the usual text area color.
        jLog.setBackground(UIManager.getDefaults().getColor("Button.background"));
        // Twenty columns and five rows only set the preferred size; the layout below stretches the
        // scroll pane well past that.
        jLog.setColumns(20);
        jLog.setRows(5);
        // The text area is shown through the scroll pane, so a long log scrolls instead of growing
        // the panel.
        jLogPane.setViewportView(jLog);

        jClear.setText("Clear Log");
        jClear.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                jClearActionPerformed(e);
            }
        });

        jVersionLabel.setText("Version 1.35");
        jVersionLabel.setToolTipText("");

        // Selected by default, so a run saves pbsv.cfg unless the user clears it.
        jWriteCFGcb.setSelected(true);
        jWriteCFGcb.setText("Write Config");
        jWriteCFGcb.setToolTipText("Send a pb_sv_writecfg command to save settings");

        GroupLayout jTopLayout = new GroupLayout(jTop);
        jTop.setLayout(jTopLayout);
        // Horizontally, the labels share one trailing-aligned, non-resizable column, the IP, port
        // and password fields share the next, and the checkbox and the two buttons form a third.
        // The game combo spans the last two columns, while the log pane and the version label each
        // sit underneath across the full width.
        jTopLayout.setHorizontalGroup(
            jTopLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jTopLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jTopLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jTopLayout.createSequentialGroup()
                        .addGroup(jTopLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jPortLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jIPLabel, GroupLayout.DEFAULT_SIZE, 65, Short.MAX_VALUE)
                            .addComponent(jPasswordLabel, GroupLayout.DEFAULT_SIZE, 97, Short.MAX_VALUE)
                            .addComponent(jGameLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jTopLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jTopLayout.createSequentialGroup()
                                .addGroup(jTopLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addComponent(jIP, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
                                    .addComponent(jPort, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
                                    .addComponent(jPassword, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jTopLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jWriteCFGcb)
                                    .addGroup(jTopLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(jSetup, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
                                        .addComponent(jClear, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE))))
                            .addComponent(jGame, 0, 356, Short.MAX_VALUE))
                        .addGap(78, 78, 78))
                    .addGroup(jTopLayout.createSequentialGroup()
                        .addComponent(jLogPane, GroupLayout.DEFAULT_SIZE, 525, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(jTopLayout.createSequentialGroup()
                        .addComponent(jVersionLabel)
                        .addContainerGap(475, Short.MAX_VALUE)))));

        // Vertically, the rows run version label, game, IP with the checkbox, port with Clear Log,
        // password with Perform Setup, then the log pane, whose maximum of Short.MAX_VALUE lets it
        // take the extra height.
        jTopLayout.setVerticalGroup(
            jTopLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jTopLayout.createSequentialGroup()
                .addComponent(jVersionLabel, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                .addGap(7, 7, 7)
                .addGroup(jTopLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jGame, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jGameLabel))
                .addGap(6, 6, 6)
                .addGroup(jTopLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jIP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jIPLabel)
                    .addComponent(jWriteCFGcb))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jTopLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPortLabel)
                    .addComponent(jClear))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jTopLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jSetup)
                    .addComponent(jPasswordLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLogPane, GroupLayout.DEFAULT_SIZE, 345, Short.MAX_VALUE)));

        // CENTER of the BorderLayout makes jTop fill the whole applet.
        getContentPane().add(jTop, BorderLayout.CENTER);
        // The accessible name differs from the visible border title.
        jTop.getAccessibleContext().setAccessibleName("Automated Hub Setup");
    }

    
    /**
     * Relabels the IP, port and password fields from columns 2 to 4 of the chosen row; whatever is
     * already typed in the fields is kept when the game changes.
     */
    private void jGameActionPerformed(ActionEvent evt)
    {    
        int i = jGame.getSelectedIndex();
        jIPLabel.setText(games[i][2]);
        jPortLabel.setText(games[i][3]);
        jPasswordLabel.setText(games[i][4]);
    }    

    
    /**
     * Runs on the event thread, and only the port is checked here. For example "27960" parses and
     * passes, while "0", "70000", "abc", an empty field or " 27960" with a leading space all raise
     * the error dialog and return before any control is disabled.
     */
    private void jSetupActionPerformed(ActionEvent evt)
    {
        // check if port number is valid
        try
        {
            int port = Integer.parseInt(jPort.getText());
            // Throwing a plain Exception sends out-of-range numbers into the same catch as text
            // that does not parse, so both get one message.
            if(port <1 || port>65535) throw new Exception();
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this,"Invalid Port!","Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // disable controls
        setupStart();
        
        // The console work sleeps a second after almost every command and thirty seconds after a
        // restart, so it runs off the event thread to keep the applet responsive.
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                // Declared outside the try so the catch block can reach it. If getInstance fails,
                // rcon is still null there and the disconnect attempt throws, which the inner
                // catch absorbs.
                RemoteConsoleDriver rcon = null;
                try
                {
                    // Column 1 of the selected row is the engine key that decides which driver
                    // getInstance returns.
                    int game = jGame.getSelectedIndex();
                    rcon = RemoteConsoleDriver.getInstance(games[game][1]);
                    // Passed unchanged, with no trimming, unlike the password below.
                    rcon.setIp(jIP.getText());
                    // Parsing again does not fail here because the field was disabled after it
                    // passed the check in the caller.
                    rcon.setPort(Integer.parseInt(jPort.getText()));
                    // Spaces around the password are trimmed before it is sent, so a password that
                    // really begins or ends with a space cannot be used.
                    rcon.setPassword( new String(jPassword.getPassword()).trim() );
                    addLog("[INIT] Opening connection ...");
                    // A failed connect skips to the catch block, where its exception message
                    // becomes the logged error.
                    rcon.connect();
                    addLog("[MSG] Connection opened");
                    
                    // Decides between the checked path, which reads and logs replies, and the
                    // blind path below, which only sends commands.
                    if(rcon.canReadResult())
                    {
                        // check PB version
                        addLog("[MSG] Checking PB version ( pb_sv_ver )");
                        // Commands whose replies are logged or parsed pass 2 as the second
                        // argument; the restart and the profile adds pass 0, and their replies are
                        // not used.
                        String reply = rcon.execute("pb_sv_ver",2);
                        addLog("[RESP] Server replied: " + reply);
                        // Every command is followed by a fixed one-second pause before the next is
                        // sent.
                        Thread.sleep(1000);
                        String text;
                        try
                        {
                            // The version is the text between "(v" and the next " |". A reply
                            // containing "(v1.250 |" gives "1.250". If " |" is missing, substring
                            // throws and the custom error is raised; if only "(v" is missing, the
                            // slice starts at index 1 and the failure usually comes later from
                            // parseDouble instead.
                            text = reply.substring(reply.indexOf("(v") + 2, reply.indexOf(" |"));
                        }
                        catch(Exception e)
                        {
                            throw new Exception("[ERROR] Server did not respond to PB version command. Is Punkbuster enabled?");
                        }
                        // Compared as a decimal number: "1.250" passes, "1.228" fails with the
                        // found text in the message, and text that is not a number throws
                        // NumberFormatException, whose own message is logged instead.
                        if( !(Double.parseDouble(text) >= 1.229) )
                            throw new Exception("[ERROR] Requires PB Server version >= 1.229. Found " + text);

                        // list ucon profiles
                        addLog("[MSG] Checking present ucon profiles ( pb_sv_uconlist )");
                        reply = rcon.execute("pb_sv_uconlist",2);
                        addLog("[RESP] Server replied: " + reply);
                        // Waits another second before acting on the list.
                        Thread.sleep(1000);

                        // Only this exact empty-list phrase leads to writing pbucon.use and
                        // restarting; any other reply, including one in an unexpected form, goes
                        // to the deletion loop.
                        if(reply.indexOf("End of PB UCON Profile List (0 Entries)") != -1)
                        {
                            // no ucon profiles found
                            addLog("[MSG] No ucon profiles were found");
                            addLog("[MSG] Creating pbucon.use file ( pb_sv_writecfg pbucon.use )");
                            // The reply here is logged under [MSG] rather than [RESP].
                            reply = rcon.execute("pb_sv_writecfg pbucon.use",2);
                            addLog("[MSG] Server replied: " + reply);
                            Thread.sleep(1000);
                            addLog("[MSG] Restarting PB ( pb_sv_restart )");
                            // The restart's reply is never read; the thirty-second wait below
                            // gives the service time to come back before the next command.
                            reply = rcon.execute("pb_sv_restart",0);
                            addLog("[MSG] Waiting 30 seconds for PB to restart");
                            Thread.sleep(30000); // wait for PB to restart
                        }
                        else
                        {
                            // some PB ucon profiles found. remove old hub profiles

                            // split reply into lines
                            String[] profiles = reply.split("\n");
                            // find old pbhub profiles

                            for(int i=0; i<profiles.length; i++)
                            {

                                // if found pbbhub1 profile
                                if(profiles[i].indexOf(" pbbhub1") != -1)
                                {
                                    // remove old pbbhub1 profile
                                    // get ucon profile number by striping text up to ": "
                                    text = profiles[i].substring(profiles[i].indexOf(": ")+2);
                                    // get ucon profile number by striping text after ucon slot
                                    text = text.substring(0, text.indexOf(' '));
                                    // convert to integer
                                    int slot = Integer.parseInt(text);

                                    // The slot is the first word after the first ": " on the line,
                                    // so a line whose text after ": " is "4 rest" gives slot 4. A
                                    // line without ": " or without a following space throws and
                                    // ends the whole run. The " pbbhub3" match also catches the
                                    // pbbhub3-1..4 names added below, so they are deleted before
                                    // being re-added. A line that matches several names sends one
                                    // delete only.
                                    addLog("[NOTICE] Deleting old ucon profile " + slot + " ( pb_sv_ucondel " + slot + " )");
                                    // remove ucon profile
                                    reply = rcon.execute("pb_sv_ucondel " + slot,2);
                                    addLog("[RESP] Server replied: " + reply);
                                    // Each deleted profile adds a second, so n matching lines add
                                    // n seconds before the session limit is set.
                                    Thread.sleep(1000);
                                }

                                // if found pbbhub2 profile
                                else if(profiles[i].indexOf(" pbbhub2") != -1)
                                {
                                    // remove old pbbhub2 profile
                                    // get ucon profile number by striping text up to ": "
                                    text = profiles[i].substring(profiles[i].indexOf(": ")+2);
                                    // get ucon profile number by striping text after ucon slot
                                    text = text.substring(0, text.indexOf(' '));
                                    // convert to integer
                                    int slot = Integer.parseInt(text);

                                    // Same slot parsing and delete as the pbbhub1 branch, reached
                                    // only for lines without " pbbhub1".
                                    addLog("[NOTICE] Deleting old ucon profile " + slot + " ( pb_sv_ucondel " + slot + " )");
                                    // remove ucon profile
                                    reply = rcon.execute("pb_sv_ucondel " + slot,2);
                                    addLog("[RESP] Server replied: " + reply);
                                    Thread.sleep(1000);
                                }

                                // if found pbbhub3 profile
                                else if(profiles[i].indexOf(" pbbhub3") != -1)
                                {
                                    // remove old pbbhub3 profile
                                    // get ucon profile number by striping text up to ": "
                                    text = profiles[i].substring(profiles[i].indexOf(": ")+2);
                                    // get ucon profile number by striping text after ucon slot
                                    text = text.substring(0, text.indexOf(' '));
                                    // convert to integer
                                    int slot = Integer.parseInt(text);

                                    // Reached only when neither of the two earlier names appears
                                    // on the line.
                                    addLog("[NOTICE] Deleting old ucon profile " + slot + " ( pb_sv_ucondel " + slot + " )");
                                    // remove ucon profile
                                    reply = rcon.execute("pb_sv_ucondel " + slot,2);
                                    addLog("[RESP] Server replied: " + reply);
                                    Thread.sleep(1000);
                                }

                                // if found pbbanshub profile
                                else if(profiles[i].indexOf(" pbbanshub") != -1)
                                {
                                    // remove pbbanshub profile
                                    // get ucon profile number by striping text up to ": "
                                    text = profiles[i].substring(profiles[i].indexOf(": ")+2);
                                    // get ucon profile number by striping text after ucon slot
                                    text = text.substring(0, text.indexOf(' '));
                                    // convert to integer
                                    int slot = Integer.parseInt(text);

                                    // Reached for lines mentioning pbbanshub but none of the three
                                    // pbbhub names; the log drops the word old here.
                                    addLog("[NOTICE] Deleting ucon profile " + slot + " ( pb_sv_ucondel " + slot + " )");
                                    // remove ucon profile
                                    reply = rcon.execute("pb_sv_ucondel " + slot,2);
                                    addLog("[RESP] Server replied: " + reply);
                                    Thread.sleep(1000);
                                }
                            }
                        }

                        // set ucon sessions limit 8
                        addLog("[MSG] Setting sessions limit ( pb_sv_usessionlimit 8 )");
                        // Sent after any cleanup and before the new profiles are added, on both
                        // paths.
                        reply = rcon.execute("pb_sv_usessionlimit 8",2);
                        addLog("[RESP] Server replied: " + reply);
                        Thread.sleep(1000);

                        // add pbbanshub ucon profiles
                        addLog("[MSG] Adding ucon profile for PBBans Hub ( pbbhub3-1 )");
                        // The four adds differ only in address and profile name and share the
                        // group name pbbanshub; their replies are neither logged nor checked.
                        reply = rcon.execute("pb_sv_uconadd 1 203.0.113.232 pbbhub3-1 pbbanshub",0);
                        Thread.sleep(1000);
                        addLog("[MSG] Adding additional ucon profile for PBBans Hub ( pbbhub3-2 )");
                        reply = rcon.execute("pb_sv_uconadd 1 203.0.113.233 pbbhub3-2 pbbanshub",0);
                        Thread.sleep(1000);
                        addLog("[MSG] Adding additional ucon profile for PBBans Hub ( pbbhub3-3 )");
                        reply = rcon.execute("pb_sv_uconadd 1 203.0.113.234 pbbhub3-3 pbbanshub",0);
                        Thread.sleep(1000);
                        addLog("[MSG] Adding additional ucon profile for PBBans Hub ( pbbhub3-4 )");
                        reply = rcon.execute("pb_sv_uconadd 1 203.0.113.235 pbbhub3-4 pbbanshub",0);
                        // After the last add, the run has spent at least four seconds on adds
                        // alone.
                        Thread.sleep(1000);



                        // switch to autoupdate
                        addLog("[MSG] Setting pbbans.dat autoupdate ( pb_sv_autoupdban 1 )");
                        reply = rcon.execute("pb_sv_autoupdban 1",2);
                        addLog("[RESP] Server replied: " + reply);
                        Thread.sleep(1000);

                        // add heartbeat task
                        addLog("[MSG] Adding heartbeat task ( pb_sv_task 0 3600 pb_sv_ver )");
                        reply = rcon.execute("pb_sv_task 0 3600 pb_sv_ver",2);
                        addLog("[RESP] Server replied: " + reply);
                        Thread.sleep(1000);

                        // update configuration file
                        if(jWriteCFGcb.isSelected())
                        {
                            addLog("[MSG] Saving settings into pbsv.cfg ( pb_sv_writecfg )");
                            reply = rcon.execute("pb_sv_writecfg",2);
                            addLog("[RESP] Server replied: " + reply);
                            Thread.sleep(1000);
                        }
                        else
                        {
                            // skip pb_sv_writecfg command
                            addLog("[NOTICE] Settings not saved to server. Edit pbsv.cfg manually");
                        }
                    }
                    else
                    {
                        // skip all reply validations
                        // connection type does not support result reading
                        addLog("[MSG] Remote console driver does not return result. Performing blind setup.");
                        
                        // With no way to read the profile list, this path always writes pbucon.use
                        // and restarts, and no ucon profiles are deleted.
                        addLog("[MSG] Creating pbucon.use file ( pb_sv_writecfg pbucon.use )");
                        rcon.execute("pb_sv_writecfg pbucon.use",0);
                        Thread.sleep(1000);
                        addLog("[MSG] Restarting PB ( pb_sv_restart )");
                        rcon.execute("pb_sv_restart",0);
                        addLog("[MSG] Waiting 30 seconds for PB to restart");
                        Thread.sleep(30000); // wait for PB to restart

                        // set ucon sessions limit 8
                        addLog("[MSG] Setting sessions limit ( pb_sv_usessionlimit 8 )");
                        // From here on the commands match the checked path, but 0 is passed for
                        // each of them and every reply is discarded.
                        rcon.execute("pb_sv_usessionlimit 8",0);
                        Thread.sleep(1000);

                        // add pbbanshub ucon profiles
                        addLog("[MSG] Adding ucon profile for PBBans Hub ( pbbhub3-1 )");
                        rcon.execute("pb_sv_uconadd 1 203.0.113.232 pbbhub3-1 pbbanshub",0);
                        Thread.sleep(1000);
                        addLog("[MSG] Adding additional ucon profile for PBBans Hub ( pbbhub3-2 )");
                        rcon.execute("pb_sv_uconadd 1 203.0.113.233 pbbhub3-2 pbbanshub",0);
                        Thread.sleep(1000);
                        addLog("[MSG] Adding additional ucon profile for PBBans Hub ( pbbhub3-3 )");
                        rcon.execute("pb_sv_uconadd 1 203.0.113.234 pbbhub3-3 pbbanshub",0);
                        Thread.sleep(1000);
                        addLog("[MSG] Adding additional ucon profile for PBBans Hub ( pbbhub3-4 )");
                        rcon.execute("pb_sv_uconadd 1 203.0.113.235 pbbhub3-4 pbbanshub",0);
                        Thread.sleep(1000);

                        // switch to autoupdate
                        addLog("[MSG] Setting pbbans.dat autoupdate ( pb_sv_autoupdban 1 )");
                        // Same autoupdate setting as the checked path, with the reply discarded.
                        rcon.execute("pb_sv_autoupdban 1",0);
                        Thread.sleep(1000);

                        // add heartbeat task
                        addLog("[MSG] Adding heartbeat task ( pb_sv_task 0 3600 pb_sv_ver )");
                        rcon.execute("pb_sv_task 0 3600 pb_sv_ver",0);
                        Thread.sleep(1000);

                        // update configuration file
                        if(jWriteCFGcb.isSelected())
                        {
                            addLog("[MSG] Saving settings into pbsv.cfg ( pb_sv_writecfg )");
                            rcon.execute("pb_sv_writecfg",0);
                            Thread.sleep(1000);
                        }
                        else
                        {
                            // skip pb_sv_writecfg command
                            addLog("[NOTICE] Settings not saved to server. Edit pbsv.cfg manually");
                        }
                    }

                    // Reached only if no step threw. Any exception skips straight to the error
                    // block, which closes the connection too.
                    addLog("[MSG] No error occured during setup. Server should be ready to stream");
                    // Closing on success happens inside the try, so a failure while disconnecting
                    // is logged as an error too.
                    addLog("[MSG] Closing connection ...");
                    rcon.disconnect();
                    addLog("[MSG] Connection closed");
                }
                catch(Exception e)
                {
                    // The leading newline puts a blank line between the last step and the banner.
                    addLog("\n********************************ERROR********************************");
                    // Messages thrown by this method carry their own [ERROR] prefix; an exception
                    // built without a message is logged as "null".
                    addLog(e.getMessage());
                    addLog("***********************************************************************");
                    try
                    {
                        rcon.disconnect();
                    }
                    catch(Exception ex)
                    {
                        // nothing left to close
                    }
                }
                // restore controls, on the event thread
                EventQueue.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Posted with invokeLater because this code runs on the worker thread,
                        // while Swing components belong to the event thread.
                        setupStop();
                    }
                });
            }

        };
        // Returns at once. The worker has the controls re-enabled when it finishes.
        t.start();

    }

    
    /**
     * Clear Log is disabled during a run, so the log of a run in progress cannot be cleared.
     */
    private void jClearActionPerformed(ActionEvent evt)
    {
        jLog.setText("");
    }

    
    private void jPortActionPerformed(ActionEvent evt)
    {
    }

    
    private void jPasswordActionPerformed(ActionEvent evt)
    {
    }

}
