/*
 * Performs the handshake of a line-based TCP transfer protocol. Both directions send "HI" and wait
 * for a line starting with "HELLO", then send DOWNLOAD or UPLOAD with the byte limit. A true
 * result only means the command was sent, and the data transfer happens elsewhere.
 */
package pl.rendator.rfcore.check;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

public class TcpTransferCheck extends SocketTransferTest {

	public static final String TAG = TcpTransferCheck.class.getSimpleName();

	@Override
	protected boolean readStream(InputStream in, OutputStream out)
			throws IOException {
		PrintWriter pw = new PrintWriter(out, false);
		BufferedReader reader = null;
		pw.print("HI" + "\n");
		pw.flush();
		reader = new BufferedReader(new InputStreamReader(in));
		String response = reader.readLine();
		// A null response means the peer closed the stream before sending a line. trim lets
		// leading whitespace before HELLO pass.
		if (response != null && response.trim().startsWith("HELLO")) {
			// For a byte limit of 1048576 this sends "DOWNLOAD 1048576\n".
			pw.print("DOWNLOAD" + " " + getByteLimit() + "\n");
			pw.flush();

			return true;
		}
		return false;
	}

	@Override
	protected boolean writeStream(InputStream in, OutputStream out)
			throws IOException {
		PrintWriter pw = new PrintWriter(out, false);
		BufferedReader reader = null;

		pw.print("HI" + "\n");
		pw.flush();
		reader = new BufferedReader(new InputStreamReader(in));
		String response = reader.readLine();
		if (response != null && response.trim().startsWith("HELLO")) {
			pw.print("UPLOAD" + " " + getByteLimit() + "\n");
			pw.flush();

			return true;
		}
		return false;
	}

}
