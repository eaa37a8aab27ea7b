/*
 * Sends console commands to an HTTP admin page as a form POST with Basic authentication, and
 * returns no output. Each send opens its own connection, so connect and disconnect do nothing.
 * execute calls send once, ignoring retry, and returns "". recv always throws, matching
 * canReadResult returning false. send reports failures as exceptions, chosen by HTTP status code
 * or by error phrases found in the response body.
 */
package RemoteConsole;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

public class TWIWebAdmin extends RemoteConsoleDriver {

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
		throw new UnsupportedOperationException("RO2 Remote Console Driver : Unsupported Operation");
	}

	@Override
	public void send(String cmd) throws Exception {
		System.out.println("Sent command '" + cmd + "'");

		try {
			URL url = new URL("http://" + ip + ":" + port + "/ServerAdmin/console");

			// The Basic credential is the Base64 of the password's bytes in the platform default
			// charset, so the password must already be "username:password".
			String encoding = Base64.getEncoder().encodeToString(password.getBytes());

			String urlParameters = "command=" + URLEncoder.encode(cmd, "UTF-8");
			
			// Each side must be 1–50 non-whitespace chars: "admin:secret" passes, while "admin" or
			// "a b:c" fail. \S also matches ':', so "a:b:c" passes too. The check runs before any
			// connection opens.
			if (!password.matches("\\S{1,50}:\\S{1,50}")) {
		    	throw new Exception("Invalid Login Information (Use \"username:password\" without the quotes in the \"User Password\" box)");
		    }

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");

			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.setRequestProperty("Authorization", "Basic " + encoding);
			connection.setRequestProperty("User-Agent", "lorriTra");

			// The body is "command=" plus the command URL-encoded as UTF-8, which keeps spaces and
			// & inside the field. The result is ASCII, so writeBytes loses nothing.
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes(urlParameters);
			out.flush();
			out.close();

			int responseCode = connection.getResponseCode();

			// Only 200 proceeds; 401 and 403 mean bad credentials, and any other code is reported
			// by number.
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
			case HttpURLConnection.HTTP_FORBIDDEN:
				throw new Exception("RO2 Remote Console Driver : Invalid Login Information (Use \"username:password\" without the quotes)");
			default:
				throw new Exception("RO2 Remote Console Driver : Unhandled Status Code '" + responseCode + "'");
			}

		    // A 200 response can still carry a failure page, so body lines are scanned and the
		    // first known error phrase throws.
		    InputStream content = connection.getInputStream();

		    BufferedReader in = new BufferedReader(new InputStreamReader(content));

		    String line;
		    while ((line = in.readLine()) != null) {
		      if (line.indexOf("Invalid credentials") != -1) {
		    	throw new Exception("Invalid Login Information (Use \"username:password\" without the quotes in the \"User Password\" box)");
		      } else if (line.indexOf("Invalid form data") != -1) {
		    	throw new Exception("Invalid Login Information (Use \"username:password\" without the quotes in the \"User Password\" box)");
		      } else if (line.indexOf("Exceeded login attempts") != -1) {
		    	throw new Exception("Exceeded login attempts");
			  }
		    }
		} catch (Exception e) {
			// Every failure, including those thrown above, is rewrapped keeping only its message;
			// the original type and cause are dropped.
			throw new Exception("RO2 Remote Console Driver : " + e.getMessage());
		}
	}
}
