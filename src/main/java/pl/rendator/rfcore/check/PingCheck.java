package pl.rendator.rfcore.check;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class PingCheck extends PingProbe {

	/**
	 * Handshake only: the exchange counts as successful when the reply line starts with "HELLO".
	 */
	@Override
	protected boolean doExchange(BufferedReader reader, PrintWriter writer)
			throws IOException {
		String response = null;
		writer.println("HI");
		writer.flush();
		response = reader.readLine();
		if (response != null && response.trim().startsWith("HELLO")) {
			return true;
		}
		else
			return false;
	}

	@Override
	protected boolean doTimedExchange(BufferedReader reader,
			PrintWriter writer, Timings timings) throws IOException {
		// The request line is "PING " followed by the local wall-clock time in milliseconds.
		writer.print("PING ");
		timings.sendTime = System.currentTimeMillis();
		writer.print(timings.sendTime);
		writer.print('\n');
		// sendStart is taken before the flush and sendEnd after it, so the time spent sending the line
		// can be told apart from the wait for the reply.
		timings.sendStart = System.nanoTime();
		writer.flush();
		timings.sendEnd = System.nanoTime();
		String line = reader.readLine();
		timings.replyRead = System.nanoTime();
		timings.receiveTime = System.currentTimeMillis();
		try {
			// Takes the number after the character two places past the first 'G'. For "PONG 1234",
			// 'G' is at index 3, so parsing starts at index 5 and gives 1234. A null line or a
			// malformed reply ends up here and returns false.
			timings.serverTime = Long.parseLong(line.substring(line.indexOf('G') + 2));
		}
		catch (Exception ex) {
			return false;
		}
		return true;
	}

}
