/*
 * Runs a remote console over one TCP socket with little-endian packets: a 12-byte header of
 * sequence, total size and word count, then words that are each a 4-byte length, the bytes and a
 * zero byte. connect must run first; it logs in with an MD5 of the server's salt and the password,
 * requires PunkBuster to be active and enables events. send, execute and execute2 build requests
 * with encodePacket and share the lastCmd counter, while recv, execute and execute2 split replies
 * with readWords.
 */
package RemoteConsole;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

public class FrostBite2 extends RemoteConsoleDriver
{
	private Socket link;
	private OutputStream out;
	private InputStream in;

	
	/**
	 * connect resets this to 0 and every request pre-increments it, so the salt request goes out
	 * as 1; execute accepts a reply only when its header equals this value with the response bit
	 * set.
	 */
	int lastCmd;
	 
	@Override
	public void connect() throws Exception
	{
		link = new Socket(InetAddress.getByName(ip), port);
		link.setSoTimeout(7500);
		link.setTcpNoDelay(false);
		
		out = link.getOutputStream();
		in = link.getInputStream();
		
		byte buf[];
		byte bseed[] = new byte[16];
		String seed;
		
		lastCmd = 0;
		
		// With no argument login.hashed asks for the salt; recv returns the reply's second word,
		// which the loop below reads as 32 hex digits.
		buf = encodePacket(false,false,++lastCmd,new String[]{"login.hashed"});
		out.write(buf, 0, buf.length);
		seed = recv();


		// decode the hex salt sent by the server
		for (int i=0; i<16; i++)
			bseed[i] = (byte)Integer.parseInt(seed.substring(2*i, 2*i+2), 16);

		// The hash covers the 16 salt bytes, then the password in the platform's default charset,
		// and is sent as 32 uppercase hex digits.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(bseed);
		md5.update(password.getBytes());

		buf = encodePacket(false,false,++lastCmd,new String[]{"login.hashed",hex(md5.digest()).toUpperCase()});
		out.write(buf, 0, buf.length);
		// recv throws unless the first reply word is OK, so a rejected login aborts connect here.
		recv();

		// recv returns the second word of a two-word reply, so the answer must be exactly true for
		// connect to go on.
		buf = encodePacket(false,false,++lastCmd,new String[]{"punkBuster.isactive"});
		out.write(buf, 0, buf.length);
		String enabled = recv();
		if (!enabled.equals("true")) {
			throw new Exception("PunkBuster server is disabled. Please enable it!");
		}
	
		// From here on, packets that answer no request can arrive; execute sorts them by first
		// word and sequence.
		buf = encodePacket(false,false,++lastCmd,new String[]{"admin.eventsEnabled","true"});
		out.write(buf, 0, buf.length);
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
		// No reply is read here, so the server's answer stays in the stream for the next recv or
		// execute.
		byte buf[] = encodePacket(false,false,++lastCmd,new String[]{cmd});
		out.write(buf, 0, buf.length);
		out.flush();		
	}
	@Override
	public String recv() throws Exception
	{
		// One reply packet of up to 4096 bytes: its 8-byte header, then the rest of the size that
		// the header gives.
		ByteBuffer reply = ByteBuffer.allocate(4096);
		reply.order(ByteOrder.LITTLE_ENDIAN);
		
		byte[] readBuffer = new byte[4096];
		int replen = in.readNBytes(readBuffer, 0, 8);
		if (replen < 8) throw new IOException("EOF recieved while reading packet header");
		// Bytes 4..7 give the total size including the header, so size minus 8 more bytes finish
		// the packet; a 29-byte packet reads 21 more.
		in.readNBytes(readBuffer, 8, ByteBuffer.wrap(readBuffer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() - 8);

		reply.mark();
		reply.put(readBuffer);
		reply.reset();
		
		int hdr = reply.getInt();
		int isServ = hdr&0x80000000;
		int isResp = hdr&0x40000000;
		@SuppressWarnings("unused")
		int seq = hdr&0x3fffffff;
		@SuppressWarnings("unused")
		int size = reply.getInt();
		int wordsCount = reply.getInt();
		
		String words[] = readWords(reply,wordsCount);
		if (!words[0].equals("OK")) {
			throw new Exception(words[0]);
		}
		
		// A two-word reply gives its value, such as the salt or true; any other count gives the
		// status word OK.
		return words.length==2 ? words[1] : words[0];
	}

	@Override
	public boolean canReadResult()
	{
		return true;
	}

	@Override
	public String execute(String cmd,int retry) throws Exception
	{
		byte bufout[];
		String[] commands;
		// A command containing pb_sv_ goes as the argument of punkBuster.pb_sv_command, a two-word
		// packet; any other goes as one word.
		if(cmd.indexOf("pb_sv_") >= 0){
			commands = new String[]{"punkBuster.pb_sv_command",cmd};		
		}
		else
		{
			commands = new String[]{cmd};
		}
		bufout = encodePacket(false,false,++lastCmd,commands);
		out.write(bufout, 0, bufout.length);
		out.flush();
		String strFinal = "";
		boolean moreData = true;
		
		try{
		while(moreData){
		//read header

		byte[] header = new byte[8];
		for (int i = 0; i < 8; i++) {
		  int buf = in.read();
		  if ((buf < 0) || (buf > 255)) {
		    throw new IOException("EOF recieved while reading packet header");
		  }
		 
		  // convert to byte (signed)
		  header[i] = (byte)buf;
		}

		 //read message size

		DataInputStream input = new DataInputStream(new ByteArrayInputStream(header));
		// DataInputStream reads big-endian, so reverseBytes recovers the little-endian header
		// words; without the 8 header bytes a 29-byte packet leaves a 21-byte body.
		int sequenceNumber = Integer.reverseBytes(input.readInt());
		int contentLength = Integer.reverseBytes(input.readInt()) - 8;

		 //read message content

		if (contentLength > 4096) {
		  throw new IOException("Packet body exceeds receive buffer: " + contentLength);
		}
		// A size field below 8 makes this negative; the NegativeArraySizeException catch then
		// returns the text gathered so far.
		byte[] buffer = new byte[contentLength];
		for (int i = 0; i < contentLength; i++) {
		 int buf = in.read();
		 if ((buf < 0) || (buf > 255)) {
		   throw new IOException("EOF recieved while reading packet body");
		 }
		 buffer[i] = (byte)buf;
		}
		
		ByteBuffer reply = ByteBuffer.allocate(4096);
		reply.mark();
		reply.put(buffer);
		reply.reset();
		reply.order(ByteOrder.LITTLE_ENDIAN);
		
		int wordsCount = reply.getInt();
		
		
		String words[] = readWords(reply,wordsCount);

		// For pb_sv_ commands only PunkBuster messages are kept and the command's own response is
		// read and dropped; any other command ends at its own response, whose words are returned
		// joined.
		if (words[0].equals("punkBuster.onMessage")){

		
			// pb_sv_uconlist output spans several messages: the column heading keeps reading, the
			// end-of-list line stops, and any other line matches no branch and leaves moreData
			// true.
			if(cmd.equals("pb_sv_uconlist") && words[1].indexOf("[Slot] [Type] [Mask] [Name]") != -1)
			{	
				moreData = true;
			}
			else if(cmd.equals("pb_sv_uconlist") && words[1].indexOf("End of PB UCON Profile List") != -1)
			{
				moreData = false;
			}
			else if(cmd.indexOf("pb_sv_writecfg") != -1 && words[1].indexOf("Config File written to") != -1)
			{
				// For writecfg and task commands, earlier messages are dropped and only the
				// confirmation line is returned.
				moreData = false;
				strFinal = "";
			}
			else if(cmd.indexOf("pb_sv_task") != -1 && words[1].indexOf("PB Scheduled Task Added") != -1)
			{
				moreData = false;
				strFinal = "";
			}
			else if(!cmd.equals("pb_sv_uconlist") && cmd.indexOf("pb_sv_writecfg") == -1 && cmd.indexOf("pb_sv_task") == -1) {
				moreData = false;
			}
			
			strFinal = strFinal + words[1];
		
		}
		else if (commands.length == 1 && sequenceNumber == (0x40000000 | lastCmd))
		{
			// Reached only for one-word commands whose reply header is 0x40000000 plus lastCmd,
			// e.g. 0x40000005 after the fifth request; words join without separators, so
			// {"OK","x"} gives "OKx".
			for (int j=0; j<words.length; j++)
				strFinal = strFinal + words[j];
			moreData = false;
		}
		
		}
		}
		catch(IOException e)
		{
			System.out.println("Receive function: "+e);
		}
		catch(NegativeArraySizeException e)
		{
			System.out.println("Receive function: "+e);
		}
		
		
		return strFinal;
		
	}
	
	/**
	 * Returns the first punkBuster.onMessage text at once; for serverInfo it returns the first
	 * other packet's words joined, and for any other command it reads on until a PunkBuster
	 * message, while end of stream or an IOException returns an empty string.
	 */
	public String execute2(String cmd,int retry) throws Exception
	{
		byte bufout[];
		String[] commands;
		if(cmd.indexOf("pb_sv_") >= 0){
			commands = new String[]{"punkBuster.pb_sv_command",cmd};		
		}
		else
		{
			commands = new String[]{cmd};
		}
		bufout = encodePacket(false,false,++lastCmd,commands);
		out.write(bufout, 0, bufout.length);
		out.flush();
		String strFinal = "";

		try {
		byte[] readBuffer = new byte[4096];
		String[] words;
		
		do
		{
		

		  //read packet: its 8-byte header, then the rest of the size it gives
		if(in.readNBytes(readBuffer, 0, 8) < 8)
			return strFinal;
		in.readNBytes(readBuffer, 8, ByteBuffer.wrap(readBuffer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() - 8);


		ByteBuffer reply = ByteBuffer.allocate(4096);
		reply.mark();
		reply.put(readBuffer);
		reply.reset();
		reply.order(ByteOrder.LITTLE_ENDIAN);
		
		reply.position(8);
		

		int wordsCount = reply.getInt();
		
		
		words = readWords(reply,wordsCount);

		if (words[0].equals("punkBuster.onMessage")){

			strFinal = strFinal + words[1];
			return strFinal;
		
		}
		 
		} while(!cmd.equals("serverInfo"));

		for(int j=0; j<words.length; j++)
			strFinal = strFinal + words[j];
		}
		catch(IOException ex)
		{
			System.out.println("Exception: " + ex.getMessage());
		}
		
		
		return strFinal;

	}
	
	/**
	 * Each byte OR 0x100 prints as three hex digits whose last two are the zero-padded byte: 0x0A
	 * gives 10a, kept as 0a.
	 */
	private String hex(byte[] digest)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<digest.length; i++)
			sb.append(Integer.toHexString(digest[i]&0xFF|0x100).toLowerCase().substring(1,3));
		return sb.toString();
	}
	
	/**
	 * Each word takes at least 5 bytes, so a count above remaining/5 cannot fit and throws before
	 * allocating; 20 bytes left allow at most 4 words. Words decode in the default charset.
	 */
	private String[] readWords(ByteBuffer src,int count)
	{
		int len;
		byte[] b;
		if (count > src.remaining() / 5)
			throw new BufferUnderflowException();
		String[] words = new String[count];
		for (int i=0; i<count; i++) {
			len = src.getInt();
			if (len > src.remaining())
				throw new BufferUnderflowException();
			b = new byte[len];
			src.get(b);
			words[i] = new String(b);
			src.get(); // skip the null terminator
		}
		return words;
	}
	
	/**
	 * Builds the request in a 4096-byte scratch buffer and returns a copy trimmed to the bytes
	 * written; a longer request makes put throw BufferOverflowException.
	 */
	private byte[] encodePacket(boolean isFromServer, boolean isResponse, int sequence, String[] cmds)
	{
		ByteBuffer buf = ByteBuffer.allocate(4096);
		int wordsSize = 0;
		int seq = sequence&0x3fffffff;
		if (isFromServer) { seq -= 2147483648L; }
		if (isResponse) { seq += 1073741824; }
		
		for (int i=0; i<cmds.length; i++) {
			// Length prefix, bytes and terminator: {"login.hashed"} is 12+4+1 = 17, so the size
			// field is 29. Sizes count the encoded bytes, not the chars.
			wordsSize += cmds[i].getBytes().length+4+1;
		}
		
		/*
		 * word0: uint32_t = sequence
		 * word1: uint32_t = total packet size
		 * word2: uint32_t = words count
		 * words: 
		 */
		
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(seq);
		buf.putInt(wordsSize+12);
		buf.putInt(cmds.length);
		
		for (int i=0; i<cmds.length; i++) {
			buf.putInt(cmds[i].getBytes().length);
			buf.put(cmds[i].getBytes());
			buf.put((byte)0);
		}

		ByteBuffer pkt = ByteBuffer.allocate(buf.position());
		pkt.order(ByteOrder.LITTLE_ENDIAN);
		pkt.put(buf.array(),0,buf.position());
		
		return pkt.array();
		
	}
	
	/**
	 * Bytes 0..3 and 4..7 are reversed so that unpackInt32, which reads most significant first,
	 * yields the little-endian header words; the words after the 12-byte header go to decodeWords.
	 */
	private String[] decodePacket(byte[] data)
	{
		byte[] num = new byte[4];
		for (int i=0; i<4; i++)
			num[3-i] = data[i];
		
		int header = unpackInt32(num);
		int sequence = header&0x00ffffff;
		int isFromServer = header&0x80000000;
		int isResponse = header&0x40000000;
		
		byte[] wSbytes = new byte[4];
		wSbytes[0] = data[7];
		wSbytes[1] = data[6];
		wSbytes[2] = data[5];
		wSbytes[3] = data[4];
		int wordSize = unpackInt32(wSbytes)-12;
		return decodeWords(wordSize, data, 12);
	}
	
	/**
	 * Each step advances past a 4-byte length, the bytes and a terminator, so a 12-byte word moves
	 * the offset by 17; unused slots of the 50-entry array stay null.
	 */
	public String[] decodeWords(int wsize, byte[] data, int off)
	{
		String[] words = new String[50];
		int limit = off+wsize;
		int idx = 0;
		int wordLen = 0;
		
		for (int offset=off; offset<limit; offset=offset+wordLen+5) {
			wordLen = unpackInt32(data,offset);
			byte[] wlBytes = new byte[4];
			wlBytes[0] = data[offset+3];
			wlBytes[1] = data[offset+2];
			wlBytes[2] = data[offset+1];
			wlBytes[3] = data[offset+0];
			wordLen = unpackInt32(wlBytes);
			String word = new String(data,offset+4,wordLen);
			words[idx++] = word;
			
		}
		return words;
	}
	
	/**
	 * Four little-endian bytes become one char each through ISO-8859-1; 300 gives chars 0x2C,
	 * 0x01, 0, 0.
	 */
	public String packInt(int i)
	{
		byte bytes[] =
		{
				(byte)(i&0xFF),
				(byte)(i>>>8&0xFF),
				(byte)(i>>>16&0xFF),
				(byte)(i>>>24&0xFF)
		};
		return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
 
    /**
     * num[0] is most significant; shifting left 24 then unsigned right puts each signed byte in
     * its own 8 bits without sign spread, so {0,0,1,0x2C} gives 300.
     */
    public int unpackInt32(byte[] num)
    {
		int byte1 = num[3];
		int byte2 = num[2];
		int byte3 = num[1];
		int byte4 = num[0];
      
		return (byte4<<24) +
           (byte3<<24>>>8) +
           (byte2<<24>>>16) +
           (byte1<<24>>>24);
    }
 
	public int unpackInt32(byte[] num, int offset)
	{
		int byte1 = num[0+offset];
		int byte2 = num[1+offset];
		int byte3 = num[2+offset];
		int byte4 = num[3+offset];
		
		return (byte4<<24) +
			(byte3<<24>>>8) +
			(byte2<<24>>>16) +
			(byte1<<24>>>24);
	}
}
