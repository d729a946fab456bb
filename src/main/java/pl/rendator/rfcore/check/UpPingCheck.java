/*
 * Same protocol shape as the ping probe but with UP and DOWN keywords. doExchange sends "UP" and
 * accepts a line starting with DOWN. doTimedExchange sends "UP <millis>" and records wall-clock
 * and nanoTime marks around the flush and the read.
 */
package pl.rendator.rfcore.check;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class UpPingCheck extends PingProbe {

	@Override
	protected boolean doExchange(BufferedReader reader, PrintWriter writer)
			throws IOException {
		String response = null;
		writer.println("UP");
		writer.flush();
		response = reader.readLine();
		if (response != null && response.trim().startsWith("DOWN")) {
			return true;
		}
		else
			return false;
	}

	@Override
	protected boolean doTimedExchange(BufferedReader reader,
			PrintWriter writer, Timings timings) throws IOException {
		writer.print("UP ");
		timings.sendTime = System.currentTimeMillis();
		writer.print(timings.sendTime);
		writer.print('\n');
		timings.sendStart = System.nanoTime();
		writer.flush();
		timings.sendEnd = System.nanoTime();
		String line = reader.readLine();
		timings.replyRead = System.nanoTime();
		timings.receiveTime = System.currentTimeMillis();
		try {
			// Parses from two characters after the first 'N'. For "DOWN 1234", 'N' is at index 3,
			// so parsing starts at 5 and gives 1234. A null line or text that is not a number is
			// caught and returns false.
			timings.serverTime = Long.parseLong(line.substring(line.indexOf('N') + 2));
		}
		catch (Exception ex) {
			return false;
		}
		return true;
	}

}
