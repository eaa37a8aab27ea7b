/*
 * Base type for remote console drivers. It holds the ip, port and password that subclasses read
 * when connecting or sending, plus a factory that maps a driver key to a new subclass instance.
 * Callers set these fields, then call connect, execute (or send and recv), and disconnect.
 * canReadResult tells whether execute returns the server's reply.
 */
package RemoteConsole;

abstract public class RemoteConsoleDriver {

    /**
     * These defaults hold until the setters are called; the setters store values without
     * validation.
     */
    protected String ip = "";
    protected int port = 0;
    /**
     * Each driver reads this differently: Q3 embeds it in the rcon line, TWIWebAdmin requires
     * "username:password" for Basic auth, and WebIntf sends it as webkey.
     */
    protected String password = "";

    public String getIp() {
        return ip;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Keys are compared exactly and case-sensitively, and each call returns a fresh instance. An
     * unknown key throws; a null drv throws NullPointerException.
     */
    static public RemoteConsoleDriver getInstance(String drv) throws Exception {
        if (drv.equals("q3")) {
            return new Q3();
        } else if (drv.equals("webintf")) {
            return new WebIntf();
        } else if (drv.equals("twiwebadmin")){
        	return new TWIWebAdmin();
        } else if (drv.equals("bf2")){
        	return new BF2();
        } else if (drv.equals("frostbite")) {
        	return new FrostBite();
        } else if (drv.equals("frostbite2")) {
        	return new FrostBite2();
        } else if (drv.equals("frostbite3")) {
        	return new FrostBite3();        	
        } else if (drv.equals("d3")) {
        	return new D3();        	
        } else {
            throw new Exception("Remote Console Driver Factory: Unknown Remote Console driver");
        }
    }

    /*
     * Methods that should be implemented
     */
    abstract public void connect() throws Exception;

    abstract public void disconnect() throws Exception;

    abstract public void send(String cmd) throws Exception;

    abstract public String recv() throws Exception;

    /*
     * Method used to know if we can read the result ot the command we send 
     */
    abstract public boolean canReadResult();

    /*
     * High level method that do what the name says
     */
    abstract public String execute(String cmd, int retry) throws Exception;
}
