/*
 * Posts a console command as a hand-built HTTP request over a raw TCP socket and checks only for a
 * bad-key marker in the reply; no output is returned. Each send opens and closes its own socket,
 * so connect and disconnect are empty. execute sends once and returns "", and recv always throws.
 */
package RemoteConsole;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Socket;

public class WebIntf extends RemoteConsoleDriver {

    @Override
    public boolean canReadResult() {
        return false;
    }

    @Override
    public void connect() throws Exception {
    }

    @Override
    public void disconnect() throws Exception {
    }

    @Override
    public String execute(String cmd, int retry) throws Exception {
        send(cmd);
        return "";
    }

    @Override
    public String recv() throws Exception {
        throw new UnsupportedOperationException("WebIntf: Unsupported Operation");
    }

    @Override
    public void send(String cmd) throws Exception {
        // try-with-resources closes the socket on every path, including thrown exceptions.
        try (Socket link = new Socket(Inet4Address.getByName(ip), port)) {
            // Lines end in "\n". The body carries webkey, a fixed exec_cmd value, and the command
            // inserted verbatim.
            String req = "POST /pbsvweb HTTP/1.1\n";

            req += "User-Agent: lorriTra\n";
            req += "\n";
            req += "webkey=" + password;
            req += "\n";
            req += "exec_cmd=To console->";
            req += "\n";
            req += "exec_cmd_text=" + cmd;
            req += "\n";

            link.getOutputStream().write(req.getBytes());

            InputStream in = link.getInputStream();
            byte[] buf = new byte[4096];

            // A single read takes up to 4096 bytes, possibly fewer, so the marker is only found
            // within what this one read returned.
            in.read(buf);

            if (new String(buf).indexOf("* BAD KEY *") != -1) {
                throw new Exception("Invalid PB Web Key");
            }

        } catch (Exception e) {
            // Every failure, the bad key included, surfaces with this prefix and only its message.
            throw new Exception("WebIntf Remote Console Driver : " + e.getMessage());
        }
    }
}
