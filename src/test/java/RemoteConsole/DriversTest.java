package RemoteConsole;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DriversTest
{
    private static final String UCON_ADD = "pb_sv_uconadd 1 203.0.113.232 pbbhub3-1 pbbanshub";
    private static final String ADDED = "203.0.113.232 pbbhub3-1 pbbanshub";
    /** Its name takes more bytes than chars in UTF-8. */
    private static final String UCON_ADD_ACCENTED = UCON_ADD.replace("pbbhub3-1", "Jérôme");

    /**
     * Returns the message of the exception thrown while connecting or while running cmd with 2 as
     * the second argument; the test fails if neither step throws, and a refusal from either step
     * is caught here.
     */
    private static String failure(RemoteConsoleDriver rcon, String cmd)
    {
        return assertThrows(Exception.class, () -> {
            rcon.connect();
            rcon.execute(cmd, 2);
        }).getMessage();
    }

    /** A readable driver adds a profile, finds it in the list and writes the config. */
    private static void readable(StandIn server, String key) throws Exception
    {
        RemoteConsoleDriver rcon = server.driver(key, "secret");
        rcon.connect();
        assertTrue(rcon.canReadResult());
        assertTrue(rcon.execute("pb_sv_ver", 2).contains("(v1.905 |"));
        assertTrue(rcon.execute(UCON_ADD, 2).contains("UCON Profile 1 Added"));
        String list = rcon.execute("pb_sv_uconlist", 2);
        assertTrue(list.contains(": 1 1 203.0.113.232 pbbhub3-1\n"), list);
        assertTrue(list.contains("End of PB UCON Profile List (1 Entries)"), list);
        // The accented name goes in as slot 2, after slot 1 above, so a command whose byte length
        // differs from its char length must still arrive with all of its words.
        assertTrue(rcon.execute(UCON_ADD_ACCENTED, 2).contains("UCON Profile 2 Added"));
        assertTrue(rcon.execute("pb_sv_writecfg", 2).contains("Config File written to pbsv.cfg"));
        rcon.disconnect();
    }

    /** A blind driver sends a profile that the stand-in then holds. */
    private static void blind(StandIn server, String key, String password) throws Exception
    {
        RemoteConsoleDriver rcon = server.driver(key, password);
        rcon.connect();
        assertFalse(rcon.canReadResult());
        rcon.execute(UCON_ADD_ACCENTED, 0);
        // The plain profile is sent after the accented one, so finding it in the output also shows
        // that the accented command did not disturb the one behind it.
        rcon.execute(UCON_ADD, 0);
        rcon.disconnect();
        assertTrue(server.output().contains(ADDED));
    }

    @Test
    void q3RepliesComeBackWithoutTheirHeader() throws Exception
    {
        try (StandIn server = new StandIn("q3", "secret"))
        {
            readable(server, "q3");
            RemoteConsoleDriver wrong = server.driver("q3", "wrong");
            wrong.connect();
            // The q3 driver hands back the refusal as ordinary reply text, while the d3 test below
            // expects an exception for the same case.
            assertEquals("Bad rcon password.", wrong.execute("pb_sv_ver", 2));
        }
    }

    @Test
    void d3ReadsRepliesAndRefusesWrongPassword() throws Exception
    {
        try (StandIn server = new StandIn("d3", "secret"))
        {
            readable(server, "d3");
            assertEquals("D3 Remote Console Driver : Invalid Rcon Password", failure(server.driver("d3", "wrong"), "pb_sv_ver"));
        }
    }

    @Test
    void d3RetriesAReplyThatTimedOut() throws Exception
    {
        // A bare UDP socket on a free loopback port stands in for the server, so the test decides
        // which requests get an answer.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            Thread answer = new Thread(() -> {
                try
                {
                    DatagramPacket p = new DatagramPacket(new byte[512], 512);
                    server.receive(p); // the first try goes unanswered
                    server.receive(p);
                    // The reply is the d3 header, that is two 0xFF bytes, print and a newline,
                    // then five bytes the driver skips, then the text; ISO-8859-1 keeps each char
                    // as one byte.
                    byte[] reply = "\u00ff\u00ffprint\n\0\0\0\0\0PunkBuster Server: hello".getBytes(StandardCharsets.ISO_8859_1);
                    server.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
                catch (Exception e)
                {
                }
            });
            answer.start();
            RemoteConsoleDriver rcon = RemoteConsoleDriver.getInstance("d3");
            rcon.setIp("127.0.0.1");
            rcon.setPort(server.getLocalPort());
            rcon.connect();
            // The first request goes unanswered, so getting the text back shows that the driver
            // sent the command again after its wait ran out, and that it stripped the header.
            assertEquals("PunkBuster Server: hello", rcon.execute("pb_sv_ver", 2));
        }
    }

    @Test
    void frostbiteLogsInAndNeedsPunkBuster() throws Exception
    {
        try (StandIn server = new StandIn("frostbite", "secret"); StandIn off = new StandIn("frostbite", "secret", "off"))
        {
            readable(server, "frostbite");
            assertEquals("InvalidPasswordHash", failure(server.driver("frostbite", "wrong"), "pb_sv_ver"));
            assertEquals("PunkBuster server is disabled. Please enable it!", failure(off.driver("frostbite", "secret"), "pb_sv_ver"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"frostbite2", "frostbite3"})
    void frostbite2And3LogInAndReadMessages(String key) throws Exception
    {
        try (StandIn server = new StandIn("frostbite", "secret"))
        {
            readable(server, key);
            assertEquals("InvalidPasswordHash", failure(server.driver(key, "wrong"), "pb_sv_ver"));
        }
    }

    @Test
    void bf2RunsCommandsAfterDigestLogin() throws Exception
    {
        try (StandIn server = new StandIn("bf2", "secret"))
        {
            blind(server, "bf2", "secret");
            assertEquals("BF2 Remote Console Driver : Authentication failed", failure(server.driver("bf2", "wrong"), "pb_sv_ver"));
        }
    }

    @Test
    void twiWebAdminPostsWithBasicAuth() throws Exception
    {
        try (StandIn server = new StandIn("twiwebadmin", "admin:secret"))
        {
            blind(server, "twiwebadmin", "admin:secret");
            assertTrue(failure(server.driver("twiwebadmin", "secret"), UCON_ADD).contains("Invalid Login Information"));
            assertFalse(server.output().contains("refused"));
            assertTrue(failure(server.driver("twiwebadmin", "admin:wrong"), UCON_ADD).contains("Invalid Login Information"));
            assertTrue(server.output().contains("refused"));
        }
    }

    @Test
    void webIntfPostsWithWebKey() throws Exception
    {
        try (StandIn server = new StandIn("webintf", "secret"))
        {
            blind(server, "webintf", "secret");
            assertEquals("WebIntf Remote Console Driver : Invalid PB Web Key", failure(server.driver("webintf", "wrong"), "pb_sv_ver"));
        }
    }

    @Test
    void unknownDriverKeyIsRefused()
    {
        assertEquals("Remote Console Driver Factory: Unknown Remote Console driver",
                assertThrows(Exception.class, () -> RemoteConsoleDriver.getInstance("quake")).getMessage());
    }

    @Test
    void execute2AndExecuteReturnFirstMessageOrServerInfoWords() throws Exception
    {
        try (StandIn server = new StandIn("frostbite", "secret"))
        {
            FrostBite fb = (FrostBite) server.driver("frostbite", "secret");
            FrostBite2 fb2 = (FrostBite2) server.driver("frostbite2", "secret");
            FrostBite3 fb3 = (FrostBite3) server.driver("frostbite3", "secret");
            fb.connect();
            fb2.connect();
            fb3.connect();
            for (String version : new String[]{fb.execute2("pb_sv_ver", 1), fb2.execute2("pb_sv_ver", 1), fb3.execute2("pb_sv_ver", 1)})
                assertTrue(version.contains("(v1.905 |"), version);
            for (String info : new String[]{fb.execute2("serverInfo", 1), fb2.execute2("serverInfo", 1), fb3.execute2("serverInfo", 1)})
                assertEquals("OKGameServer stand-in032", info);
            for (RemoteConsoleDriver rcon : new RemoteConsoleDriver[]{fb, fb2, fb3})
                assertEquals("OKGameServer stand-in032", rcon.execute("serverInfo", 2));
        }
    }

    @Test
    void packetHelpersDecodeWordsAndPackInts()
    {
        String[] words = {"punkBuster.onMessage", "PunkBuster Server: hello\n", "x"};
        ByteBuffer packet = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        // The header is sequence 7, a size field left at 0 and the word count; each word follows
        // as its length, its bytes and a NUL, all little-endian.
        packet.putInt(7).putInt(0).putInt(words.length);
        for (String w : words) packet.putInt(w.length()).put(w.getBytes()).put((byte) 0);
        // For these words size is 12 + (20+5) + (25+5) + (1+5) = 73, so decodeWords gets the 61
        // bytes that follow the 12-byte header.
        int size = packet.position();
        byte[] data = Arrays.copyOf(packet.array(), size);

        FrostBite fb = new FrostBite();
        FrostBite2 fb2 = new FrostBite2();
        FrostBite3 fb3 = new FrostBite3();
        for (String[] decoded : new String[][]{fb.decodeWords(size - 12, data, 12), fb2.decodeWords(size - 12, data, 12), fb3.decodeWords(size - 12, data, 12)})
        {
            assertArrayEquals(words, Arrays.copyOf(decoded, 3));
            // The decoded array has room past the three words, and its fourth slot stays null.
            assertNull(decoded[3]);
        }

        // 0x12345678 tells the byte orders apart, -1 sets every bit, and 200 has a low byte above
        // 127 that must survive the ISO-8859-1 round trip.
        for (int i : new int[]{0x12345678, -1, 200})
        {
            for (String packed : new String[]{fb.packInt(i), fb2.packInt(i), fb3.packInt(i)})
            {
                // packInt returns the four little-endian bytes as chars; reversing them gives the
                // big-endian form that the one-argument unpackInt32 reads.
                byte[] le = packed.getBytes(StandardCharsets.ISO_8859_1);
                byte[] be = {le[3], le[2], le[1], le[0]};
                assertEquals(i, fb.unpackInt32(le, 0));
                assertEquals(i, fb2.unpackInt32(le, 0));
                assertEquals(i, fb3.unpackInt32(le, 0));
                assertEquals(i, fb.unpackInt32(be));
                assertEquals(i, fb2.unpackInt32(be));
                assertEquals(i, fb3.unpackInt32(be));
            }
        }
    }
}
