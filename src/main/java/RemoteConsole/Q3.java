/*
 * Drives a remote console over UDP. connect opens a datagram socket tied to the configured ip and
 * port. send frames "rcon <password> <cmd>" behind four 0xFF bytes, and recv reads one reply
 * datagram and strips its framing and caret codes. execute pairs send with recv and retries on IO
 * failures when retry is positive. connect must run before any other call, because they all use
 * the shared link socket.
 */
package RemoteConsole;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.nio.ByteBuffer;

public class Q3 extends RemoteConsoleDriver {

    /**
     * Stays null until connect runs, so send, recv or disconnect before connect throw
     * NullPointerException.
     */
    private DatagramSocket link = null;

    @Override
    public void connect() throws Exception {
        link = new DatagramSocket();
        link.connect(Inet4Address.getByName(ip), port);
    }

    @Override
    public void disconnect() throws Exception {
        link.close();
    }

    @Override
    public String recv() throws Exception {
        byte buf[] = new byte[512];
        DatagramPacket pkt = new DatagramPacket(buf, buf.length);

        // If no datagram arrives within 1000 ms, receive throws SocketTimeoutException, an
        // IOException that execute's retry loop catches.
        link.setSoTimeout(1000);
        link.receive(pkt);

        String reply = new String(pkt.getData(), "ISO-8859-1");

        reply = reply.trim();
        // text format
        reply = reply.replaceAll("\u00ff\u00ff\u00ff\u00ffprint\n", "");
        // Catches a header-only reply: trim has already removed the trailing newline, so the
        // pattern with \n would not match.
        reply = reply.replaceAll("\u00ff\u00ff\u00ff\u00ffprint", "");

        // console format
        reply = reply.replaceAll("\\^.", "");

        // Caret codes are also gone by this point, e.g. "^1Red" becomes "Red".
        return reply;
    }

    @Override
    public void send(String cmd) throws Exception {
        // The 4 header bytes leave 508 bytes for the rcon line (platform default charset); a
        // longer line makes put throw BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(512);

        buf.put((byte) 0xFF);
        buf.put((byte) 0xFF);
        buf.put((byte) 0xFF);
        buf.put((byte) 0xFF);
        buf.put(("rcon " + password + " " + cmd + "\n").getBytes());

        // Only the bytes written so far (position) are sent, not the whole 512-byte array.
        link.send(new DatagramPacket(buf.array(), buf.position()));
    }

    @Override
    public boolean canReadResult() {
        return true;
    }

    @Override
    public String execute(String cmd, int retry) throws Exception {
        String reply = "";

        // Each IOException is followed by a 500 ms sleep. break leaves retry below tries on
        // success, so retry == tries means every attempt failed. E.g. retry=3 with all timing out
        // gives three sends, then an exception; non-IO exceptions propagate at once.
        if (retry > 0) {
            final int tries = retry;

            for (retry = 0; retry < tries; retry++) {
                try {
                    send(cmd);
                    reply = recv();
                    break;
                } catch (IOException e) {
                    Thread.sleep(500);
                }
            }

            if (retry == tries) {
                throw new Exception("Q3 Remote Console Driver: Unable to execute : \"" + cmd + "\" !");
            }

            // A reply that is empty after stripping counts as no response.
            if (reply.equals("")) {
                // this is a quite big deal ...
                throw new Exception("Q3 Remote Console Driver: Server is not responding");
            }

            return reply;

        } else {
            // With retry <= 0 there is one attempt, any IOException is ignored, the reply is read
            // but discarded, and "" is returned.
            try {
                send(cmd);
                recv(); // read
            } catch (IOException e) {
            }

            return reply;
        }
    }
}
