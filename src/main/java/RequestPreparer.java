import java.io.IOException;

import javax.microedition.io.HttpConnection;

// Interface we are using to implement HTTP post method to send a
// data.

public interface RequestPreparer {
	// Sets the parameters for the connection and writes the request body
	public void prepare(HttpConnection conn) throws IOException;
}
