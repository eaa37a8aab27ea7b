/*
 * Drives a TCP text console: connect reads the greeting up to a blank line, takes the text after
 * "### Digest seed: " and logs in with the MD5 hex of seed then password, requiring
 * "Authentication successful" in the reply. After that, send frames each command and recv reads a
 * reply up to a byte of value 4, so connect has to succeed before execute is called.
 */
package RemoteConsole;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class BF2 extends RemoteConsoleDriver{
	private Socket link = null;
	private DataOutputStream out;
	private DataInputStream in;
	
	private String hex(byte[] digest)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// Masking gives 0..255 and adding 0x100 forces three hex digits, so substring(1,3)
			// keeps two: byte -1 gives 0x1ff, kept as "ff"; byte 10 gives 0x10a, kept as "0a".
			sb.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).toLowerCase().substring(1,3));
		}
		return sb.toString() ;
	}
	
	@Override
	public void connect() throws Exception
	{
            link = new Socket(InetAddress.getByName(ip),port);
            link.setSoTimeout(7500);
            out = new DataOutputStream(link.getOutputStream());
            in = new DataInputStream(link.getInputStream());

            String msg = "";
            char c;
            do
            {
                // One byte per character; the loop blocks until "\n\n" has arrived or the 7.5 s
                // socket timeout throws.
                byte b = in.readByte();
                c = (char)b;
                msg += c;
            }
            while(msg.indexOf("\n\n") == -1);

            //BF2 seed
            String seed = msg.split("### Digest seed: ")[1].replaceAll("\n\n", "");

            // The digest covers the seed bytes and then the password bytes, in that order, and
            // becomes 32 lowercase hex characters after "login ".
            MessageDigest md5 = MessageDigest.getInstance("MD5"); 
            md5.update(seed.getBytes());
            md5.update(password.getBytes());
            byte[] digest =  md5.digest();

            String cmd = "login "+hex(digest);
            this.send(cmd);
            msg = this.recv();
            if(msg.indexOf("Authentication successful") == -1)
                throw new Exception("BF2 Remote Console Driver : Authentication failed");

	}

	@Override
	public void disconnect() throws Exception
	{
		link.close();
		out.close();
		in.close();
	}

	@Override
	public void send(String cmd) throws Exception
	{
            // Frame is byte 2, the command's bytes, then a newline.
            ByteBuffer buf = ByteBuffer.allocate(cmd.getBytes().length+2);
            buf.put((byte)2);
            buf.put(cmd.getBytes());
            buf.put((byte)10);
            out.write(buf.array());
	}

	@Override
	public String recv() throws Exception
	{
            String ret = "";
            char c;
            byte b;
            // The terminating byte 4 is consumed but not added to the returned text.
            while((b = in.readByte()) != 4)
            {
                c = (char)b;
                ret += c;
            }
            return ret;
	}

	@Override
	public boolean canReadResult()
	{
		return false;
	}

	@Override
	public String execute(String cmd,int retry) throws Exception
	{
		// retry is not used; the command goes out with "exec " in front and the next reply is
		// returned.
		send("exec "+cmd);
		return recv();
	}
}
