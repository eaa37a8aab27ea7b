/*
 * Sends console commands over UDP: connect binds a datagram socket to the server with a 5 s
 * receive timeout, and every packet carries the password along with the command, so there is no
 * separate login. recv takes one datagram, strips the 255 255 "print" prefix and caret pairs, and
 * turns the bad-password reply into a plain Exception; execute pairs send with recv.
 */
package RemoteConsole;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class D3 extends RemoteConsoleDriver{
	private DatagramSocket link = null;

	@Override
	public void connect() throws Exception
	{
		link = new DatagramSocket();
		link.connect(InetAddress.getByName(ip),port);
		link.setSoTimeout(5000);
        }

	@Override
	public void disconnect() throws Exception
	{
		link.close();
	}

	@Override
	public void send(String cmd) throws Exception
	{
            // Size is 9 fixed bytes (two 255 markers, "rcon", three zero separators) plus password
            // and command; password "abc" with command "status" gives 3 + 6 + 9 = 18 bytes, all of
            // them written, so the whole array is sent.
            ByteBuffer payload = ByteBuffer.allocate(password.getBytes().length+cmd.getBytes().length+9);
            payload.put((byte)255);
            payload.put((byte)255);
            payload.put("rcon".getBytes());
            payload.put((byte)0);
            payload.put(password.getBytes());
            payload.put((byte)0);
            payload.put(cmd.getBytes());
            payload.put((byte)0);
            DatagramPacket rcon = new DatagramPacket(payload.array(),payload.capacity()) ;
            link.send(rcon);
 
	}

	@Override
	public String recv() throws Exception
	{
            // A reply longer than 512 bytes is cut to 512.
            DatagramPacket input = new DatagramPacket(new byte[512],512) ;
            try
            {
                link.receive(input);
            }
            catch(Exception e)
            {
                // Receive Timeout, thrown as an IOException so that execute retries it
                throw new IOException("D3 Remote Console Driver : "+e.getMessage());
            }
            String ret = new String(input.getData(), "ISO-8859-1").trim();
            ret = ret.replaceAll("\u00ff\u00ffprint\n","");
            ret = ret.replaceAll("\u00ff\u00ffprint","");
            // Removes each caret together with the character after it; the next line then drops
            // the first five characters of what remains.
            ret = ret.replaceAll("\\^.","");
            ret = ret.substring(5);
            // A plain Exception, not an IOException, so execute's retry loop lets it through at
            // once.
            if(ret.equals("Bad rcon password.")) throw new Exception("D3 Remote Console Driver : Invalid Rcon Password");
            return ret;
	}

	@Override
	public boolean canReadResult()
	{
		return true;
	}

	@Override
	public String execute(String cmd, int retry) throws Exception
	{
            String ret = "";
            // IOExceptions from send and recv, timeouts included, are retried here; a wrong
            // password is a plain Exception, which leaves the loop at once.
            if(retry>0)
            {
                // i outlives the loop: with retry 3, three timeouts leave i at 3 and throw, while
                // success on the second try breaks with i at 1; an empty reply after a success
                // still throws.
                int i;
                for(i=0;i<retry;i++)
                {
                    try
                    {
                        send(cmd);
                        ret = recv();
                        break;
                    }
                    catch(IOException e)
                    {
                        //cas de l'exception Timeout
                        //on essaye un peu plus tard...
                        Thread.sleep(500);
                    }
                }
                if(i==retry) throw new Exception("Q3 Remote Console Driver: Unable to execute : \""+cmd+"\" !");
                else if(ret.equals("")) throw new Exception("Q3 Remote Console Driver: Server is not responding");
                return ret;
            }
            else
            {
                // With retry 0 or less there is a single attempt whose reply is discarded, so the
                // result is always empty unless an exception other than an IOException is thrown.
                try
                {
                    send(cmd);
                    recv();
                }
                catch(IOException e)
                {
                    //Timeout
                }
                return ret;
            }
	}
}
