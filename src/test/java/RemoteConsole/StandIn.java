package RemoteConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts stubs/GameServer.java on a free port of 127.0.0.1, as a user starts it, and keeps what it
 * prints.
 */
public class StandIn implements AutoCloseable
{
    public final int port;
    private final Process process;
    /**
     * A StringBuffer, because the reader thread appends to it while test threads read it.
     */
    private final StringBuffer output = new StringBuffer();

    public StandIn(String engine, String password, String... pbVersion) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/GameServer.java", engine, "0", password));
        cmd.addAll(List.of(pbVersion));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = in.readLine();
        if (first == null || !first.contains("listening on 127.0.0.1:")) throw new IllegalStateException("stand-in: " + first);
        // The port is whatever follows the last colon of the announcement line.
        port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
        Thread reader = new Thread(() -> {
            try
            {
                for (String line; (line = in.readLine()) != null; ) output.append(line).append('\n');
            }
            catch (Exception e)
            {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** What the stand-in printed so far, after giving it a moment to print. */
    public String output() throws InterruptedException
    {
        Thread.sleep(300);
        return output.toString();
    }

    public RemoteConsoleDriver driver(String key, String password) throws Exception
    {
        RemoteConsoleDriver rcon = RemoteConsoleDriver.getInstance(key);
        rcon.setIp("127.0.0.1");
        rcon.setPort(port);
        rcon.setPassword(password);
        return rcon;
    }

    @Override
    public void close()
    {
        process.destroy();
    }
}
