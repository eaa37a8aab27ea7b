/*
 * Talks a binary request/response protocol over TCP. Every packet is little-endian: a header whose
 * low 30 bits are the sequence, with bit 31 for server origin and bit 30 for response, then the
 * total size, the word count, and each word as length, bytes and a zero byte. connect logs in with
 * a hashed password, requires "vars.punkBuster" to answer "true" and enables events. send, execute
 * and execute2 all number packets from the shared lastCmd, and execute finds its reply by that
 * number among event packets.
 */
package RemoteConsole;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

public class FrostBite extends RemoteConsoleDriver{
	private Socket link;
	private OutputStream out;
	private InputStream in;
	/**
	 * Sequence counter, reset to 0 by connect and pre-incremented before each packet, so the first
	 * packet is 1; execute compares replies with its current value, so nothing may send between
	 * execute's write and its reply.
	 */
	int lastCmd;
	 
	@Override
	public void connect() throws Exception
	{
		link = new Socket(InetAddress.getByName(ip),port);
		link.setSoTimeout(7500); //7,5s de timeOut
		link.setTcpNoDelay(false);
		out = link.getOutputStream();
		in  = link.getInputStream();

		//Structure et envoie du packet "login.hashed"
		byte[] bytes = new byte[16];
		byte[] b;
		String bufferStr ;
		lastCmd = 0;
		// The bare "login.hashed" request asks for the salt; its reply has two words, so recv
		// returns the salt as a hex string.
		b = encodePacket(false, false, ++lastCmd, new String[]{"login.hashed"});
		out.write(b,0,b.length);

		//Reception de la seed (clé MD5) et du ACK
		String serverMD5Hash = recv();

		// Turns 32 hex characters into 16 bytes two at a time, e.g. "0aff" gives 0x0a and 0xff; a
		// shorter salt makes substring throw.
		for(int i=0;i<16;i++)
		{
			bytes[i] = (byte)Integer.parseInt(serverMD5Hash.substring(2*i,2*i+2),16);
		}

		//Envoie du packet hashed
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// MD5 of the raw salt bytes then the password, sent as uppercase hex in the second word.
		md5.update(bytes);
		md5.update(password.getBytes());
		byte[] passWDDigest = md5.digest() ;
		b = encodePacket(false, false, ++lastCmd, new String[]{"login.hashed",hex(passWDDigest).toUpperCase()});
		out.write(b,0,b.length);
		// A rejected password comes back without "OK", so recv throws and connect stops here.
		recv();

		//Vérification du PB
		b = encodePacket(false, false, ++lastCmd, new String[]{"vars.punkBuster"});
		out.write(b,0,b.length);
		bufferStr = recv();

		if(!bufferStr.equals("true"))
			throw new Exception("PunkBuster server is disabled. Please enable it!");

		//Envoie du paquet eventsEnabled
		b = encodePacket(false, false, ++lastCmd, new String[]{"eventsEnabled","true"});
		// Once events are on, the server may send event packets between replies, which is why
		// execute keeps reading until it sees the packet it wants.
		out.write(b,0,b.length) ;
		recv();
	}

	@Override
	public void disconnect() throws Exception
	{
		link.close();
		in.close();
		out.close();
	}

	@Override
	public void send(String cmd) throws Exception
	{
		byte[] b = encodePacket(false, false, ++lastCmd, new String[]{cmd});
		out.write(b,0,b.length);
		out.flush();
	}

	@Override
	public String recv() throws Exception
	{
            // Reads one reply packet of at most 4096 bytes: its 8-byte header, then the rest of the
            // size that the header gives.
            ByteBuffer rcvbuf = ByteBuffer.allocate(4096);
            byte[] buf = new byte[4096];
            // readNBytes blocks until the count is read or the stream ends; the size in bytes 4 to
            // 7 counts the header too, so a size of 20 reads 12 more bytes.
            int l = in.readNBytes(buf, 0, 8);
            if (l < 8) throw new IOException("EOF recieved while reading packet header");
            in.readNBytes(buf, 8, ByteBuffer.wrap(buf, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() - 8);
            rcvbuf.mark();
            rcvbuf.put(buf);
            rcvbuf.reset();
            rcvbuf.order(ByteOrder.LITTLE_ENDIAN);

            int header = rcvbuf.getInt();
            int isServ = header & 0x80000000;
            int isResp = header & 0x40000000;
            int seq = (header & 0x3FFFFFFF);
            int packetSize = rcvbuf.getInt();
            int wordsCount = rcvbuf.getInt();
            String[] words = readWords(rcvbuf,wordsCount);

            if(!words[0].equals("OK")) throw new Exception(words[0]);

            // A two-word reply returns its value; any other word count returns only the status
            // word.
            if(words.length == 2) return words[1];
            else return words[0];
	}

	@Override
	public boolean canReadResult()
	{
		return true;
	}

	@Override
	public String execute(String cmd, int retry) throws Exception
	{
            String[] commands;

            // A command containing "pb_sv_" is wrapped as two words, e.g. "pb_sv_plist" becomes
            // ["punkBuster.pb_sv_command", "pb_sv_plist"], which rules out the sequence-matched
            // exit below.
            if(cmd.indexOf("pb_sv_")>=0)
            {
                    commands = new String[]{"punkBuster.pb_sv_command",cmd};
            }
            else
            {
                    commands = new String[]{cmd};
            }
            byte[] bufout = encodePacket(false, false, ++lastCmd, commands);
            out.write(bufout,0,bufout.length);
            out.flush();
            //Reception et contrôle de la réponse
            String strFinal="";
            ByteBuffer rcvbuf;
            boolean moreData = true;
            try
            {
                do
                {
                    byte[] buf = new byte[8];
                    //Get header of packet
                    for (int i = 0; i < 8; i++) {
                        // read returns -1 at end of stream, so the IOException thrown here is
                        // caught below and ends execute with the text gathered so far.
                        int ch = in.read();
                        if (ch < 0 || ch > 255) {
                            throw new IOException("EOF recieved while reading packet header");
                        }

                        buf[i] = (byte)ch;
                    }

                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                    // readInt is big-endian, so reverseBytes gives the little-endian value: bytes
                    // 14 00 00 00 read as 0x14000000 and become 20, leaving a body of 12.
                    int sequence = Integer.reverseBytes(dis.readInt());
                    int size = Integer.reverseBytes(dis.readInt()) - 8;
                    // A body over 4096 throws BufferOverflowException, which is not caught and
                    // reaches the caller; a size under 8 gives a negative length whose
                    // NegativeArraySizeException is caught and ends the loop.
                    if (size > 4096) {
                        throw new BufferOverflowException();
                    }

                    //Get the body of packet
                    byte[] body = new byte[size];
                    for (int i = 0; i < size; i++) {
                        int ch = in.read();
                        if (ch < 0 || ch > 255) {
                            throw new IOException("EOF recieved while reading packet body");
                        }

                        body[i] = (byte)ch;
                    }

                    rcvbuf = ByteBuffer.allocate(4096);
                    rcvbuf.mark();
                    rcvbuf.put(body);
                    rcvbuf.reset();
                    rcvbuf.order(ByteOrder.LITTLE_ENDIAN);
                    int wordsCount = rcvbuf.getInt();
                    String[] words = readWords(rcvbuf,wordsCount);
                    // For pb_sv_ commands only punkBuster.onMessage packets add text; the OK reply
                    // and other events are skipped and reading goes on. pb_sv_uconlist keeps
                    // reading until the end-of-list line, and other commands stop after their
                    // first message. Any other command ends at its own response, whose words are
                    // returned joined.
                    if(words[0].equals("punkBuster.onMessage")) {
                        if (cmd.equals("pb_sv_uconlist") && words[1].indexOf("[Slot] [Type] [Mask] [Name]")!=-1){
                            moreData = true;
                        }else if (cmd.equals("pb_sv_uconlist") && words[1].indexOf("End of PB UCON Profile List")!=-1){
                            moreData = false;
                        }else if (!cmd.equals("pb_sv_uconlist")) {
                            moreData = false;
                        }
                        strFinal+=words[1];
                    }else if (commands.length == 1 && sequence == (0x40000000 | lastCmd)) {
                        for(int j=0;j<words.length;j++) strFinal+=words[j];
                        moreData = false;
                    }
                }while(moreData);
            }catch(IOException e){
            }catch (NegativeArraySizeException e){
            }
            return strFinal;
	}

        /**
         * Sends like execute, then reads packets until a "punkBuster.onMessage" event, adding its
         * second word, or, when cmd is "serverInfo", until the first packet, adding all its words.
         * Other packets are skipped, retry is not used, and end of stream during a header ends the
         * loop.
         */
        public String execute2(String cmd, int retry) throws Exception
	{
            String[] commands;

            if(cmd.indexOf("pb_sv_")>=0)
            {
                    commands = new String[]{"punkBuster.pb_sv_command",cmd};
            }
            else
            {
                    commands = new String[]{cmd};
            }
            byte[] bufout = encodePacket(false, false, ++lastCmd, commands);
            out.write(bufout,0,bufout.length);
            out.flush();

            //Reception et contrôle de la réponse
            String strFinal="";
            ByteBuffer rcvbuf;
            byte[] packet;
            try
            {
                do
                {
                    packet = new byte[4096];
                    // One packet a pass: its 8-byte header, then the rest of the size it gives.
                    if(in.readNBytes(packet,0,8)<8) break;
                    in.readNBytes(packet,8,ByteBuffer.wrap(packet,4,4).order(ByteOrder.LITTLE_ENDIAN).getInt()-8);
                    rcvbuf = ByteBuffer.allocate(4096);
                    rcvbuf.mark();
                    rcvbuf.put(packet);
                    rcvbuf.reset();
                    rcvbuf.order(ByteOrder.LITTLE_ENDIAN);
                    // Skips the 8-byte header copied in with the body.
                    rcvbuf.position(8);
                    int wordsCount = rcvbuf.getInt();
                    String[] words = readWords(rcvbuf,wordsCount);
                    if(words[0].equals("punkBuster.onMessage")) {
                        strFinal+=words[1];
                        break;
                    }else if (cmd.equals("serverInfo")){
                        for(int j=0;j<words.length;j++)
                        {
                            strFinal+=words[j];
                        }
                        break;
                    }
                }while(true);
            }catch(IOException e){
            }
            return strFinal;
	}

	//Fonctions spéciales pour le FrostBite
	private String hex(byte[] digest)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			sb.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).toLowerCase().substring(1,3));
		}
		return sb.toString() ;
	}

	/**
	 * Each word is a 4-byte length, that many bytes decoded in the platform charset, and one
	 * terminating byte skipped by the final get; a count or length larger than the bytes left
	 * throws BufferUnderflowException.
	 */
	private String[] readWords(ByteBuffer src,int count)
	{
		if(count > src.remaining())
			throw new BufferUnderflowException();
		String[] ret = new String[count];
		for(int i=0;i<count;i++)
		{
			int wl = src.getInt();
			if(wl > src.remaining())
				throw new BufferUnderflowException();
			byte[] bytes = new byte[wl];
			src.get(bytes);
			ret[i] = new String(bytes);
			src.get();
		}
		return ret;
	}

	/**
	 * Size is 12 header bytes plus length + 5 per word, so ["login.hashed"] gives 12 + 12 + 5 =
	 * 29. The packet is built in a 4096-byte buffer, where a larger one makes put throw
	 * BufferOverflowException, then copied out at its exact length.
	 */
	private byte[] encodePacket(boolean isFromServer,boolean isResponse, int sequence, String[] cmds) {
	    ByteBuffer buf = ByteBuffer.allocate(4096);
	    int wordsSize = 0;
	    int seq = sequence & 0x3fffffff;

	    if (isFromServer) {
	        // Subtracting 0x80000000 wraps in int arithmetic, so for a 30-bit seq it sets bit 31
	        // just as adding would.
	        seq -= 0x80000000;
	    }

	    if (isResponse) {
	        seq += 0x40000000;
	    }

	    for (int i = 0; i < cmds.length; i++) {
	        wordsSize += cmds[i].getBytes().length + 1 + 4;
	    }

	    buf.order(ByteOrder.LITTLE_ENDIAN);
	    buf.putInt(seq);
	    buf.putInt(wordsSize + 12);
	    buf.putInt(cmds.length);

	    for (int i=0; i < cmds.length; i++) {
	        buf.putInt(cmds[i].getBytes().length);
	        buf.put(cmds[i].getBytes());
	        buf.put((byte)0x0);
	    }
	    ByteBuffer pkt = ByteBuffer.allocate(buf.position());
	    pkt.order(ByteOrder.LITTLE_ENDIAN);
	    pkt.put(buf.array(),0,buf.position());
	    return pkt.array();
	}
	
	/**
	 * Reversing the first four bytes and reading them high byte first yields the little-endian
	 * header; the sequence keeps only 24 bits here. Bytes 4 to 7 give the size, minus 12 for the
	 * words that start at offset 12.
	 */
	private String[] decodePacket(byte[] data){
			byte[] num = new byte[4];
			for(int i=0; i < 4; i++) {
							 num[3-i] = data[i];
			}
		 int header;
		 int sequence;
		 int isFromServer;
		 int isResponse;
		 int wordSize;



		 header = unpackInt32(num);
		 sequence = (header & 0x00ffffff);
		 isFromServer = (header & 0x80000000);
		 isResponse = (header & 0x40000000);

		 byte[] wSbytes = new byte[4];
		 wSbytes[0]=data[7];
		 wSbytes[1]=data[6];
		 wSbytes[2]=data[5];
		 wSbytes[3]=data[4];
		 wordSize = unpackInt32(wSbytes) - 12;

		String[] m = decodeWords(wordSize,data,12);
		 return m;
	}

 public String[] decodeWords(int wsize,byte[] data, int off) {
	 	 int offset;
	 	 int wordLen;
			int limit;
		 // Room for 50 words; unused entries stay null.
		 String[] words = new String[50];
			limit = off+wsize;
			int idx=0;
		 offset = off;
		 while (offset < limit) {
		 // Each word's length is read little-endian and its text in the platform charset, then the
		 // offset moves past length, text and zero byte: "OK" advances 4 + 2 + 1 = 7.
		 wordLen = unpackInt32(data, offset);
			byte[] wlBytes = new byte[4];
		 wlBytes[0]=data[offset+3];
		 wlBytes[1]=data[offset+2];
		 wlBytes[2]=data[offset+1];
		 wlBytes[3]=data[offset];
		 wordLen = unpackInt32(wlBytes);
		 String word;
		 word = new String(data, offset+4, wordLen);
		 words[idx++] = word;
		 offset += 4 + 1 + wordLen;
		 }
			return words;
	 }

	public String packInt(int i)  {
		byte[] bytes = { (byte)(i & 0xff), (byte)(i >>> (8) & 0xff), (byte)(i >>> (16) & 0xff), (byte)(i >>> (24)  & 0xff)};
		return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public int unpackInt32(byte[] num) {
		int byte1 = num[3];
		int byte2 = num[2];
		int byte3 = num[1];
		int byte4 = num[0];
		// num[0] is the high byte. Shifting left 24 then right unsigned removes sign extension, so
		// byte -1 yields 0xFF and the four parts don't overlap: {0,0,0,29} gives 29.
		return (byte4 << 24)
				+ (byte3 << 24 >>> 8)
				+ (byte2 << 24 >>> 16)
				+ (byte1 << 24 >>> 24);

	}

	/**
	 * Same sum with the bytes taken low first from offset, so this reads little-endian.
	 */
	public int unpackInt32(byte[] num,int offset) {
		int byte1 = num[0+offset];
		int byte2 = num[1+offset];
		int byte3 = num[2+offset];
		int byte4 = num[3+offset];
		return (byte4 << 24)
				+ (byte3 << 24 >>> 8)
				+ (byte2 << 24 >>> 16)
				+ (byte1 << 24 >>> 24);

}
}
