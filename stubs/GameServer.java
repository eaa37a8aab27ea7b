/*
 * GameServer: a plain stand-in for the game servers whose remote consoles the drivers in
 * src/main/java/RemoteConsole speak. It is no game server: it keeps a small PunkBuster state
 * (ucon profiles, session limit, autoupdban, tasks, config files written) and answers PunkBuster
 * commands over one engine's remote console, on 127.0.0.1 only. It prints every command it
 * receives and the ucon profile list after each change.
 *
 * Run: java stubs/GameServer.java ENGINE PORT PASSWORD [PB_VERSION|off]
 *   ENGINE  q3, d3, bf2, frostbite (for the frostbite, frostbite2 and frostbite3 drivers),
 *           twiwebadmin (PASSWORD is "user:password") or webintf (PASSWORD is the web key)
 *   PORT    0 takes a free port; the port taken is printed
 *   off     starts it with PunkBuster off
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GameServer
{
    private static final String PB = "PunkBuster Server: ";
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    private static String password;
    private static String version = "1.905";
    private static boolean pbOn = true;

    // PunkBuster state: slot -> {type, address, name, group password}
    private static final TreeMap<Integer, String[]> profiles = new TreeMap<>();
    private static final List<String> tasks = new ArrayList<>();
    private static final Set<String> configFiles = new HashSet<>();
    private static int sessionLimit = 2;
    private static String autoUpdBan = "0";
    private static boolean uconEnabled = false;

    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("usage: java stubs/GameServer.java q3|d3|bf2|frostbite|twiwebadmin|webintf PORT PASSWORD [PB_VERSION|off]");
            System.exit(2);
        }
        password = args[2];
        if (args.length > 3)
        {
            if (args[3].equals("off")) pbOn = false;
            else version = args[3];
        }
        int port = Integer.parseInt(args[1]);

        switch (args[0])
        {
            case "q3":
            case "d3":
            {
                DatagramSocket udp = new DatagramSocket(new InetSocketAddress(LOCAL, port));
                listening(args[0], udp.getLocalPort());
                serveUdp(udp, args[0].equals("d3"));
                break;
            }
            case "twiwebadmin":
            {
                HttpServer http = HttpServer.create(new InetSocketAddress(LOCAL, port), 0);
                http.createContext("/ServerAdmin/console", GameServer::webAdmin);
                http.start();
                listening(args[0], http.getAddress().getPort());
                break;
            }
            case "bf2":
            case "frostbite":
            case "webintf":
            {
                ServerSocket server = new ServerSocket(port, 10, LOCAL);
                listening(args[0], server.getLocalPort());
                while (true)
                {
                    Socket s = server.accept();
                    new Thread(() -> serveTcp(args[0], s)).start();
                }
            }
            default:
                System.err.println("Unknown engine " + args[0]);
                System.exit(2);
        }
    }

    private static void listening(String engine, int port)
    {
        System.out.println("GameServer stand-in (" + engine + ", PunkBuster " + (pbOn ? "v" + version : "off")
                + ") listening on 127.0.0.1:" + port);
    }

    /**
     * Runs one console command on the PunkBuster state and returns its output lines.
     */
    static synchronized List<String> pb(String cmd)
    {
        System.out.println("<< " + cmd);
        List<String> out = new ArrayList<>();
        String[] a = cmd.trim().split("\\s+");
        String name = a[0].toLowerCase();
        int n = a.length > 1 && a[1].matches("\\d{1,9}") ? Integer.parseInt(a[1]) : -1;
        boolean changed = true;

        if (!pbOn || !name.startsWith("pb_sv_"))
        {
            out.add("Unknown command \"" + a[0] + "\"");
            return out;
        }
        switch (name)
        {
            case "pb_sv_ver":
                out.add(PB + "PunkBuster Server (v" + version + " | GameServer stand-in) Enabled");
                changed = false;
                break;
            case "pb_sv_uconadd":
                if (a.length < 5)
                {
                    out.add(PB + "Error: usage pb_sv_uconadd [Type] [Mask] [Name] [Password]");
                    changed = false;
                    break;
                }
                int slot = profiles.isEmpty() ? 1 : profiles.lastKey() + 1;
                profiles.put(slot, new String[]{a[1], a[2], a[3], a[4]});
                out.add(PB + "UCON Profile " + slot + " Added [" + a[3] + "]");
                break;
            case "pb_sv_ucondel":
                if (profiles.remove(n) == null)
                {
                    out.add(PB + "Error: UCON Profile " + (a.length > 1 ? a[1] : "") + " Not Found");
                    changed = false;
                }
                else out.add(PB + "UCON Profile " + n + " Deleted");
                break;
            case "pb_sv_uconlist":
                out.add(PB + "UCON Profile List: [Slot] [Type] [Mask] [Name]");
                for (Map.Entry<Integer, String[]> p : profiles.entrySet())
                    out.add(PB + p.getKey() + " " + p.getValue()[0] + " " + p.getValue()[1] + " " + p.getValue()[2]);
                out.add(PB + "End of PB UCON Profile List (" + profiles.size() + " Entries)");
                changed = false;
                break;
            case "pb_sv_usessionlimit":
                if (n >= 0) sessionLimit = n;
                out.add(PB + "pb_sv_USessionLimit set to " + sessionLimit);
                break;
            case "pb_sv_autoupdban":
                if (a.length > 1) autoUpdBan = a[1];
                out.add(PB + "pb_sv_AutoUpdBan set to " + autoUpdBan);
                break;
            case "pb_sv_task":
                tasks.add(String.join(" ", Arrays.copyOfRange(a, 1, a.length)));
                out.add(PB + "PB Scheduled Task Added [Id " + tasks.size() + "] (" + tasks.get(tasks.size() - 1) + ")");
                break;
            case "pb_sv_writecfg":
                String file = a.length > 1 ? a[1] : "pbsv.cfg";
                configFiles.add(file);
                out.add(PB + "Config File written to " + file);
                break;
            case "pb_sv_restart":
                uconEnabled = configFiles.contains("pbucon.use");
                out.add(PB + "Restarting PunkBuster Server, UCON " + (uconEnabled ? "enabled" : "disabled"));
                break;
            default:
                out.add("Unknown command \"" + a[0] + "\"");
                changed = false;
        }
        if (changed)
        {
            System.out.println("== session limit " + sessionLimit + ", autoupdban " + autoUpdBan + ", tasks " + tasks
                    + ", config files " + configFiles + ", ucon " + (uconEnabled ? "enabled" : "disabled"));
            System.out.println("== ucon profiles (" + profiles.size() + "):");
            for (Map.Entry<Integer, String[]> p : profiles.entrySet())
                System.out.println("==   " + p.getKey() + " " + String.join(" ", p.getValue()));
        }
        return out;
    }

    private static byte[] latin1(String s)
    {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * q3: 0xFF x4 "rcon PASSWORD CMD\n" in, 0xFF x4 "print\n" + text out.
     * d3: 0xFF 0xFF "rcon" 0 PASSWORD 0 CMD 0 in, 0xFF 0xFF "print\n" + five bytes that D3.recv
     * skips + text out.
     */
    private static void serveUdp(DatagramSocket udp, boolean d3) throws Exception
    {
        byte[] buf = new byte[2048];
        while (true)
        {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            udp.receive(in);
            String req = new String(in.getData(), 0, in.getLength(), StandardCharsets.ISO_8859_1);
            String pass, cmd;
            if (d3)
            {
                String[] f = req.substring(2).split("\0", -1);
                if (f.length < 3 || !f[0].equals("rcon")) continue;
                pass = f[1];
                cmd = f[2];
            }
            else
            {
                req = req.replace("\0", "").trim();
                if (!req.startsWith("\u00ff\u00ff\u00ff\u00ffrcon ")) continue;
                String[] f = req.substring(9).split(" ", 2);
                pass = f[0];
                cmd = f.length > 1 ? f[1] : "";
            }
            String text = pass.equals(password) ? String.join("\n", pb(cmd)) + "\n" : "Bad rcon password.";
            byte[] out = latin1((d3 ? "\u00ff\u00ffprint\n\0\0\0\0\0" : "\u00ff\u00ff\u00ff\u00ffprint\n") + text);
            udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
        }
    }

    private static void serveTcp(String engine, Socket s)
    {
        try (s)
        {
            if (engine.equals("bf2")) bf2(s);
            else if (engine.equals("frostbite")) frostbite(s);
            else webIntf(s);
        }
        catch (Exception e)
        {
            System.out.println("-- connection closed: " + e);
        }
    }

    private static String hex(byte[] b)
    {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] md5(byte[]... parts) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    /**
     * bf2: a greeting that ends in "### Digest seed: SEED" and a blank line; then frames of byte 2,
     * a command and a newline, each answered by text ended with byte 4.
     */
    private static void bf2(Socket s) throws Exception
    {
        byte[] r = new byte[8];
        new SecureRandom().nextBytes(r);
        String seed = hex(r);
        OutputStream out = s.getOutputStream();
        out.write(latin1("### GameServer stand-in remote console\n### Digest seed: " + seed + "\n\n"));
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        boolean authed = false;
        String line;
        while ((line = in.readLine()) != null)
        {
            line = line.replace("\u0002", "");
            if (!line.startsWith("exec ")) System.out.println("<< " + (line.startsWith("login ") ? "login ..." : line));
            String reply;
            if (line.startsWith("login "))
            {
                authed = line.substring(6).trim().equals(hex(md5(latin1(seed), latin1(password))));
                reply = authed ? "Authentication successful, rcon ready.\n" : "Authentication failed.\n";
            }
            else if (!authed) reply = "Error: not authenticated\n";
            else if (line.startsWith("exec ")) reply = String.join("\n", pb(line.substring(5))) + "\n";
            else reply = "Unknown command \"" + line + "\"\n";
            out.write(latin1(reply + "\u0004"));
        }
    }

    /**
     * frostbite: packets of little-endian sequence, total size and word count, then each word as
     * its length, its bytes and a NUL. PunkBuster output comes back as punkBuster.onMessage events.
     */
    private static void frostbite(Socket s) throws Exception
    {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = new BufferedOutputStream(s.getOutputStream());
        byte[] salt = new byte[16];
        boolean authed = false, events = false;
        int eventSeq = 0;
        while (true)
        {
            byte[] head = new byte[8];
            in.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            int seq = h.getInt() & 0x3fffffff;
            byte[] body = new byte[h.getInt() - 8];
            in.readFully(body);
            ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            String[] w = new String[b.getInt()];
            for (int i = 0; i < w.length; i++)
            {
                byte[] word = new byte[b.getInt()];
                b.get(word);
                b.get();
                w[i] = new String(word, StandardCharsets.ISO_8859_1);
            }
            if (!w[0].equals("punkBuster.pb_sv_command")) System.out.println("<< " + w[0]);

            List<String> lines = null;
            String[] reply;
            if (w[0].equals("login.hashed") && w.length == 1)
            {
                new SecureRandom().nextBytes(salt);
                reply = new String[]{"OK", hex(salt).toUpperCase()};
            }
            else if (w[0].equals("login.hashed"))
            {
                authed = w[1].equals(hex(md5(salt, latin1(password))).toUpperCase());
                reply = new String[]{authed ? "OK" : "InvalidPasswordHash"};
            }
            else if (!authed) reply = new String[]{"LogInRequired"};
            else if (w[0].equals("vars.punkBuster") || w[0].equals("punkBuster.isactive"))
                reply = new String[]{"OK", String.valueOf(pbOn)};
            else if (w[0].equals("eventsEnabled") || w[0].equals("admin.eventsEnabled"))
            {
                if (w.length > 1) events = w[1].equals("true");
                reply = new String[]{"OK"};
            }
            else if (w[0].equals("punkBuster.pb_sv_command") && w.length > 1 && pbOn)
            {
                lines = pb(w[1]);
                reply = new String[]{"OK"};
            }
            else if (w[0].equals("serverInfo")) reply = new String[]{"OK", "GameServer stand-in", "0", "32"};
            else reply = new String[]{"UnknownCommand"};

            out.write(packet(seq | 0x40000000, reply));
            if (lines != null && events)
            {
                // PunkBuster's output follows the response, as an event of its own for each line;
                // all go in the response's write, as packets may arrive together.
                for (String l : lines)
                    out.write(packet(0x80000000 | (++eventSeq & 0x3fffffff), new String[]{"punkBuster.onMessage", l + "\n"}));
            }
            out.flush();
        }
    }

    private static byte[] packet(int seq, String[] words)
    {
        int size = 12;
        for (String w : words) size += w.length() + 5;
        ByteBuffer p = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        p.putInt(seq).putInt(size).putInt(words.length);
        for (String w : words) p.putInt(w.length()).put(latin1(w)).put((byte) 0);
        return p.array();
    }

    /**
     * webintf: the request WebIntf.send writes, lines "webkey=", "exec_cmd=" and "exec_cmd_text=";
     * the page goes back in one write.
     */
    private static void webIntf(Socket s) throws Exception
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String line, key = null, cmd = null;
        while (cmd == null && (line = in.readLine()) != null)
        {
            if (line.startsWith("webkey=")) key = line.substring(7);
            else if (line.startsWith("exec_cmd_text=")) cmd = line.substring(14);
        }
        String page;
        if (!password.equals(key)) page = "<html><body>* BAD KEY *</body></html>";
        else page = "<html><body><pre>" + String.join("\n", pb(cmd == null ? "" : cmd)) + "</pre></body></html>";
        s.getOutputStream().write(latin1("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length()
                + "\r\nConnection: close\r\n\r\n" + page));
    }

    /**
     * twiwebadmin: POST /ServerAdmin/console, Basic auth "user:password", body command=CMD.
     */
    private static void webAdmin(HttpExchange ex) throws java.io.IOException
    {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        byte[] page;
        int status = 200;
        if (!("Basic " + Base64.getEncoder().encodeToString(latin1(password))).equals(auth))
        {
            System.out.println("<< (refused: wrong credentials)");
            status = 401;
            page = latin1("<html><body>Unauthorized</body></html>");
        }
        else
        {
            String cmd = "";
            for (String kv : body.split("&"))
                if (kv.startsWith("command=")) cmd = URLDecoder.decode(kv.substring(8), StandardCharsets.UTF_8);
            page = latin1("<html><body><pre>" + String.join("\n", pb(cmd)) + "</pre></body></html>");
        }
        ex.sendResponseHeaders(status, page.length);
        ex.getResponseBody().write(page);
        ex.close();
    }
}
