/*
 * Sends one score entry to the high-score server and shows the outcome on this form. The
 * constructor encodes the given string once into requestBody. run, meant for its own thread, opens
 * the connection, calls prepare to send the body, and follows redirects. It then reads a count and
 * that many strings, shows them, and stores them with TaxiCanvas.saveGlobalHiScores. showResult
 * adds the OK command and makes the midlet the command listener, so the player can leave the form.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

//
// This form is responsible for score posting and displaying the
// received status notice from HTTP server
//

final class ScoreSubmitForm extends Form implements RequestPreparer,
		Runnable {
	// high score url
	private static final String HIGH_SCORE_URL = "http://scores.example/mgame/highScoreTracker.jsp";


	// request body: the UTF-encoded string passed to the constructor
	private byte requestBody[];

	/**
	 * Created on first use so the form only ever holds one status item.
	 */
	private StringItem statusStringItem;
	private final RunMidlet midlet;
	private String[] scoreEntry;
	private int numberofEntry = 0;

	ScoreSubmitForm(RunMidlet midlet, String link) {

		super("Status");
		this.midlet = midlet;
		// Caps how many entries are kept; extra entries in the reply are not read.
		scoreEntry = new String[100];
		try {			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bos);
			// writeUTF prefixes a 2-byte length, so "abc" becomes 5 bytes: 0, 3, then the three
			// characters.
			output.writeUTF(link);
			requestBody = bos.toByteArray();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setStatus(String s) {
		if (statusStringItem == null) {
			statusStringItem = new StringItem(null, s);
			append(statusStringItem);
		} else {
			statusStringItem.setText(s);
		}
	}

	private void showResult(String s) {
		setStatus(s != null ? s : "Done.");
		addCommand(RunMidlet.getSubmitOkCommand(midlet));
		setCommandListener(midlet);
	}

	public void prepare(HttpConnection conn) throws IOException {
		conn.setRequestMethod(HttpConnection.POST);
		conn.setRequestProperty("User-Agent",
				"Profile/MIDP-1.0 Configuration/CLDC-1.0");
		conn.setRequestProperty("Content-Language", "en-US");
		conn.setRequestProperty("Accept", "application/octet-stream");
		conn.setRequestProperty("Connection", "close");
		// If encoding failed in the constructor, requestBody is null and the resulting
		// NullPointerException is reported by run's handler.
		conn.setRequestProperty("Content-Length", Integer
				.toString(requestBody.length));
		OutputStream os = conn.openOutputStream();
		os.write(requestBody);
		os.close();
	}

	// sends HTTP request
	public void run() {
		setStatus("Obtaining HttpConnection object...");
		String url = HIGH_SCORE_URL;
		HttpConnection conn = null;
		try {
			while (url != null) {
				conn = (HttpConnection) Connector.open(url);
				prepare(conn);
				switch (conn.getResponseCode()) {
				case HttpConnection.HTTP_MOVED_PERM:
				case HttpConnection.HTTP_MOVED_TEMP:
				case HttpConnection.HTTP_SEE_OTHER:
				case HttpConnection.HTTP_TEMP_REDIRECT:
					url = conn.getHeaderField("Location");
					if (url != null && url.startsWith("/")) {
						StringBuffer buffer = new StringBuffer();
						buffer.append("http://");
						buffer.append(conn.getHost());
						buffer.append(':');
						buffer.append(conn.getPort());
						buffer.append(url);
						url = buffer.toString();
					}
					conn.close();
					break;
				default:
					url = null;
					break;
				}
			}
			
			setStatus("Connecting to the server...");
			// After the loop, conn is the last connection opened, still open when its answer was
			// not a redirect.
			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
				StringBuffer buffer = new StringBuffer();
				
				String temp;
				try {
					DataInputStream inputStream = new DataInputStream(conn
							.openInputStream());
					// The reply is a 4-byte count followed by that many UTF strings; a count of
					// zero or less reads none.
					int number = inputStream.readInt();
					int index = 0;
					while(number-->0 && index < scoreEntry.length)
					{
						temp=inputStream.readUTF();
						// the first entry starts with the link flag character
						if (index==0 && temp.length() > 0){
							// For example, a first entry of "1abc" sets the flag to "1" and stores
							// "abc".
							RunMidlet.setLinkFlag(midlet,temp.substring(0,1));						
							temp=temp.substring(1,temp.length());
						}
						buffer.append(temp);
						buffer.append('\n');
						scoreEntry[index] = temp;
						index++;
						numberofEntry++;									
					}
					inputStream.close();
				} catch (IOException e) {
					// an answer cut short is a failed submission
					throw e;
				}
				showResult(new StringBuffer()
				.append("Your score is successfully updated to the server")
				.append('\n')
				.append("Your possition is: ")
				.append(buffer.toString())
				.toString());				
			} else {
				// Any status other than 200 is shown and saving is skipped; the finally block
				// still closes the connection.
				showResult("Error " + conn.getResponseCode() + " from the server.");
				return;
			}
		} catch (NullPointerException e) {
			showResult("Exception " + e + " trying to connect.");
			return;
		} catch (IOException e) {
			showResult("Exception " + e + " trying to connect.");
			return;
		} finally {
			try {
				// Errors while closing are ignored so they cannot replace the result already
				// shown.
				if (conn != null)
					conn.close();
			} catch (IOException e) {
			}
		}
		// This runs only after a whole answer, so a failed submission keeps the stored list.
		// numberofEntry equals the number of filled slots.
		TaxiCanvas.saveGlobalHiScores( scoreEntry,numberofEntry);
		return;
	}
}
